/*
 * Client-side helpers that report whether the local player has reduced debug info, and that format
 * the distance and compass bearing to a target, measured from the player or from a given point.
 */
package com.example.servearms;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Клиентские помощники: скрыты ли координаты (reduced debug info) и
 * относительная позиция «дистанция/азимут» до точки.
 */
public final class CoordsHide {
    private CoordsHide() {}

    /** Координаты скрыты, если у игрока включён reduced debug info. */
    public static boolean hidden() {
        LocalPlayer p =
            Minecraft.getInstance().player;
        return p != null && p.isReducedDebugInfo();
    }

    /** Азимут 0..359 от точки (x0,z0) на (x1,z1); 0 = север, 90 = восток (как компас). */
    public static int azimuth(double x0, double z0, double x1, double z1) {
        // atan2(dx, -dz) measures clockwise from negative Z, so a target at dz = -1 gives 0
        // (north) and one at dx = 1 gives 90 (east). The final % 360 maps a value that rounds up
        // to 360, such as 359.7, back to 0.
        return (int) Math.round((Math.toDegrees(Math.atan2(x1 - x0, -(z1 - z0))) + 360.0) % 360.0) % 360;
    }

    /** «дист. X м · азимут Y°» до точки от игрока; «—», если игрока нет. */
    public static String rel(double tx, double tz) {
        LocalPlayer p =
            Minecraft.getInstance().player;
        // Without a local player, for example when no world is loaded, a dash is shown instead of
        // numbers.
        if (p == null) return "—";
        // Distance is horizontal only: Y is ignored and the result is rounded to whole metres.
        return "дист. " + (int) Math.round(Math.hypot(tx - p.getX(), tz - p.getZ()))
            + " м · азимут " + azimuth(p.getX(), p.getZ(), tx, tz) + "°";
    }

    /** То же от произвольной точки (x0,z0) до (tx,tz). */
    public static String rel(double x0, double z0, double tx, double tz) {
        return "дист. " + (int) Math.round(Math.hypot(tx - x0, tz - z0))
            + " м · азимут " + azimuth(x0, z0, tx, tz) + "°";
    }
}
