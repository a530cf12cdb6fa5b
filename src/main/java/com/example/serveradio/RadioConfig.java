/*
 * Holds the radio's fixed tuning constants and the three admin-adjustable values. init() registers
 * those keys with AdminSettings, after which enabled(), range() and intercept() return the admin
 * override or fall back to the defaults here.
 */
package com.example.serveradio;

import com.example.serveadmin.AdminSettings;

/** Настройки связи раций ({@link AdminSettings}). */
public final class RadioConfig {

    private RadioConfig() {}

    /** Значения по умолчанию. */
    public static final int RANGE = 1500;    // блоков до союзной рации
    public static final int INTERCEPT = 300; // блоков до вражеской рации
    public static final double GARBLE = 0.4; // искажение перехвата врага
    /**
     * These multiply the range in bad weather: with the default 1500, thunder leaves 750 blocks
     * and rain leaves 1200.
     */
    public static final double STORM = 0.5;
    public static final double RAIN = 0.8;

    /** Мин. интервал между передачами, мс (анти-спам). */
    public static final long COOLDOWN_MS = 1500;

    /**
     * Only these three keys are registered, so GARBLE, STORM, RAIN and the cooldown stay fixed
     * constants.
     */
    public static void init() {
        AdminSettings.register("radio.enabled", "Рация", "Рация включена",
                0, 1, 1, AdminSettings.Kind.BOOL, () -> 1.0);
        AdminSettings.register("radio.range", "Рация",
                "Дальность рации, блоков", 100, 20000, 100, AdminSettings.Kind.INT,
                () -> (double) RANGE);
        AdminSettings.register("radio.intercept", "Рация",
                "Дальность перехвата врагом, блоков", 0, 2000, 50, AdminSettings.Kind.INT,
                () -> (double) INTERCEPT);
    }

    public static boolean enabled() { return AdminSettings.flag("radio.enabled", true); }
    public static int range() { return AdminSettings.ovrI("radio.range", RANGE); }
    public static int intercept() { return AdminSettings.ovrI("radio.intercept", INTERCEPT); }
}
