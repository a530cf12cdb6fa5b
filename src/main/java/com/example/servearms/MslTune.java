/*
 * Registers admin-adjustable settings for the proportional-navigation gain and for the flare decoy
 * chances, and reads them back. The static block registers all four keys under one group when the
 * class is initialised; calling init only forces that initialisation, so it must run before the
 * settings are needed. pnGain and flareChance read the current values through AdminSettings.ovr,
 * with the D_ constants as fallbacks.
 */
package com.example.servearms;

import com.example.serveadmin.AdminSettings;

/** Тюнинг ракет и наведения через админ-настройки. */
public final class MslTune {

    private MslTune() {}

    /**
     * These keys are used both to register and to read, so the two uses must match.
     */
    public static final String PN_N = "msl.pn.n";
    public static final String FLARE_MANPAD = "msl.flare.manpad";
    public static final String FLARE_SAM = "msl.flare.sam";
    public static final String FLARE_AAM = "msl.flare.aam";

    /**
     * The defaults are supplied at registration and are also used as fallbacks in ovr.
     */
    static final double D_PN_N = 4.0;
    static final double D_FLARE_MANPAD = 0.3;
    static final double D_FLARE_SAM = 0.2;
    static final double D_FLARE_AAM = 0.25;

    private static final String GROUP = "\u0420\u0430\u043a\u0435\u0442\u044b";

    static {
        // Each registration passes the key, GROUP, a description, three numbers, the DOUBLE kind
        // and a supplier of the default: 2.0, 8.0 and 0.5 for N, and 0.0, 1.0 and 0.05 for each
        // chance.
        AdminSettings.register(PN_N, GROUP,
                "\u041a\u043e\u044d\u0444\u0444\u0438\u0446\u0438\u0435\u043d\u0442 N \u043f\u0440\u043e\u043f\u043e\u0440\u0446\u0438\u043e"
              + "\u043d\u0430\u043b\u044c\u043d\u043e\u0433\u043e \u043d\u0430\u0432\u0435\u0434\u0435\u043d\u0438\u044f "
              + "(\u0417\u0423\u0420 \u0438 \u0440\u0430\u043a\u0435\u0442\u044b \u00ab\u0432\u043e\u0437\u0434\u0443\u0445-\u0432\u043e\u0437\u0434\u0443\u0445\u00bb)",
                2.0, 8.0, 0.5, AdminSettings.Kind.DOUBLE, () -> D_PN_N);
        AdminSettings.register(FLARE_MANPAD, GROUP,
                "\u0428\u0430\u043d\u0441 \u0443\u0432\u043e\u0434\u0430 \u0440\u0430\u043a\u0435\u0442\u044b "
              + "\u041f\u0417\u0420\u041a \u043e\u0434\u043d\u043e\u0439 \u0442\u0435\u043f\u043b\u043e\u0432\u043e\u0439 \u043b\u043e\u0432\u0443\u0448\u043a\u043e\u0439",
                0.0, 1.0, 0.05, AdminSettings.Kind.DOUBLE, () -> D_FLARE_MANPAD);
        AdminSettings.register(FLARE_SAM, GROUP,
                "\u0428\u0430\u043d\u0441 \u0443\u0432\u043e\u0434\u0430 \u0440\u0430\u043a\u0435\u0442\u044b "
              + "\u041f\u0412\u041e (\u0442\u0443\u0440\u0435\u043b\u044c) \u043e\u0434\u043d\u043e\u0439 \u0442\u0435\u043f\u043b\u043e\u0432\u043e\u0439 \u043b\u043e\u0432\u0443\u0448\u043a\u043e\u0439",
                0.0, 1.0, 0.05, AdminSettings.Kind.DOUBLE, () -> D_FLARE_SAM);
        AdminSettings.register(FLARE_AAM, GROUP,
                "\u0428\u0430\u043d\u0441 \u0443\u0432\u043e\u0434\u0430 \u0440\u0430\u043a\u0435\u0442\u044b "
              + "\u00ab\u0432\u043e\u0437\u0434\u0443\u0445-\u0432\u043e\u0437\u0434\u0443\u0445\u00bb \u043e\u0434\u043d\u043e\u0439 \u0442\u0435\u043f\u043b\u043e\u0432\u043e\u0439 \u043b\u043e\u0432\u0443\u0448\u043a\u043e\u0439",
                0.0, 1.0, 0.05, AdminSettings.Kind.DOUBLE, () -> D_FLARE_AAM);
    }

    /**
     * The body is empty; calling it loads the class, so the static block runs exactly once.
     */
    public static void init() {
        // вызов загружает класс, и static-блок регистрирует ключи
    }

    /**
     * Returns the admin override for PN_N, or 4.0 when there is none.
     */
    public static double pnGain() {
        return AdminSettings.ovr(PN_N, D_PN_N);
    }

    /** Шанс увода ракеты одной тепловой ловушкой по источнику пуска:
     *  турель и «воздух-воздух» — свои настройки, всё остальное — как ПЗРК. */
    public static double flareChance(String source) {
        // Comparing on the constant accepts a null source. "turret_missile" reads FLARE_SAM with a
        // default of 0.2, "aircraft_rocket" reads FLARE_AAM with a default of 0.25, and any other
        // value, null included, reads FLARE_MANPAD with a default of 0.3.
        if (MissileLaunch.SRC_TURRET.equals(source))
            return AdminSettings.ovr(FLARE_SAM, D_FLARE_SAM);
        if (MissileLaunch.SRC_AIRCRAFT.equals(source))
            return AdminSettings.ovr(FLARE_AAM, D_FLARE_AAM);
        return AdminSettings.ovr(FLARE_MANPAD, D_FLARE_MANPAD);
    }
}
