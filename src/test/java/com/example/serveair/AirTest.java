package com.example.serveair;

import java.util.Comparator;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import standin.Host;

/** Shared steps of the serveair tests: a floor, placing a craft through its item, messages. */
final class AirTest {
    private AirTest() {
    }

    /** A test class's spot at x (y 64, z 0): boots the host and lays the floor once, puts the player there (standZ
     *  south of it) before each test and clears the spot after it. */
    static final class Spot implements BeforeAllCallback, BeforeEachCallback, AfterEachCallback {
        final int x;
        final double standZ;

        Spot(int x) {
            this(x, -8.5);
        }

        Spot(int x, double standZ) {
            this.x = x;
            this.standZ = standZ;
        }

        @Override
        public void beforeAll(ExtensionContext c) {
            Host.boot();
            floor(x, 63, 0, 12);
        }

        @Override
        public void beforeEach(ExtensionContext c) {
            reset(x + 0.5, 64, standZ);
        }

        @Override
        public void afterEach(ExtensionContext c) {
            cleanup(x, 64, 0);
        }
    }

    static ServerLevel level() {
        return Host.player().serverLevel();
    }

    /** A plank square of side 2r+1 at height y. */
    static void floor(int x, int y, int z, int r) {
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                level().setBlock(new BlockPos(x + dx, y, z + dz), Blocks.OAK_PLANKS.defaultBlockState(), 3);
    }

    /** Player survival-like (not creative), empty inventory, standing at the spot, no messages. */
    static void reset(double x, double y, double z) {
        if (Host.player().isDeadOrDying()) Host.respawn(); // a player another test let die stays dead until respawned
        ServerPlayer p = Host.player();
        if (p.isPassenger()) p.stopRiding();
        p.getInventory().clearContent();
        p.setShiftKeyDown(false);
        p.getAbilities().instabuild = false;
        p.hurtTime = 0; // a hit in an earlier test (no ticks since) would drop drone control at once
        p.moveTo(x, y, z, 0f, 0f);
        p.messages.clear();
    }

    /** Removes every entity near the spot (not the player) and puts the player back at the origin. */
    static void cleanup(int x, int y, int z) {
        ServerPlayer p = Host.player();
        if (p.isPassenger()) p.stopRiding();
        p.closeContainer();
        for (Entity e : level().getEntities((Entity) null, new AABB(x - 400, y - 80, z - 400, x + 400, y + 400, z + 400),
                e -> !(e instanceof Player)))
            e.discard();
        p.getInventory().clearContent();
        p.getAbilities().instabuild = false;
        p.setShiftKeyDown(false);
        p.moveTo(0.5, 64, 0.5, 0f, 0f);
        net.minecraft.client.Minecraft.getInstance().setScreen(null);
        Host.tick(1); // the client sees the rider leave
    }

    /** The player (8.5 blocks south of it, facing it) places the craft from its item on the block below. */
    static AircraftEntity place(String id, int x, int y, int z) {
        ServerPlayer p = Host.player();
        p.moveTo(x + 0.5, y, z - 8.5, 0f, 0f);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Reg.CRAFT_ITEMS.get(id).get()));
        Host.useItemOn(new BlockPos(x, y - 1, z), Direction.UP, InteractionHand.MAIN_HAND);
        return nearest(x, y, z);
    }

    static AircraftEntity nearest(double x, double y, double z) {
        return level().getEntitiesOfClass(AircraftEntity.class, new AABB(x - 30, y - 30, z - 30, x + 30, y + 30, z + 30))
                .stream().filter(e -> !e.isRemoved())
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(x, y, z))).orElse(null);
    }

    /** Places the craft and seats the player as pilot (door open, then board). */
    static AircraftEntity board(String id, int x, int y, int z) {
        AircraftEntity a = place(id, x, y, z);
        Host.interact(a, InteractionHand.MAIN_HAND);
        Host.interact(a, InteractionHand.MAIN_HAND);
        return a;
    }

    static boolean said(Player p, String part) {
        return p.messages.stream().anyMatch(m -> m.text().getString().contains(part));
    }

    static ItemStack find(Player p, Item item) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).is(item)) return p.getInventory().getItem(i);
        return ItemStack.EMPTY;
    }

    /** Pilot aboard, door shut and engine on through the panel actions. */
    static AircraftEntity ready(int x, int y, int z, String id) {
        AircraftEntity a = board(id, x, y, z);
        Host.tick(1);
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new Net.Action(6));
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new Net.Action(7));
        Host.tick(1);
        org.junit.jupiter.api.Assertions.assertTrue(a.engine());
        return a;
    }

    static void hold(int ticks, int f, int s, int v, int btn, int r) {
        for (int i = 0; i < ticks; i++) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(new Net.Input((byte) f, (byte) s, (byte) v, (byte) btn, (byte) r));
            Host.tick(1);
        }
    }

}
