/*
 * Covers impact damage, launcher rights and viewers, flight-map visibility, satellite power and
 * laser heat at a silo site near x 37000. Each test builds its scene through BalSiloTest and
 * BalSitesTest helpers and advances it with Host ticks. clean() then cancels all flights, restores
 * operator permission, removes the silo region and every plank recorded in SET, and resets
 * viewers, effects, health, screen and position. The helpers work with the tests this way: plank
 * records extra footing outside the cleared box, shown reads the flight list of the open map
 * screen, and engagements sums intercept attempts across flights.
 */
package com.example.servearms.ballistic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.Scene;
import com.example.servearms.ballistic.client.FlightsScreen;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import standin.Host;

/** Impact damage, launcher rights and viewers, flight-map visibility, satellite power and laser heat (x 37000). */
class BalRulesTest {
    /**
     * DX moves the silo site to x 37000, apart from the 35000 site of the manual-intercept test.
     */
    static final int DX = 37000 - BalSiloTest.X, Y = BalSiloTest.Y, Z = BalSiloTest.Z;
    /**
     * Planks placed by plank() can lie outside the box clean() clears, such as 300 blocks east, so
     * they are recorded here and removed one by one.
     */
    static final List<BlockPos> SET = new ArrayList<>();

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void clean() {
        Host.command("/ballistic cancel");
        Host.player().setPermissionLevel(4);
        ServerLevel l = BalSiloTest.level();
        // Air-fills everything non-air from the silo's depth to one block up, over x 37000-4 to
        // 37000+160.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(37000 - 4, Y - 12, Z - 4), new BlockPos(37000 + 160, Y + 1, Z + 5)))
            if (!l.getBlockState(p).isAir()) l.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        for (BlockPos p : SET) l.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        SET.clear();
        Host.player().getInventory().clearContent();
        Host.player().messages.clear();
        Host.player().removeEffect(MobEffects.BLINDNESS);
        Host.player().setHealth(Host.player().getMaxHealth());
        Minecraft.getInstance().setScreen(null);
        // Drops every recorded launcher viewer and its dimension, so the viewer check in the
        // rights test starts empty.
        BNet.VIEW.clear();
        BNet.VIEW_DIM.clear();
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    static void plank(int x, int z) {
        // The plank sits one block below Y, giving a player standing at Y something solid
        // underfoot.
        BlockPos p = new BlockPos(x, Y - 1, z);
        Scene.set(p, "oak_planks");
        SET.add(p);
    }

    /** BAL-11: an HE impact hurts a player beside the target; a nuclear one blinds a watcher 150 blocks off and is announced. */
    @Test
    void impactHurtsNearTheTargetAndANukeBlindsAndIsAnnounced() {
        BlockPos core = BalSiloTest.build(DX);
        ServerLevel l = BalSiloTest.level();
        // The HE target is 300 blocks east of the silo; the nuclear target is 250 blocks further
        // along z.
        int ax = core.getX() + 300, cz = Z + 250;
        plank(ax, Z);
        plank(ax, cz);
        plank(ax + 4, Z); // where the victim and the watcher stand
        plank(ax, cz - 150);
        // The victim is a real ServerPlayer with its own connection, added through the player list
        // so impact damage finds it.
        ServerPlayer victim = new ServerPlayer(Host.server(), l, new GameProfile(UUID.randomUUID(), "Victim"));
        victim.connection = new ServerGamePacketListenerImpl(Host.server(), victim);
        victim.moveTo(ax + 4.5, Y, Z + 0.5, 0f, 0f);
        Host.server().getPlayerList().placeNewPlayer(victim);
        try {
            UUID me = Host.player().getUUID();
            BalData.Fl he = BalFlights.flight(Host.server(), BalFlights.start(l, core, me, "Dev", "*", ax + 0.5, Z + 0.5).id());
            BalData.Fl nuke = BalFlights.flight(Host.server(), BalFlights.start(l, core, me, "Dev", "*", ax + 0.5, cz + 0.5).id());
            // The warhead is switched to NUKE after launch; impact reads it from the flight
            // record.
            nuke.warhead = Warhead.NUKE.name();
            // Puts the Host player 150 blocks short of the nuclear target, which is also 100
            // blocks from the HE target, so the player is outside both damage radii and can only
            // be blinded.
            Host.player().moveTo(ax + 0.5, Y, cz - 149.5, 0f, 0f);
            // Ticks until the longer of the two flights lands, plus 5 ticks.
            Host.tick(Math.max(he.total, nuke.total) + 5);
            assertTrue(he.finished && nuke.finished);
            assertTrue(victim.getHealth() < victim.getMaxHealth(), "hurt by the impact " + victim.getHealth());
            assertEquals(Host.player().getMaxHealth(), Host.player().getHealth(), "out of every damage radius");
            assertTrue(Host.player().hasEffect(MobEffects.BLINDNESS));
            assertTrue(BalSiloTest.said("Ядерный взрыв!"));
        } finally {
            // Removes the victim from the player list before discarding it, so the server no
            // longer tracks it.
            Host.server().getPlayerList().remove(victim);
            victim.discard();
        }
    }

    /** BAL-3, BAL-4: without rights the panel and the break are refused; far viewers are dropped; other removals reset; an unbuilt launcher asks for a rebuild. */
    @Test
    void rightsViewersDamageAndRebuild() {
        BlockPos core = BalSiloTest.targeted(DX);
        LauncherBE be = BalSiloTest.be(core);
        UUID me = Host.player().getUUID();
        // targeted() leaves the player viewing the launcher, so the viewer map holds the core
        // position.
        assertEquals(core, BNet.VIEW.get(me));
        Host.player().moveTo(core.getX() + 25.5, Y + 1, Z + 0.5, 0f, 0f);
        // Eleven ticks at 25 blocks away are enough for the viewer check to drop the player.
        Host.tick(11);
        assertFalse(BNet.VIEW.containsKey(me), "a viewer 25 blocks away is dropped");
        Minecraft.getInstance().setScreen(null);

        // A foreign owner plus permission 0 leaves the player with no rights: the panel is
        // refused, no viewer entry is added, and breaking a silo part fails with both blocks still
        // in place.
        be.owner = UUID.randomUUID();
        Host.player().setPermissionLevel(0);
        BalSiloTest.stand(core);
        Host.useItemOn(core.offset(2, 0, 0), Direction.UP, InteractionHand.MAIN_HAND);
        assertTrue(BalSiloTest.said("Нет прав на пуск"));
        assertFalse(BNet.VIEW.containsKey(me));
        BlockPos part = core.offset(2, -3, 0);
        assertFalse(Host.breakBlock(part, Direction.EAST));
        assertTrue(BalSiloTest.level().getBlockState(part).getBlock() instanceof SiloPartBlock);
        assertTrue(BalSiloTest.level().getBlockState(core).getBlock() instanceof LauncherBlock);
        Host.player().setPermissionLevel(4);

        assertEquals(LaunchFsm.State.TARGETED, be.fsm.state());
        // Removing one silo block drops the launch state from TARGETED to OFFLINE with no tick in
        // between.
        Scene.set(core.offset(-2, -6, 1), "air");
        assertEquals(LaunchFsm.State.OFFLINE, be.fsm.state(), "reset at once");

        // A launcher placed 60 blocks east with no silo under it reports a destroyed silo when
        // used.
        BlockPos bare = core.offset(60, 0, 0);
        Scene.set(bare, "servearms:ballistic_launcher");
        Host.player().moveTo(bare.getX() + 0.5, Y + 1, Z + 3.5, 0f, 0f);
        Host.useItemOn(bare, Direction.UP, InteractionHand.MAIN_HAND);
        assertTrue(BalSiloTest.said("Шахта разрушена"));
    }

    @SuppressWarnings("unchecked")
    static List<BNet.FV> shown() {
        try {
            java.lang.reflect.Field f = FlightsScreen.class.getDeclaredField("fl");
            f.setAccessible(true);
            return (List<BNet.FV>) f.get(assertInstanceOf(FlightsScreen.class, Minecraft.getInstance().screen));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** BAL-14: a non-operator sees a foreign flight only while it alerts him, without its warhead; an operator sees it all. */
    @Test
    void flightMapShowsANonOperatorOnlyAlertingFlights() {
        BlockPos core = BalSiloTest.build(DX);
        BalFlights.start(BalSiloTest.level(), core, Host.player().getUUID(), "Red", "red", core.getX() + 300.5, Z + 0.5);
        Host.player().setPermissionLevel(0);
        // As a non-operator 200 blocks west of the silo the player is 500 blocks from the impact,
        // so the map shows nothing.
        Host.player().moveTo(core.getX() - 200.5, Y, Z + 0.5, 0f, 0f);
        Host.command("/bal map");
        assertEquals(List.of(), shown(), "500 blocks from the impact");
        Host.player().moveTo(core.getX() + 150.5, Y, Z + 0.5, 0f, 0f);
        // At 150 blocks from the impact the flight alerts the player and, within 20 ticks, appears
        // on the still-open map with its warhead shown as "?".
        Host.tick(20);
        assertEquals(1, shown().size());
        assertEquals("?", shown().get(0).warhead());
        // With operator rights the same flight shows its HE warhead, even from 500 blocks away.
        Host.player().setPermissionLevel(4);
        Host.player().moveTo(core.getX() - 200.5, Y, Z + 0.5, 0f, 0f);
        Host.tick(20);
        assertEquals("HE", shown().get(0).warhead());
    }

    /** BAL-22: the satellite's ticker samples its redstone power; powered and of a real country it watches. */
    @Test
    void satelliteFollowsItsPower() {
        // The offset expression comes from x 37000 + 100, inside the span clean() clears.
        BlockPos sat = BalSitesTest.place(BalReg.SAT_ITEM.get(), 37000 + 100 - BalSiloTest.X - BalSitesTest.DX);
        SatBE be = (SatBE) BalSiloTest.level().getBlockEntity(sat);
        be.country = "red"; // only the economy mod gives a real country
        // A redstone block on the east side powers the satellite; 21 ticks give the ticker time to
        // sample it, and removing the block takes it offline after the same wait.
        Scene.set(sat.relative(Direction.EAST), "redstone_block");
        Host.tick(21);
        assertTrue(be.online());
        assertTrue(SatBE.watchers("blue").contains("red"));
        Scene.set(sat.relative(Direction.EAST), "air");
        Host.tick(21);
        assertFalse(be.online());
    }

    static int engagements(List<BalData.Fl> fl) {
        // Adds up the intercept attempts over every given flight, counting laser pulses whichever
        // flight they hit.
        return fl.stream().mapToInt(f -> f.engagements).sum();
    }

    /** BAL-23: a powered laser stops after laserBurst pulses and cools only after a full recharge period unpowered. */
    @Test
    void laserOverheatsAfterItsBurst() {
        BlockPos core = BalSiloTest.build(DX);
        BlockPos laser = BalSitesTest.place(BalReg.LASER_ITEM.get(), 37000 + 150 - BalSiloTest.X - BalSitesTest.DX);
        BlockPos power = laser.relative(Direction.EAST);
        // A recharge of 10 ticks keeps the cooling checks short: 5 ticks unpowered is too little,
        // while 12 ticks is enough.
        String recharge = BalManualInterceptTest.config("strategic.laserRechargeTicks", "10");
        try {
            // four foreign flights: the laser may kill some, but one is always left to shoot at
            List<BalData.Fl> fl = new ArrayList<>();
            for (int i = 0; i < 4; i++)
                fl.add(BalFlights.flight(Host.server(), BalFlights.start(BalSiloTest.level(), core, Host.player().getUUID(),
                        "Red", "red", core.getX() + 300.5, Z + 0.5).id()));
            // Waits 28% of the flight so the targets have left boost and can be engaged.
            Host.tick((int) (fl.get(0).total * 0.28));
            Scene.set(power, "redstone_block");
            // Forty powered ticks are enough for a full burst; the engagement count must then
            // equal exactly laserBurst.
            Host.tick(40);
            int burst = BalConfig.laserBurst();
            assertEquals(burst, engagements(fl));
            Scene.set(power, "air");
            Host.tick(5);
            Scene.set(power, "redstone_block");
            Host.tick(5);
            assertEquals(burst, engagements(fl), "still hot after a short pause");
            Scene.set(power, "air");
            // After 12 unpowered ticks, more than the 10-tick recharge, one powered tick fires one
            // more pulse.
            Host.tick(12);
            Scene.set(power, "redstone_block");
            Host.tick(1);
            assertEquals(burst + 1, engagements(fl), "cooled");
        } finally {
            BalManualInterceptTest.config("strategic.laserRechargeTicks", recharge);
        }
    }
}
