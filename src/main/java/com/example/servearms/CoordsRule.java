/*
 * Server-side counterpart for hidden coordinates and relative position text, based on the
 * reducedDebugInfo game rule of the player's world.
 */
package com.example.servearms;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

/**
 * Серверный аналог CoordsHide: координаты скрыты, если в мире игрока
 * включено правило reducedDebugInfo.
 */
public final class CoordsRule {
    private CoordsRule() {}

    /** В мире игрока включено правило reducedDebugInfo. */
    public static boolean hidden(ServerPlayer shooter) {
        return shooter != null && shooter.level().getGameRules()
            .getBoolean(GameRules.RULE_REDUCEDDEBUGINFO);
    }

    /** «дист. X м · азимут Y°» от точки. */
    public static String rel(double x, double z, double tx, double tz) {
        // Same bearing as CoordsHide.azimuth, with 0 north and 90 east. Rounding 359.6 gives 360,
        // which % 360 turns into 0.
        double az = (Math.toDegrees(Math.atan2(tx - x, -(tz - z))) + 360.0) % 360.0;
        return "дист. " + (int) Math.round(Math.hypot(tx - x, tz - z))
            + " м · азимут " + (int) Math.round(az) % 360 + "°";
    }
}
