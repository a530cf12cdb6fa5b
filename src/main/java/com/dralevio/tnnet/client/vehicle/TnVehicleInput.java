/*
 * One control input: four axes and the button bits. Each axis is clamped to [-1, 1] and a
 * non-finite axis becomes 0, so a vehicle can round and cast it to a byte safely.
 */
package com.dralevio.tnnet.client.vehicle;

public record TnVehicleInput(float pitch, float roll, float yaw, float throttle, int buttons) {
    public TnVehicleInput {
        pitch = axis(pitch);
        roll = axis(roll);
        yaw = axis(yaw);
        throttle = axis(throttle);
    }

    private static float axis(float v) { return Float.isFinite(v) ? Math.max(-1f, Math.min(1f, v)) : 0f; }
}
