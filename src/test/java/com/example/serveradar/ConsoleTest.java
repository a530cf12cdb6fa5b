package com.example.serveradar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import standin.Host;

/** RADAR-4: the AA console over a radar screen designates targets to turrets. */
class ConsoleTest {
    static final int CX = R.X + 500;
    static final BlockPos SCREEN = new BlockPos(CX, 64, 0), CONSOLE = new BlockPos(CX + 3, 64, 0);
    static final BlockPos FAR = CONSOLE.offset(0, 0, -61);

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void reset() {
        Minecraft.getInstance().setScreen(null);
        for (Entity e : R.level().getEntities((Entity) null, new AABB(SCREEN).inflate(40),
                e -> !(e instanceof net.minecraft.world.entity.player.Player))) e.discard();
        R.clear(new BlockPos(CX - 1, 63, -1), new BlockPos(CX + 12, 64, 8));
        R.clear(FAR.below(), FAR);
        Host.player().getInventory().clearContent();
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    /** RADAR-4: console over a radar within 60 blocks; designation checks, cooldown and 200-tick hold. */
    @Test
    void consoleOpensOverARadarAndDesignates() {
        Host.player().moveTo(CX + 3.5, 64, 4.5, 180f, 0f);
        R.place(CONSOLE, "serveradar:aa_console");
        // Only a radar within 60 blocks serves the console.
        R.place(FAR, "serveradar:radar_screen");
        Host.tick(1);
        Host.player().getInventory().clearContent();
        Host.player().messages.clear();
        Host.useItemOn(CONSOLE, Direction.UP, InteractionHand.MAIN_HAND);
        assertNull(Minecraft.getInstance().screen);
        assertTrue(R.said(Host.player(), "нет вашего радара"));

        R.place(SCREEN, "serveradar:radar_screen");
        Vec3 at = new Vec3(CX + 5.5, 80, 12.5);
        Entity d = R.spawn("servearms:recon_drone", at.x, at.y, at.z);
        Host.tick(12);
        // The turret comes after the radar has reported, so it has not fired at the target yet.
        R.floor(CX + 10, 5, 2);
        R.hold("serveradar:aa_short", 1);
        Host.useItemOn(new BlockPos(CX + 10, 63, 5), Direction.UP, InteractionHand.MAIN_HAND);
        TurretEntity t = R.level().getEntitiesOfClass(TurretEntity.class, new AABB(SCREEN).inflate(20)).get(0);
        Host.player().getInventory().clearContent();
        Host.useItemOn(CONSOLE, Direction.UP, InteractionHand.MAIN_HAND);
        ConsoleScreen cs = assertInstanceOf(ConsoleScreen.class, Minecraft.getInstance().screen);
        // A click on the first row of the air list designates that contact.
        var row = HudLayout.console(cs.width, cs.height).row(0);
        d.setDeltaMovement(new Vec3(0.3, 0, 0));
        Host.player().messages.clear();
        assertTrue(cs.clickCanvas(row.x() + 4, row.y() + 5, 0));
        Host.pump();
        assertTrue(R.said(Host.player(), "Цель назначена, установки работают автоматически. Установок: 1"),
                String.join("\n", R.lines(Host.player())));
        assertEquals(d.getId(), t.assignedId());
        // Within the 10-tick cooldown a second designation is ignored.
        Host.player().messages.clear();
        PacketDistributorSend.designate(CONSOLE, d.getId());
        assertTrue(R.lines(Host.player()).isEmpty());
        // Too far from the console: ignored.
        Host.tick(11);
        Host.player().moveTo(CX + 3.5, 64, 30.5, 180f, 0f);
        PacketDistributorSend.designate(CONSOLE, d.getId());
        assertTrue(R.lines(Host.player()).isEmpty());
        // Only air targets can be designated.
        Host.player().moveTo(CX + 3.5, 64, 4.5, 180f, 0f);
        Host.tick(11);
        Entity ground = R.spawn("minecraft:item", CX + 6.5, 64, 3.5);
        PacketDistributorSend.designate(CONSOLE, ground.getId());
        assertTrue(R.said(Host.player(), "Цель потеряна."));
        // The designation holds for 200 ticks (22 have passed).
        t.getEntityData().set(TurretEntity.MISSILES, 0);
        t.getEntityData().set(TurretEntity.AMMO, 0);
        Host.tick(170);
        assertEquals(d.getId(), t.assignedId());
        Host.tick(10);
        assertEquals(-1, t.assignedId());
    }

    /** What the console screen sends. */
    static final class PacketDistributorSend {
        static void designate(BlockPos console, int id) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(new Net.Designate(console, id, false));
            Host.pump();
        }
    }
}
