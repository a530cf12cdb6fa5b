/*
 * Mouse flight for the local pilot of an airplane: while it captures, the
 * mouse's pitch goes into a target pitch instead of the player's view, the camera looks along that
 * target, and VehicleControls turns the gap between target and hull pitch into climb input. The
 * yaw input is flipped while the target is upside-down.
 */
package com.example.serveflight.client;

import com.example.serveflight.entity.AirplaneEntity;
import com.example.serveflight.entity.VehicleEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

public final class MouseFlight {
    private MouseFlight() {}

    private static final PitchTarget TARGET = new PitchTarget();
    /** Vehicle the target belongs to; a new vehicle starts the target at its pitch. */
    private static VehicleEntity targetOf;

    public static boolean isEnabled(VehicleEntity vehicle) {
        Minecraft mc = Minecraft.getInstance();
        return vehicle instanceof AirplaneEntity
                && mc.player != null && vehicle.getControllingPassenger() == mc.player;
    }

    private static VehicleEntity localVehicle() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getRootVehicle() instanceof VehicleEntity v ? v : null;
    }

    private static PitchTarget target(VehicleEntity vehicle) {
        if (targetOf != vehicle) {
            targetOf = vehicle;
            TARGET.set(vehicle.getXRot());
        }
        return TARGET;
    }

    public static boolean captures() {
        VehicleEntity v = localVehicle();
        return v != null && isEnabled(v);
    }

    public static void onMousePitch(float delta) {
        VehicleEntity v = localVehicle();
        if (v != null) target(v).add(delta);
    }

    /** Target pitch of the camera, NaN when mouse flight is off for this vehicle. */
    public static float cameraPitch(VehicleEntity vehicle) {
        return isEnabled(vehicle) ? target(vehicle).get() : Float.NaN;
    }

    /** The camera adds no pitch of its own to the target. */
    public static float getCameraPitchOffset(Camera camera, float tickDelta) {
        return 0f;
    }

    public static float yawSign() {
        VehicleEntity v = localVehicle();
        return v != null && isEnabled(v) ? CameraFollow.yawSign(target(v).get()) : 1f;
    }

    /** Climb input (+ up) that steers the hull toward the target: full at 15 degrees off. */
    public static float climbInput(VehicleEntity vehicle) {
        return Mth.clamp(-target(vehicle).error(vehicle.getXRot()) / 15f, -1f, 1f);
    }
}
