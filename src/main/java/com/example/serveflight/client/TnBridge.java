/*
 * Forwards aircraft control input to TnNet's client vehicle API, registering a predictor for
 * AircraftEntity on the first call only. The predictor turns input into a yaw output scaled by the
 * aircraft's yaw speed and a pitch output scaled by its pitch speed, zero on the ground.
 */
package com.example.serveflight.client;

import com.example.serveflight.entity.AircraftEntity;
import com.example.serveflight.entity.VehicleEntity;
import com.example.serveflight.item.upgrade.VehicleStat;
import com.dralevio.tnnet.client.side.TnClientVehicles;

/**
 * Bridge to TnNet's client vehicle API. {@link #send} registers the aircraft
 * predictor once and relays one input.
 */
public final class TnBridge {
    private static boolean registered;

    private TnBridge() {}

    public static void send(VehicleEntity entity, float yaw, float pitch, float throttle) {
        if (!registered) {
            registered = true;
            // registered is static, so every later send, for any vehicle, reuses this one
            // predictor.
            TnClientVehicles.registerPredictor(AircraftEntity.class, (vehicle, input, out) -> {
                AircraftEntity aircraft = (AircraftEntity) vehicle;
                // With normal controls the yaw output is the negated yaw speed times input;
                // inverted controls cancel the negation.
                out[0] = -(aircraft.tnInvertedControls() ? -1F : 1F)
                        * aircraft.getProperties().get(VehicleStat.YAW_SPEED) * input.yaw();
                out[1] = aircraft.onGround() ? 0F
                        : aircraft.getProperties().get(VehicleStat.PITCH_SPEED) * input.pitch();
                out[2] = Float.NaN;
            });
        }
        // Only throttle, yaw and pitch are passed through; the other arguments are fixed at zero.
        TnClientVehicles.sendInput(entity, pitch, 0f, yaw, throttle, 0);
    }
}
