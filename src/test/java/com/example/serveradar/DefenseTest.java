/*
 * Server-side tests of how placed turrets defend the air on their own. They cover gun tracking,
 * firing and kill credit, resupply from a linked station, the 25° launch floor of the long-range
 * unit, missile launch by the short unit, the rule that still or unlinked targets are not engaged,
 * and damage and destruction. stand() lays a radius-4 floor before each test. reset() afterwards
 * discards non-player entities, drops shells still in flight and clears the floor. fly() keeps a
 * drone in place while giving it a velocity every tick, because a still target is not engaged.
 */
package com.example.serveradar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import standin.Host;

/** RADAR-7: automatic air defence of placed turrets. */
class DefenseTest {
    static final int DX = R.X + 400;
    static final BlockPos T = new BlockPos(DX, 64, 0);

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @BeforeEach
    void stand() {
        R.floor(DX, 0, 4);
        // Puts the player 30 blocks south of the turret spot and out of the firing area.
        Host.player().moveTo(DX + 0.5, 64, 30.5, 180f, 0f);
    }

    @AfterEach
    void reset() {
        for (Entity e : R.level().getEntities((Entity) null, new AABB(T).inflate(40), e -> !(e instanceof net.minecraft.world.entity.player.Player)))
            e.discard();
        com.example.servearms.proj.Shells.clear(); // the turrets' bursts still in flight
        // Only the floor layer is cleared here. The station that the linked test places one block
        // higher is removed in that test's own finally block.
        R.clear(new BlockPos(DX - 4, 63, -4), new BlockPos(DX + 4, 63, 4));
        Host.player().getInventory().clearContent();
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    /**
     * Relies on the floor from stand(), and on reset() having removed the previous turret so that
     * get(0) returns the new one.
     */
    static TurretEntity place(String unit) {
        R.hold("serveradar:" + unit, 1);
        Host.useItemOn(T.below(), Direction.UP, InteractionHand.MAIN_HAND);
        return R.level().getEntitiesOfClass(TurretEntity.class, new AABB(T).inflate(3)).get(0);
    }

    /** Keeps a drone hovering at one spot but moving (empty, still air objects are no targets). */
    static void fly(Entity d, Vec3 at, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Resetting the position each tick cancels the 0.3 x velocity, yet the velocity still
            // marks the drone as moving.
            d.setPos(at.x, at.y, at.z);
            d.setDeltaMovement(new Vec3(0.3, 0, 0));
            Host.tick(1);
        }
    }

    /** RADAR-7: gun tracking, fire and the journal's turret_gun credit. */
    @Test
    void gunTurretTracksAndFiresAtAMovingAirTarget() {
        TurretEntity t = place("aa_gun");
        Vec3 at = new Vec3(DX + 8.5, 76, 6.5);
        Entity d = R.spawn("servearms:recon_drone", at.x, at.y, at.z);
        // Until the first burst (the target may go down soon after, ending the track).
        for (int i = 0; i < 40 && t.ammo() == TSpec.Kind.GUN.gunAmmo; i++) fly(d, at, 1);
        assertTrue(t.ammo() < TSpec.Kind.GUN.gunAmmo, "fired: " + t.ammo());
        assertTrue(t.tracking());
        assertTrue(t.elev() > 20f, "aimed up: " + t.elev());
        // A tracked target carries a positive tn_rlock value in its persistent data.
        assertTrue(d.getPersistentData().getLong("tn_rlock") > 0);
        // A drone the guns bring down goes to the journal as a turret-gun kill.
        Host.command("/shotdown clear");
        try {
            for (int i = 0; i < 200 && d.isAlive(); i++) fly(d, at, 1);
            assertFalse(d.isAlive());
            // A few ticks after the drone dies, the kill is listed by /shotdown with argument 5.
            Host.tick(5);
            Host.player().messages.clear();
            Host.command("/shotdown 5");
            assertTrue(R.said(Host.player(), "зенитная пушка → "), String.join("\n", R.lines(Host.player())));
        } finally {
            Host.command("/shotdown clear");
        }
    }

    /** RADAR-7: a linked turret refills from its station; a long-range unit launches only above 25° elevation. */
    @Test
    void linkedLongResuppliesAndLaunchesOnlyHighUp() {
        BlockPos s = T.offset(3, 0, 0);
        R.place(s, "serveradar:radar_station");
        RadarStationBE st = (RadarStationBE) R.level().getBlockEntity(s);
        // From the turret, 60 blocks away and 16 up, this target sits at about 15° elevation,
        // which is below the long unit's 25° floor.
        Entity d = R.spawn("servearms:recon_drone", DX + 60.5, 80, 0.5);
        try {
            TurretEntity l = place("aa_long");
            // The turret starts with 2 missiles and the station with 5. After the station ends at
            // 3, the turret is full, so 2 missiles moved and LONG.missiles is 2 + 2 = 4.
            l.getEntityData().set(TurretEntity.MISSILES, 2);
            st.missiles = 5;
            assertTrue(l.link(s));
            fly(d, new Vec3(DX + 60.5, 80, 0.5), 80);
            assertEquals(TSpec.Kind.LONG.missiles, l.missiles());
            assertEquals(3, st.missiles());
            assertTrue(l.tracking() && l.elev() < 25f, "low target tracked: " + l.elev());
            // 25 blocks away and 46 up gives about 61.5° elevation, well above 25°.
            Vec3 high = new Vec3(DX + 25.5, 110, 0.5);
            for (int i = 0; i < 80 && l.missiles() == TSpec.Kind.LONG.missiles; i++) fly(d, high, 1);
            assertTrue(l.missiles() < TSpec.Kind.LONG.missiles, "launched at " + l.elev());
        } finally {
            d.discard();
            R.clear(s.below(), s);
        }
    }

    @Test
    void shortUnitLaunchesMissilesBeyondItsMinimumRange() {
        TurretEntity t = place("aa_short");
        // The drone is 18 blocks east and 10 south, about 20.6 blocks away horizontally and 16 up,
        // which is past the short unit's minimum range.
        Vec3 at = new Vec3(DX + 18.5, 80, 10.5);
        Entity d = R.spawn("servearms:recon_drone", at.x, at.y, at.z);
        for (int i = 0; i < 60 && t.missiles() == TSpec.Kind.SHORT.missiles; i++) fly(d, at, 1);
        assertTrue(t.missiles() < TSpec.Kind.SHORT.missiles, "launched: " + t.missiles());
    }

    @Test
    void stillTargetsAreIgnoredAndLongNeedsRadar() {
        TurretEntity g = place("aa_gun");
        Vec3 at = new Vec3(DX + 8.5, 76, 6.5);
        Entity d = R.spawn("servearms:recon_drone", at.x, at.y, at.z);
        // R.spawn gives the drone no velocity, so it hangs still for these 20 ticks and the gun
        // keeps its full ammo.
        Host.tick(20);
        assertEquals(TSpec.Kind.GUN.gunAmmo, g.ammo());
        // Removes the gun so that the long-range unit is the only turret near the drone.
        g.discard();
        // A long-range unit without a linked radar neither aims nor launches.
        TurretEntity l = place("aa_long");
        fly(d, new Vec3(DX + 30.5, 90, 0.5), 60);
        assertEquals(TSpec.Kind.LONG.missiles, l.missiles());
        assertTrue(l.chainBits() != 0);
    }

    @Test
    void destroyedTurretBlastsAndDropsIron() {
        TurretEntity t = place("aa_gun");
        // 10,000 generic damage destroys the turret. It drops 3 iron ingots within 4 blocks and
        // reports 0 hp.
        t.hurt(R.level().damageSources().generic(), 10_000f);
        assertTrue(t.isRemoved());
        assertEquals(0f, t.hp());
        int iron = 0;
        for (ItemEntity i : R.level().getEntitiesOfClass(ItemEntity.class, new AABB(T).inflate(4)))
            if (i.getItem().is(Items.IRON_INGOT)) iron += i.getItem().getCount();
        assertEquals(3, iron);
        // Fall damage does not hurt a turret.
        TurretEntity u = place("aa_gun");
        // 50 points of fall damage leave the turret at its full GUN.hp.
        u.hurt(R.level().damageSources().fall(), 50f);
        assertEquals(TSpec.Kind.GUN.hp, u.hp());
    }
}
