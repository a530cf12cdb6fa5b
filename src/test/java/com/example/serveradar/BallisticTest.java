/*
 * These tests drive BallisticDefense against a real turret that the shared Host player places from
 * the hand. They cover listing the turrets that can engage a ballistic apex, automatic fire and
 * its reload refusal, coverage by radar stations, and manual fire from a manned turret. Each test
 * builds its own turret through turret(). reset() then discards every non-player entity around T,
 * clears the blocks, empties the inventory and returns the player to the origin, so the next test
 * again finds exactly one turret.
 */
package com.example.serveradar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import standin.Host;

/** RADAR-13 automatic and RADAR-14 manual ballistic defence through BallisticDefense. */
class BallisticTest {
    /**
     * The strip at R.X + 700 keeps this class's blocks and entities apart from the other classes'
     * areas, such as DefenseTest at R.X + 400.
     */
    static final int BX = R.X + 700;
    /**
     * T is where the turret stands. S, six blocks east, holds the radar station and is still
     * inside the box that reset() clears (BX - 3 to BX + 6).
     */
    static final BlockPos T = new BlockPos(BX, 64, 0), S = new BlockPos(BX + 6, 64, 0);

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void reset() {
        // The manned test leaves the player seated on the turret, so the player is dismounted
        // before the turret is discarded and the player is moved.
        Host.player().stopRiding();
        // A 60-block radius around T reaches past the apex at BX + 40, so missiles fired toward it
        // are removed too. Players are kept because the same player serves every test.
        for (Entity e : R.level().getEntities((Entity) null, new AABB(T).inflate(60),
                e -> !(e instanceof net.minecraft.world.entity.player.Player))) e.discard();
        // The box covers the radius-3 plank floor at y = 63 and the station at S together with the
        // plank under it.
        R.clear(new BlockPos(BX - 3, 63, -3), new BlockPos(BX + 6, 64, 3));
        Host.player().getInventory().clearContent();
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    /**
     * Lays the floor, stands the player 5 blocks south facing north, and uses a held unit item on
     * the top of the plank under T. It takes the first turret within 3 blocks, which is the new
     * one only because reset() removed the last test's turret.
     */
    static TurretEntity turret(String unit) {
        R.floor(BX, 0, 3);
        Host.player().moveTo(BX + 0.5, 64, 5.5, 180f, 0f);
        R.hold("serveradar:" + unit, 1);
        Host.useItemOn(T.below(), Direction.UP, InteractionHand.MAIN_HAND);
        return R.level().getEntitiesOfClass(TurretEntity.class, new AABB(T).inflate(3)).get(0);
    }

    @Test
    void sitesFireAndRadarCounts() {
        TurretEntity t = turret("aa_short");
        Vec3 apex = new Vec3(BX + 40, 100, 0);
        // The turret's owner country starts out different from "usa", so it is listed as a site
        // for an apex 40 blocks east and 36 blocks up.
        List<BallisticDefense.Site> sites = BallisticDefense.sites(R.level(), apex, "usa", 50);
        assertEquals(1, sites.size());
        BallisticDefense.Site s = sites.get(0);
        assertEquals(t.getUUID(), s.id());
        assertEquals(TSpec.Kind.SHORT.missiles, s.missiles());
        assertFalse(s.longRange());
        // The turret centre at BX + 0.5 lies 39.5 blocks from the apex at BX + 40, which is within
        // the tolerance of 1 around 40.
        assertEquals(40, s.horizDist(), 1);
        // The launcher's own country's turrets do not take part once a real country is set.
        t.ownerCountry = "usa";
        assertTrue(BallisticDefense.sites(R.level(), apex, "usa", 50).isEmpty());
        // This restores the empty owner under which the turret counted as a site, so the fire call
        // below is accepted.
        t.ownerCountry = "";
        int m = t.missiles();
        // An accepted shot spends one missile and raises the barrel. 25° is the same elevation
        // floor that DefenseTest checks for long-range launches.
        assertTrue(BallisticDefense.fire(R.level(), t.getUUID(), null, apex, false));
        assertEquals(m - 1, t.missiles());
        assertTrue(t.elev() >= 25f);
        // Reloading: a second shot right away is refused.
        assertFalse(BallisticDefense.fire(R.level(), t.getUUID(), null, apex, false));
        // Stations: online ones covering the point count for everyone but the launcher's country.
        R.place(S, "serveradar:radar_station");
        RadarStationBE st = (RadarStationBE) R.level().getBlockEntity(S);
        // The point lies 10 blocks east of the station centre. The same point moved 10,000 blocks
        // farther east must lie outside its coverage.
        Vec3 near = Vec3.atCenterOf(S).add(10, 0, 0);
        assertEquals(1, BallisticDefense.radarCoverage(R.level(), near, "ru"));
        assertEquals(1, BallisticDefense.radarsOf(R.level(), near, "ru"));
        assertEquals(0, BallisticDefense.radarCoverage(R.level(), near.add(10_000, 0, 0), "ru"));
        // The station was online, since coverage counted 1 above. Taking it offline must drop the
        // count to zero for the same point.
        if (st.online()) st.setOnline(false);
        assertEquals(0, BallisticDefense.radarCoverage(R.level(), near, "ru"));
    }

    @Test
    void mannedTurretIsASiteAndFiresManually() {
        TurretEntity t = turret("aa_short");
        Vec3 apex = new Vec3(BX + 40, 100, 0);
        // With no vehicle given there is no manned site.
        assertNull(BallisticDefense.mannedSite(R.level(), null, apex, "usa"));
        // The turret action handler is called directly with code 2. The next assertion shows that
        // this seats the player on the turret.
        TurretEntity.act(Host.player(), new Net.TurretAct(t.getId(), 2, BlockPos.ZERO));
        assertEquals(t, Host.player().getVehicle());
        BallisticDefense.Site s = BallisticDefense.mannedSite(R.level(), Host.player().getVehicle(), apex, "usa");
        assertNotNull(s);
        int m = t.missiles();
        // The site id from mannedSite is fed back to fireManual, and an accepted shot spends one
        // missile just as automatic fire does.
        assertTrue(BallisticDefense.fireManual(R.level(), s.id(), null, apex, true));
        assertEquals(m - 1, t.missiles());
    }
}
