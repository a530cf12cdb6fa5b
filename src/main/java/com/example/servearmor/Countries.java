/*
 * Looks up a player's country id by reflection on a static countryId(UUID) method and caches the
 * Method. A failed lookup is remembered, so later calls return "*" without retrying.
 */
package com.example.servearmor;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Страна игрока через рефлексию ArmsApi.
 *  "" = без страны, "*" = API недоступен или вызов не удался. */
final class Countries {
    private static Method countryId;
    private static boolean tried;
    private Countries() {}

    static String of(ServerPlayer p) {
        if (!tried) { tried = true; try {
            countryId = Class.forName("com.example.serveconomy.ArmsApi").getMethod("countryId", UUID.class);
        } catch (Throwable ignored) { countryId = null; } }
        if (countryId == null) return "*";
        try { Object r = countryId.invoke(null, p.getUUID()); return r == null ? "" : r.toString(); }
        catch (Throwable t) { return "*"; }
    }
}
