/*
 * Forwards aircraft control input to TnClientVehicles; on the first send it also registers a
 * predictor that turns input into three outputs from the aircraft's kind and state.
 */
package com.example.serveair;

import com.dralevio.tnnet.client.side.TnClientVehicles;

import net.minecraft.util.Mth;

public final class ClientTn {
    private static boolean registered;

    private ClientTn() {}

    public static void send(AircraftEntity ac, float yaw, float pitch, float roll, float throttle, int flags) {
        if (!registered) {
            registered = true;
            // Предсказатель регистрируется один раз, при первой отправке ввода.
            TnClientVehicles.registerPredictor(AircraftEntity.class, (vehicle, input, out) -> {
                AircraftEntity a = (AircraftEntity) vehicle;
                Spec.Kind k = a.craft().kind();
                if (k.heli()) {
                    // Helicopters take the rate from the roll input, reduced more when stab() is
                    // on.
                    out[0] = input.roll() * (float) k.yawRate * (a.stab() ? 0.55f : 0.8f);
                    out[1] = 0.0f;
                    out[2] = Float.NaN;
                } else {
                    double vmax = (a.broken(AircraftEntity.D_ENGINE) ? k.vmax * 0.55 : k.vmax) * AirConfig.speed();
                    // Speed as a share of vmax, kept between 0.25 and 1, so the factor 0.5 + sp
                    // runs from 0.75 to 1.5; at half vmax it is 1.0.
                    double sp = Mth.clamp(a.getDeltaMovement().length() / Math.max(0.001, vmax), 0.25, 1.0);
                    out[0] = input.yaw() * (float) (k.yawRate * (0.5 + sp)) * 0.4f;
                    out[1] = a.onGround() ? 0.0f : input.pitch() * (float) (2.8 * (0.5 + sp));
                    out[2] = Mth.clamp(input.roll() * 68.0f, -80.0f, 80.0f);
                }
            });
        }
        TnClientVehicles.sendInput(ac, yaw, pitch, roll, throttle, flags);
    }
}
