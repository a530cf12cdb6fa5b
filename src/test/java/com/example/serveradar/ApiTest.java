/*
 * Checks the radar's shared rules: which entities count as air, how a country comes from a
 * persistent tag or a riding player, when an entity is a friend, and how stealth and blocks in the
 * way affect detection. A second test checks that flight aircraft count as air and get no country
 * tag when the player's country is "*". Both tests work around AX, and the reset after each one
 * discards every non-player entity near it, clears the block the first test places and moves the
 * player back.
 */
package com.example.serveradar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import standin.Host;

/** RADAR-20 the shared friend/foe, air and detection rules; RADAR-19 serveflight entities. */
class ApiTest {
    /**
     * Test area 800 blocks along x from R.X; the reset sweeps a box grown by 60 around it.
     */
    static final int AX = R.X + 800;

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void reset() {
        for (Entity e : R.level().getEntities((Entity) null, new AABB(new BlockPos(AX, 64, 0)).inflate(60),
                e -> !(e instanceof net.minecraft.world.entity.player.Player))) e.discard();
        // Clears the plank the first test places between antenna and drone.
        R.clear(new BlockPos(AX + 5, 70, 0), new BlockPos(AX + 5, 70, 0));
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    @Test
    void friendFoeCountryAndDetection() {
        Entity d = R.spawn("servearms:recon_drone", AX + 10.5, 70, 0.5);
        UUID me = Host.player().getUUID();
        assertTrue(RadarApi.isAir(d));
        assertFalse(RadarApi.isAir(Host.player()));
        // Country: tag, else a player passenger's.
        d.getPersistentData().putString(RadarApi.K_COUNTRY, "ru");
        assertEquals("ru", RadarApi.countryOf(d));
        assertTrue(RadarScan.isFriend(d, null, "ru"));
        assertFalse(RadarScan.isFriend(d, null, "usa"));
        d.getPersistentData().putString(RadarApi.K_COUNTRY, "*");
        // Matching "*" with "*" still gives no friend.
        assertFalse(RadarScan.isFriend(d, null, "*"), "* makes no allies");
        Host.player().startRiding(d);
        try {
            // While riding, the player's UUID makes the drone a friend even with an empty country.
            assertTrue(RadarScan.isFriend(d, me, ""));
            assertEquals(Countries.of(Host.player()), RadarApi.countryOf(d));
            // Ridden entities are not tracked themselves; the vehicle is.
            assertFalse(RadarScan.trackable(Host.player()));
        } finally {
            Host.player().stopRiding();
        }
        // Detection range shrinks with stealth; blocks in between hide the target.
        Vec3 ant = new Vec3(AX + 0.5, 70.5, 0.5);
        // The drone sits 10 blocks along x from the antenna, and with stealth 0.5 it must be found
        // at range 25 but not at range 15.
        d.getPersistentData().putFloat("tn_stealth", 0.5f);
        assertEquals(0.5f, RadarScan.stealthOf(d));
        assertTrue(RadarScan.detectable(ant, d, 25, 0, R.level().random));
        assertFalse(RadarScan.detectable(ant, d, 15, 0, R.level().random));
        assertTrue(RadarScan.losClear(R.level(), ant, d));
        // The plank sits halfway between antenna and drone; flag 3 updates neighbours and sends
        // the change to clients.
        R.level().setBlock(new BlockPos(AX + 5, 70, 0), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        assertFalse(RadarScan.losClear(R.level(), ant, d));
    }

    @Test
    void flightAircraftAreAirAndNotTaggedWithoutCountries() {
        // Places the player beside the biplane's spawn spot.
        Host.player().moveTo(AX + 0.5, 64, 20.5, 0f, 0f);
        Entity b = R.spawn("serveflight:biplane", AX + 2.5, 64, 20.5);
        assertTrue(FlightBridge.isFlight(b));
        assertTrue(RadarApi.isAir(b));
        assertFalse(FlightBridge.isFlight(Host.player()));
        // The economy companion is absent: the player's country is "*", which is never written.
        assertEquals("*", Countries.of(Host.player()));
        // With country "*", spawning writes no country tag.
        assertFalse(b.getPersistentData().contains(RadarApi.K_COUNTRY));
    }
}
