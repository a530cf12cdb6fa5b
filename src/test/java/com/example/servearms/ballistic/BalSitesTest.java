/*
 * Tests the other ballistic sites, each placed as a block item: a works that makes missiles and
 * launchers from configured costs, a satellite, a laser ABM, and a radar-linked long-range turret
 * that intercepts flights. It reuses the level, site builder, item and chat helpers and the
 * coordinate base from BalSiloTest, shifted DX blocks east. Config keys are changed through
 * BalManualInterceptTest.config, which returns the old value, and each test restores them in
 * finally. Flights are started directly with BalFlights.start under a chosen country. The tests
 * then tick the server and read the flight's engagements count and finished flag.
 */
package com.example.servearms.ballistic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.Scene;
import com.example.servearms.ballistic.client.WorksScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** The missile works, the early-warning satellite and the laser ABM. */
class BalSitesTest {
    /**
     * The shift puts this test's cleanup box at X+204 and beyond, clear of the silo test's box,
     * which ends at X+68.
     */
    static final int DX = 208;

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void clean() {
        // Cancels flights first, so one started by a test cannot outlive it.
        Host.command("/ballistic cancel");
        ServerLevel l = BalSiloTest.level();
        int x = BalSiloTest.X + DX;
        // Reaches 160 blocks east of the shifted base to cover the sites placed far out, such as
        // the laser at dx 150.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x - 4, BalSiloTest.Y - 12, BalSiloTest.Z - 4),
                new BlockPos(x + 160, BalSiloTest.Y + 1, BalSiloTest.Z + 5))) {
            if (!l.getBlockState(p).isAir()) l.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        }
        Host.player().getInventory().clearContent();
        Host.player().messages.clear();
        Host.player().setHealth(Host.player().getMaxHealth());
        Minecraft.getInstance().setScreen(null);
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    /** Places a block item on top of a plank as the player does; returns the placed position. */
    static BlockPos place(net.minecraft.world.item.Item item, int dx) {
        // The plank sits one below the silo's Y, so the placed block stands at Y. The player
        // stands 3.5 blocks south of it to place as a player would.
        BlockPos base = new BlockPos(BalSiloTest.X + DX + dx, BalSiloTest.Y - 1, BalSiloTest.Z);
        Scene.set(base, "oak_planks");
        Host.player().moveTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 3.5, 0f, 0f);
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        Host.useItemOn(base, Direction.UP, InteractionHand.MAIN_HAND);
        return base.above();
    }

    static void pause() {
        // Waits 200 ms, one refill of the action bucket, before the next packet or click reaches
        // the server.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void worksMakesAMissileFromTheWholeCost() {
        BlockPos works = place(BalReg.WORKS_ITEM.get(), 40);
        assertTrue(BalSiloTest.level().getBlockState(works).getBlock() instanceof WorksBlock);
        Host.useItemOn(works, Direction.NORTH, InteractionHand.MAIN_HAND);
        assertInstanceOf(WorksScreen.class, Minecraft.getInstance().screen);
        // Product 0 is the missile. With an empty inventory it is refused for missing materials.
        PacketDistributor.sendToServer(new BNet.WProduce(works, 0));
        Host.tick(1);
        assertTrue(BalSiloTest.said("Не хватает материалов"));

        // Each entry is "namespace:path:count". For example, "minecraft:gunpowder:128" splits at
        // the last colon into the id "minecraft:gunpowder" and 128.
        String[] cost = {"minecraft:netherite_ingot:4", "minecraft:diamond_block:6", "minecraft:iron_block:32",
                "minecraft:redstone_block:12", "minecraft:gunpowder:128", "minecraft:blaze_rod:16"};
        for (String c : cost) {
            int cut = c.lastIndexOf(':');
            BalSiloTest.give(c.substring(0, cut), Integer.parseInt(c.substring(cut + 1)));
        }
        // Reopens the works screen, then pauses before the click so the action bucket has
        // refilled.
        Host.useItemOn(works, Direction.NORTH, InteractionHand.MAIN_HAND);
        pause();
        assertTrue(Host.clickButton("Изготовить")); // the first "make" button: the missile
        Host.tick(1);
        assertTrue(BalSiloTest.said("Ракета изготовлена"));
        assertEquals(1, BalSiloTest.count(BalReg.MISSILE_ITEM.get()));
        // Only the new missile's stack remains, so every cost item was taken in full.
        assertEquals(1, Host.player().getInventory().items.stream().filter(s -> !s.isEmpty()).count(),
                "the whole cost was taken");

        // BAL-1: the launcher product, a cost naming an unknown item, and the works while ballistics are off
        String launcherCost = BalManualInterceptTest.config("production.costLauncher", "[\"minecraft:iron_ingot:3\"]");
        String enabled = BalManualInterceptTest.config("enabled", "true");
        try {
            BalSiloTest.give("minecraft:iron_ingot", 3);
            // Product 1 is the launcher. Its three-ingot cost is taken in full.
            produce(works, 1);
            assertTrue(BalSiloTest.said("Пусковая изготовлена"));
            assertEquals(1, BalSiloTest.count(BalReg.LAUNCHER_ITEM.get()));
            assertEquals(0, BalSiloTest.count(net.minecraft.world.item.Items.IRON_INGOT));
            // A cost naming an unregistered item is reported by that item id.
            BalManualInterceptTest.config("production.costLauncher", "[\"servearms:no_such_part:1\"]");
            produce(works, 1);
            assertTrue(BalSiloTest.said("Неизвестный материал: servearms:no_such_part"));
            // With ballistics disabled, even the missile product is refused.
            BalManualInterceptTest.config("enabled", "false");
            produce(works, 0);
            assertTrue(BalSiloTest.said("Завод стоит"));
        } finally {
            BalManualInterceptTest.config("production.costLauncher", launcherCost);
            BalManualInterceptTest.config("enabled", enabled);
        }
    }

    static void produce(BlockPos works, int product) {
        pause();
        PacketDistributor.sendToServer(new BNet.WProduce(works, product));
        Host.tick(1);
    }

    @Test
    void satelliteNeedsARealCountry() {
        BlockPos sat = place(BalReg.SAT_ITEM.get(), 40);
        // The satellite records its placer as owner and starts with country "*".
        SatBE be = (SatBE) BalSiloTest.level().getBlockEntity(sat);
        assertEquals(Host.player().getUUID(), be.owner);
        assertEquals("*", be.country());
        // A redstone block beside it powers it. 21 ticks give it time to go online if it could.
        Scene.set(sat.relative(Direction.EAST), "redstone_block");
        Host.tick(21);
        assertFalse(be.online(), "without the economy mod no country is real");
        assertTrue(SatBE.watchers("red").isEmpty());
    }

    @Test
    void laserFiresAtForeignFlightsOnlyWhilePowered() {
        BlockPos core = BalSiloTest.build(DX);
        // The laser stands 150 blocks east of the works base, and the silo core sits at the same
        // shifted X.
        BlockPos laser = place(BalReg.LASER_ITEM.get(), 150);
        LaserBE lb = (LaserBE) BalSiloTest.level().getBlockEntity(laser);
        assertEquals("*", lb.country);
        // The flight belongs to country "red", foreign to the laser's "*".
        BalFlights.Launched foreign = BalFlights.start(BalSiloTest.level(), core, Host.player().getUUID(), "Red", "red",
                core.getX() + 300.5, core.getZ() + 0.5);
        assertNull(foreign.error());
        BalData.Fl f = BalFlights.flight(Host.server(), foreign.id());
        // Waits past a full recharge without power, so the laser would have fired by now if power
        // were not needed.
        Host.tick(BalConfig.laserRecharge() + 10);
        assertEquals(0, f.engagements, "unpowered");
        Scene.set(laser.relative(Direction.EAST), "redstone_block");
        Host.tick(3);
        // Within three ticks of power arriving, either one engagement is recorded or the flight
        // has already ended.
        assertTrue(f.engagements == 1 || f.finished, "one pulse at the foreign flight");
        // Cancelled so the second flight is the only one in the air.
        Host.command("/ballistic cancel");

        // A flight of country "*", the laser's own, gets no engagement even after a recharge plus
        // margin.
        BalFlights.Launched own = BalFlights.start(BalSiloTest.level(), core, Host.player().getUUID(), "Dev", "*",
                core.getX() + 300.5, core.getZ() + 0.5);
        Host.tick(BalConfig.laserRecharge() + 30);
        assertEquals(0, BalFlights.flight(Host.server(), own.id()).engagements, "its own country is skipped");
    }

    static void holdItem(String id) {
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM
                .get(net.minecraft.resources.ResourceLocation.parse(id))));
    }

    /** A floor 150 blocks east of the silo core with a radar station and a long-range turret on it, linked by the
     *  player with the station's linker as the game does (the player ends there, hands empty); returns the turret. */
    static com.example.serveradar.TurretEntity linkedTurret(BlockPos core) {
        // The floor spans z -3 to 5 one block under y. The player faces yaw 180 from its south
        // edge at z 5.5.
        int tx = core.getX() + 150, y = BalSiloTest.Y;
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(tx - 3, y - 1, -3), new BlockPos(tx + 12, y - 1, 5)))
            Scene.set(p, "oak_planks");
        Host.player().moveTo(tx + 0.5, y, 5.5, 180f, 0f);
        // The radar station sits nine blocks east of the turret spot at tx.
        BlockPos station = new BlockPos(tx + 9, y, 0);
        holdItem("serveradar:radar_station");
        Host.useItemOn(station.below(), Direction.UP, InteractionHand.MAIN_HAND);
        holdItem("serveradar:aa_long");
        Host.useItemOn(new BlockPos(tx, y - 1, 0), Direction.UP, InteractionHand.MAIN_HAND);
        // The placed turret is an entity, so it is found by searching a box three blocks around
        // its spot.
        var turret = BalSiloTest.level().getEntitiesOfClass(com.example.serveradar.TurretEntity.class,
                new net.minecraft.world.phys.AABB(new BlockPos(tx, y, 0)).inflate(3)).get(0);
        // Linking uses the linker on the station first, then on the turret.
        holdItem("serveradar:aa_linker");
        Host.useItemOn(station, Direction.UP, InteractionHand.MAIN_HAND);
        Host.interact(turret, InteractionHand.MAIN_HAND);
        // Emptied hands leave no item to interfere with later actions.
        Host.player().getInventory().clearContent();
        return turret;
    }

    @Test
    void aLinkedLongRangeTurretDefendsAutomatically() {
        BlockPos core = BalSiloTest.build(DX);
        var turret = linkedTurret(core);
        // Base chance and maximum at 1.0, no edge penalty and a late factor of 1.0 make every hit
        // roll certain.
        String chance = BalManualInterceptTest.config("intercept.baseChance", "1.0");
        String max = BalManualInterceptTest.config("strategic.maxChance", "1.0");
        String edge = BalManualInterceptTest.config("strategic.edgePenalty", "0.0");
        String late = BalManualInterceptTest.config("strategic.lateFactor", "1.0");
        try {
            BalFlights.Launched r = BalFlights.start(BalSiloTest.level(), core, Host.player().getUUID(), "Red", "red",
                    core.getX() + 300.5, core.getZ() + 0.5);
            BalData.Fl f = BalFlights.flight(Host.server(), r.id());
            // the player waits away from the turret, out of reach of its missiles
            BalSiloTest.stand(core);
            // Stopping ten ticks before the flight's total length means a finished flight was shot
            // down rather than landed.
            Host.tick(f.total - 10);
            assertTrue(f.engagements >= 1, "the linked turret engaged the flight");
            // BAL-12: with every hit roll certain the first shot kills before impact
            assertTrue(f.finished, "shot down");
            assertTrue(BalSiloTest.said("Ракета перехвачена"), "to the players alerted");
            assertTrue(BalSiloTest.said("Вашу ракету перехватили"));
            assertFalse(BalSiloTest.said("Ваша ракета достигла цели"));
        } finally {
            BalManualInterceptTest.config("intercept.baseChance", chance);
            BalManualInterceptTest.config("strategic.maxChance", max);
            BalManualInterceptTest.config("strategic.edgePenalty", edge);
            BalManualInterceptTest.config("strategic.lateFactor", late);
            // The cleanup only clears blocks, so the turret and every non-player entity within 400
            // blocks are discarded here.
            turret.discard();
            // and its missiles still in the air
            BalSiloTest.level().getEntities((net.minecraft.world.entity.Entity) null,
                    new net.minecraft.world.phys.AABB(core).inflate(400),
                    e -> !(e instanceof net.minecraft.world.entity.player.Player)).forEach(e -> e.discard());
        }
    }
}
