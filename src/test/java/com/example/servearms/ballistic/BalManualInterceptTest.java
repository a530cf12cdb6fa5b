/*
 * Runs a full manual interception of a ballistic flight. It builds a silo site at x 35000 and a
 * turret linked to it, then changes two ballistic config values so automatic defence stays idle
 * and every manual hit succeeds. The player is seated through the turret's panel button, a flight
 * is launched, and /bal intercept is issued three times: during boost, in mid-flight and with a
 * hit already pending. The test then runs out the flight and checks that it was shot down. The
 * finally block restores both config values, dismounts the player and clears every entity and
 * block the test placed.
 */
package com.example.servearms.ballistic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.ConfigFile;
import com.example.serveradar.TurretEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import standin.Host;

/** BAL-16: an operator seated in a linked long-range turret intercepts a live flight by hand. */
class BalManualInterceptTest {
    /**
     * Offset added to BalSiloTest.X, so this test's site lands at x 35000, apart from the other
     * ballistic tests.
     */
    static final int DX = 35000 - BalSiloTest.X;

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    /** Sets a line of the ballistic config file, as the server owner does; returns the value it had. */
    static String config(String key, String value) {
        // ConfigFile.set returns the previous value, which callers keep and pass back in finally
        // to restore the file.
        return ConfigFile.set("servemil-ballistic.toml", key, value);
    }

    @Test
    void seatedOperatorFiresAndTheFlightIsShotDown() {
        BlockPos core = BalSiloTest.build(DX);
        int tx = core.getX() + 150, y = BalSiloTest.Y;
        TurretEntity turret = BalSitesTest.linkedTurret(core);
        // automatic defence never reacts; the manual bonus makes every hit roll succeed
        String react = config("intercept.minReactionTicks", "6000");
        String bonus = config("strategic.manualBonus", "0.5");
        try {
            // seated the way the game seats an operator: the turret panel's button
            Host.interact(turret, InteractionHand.MAIN_HAND);
            // Clicking the panel button is what seats the player; one tick later the turret is the
            // player's vehicle.
            assertTrue(Host.clickButton("Сесть и ехать"));
            Host.tick(1);
            assertSame(turret, Host.player().getVehicle());
            Minecraft.getInstance().setScreen(null);

            // Launches a flight toward a point 300 blocks east of the silo, owned by the Host
            // player.
            BalFlights.Launched r = BalFlights.start(BalSiloTest.level(), core, Host.player().getUUID(), "Red", "red",
                    core.getX() + 300.5, core.getZ() + 0.5);
            BalData.Fl f = BalFlights.flight(Host.server(), r.id());
            Host.command("/bal intercept");
            // Right after launch the flight is still in boost, so there is nothing to intercept.
            assertTrue(lastBar().contains("Нет целей для перехвата"), "still in the boost phase");
            // At 35% of the flight's total ticks it is in mid-course and can be engaged, while the
            // long reaction time keeps the automatic defence idle.
            Host.tick((int) (f.total * 0.35));
            assertEquals(0, f.engagements, "no automatic shot");
            int m = turret.missiles();
            Host.command("/bal intercept");
            assertTrue(lastBar().contains("Перехватчик запущен"), lastBar());
            assertEquals(1, f.engagements);
            // One manual shot records one engagement on the flight and uses one of the turret's
            // missiles.
            assertEquals(m - 1, turret.missiles());
            // the only flight now has a hit pending: no target, but the seat is still a turret
            Host.command("/bal intercept");
            assertEquals("servearms.bal.manual.no_target",
                    ((net.minecraft.network.chat.MutableComponent) Host.player().messages.getLast().text()).getKey());
            // Ticks the full flight length again, which is enough for the pending hit to resolve
            // before impact.
            Host.tick(f.total);
            assertTrue(f.finished, "shot down before impact");
            assertEquals(0, BalData.get(Host.server()).flights.size());
        } finally {
            config("intercept.minReactionTicks", react);
            config("strategic.manualBonus", bonus);
            Host.command("/ballistic cancel");
            Host.player().stopRiding();
            // Discards every non-player entity within 400 blocks, including the turret, the
            // interceptor and any debris.
            BalSiloTest.level().getEntities((Entity) null, new AABB(core).inflate(400),
                    e -> !(e instanceof Player)).forEach(Entity::discard);
            // Clears every non-air block from the silo's depth up to past the turret area, so the
            // site is empty for later runs.
            for (BlockPos p : BlockPos.betweenClosed(new BlockPos(core.getX() - 4, y - 12, -4),
                    new BlockPos(tx + 12, y + 1, BalSiloTest.Z + 5)))
                if (!BalSiloTest.level().getBlockState(p).isAir()) BalSiloTest.level().setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            Host.player().getInventory().clearContent();
            Host.player().messages.clear();
            Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
        }
    }

    /**
     * Scans the message list from the newest message back and returns the text of the latest
     * action-bar message. With none, it returns "", so a contains check fails instead of throwing.
     */
    static String lastBar() {
        for (int i = Host.player().messages.size() - 1; i >= 0; i--) {
            Player.Message msg = Host.player().messages.get(i);
            if (msg.actionBar()) return msg.text().getString();
        }
        return "";
    }
}
