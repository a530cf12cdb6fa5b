/*
 * Checks the armed aircraft's weapons: cannon and rockets fired through held input, flares and
 * chaff through panel actions, ATGM, bomb, anti-radiation and cruise stores, lock-on and missile
 * launch, and the onboard radar feed. Every test starts from armed(), which seats the player, runs
 * the engine up through AirTest.ready and idles until the weapons are live. Effects are checked
 * through the craft's counters, chat messages and entities found by near() around the spot. Panel
 * actions are sent as numbered packets, each followed by a tick so the server handles it before
 * the asserts.
 */
package com.example.serveair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** Cannon, rockets, flares, chaff, lock and missile, stores and the onboard radar (AIR-8..11, 13, 14). */
class AirWeaponsTest {
    /**
     * X sets this class's spot apart from the other serveair test classes.
     */
    static final int X = 40300, Y = 64, Z = 0;

    @RegisterExtension
    static final AirTest.Spot SPOT = new AirTest.Spot(X);

    /** Pilot aboard with the engine run up to spool >= 0.3 (weapons live), parked. */
    static AircraftEntity armed(String id) {
        AircraftEntity a = AirTest.ready(X, Y, Z, id);
        // Thirty ticks of zero input let the engine spool climb, and the assert checks it has
        // reached the 0.3 the weapons need.
        AirTest.hold(30, 0, 0, 0, 0, 0);
        assertTrue(a.spool >= 0.3f);
        return a;
    }

    static <T extends Entity> List<T> near(Class<T> c) {
        // Looks for entities in a box 80 blocks either side of the spot horizontally and from 40
        // below to 80 above.
        return AirTest.level().getEntitiesOfClass(c, new AABB(X - 80, Y - 40, Z - 80, X + 80, Y + 80, Z + 80));
    }

    @Test
    void cannonRocketsFlaresAndChaff() {
        ServerPlayer p = Host.player();
        AircraftEntity a = armed("ru_attack");
        int rounds = a.cannon();
        // Button 1 held for 6 ticks must use up at least 4 rounds; button 2 for 4 ticks must fire
        // at least one rocket entity.
        AirTest.hold(6, 0, 0, 0, 1, 0);
        assertTrue(a.cannon() <= rounds - 4, "LMB fires the cannon: " + a.cannon());
        int nar = a.rockets();
        AirTest.hold(4, 0, 0, 0, 2, 0);
        assertTrue(a.rockets() < nar, "RMB fires rockets");
        assertTrue(!near(RocketEntity.class).isEmpty());
        int flares = a.flares();
        // Action 0 uses one flare charge, which must put two flare entities in the air near the
        // craft.
        PacketDistributor.sendToServer(new Net.Action(0));
        Host.tick(1);
        assertEquals(flares - 1, a.flares());
        assertEquals(2, AirTest.level().getEntities((Entity) null, new AABB(X - 30, Y - 30, Z - 30, X + 30, Y + 30, Z + 30),
                e -> e.getType().toString().contains("flare") || net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                        .getKey(e.getType()).toString().equals("servearms:flare")).size());
        int chaff = a.chaff();
        PacketDistributor.sendToServer(new Net.Action(3));
        // Two chaff actions in the same tick use only one charge, because the first one starts a
        // cooldown.
        PacketDistributor.sendToServer(new Net.Action(3));
        Host.tick(1);
        assertEquals(chaff - 1, a.chaff(), "40-tick cooldown after a charge");
        // The tn_chaff mark is set more than 100 ticks past the current game time.
        assertTrue(a.getPersistentData().getLong("tn_chaff") > AirTest.level().getGameTime() + 100);
        assertTrue(p.isPassenger());
    }

    @Test
    void storesAtgmBombArmAndCruise() {
        ServerPlayer p = Host.player();
        AircraftEntity a = armed("ru_attack");
        int atgm = a.atgm();
        // Action 20 launches an ATGM: one fewer remains, the message reports the new count, and an
        // Atgm entity is near.
        PacketDistributor.sendToServer(new Net.Action(20));
        Host.tick(1);
        assertEquals(atgm - 1, a.atgm());
        assertTrue(AirTest.said(p, "ПТУР пущен") && AirTest.said(p, "Осталось " + (atgm - 1)));
        assertTrue(!near(Ordnance.Atgm.class).isEmpty());
        AirTest.hold(20, 0, 0, 0, 0, 0);
        // Actions 21, 22 and 23 ask for bombs, an anti-radiation missile and a cruise missile;
        // ru_attack carries none of them, so each only sends its message.
        PacketDistributor.sendToServer(new Net.Action(21));
        Host.tick(1);
        assertTrue(AirTest.said(p, "На этой машине нет бомб."));
        PacketDistributor.sendToServer(new Net.Action(22));
        Host.tick(1);
        assertTrue(AirTest.said(p, "ПРР закончились"), "default stations load ATGMs");
        PacketDistributor.sendToServer(new Net.Action(23));
        Host.tick(1);
        assertTrue(AirTest.said(p, "Крылатые ракеты закончились"), "default stations carry ATGMs, no cruise");
        // Action 1 fires a missile only on a finished lock; with no target it sends the no-lock
        // message.
        PacketDistributor.sendToServer(new Net.Action(1));
        Host.tick(1);
        assertTrue(AirTest.said(p, "Нет захвата цели"));
    }

    @Test
    void jetDropsBombs() {
        ServerPlayer p = Host.player();
        // usa_fighter carries bombs, so Action 21 drops one and an Ordnance.Bomb entity appears.
        AircraftEntity a = armed("usa_fighter");
        int bombs = a.bombs();
        PacketDistributor.sendToServer(new Net.Action(21));
        Host.tick(1);
        assertEquals(bombs - 1, a.bombs());
        assertTrue(AirTest.said(p, "Бомба сброшена. Осталось " + (bombs - 1)));
        assertTrue(!near(Ordnance.Bomb.class).isEmpty());
    }

    @Test
    void armHomesOnAnAirDefenceTurret() {
        ServerPlayer p = Host.player();
        AircraftEntity a = armed("usa_fighter");
        // With nothing emitting, Action 22 only sends the no-emitting-target message.
        PacketDistributor.sendToServer(new Net.Action(22));
        Host.tick(1);
        assertTrue(AirTest.said(p, "Нет излучающей цели"));
        Entity turret = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .get(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("serveradar", "aa_turret"))
                .create(AirTest.level());
        // A pitch of 0 and the craft's yaw give a level unit vector along the nose, so the turret
        // lands 80 blocks straight ahead.
        net.minecraft.world.phys.Vec3 nose = net.minecraft.world.phys.Vec3.directionFromRotation(0, a.getYRot());
        turret.moveTo(a.getX() + nose.x * 80, Y, a.getZ() + nose.z * 80, 0, 0);
        // A floor patch of side 7 is laid under the turret, since the spot's own floor reaches
        // only 12 blocks.
        AirTest.floor((int) Math.floor(turret.getX()), Y - 1, (int) Math.floor(turret.getZ()), 3);
        AirTest.level().addFreshEntity(turret);
        // The finally discards the turret even when an assert fails.
        try {
            int arm = a.arm();
            // Once the turret is there, Action 22 launches an ARM at it: one fewer remains and an
            // Ordnance.Arm entity is near.
            PacketDistributor.sendToServer(new Net.Action(22));
            Host.tick(1);
            assertEquals(arm - 1, a.arm());
            assertTrue(AirTest.said(p, "ПРР пущена на излучающую цель. Осталось " + (arm - 1)));
            assertTrue(!near(Ordnance.Arm.class).isEmpty());
        } finally {
            turret.discard();
        }
    }

    @Test
    void lockThenMissileAndRadarContacts() {
        ServerPlayer p = Host.player();
        AircraftEntity a = armed("ru_attack");
        // a target craft parked 60 blocks ahead of the nose
        AircraftEntity t = new AircraftEntity(Reg.AIRCRAFT.get(), AirTest.level());
        // The target is built directly as a usa_cargo craft and placed 60 blocks ahead of the nose
        // on its own floor patch.
        t.setCraft(Spec.BY_ID.get("usa_cargo").index());
        net.minecraft.world.phys.Vec3 nose = net.minecraft.world.phys.Vec3.directionFromRotation(0, a.getYRot());
        t.moveTo(a.getX() + nose.x * 60, Y, a.getZ() + nose.z * 60, 0, 0);
        AirTest.floor((int) Math.floor(t.getX()), Y - 1, (int) Math.floor(t.getZ()), 3);
        AirTest.level().addFreshEntity(t);
        // Fifty idle ticks let the lock settle on the target and reach full progress, 100.
        AirTest.hold(50, 0, 0, 0, 0, 0);
        assertEquals(t.getId(), a.lockTarget());
        assertEquals(100, a.lockProgress());
        int missiles = a.missiles();
        // Action 1 launches a missile at the locked target, and afterwards the lock target reads
        // -1.
        PacketDistributor.sendToServer(new Net.Action(1));
        Host.tick(1);
        assertEquals(missiles - 1, a.missiles());
        assertEquals(-1, a.lockTarget(), "the lock resets after launch");
        assertNotNull(p);
        // the onboard radar sends the contacts under the aircraft's key
        assertTrue(com.example.serveradar.ClientRadar.live(AircraftEntity.radarKey(a.getId())));
        t.discard();
    }
}
