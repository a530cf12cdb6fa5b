/*
 * Answers nuclear permission questions from config switches, the timed grants in BalData, and an
 * optional external API. The API is looked up once by reflection and cached in static fields for
 * the life of the process.
 */
package com.example.servearms.ballistic;

import java.lang.reflect.Method;

import net.minecraft.server.MinecraftServer;

/**
 * Разрешение ядерной БЧ: при выключенной ядерной БЧ — запрещено; если голосование
 * не требуется — разрешено; иначе — по ручному разрешению {@code /ballistic nuke}
 * или по {@code nukePermit} из {@code serveconomy}.
 */
public final class BalNuke {
    private static Method permitMethod;
    private static boolean tried;

    private BalNuke() {
    }

    /**
     * The lookup is attempted only on the first call. If the class or method is missing,
     * permitMethod stays null and every later call returns false without retrying. Only a Boolean
     * TRUE result counts, and any invocation error means no permission.
     */
    private static boolean law(String country) {
        if (!tried) {
            tried = true;
            try {
                Class<?> api = Class.forName("com.example.serveconomy.ArmsApi");
                permitMethod = api.getMethod("nukePermit", String.class);
            } catch (Throwable ignored) {
                // serveconomy отсутствует — разрешения по закону нет
            }
        }
        if (permitMethod != null) {
            try {
                return java.lang.Boolean.TRUE.equals(permitMethod.invoke(null, country));
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    public static boolean permitted(MinecraftServer s, String country) {
        if (!BalConfig.nukeEnabled()) {
            return false;
        }
        if (!BalConfig.nukeRequiresVote()) {
            return true;
        }
        // Null and empty countries are refused. The wildcard "*" passes only by an unexpired
        // "*" grant.
        if (country == null || country.isEmpty()) {
            return false;
        }
        Long until = BalData.get(s).nukeGrant.get(country);
        // A grant counts only before its expiry time; an expired or absent grant falls through to
        // the law check.
        if (until != null && System.currentTimeMillis() < until) {
            return true;
        }
        return !country.equals("*") && law(country);
    }
}
