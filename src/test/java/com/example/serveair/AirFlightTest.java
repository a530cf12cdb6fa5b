/*
 * Flies craft by holding inputs through AirTest.hold for a number of ticks and by sending
 * Net.Maneuver payloads, then checks position, yaw, spool, throttle and the synced ROLL. The
 * helicopter must spool its rotor before it lifts, and it sinks once empty. The jet's throttle,
 * speed, cockpit speed gauge and barrel roll are checked first on the ground, then 250 blocks up.
 */
package com.example.serveair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** Flying through the input payloads: helicopter and jet moves, barrel roll (AIR-5, AIR-6). */
class AirFlightTest {
    static final int X = 40100, Y = 64, Z = 0;

    @RegisterExtension
    static final AirTest.Spot SPOT = new AirTest.Spot(X);

    @Test
    void helicopterNeedsSpoolThenClimbsAndFlies() {
        AircraftEntity a = AirTest.ready(X, Y, Z, "ru_attack");
        AirTest.hold(60, 0, 0, 1, 0, 0);
        // Sixty ticks of climb input leave the spool under 0.85, so the craft has not left Y.
        assertTrue(a.spool < 0.85f);
        assertEquals(Y, a.getY(), 0.01, "no lift before the rotor is spooled up");
        AirTest.hold(60, 0, 0, 1, 0, 0);
        double y = a.getY();
        assertTrue(y > Y + 2, "climbs with Space once spool >= 0.85: " + y);
        float yaw = a.getYRot();
        double z = a.getZ();
        AirTest.hold(40, 1, 1, 0, 0, 0);
        assertTrue(a.getYRot() != yaw, "A/D yaw");
        assertTrue(a.position().distanceTo(new net.minecraft.world.phys.Vec3(a.getX(), a.getY(), z)) > 0.5
                || Math.abs(a.getZ() - z) > 0.5, "W moves forward");
        // the pilot leaves (sneaks out): the engine stops and the craft sinks
        Host.sneak();
        double y2 = a.getY();
        Host.tick(20);
        assertTrue(a.getY() < y2, "an empty helicopter sinks");
    }

    @Test
    void jetThrottleSpeedAndBarrelRoll() {
        ServerPlayer p = Host.player();
        AircraftEntity a = AirTest.ready(X, Y, Z, "usa_fighter");
        AirTest.hold(45, 0, 0, 1, 0, 0);
        float thr = a.throttle();
        assertTrue(thr > 0f, "throttle moves once spool > 0.5");
        // After 45 ticks the throttle has started moving but is still under 0.1.
        assertTrue(thr < 0.1f);
        PacketDistributor.sendToServer(new Net.Maneuver(2));
        Host.tick(1);
        // The roll request sent on the ground must leave the synced roll at 0.
        assertEquals(0f, a.getEntityData().get(AircraftEntity.ROLL), 0.01, "no barrel roll on the ground");
        AirTest.hold(30, 0, 0, 1, 0, 0);
        assertTrue(a.throttle() > thr);
        assertFalse(a.getDeltaMovement().horizontalDistance() < 0.01, "moves with throttle");
        assertTrue(p.isPassenger());
        // airborne and fast: the roll spins the synced roll right round
        a.setPos(X + 0.5, Y + 250, Z);
        AirTest.hold(110, 0, 0, 1, 0, 0);
        // speedBps/20 is blocks per tick; 0.744 per tick is about 14.9 blocks per second.
        assertTrue(a.speedBps() / 20 >= 0.744, "fast enough: " + a.speedBps() / 20);
        // the cockpit's speed gauge (first person) reads the client copy's movement
        Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
        List<String> hud = Host.frame();
        // The gauge value is the HUD line after its label. Blocks per second × 3.6 gives km/h at
        // one metre per block, so 15 reads as 54, with 10 of tolerance.
        assertEquals(a.speedBps() * 3.6, Integer.parseInt(hud.get(hud.indexOf("СКОР км/ч") + 1)), 10);
        PacketDistributor.sendToServer(new Net.Maneuver(2));
        float r0 = a.getEntityData().get(AircraftEntity.ROLL);
        float max = 0;
        // Over fourteen single ticks with no input, the largest wrapped change from r0 must pass
        // 90°, a quarter turn.
        for (int i = 0; i < 14; i++) {
            AirTest.hold(1, 0, 0, 0, 0, 0);
            max = Math.max(max, Math.abs(net.minecraft.util.Mth.wrapDegrees(a.getEntityData().get(AircraftEntity.ROLL) - r0)));
        }
        assertTrue(max > 90, "barrel roll: " + max);
    }
}
