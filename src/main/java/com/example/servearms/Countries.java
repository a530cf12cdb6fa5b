/*
 * Resolves a player's country id through an optional ArmsApi.countryId method, which is looked up
 * once by reflection.
 */
package com.example.servearms;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Страна игрока через рефлексию ArmsApi из ServeEconomy; "*" — если API недоступно. */
public final class Countries {
    private Countries() {}

    private static Method countryId;
    private static boolean tried;

    public static String of(ServerPlayer p) {
        if (!tried) {
            tried = true;
            try {
                countryId = Class.forName("com.example.serveconomy.ArmsApi")
                        .getMethod("countryId", UUID.class);
            } catch (Throwable ignored) {
                countryId = null;
            }
        }
        // "*" means the API is missing or the call failed. "" below means the API answered null,
        // so callers can tell the two cases apart.
        if (countryId == null) return "*";
        try {
            Object r = countryId.invoke(null, p.getUUID()); // null → пустая строка
            return r == null ? "" : r.toString();
        } catch (Throwable t) {
            return "*";
        }
    }
}
