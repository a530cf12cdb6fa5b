/*
 * Forwards a combat statistic to an optional CombatStats.record method through reflection. The
 * method is looked up at most once, and calls do nothing when it is unavailable.
 */
package com.example.servearms;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Передаёт боевую статистику в ServeEconomy (CombatStats.record) через рефлексию;
 * если класс или метод недоступен, вызов молча пропускается.
 */
public final class CombatBridge {
    private CombatBridge() {}

    private static volatile Method method;
    private static volatile boolean tried;

    public static void record(String type, UUID player, String country, double value) {
        try {
            // tried is set before the lookup, so a failed lookup is never repeated.
            if (!tried) {
                tried = true;
                method = Class.forName("com.example.serveconomy.CombatStats")
                    .getMethod("record", String.class, UUID.class, String.class, double.class);
            }
            // Any failure clears method and turns later calls into no-ops, including an exception
            // thrown by record itself.
            if (method != null) method.invoke(null, type, player, country, value);
        } catch (Throwable ignored) {
            // ServeEconomy не установлен либо его API не совпадает — молча мимо
            method = null; // больше не пытаемся
        }
    }
}
