/*
 * Looks up a player's country through a reflected static countryId(UUID) method, resolved on the
 * first call. A failure at lookup or at call time yields "*", and a null result yields "". name()
 * maps known ids to display names and returns any other id unchanged.
 */
package com.example.serveradar;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Soft integration with serveconomy: the player's country via {@code ArmsApi} (reflection, without
 * a hard dependency). "" – no data, "*" – the API is not available (no country separation).
 */
final class Countries {
    private static Method m;
    private static boolean tried;
    private Countries() {
    }
    static String of(ServerPlayer p) {
        // Resolution is tried only once. If the class is missing then, every later call returns
        // "*" without retrying.
        if (!tried) {
            tried = true;
            try {
                m = Class.forName("com.example.serveconomy.ArmsApi").getMethod("countryId",
                        UUID.class);
            } catch (Throwable t) {
                m = null;
            }
        }
        if (m == null) {
            return "*";
        }
        try {
            Object r = m.invoke(null, p.getUUID());
            return r == null ? "" : r.toString();
        } catch (Throwable t) {
            return "*";
        }
    }

    /** The country's localized name (for display). */
    static String name(String id) {
        return switch (id) {
            case "ru" -> "Россия";
            case "usa" -> "США";
            case "eu" -> "Европа";
            default -> id;
        };
    }
}
