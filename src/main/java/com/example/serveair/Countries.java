/*
 * Resolves a player's country through a static countryId(UUID) method on ArmsApi found by
 * reflection, so this works whether or not that API is present.
 */
package com.example.serveair;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Страна игрока — через ArmsApi, если он доступен ("*" без него). */
final class Countries {
    private Countries() {}

    /**
     * The lookup runs once: tried is set first, so a failed lookup is never retried.
     */
    private static Method countryMethod;
    private static boolean tried;

    static String of(ServerPlayer p) {
        if (!tried) {
            tried = true;
            try {
                Class<?> api = Class.forName("com.example.serveconomy.ArmsApi");
                countryMethod = api.getMethod("countryId", UUID.class);
            } catch (Throwable ignored) {
                countryMethod = null;
            }
        }
        // "*" stands for any country, returned when the method is missing or the call throws; a
        // null result gives an empty string.
        if (countryMethod == null)
            return "*"; // API недоступно — любая страна
        try {
            Object r = countryMethod.invoke(null, p.getUUID());
            return r == null ? "" : r.toString();
        } catch (Throwable t) {
            return "*";
        }
    }

    /** Читаемое название страны по коду. */
    static String name(String country) {
        // Unknown codes, including "*" and "", are returned unchanged.
        return switch (country) {
            case "ru" -> "Россия";
            case "usa" -> "США";
            case "eu" -> "Европа";
            default -> country;
        };
    }
}
