/*
 * Registers the UAV tunables with AdminSettings once and exposes typed getters that read them
 * back. Each getter passes the same fallback that its registration's supplier returns, so the two
 * stay in step: enabled registers 1.0 and reads true, and the Geran hp registers 14.0 and reads
 * 14.
 */
package com.example.serveuav;

import com.example.serveadmin.AdminSettings;

/** Настройки БПЛА в админ-настройках. */
public final class UavConfig {
    /**
     * Set by the first init call so that later calls return without registering the keys twice;
     * init is synchronized, so concurrent callers still register only once.
     */
    private static boolean done;

    private UavConfig() {
    }

    public static synchronized void init() {
        if (done) {
            return;
        }
        done = true;
        // Each call passes the key, a group label, a display label, three numbers, the value kind
        // and a supplier whose value matches the getter fallback below.
        AdminSettings.register("uav.enabled", "БПЛА", "БПЛА включены", 0.0, 1.0, 1.0,
                AdminSettings.Kind.BOOL, () -> 1.0);
        AdminSettings.register("uav.anyCountry", "БПЛА", "Любая страна может применять любой БПЛА", 0.0, 1.0, 1.0,
                AdminSettings.Kind.BOOL, () -> 0.0);
        AdminSettings.register("uav.geran.hp", "БПЛА", "Герань-2: прочность", 1.0, 80.0, 1.0,
                AdminSettings.Kind.DOUBLE, () -> 14.0);
        AdminSettings.register("uav.geran.speed", "БПЛА", "Герань-2: скорость, блоков/тик", 0.3, 2.5, 0.05,
                AdminSettings.Kind.DOUBLE, () -> 0.85);
        AdminSettings.register("uav.geran.range", "БПЛА", "Герань-2: максимальная длина маршрута, блоков",
                200.0, 8000.0, 100.0, AdminSettings.Kind.INT, () -> 2500.0);
        AdminSettings.register("uav.geran.radius", "БПЛА", "Герань-2: радиус взрыва", 2.0, 20.0, 1.0,
                AdminSettings.Kind.DOUBLE, () -> 7.0);
        AdminSettings.register("uav.geran.damage", "БПЛА", "Герань-2: урон в эпицентре", 10.0, 400.0, 5.0,
                AdminSettings.Kind.DOUBLE, () -> 80.0);
        AdminSettings.register("uav.geran.stealth", "БПЛА",
                "Герань-2: заметность для РЛС (0 — не видна, 1 — как обычная цель)", 0.1, 1.0, 0.05,
                AdminSettings.Kind.DOUBLE, () -> 0.6);
    }

    /**
     * BOOL keys are read through flag, DOUBLE keys through ovr and the INT route length through
     * ovrI; the float getters narrow the double result.
     */
    public static boolean enabled() {
        return AdminSettings.flag("uav.enabled", true);
    }

    public static boolean anyCountry() {
        return AdminSettings.flag("uav.anyCountry", false);
    }

    public static float geranHp() {
        return (float) AdminSettings.ovr("uav.geran.hp", 14.0);
    }

    public static double geranSpeed() {
        return AdminSettings.ovr("uav.geran.speed", 0.85);
    }

    public static int geranRange() {
        return AdminSettings.ovrI("uav.geran.range", 2500);
    }

    public static float geranRadius() {
        return (float) AdminSettings.ovr("uav.geran.radius", 7.0);
    }

    public static float geranDamage() {
        return (float) AdminSettings.ovr("uav.geran.damage", 80.0);
    }

    public static float geranStealth() {
        return (float) AdminSettings.ovr("uav.geran.stealth", 0.6);
    }
}
