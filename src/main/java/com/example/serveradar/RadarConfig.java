/*
 * Declares the air-defense and radar balance settings as a NeoForge config spec and exposes each
 * value through a package-private static getter. The static initializer first registers an admin
 * slider, then defines every entry on one builder, nesting them under the pvoPost, alert and
 * radarChain sections, and finally builds SPEC. Getters catch the IllegalStateException that a
 * value throws when read before the config is loaded, and return a hard-coded fallback equal to
 * the builder default. If a default changes, its fallback must change with it. The radar and
 * air-defense range ceiling comes from AdminSettings, not from the spec.
 */
package com.example.serveradar;

import com.example.serveadmin.AdminSettings;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Баланс ПВО.
 * Чтение с захватом ошибки: если конфиг ещё не загружен, геттер не падает,
 * а отдаёт значение по умолчанию.
 */
final class RadarConfig {
    /**
     * Static holder only; the private constructor stops instances from being made.
     */
    private RadarConfig() {}

    static final ModConfigSpec.IntValue PER_BLOCK;
    static final ModConfigSpec.DoubleValue STATION_RADIUS;
    static final ModConfigSpec.DoubleValue TURRET_RANGE;
    static final ModConfigSpec.DoubleValue TURRET_DAMAGE;
    static final ModConfigSpec.DoubleValue TURRET_RELOAD;
    static final ModConfigSpec.BooleanValue MANUAL;
    static final ModConfigSpec.BooleanValue ALERT_ON;
    static final ModConfigSpec.BooleanValue POST_ASSIGN;
    /**
     * All spec fields are blank finals, so Java requires the static block to assign each one
     * exactly once before class initialization completes.
     */
    static final ModConfigSpec.IntValue POST_RADIUS, POST_COOLDOWN, ALERT_COOLDOWN, SHOT_LOG_MAX, POST_TURRET_CAP;
    static final ModConfigSpec.DoubleValue CAPITAL_MULT;
    static final ModConfigSpec.DoubleValue R_RU, R_USA, R_EU, LINK_RANGE;
    static final ModConfigSpec.IntValue CONFIRM, COAST, HOLD, TRANSFER;
    static final ModConfigSpec.BooleanValue REQ_LONG, LEGACY;
    static final ModConfigSpec SPEC;
    /**
     * This same key is used to register the slider and to read it in aaRange, so both places
     * change together.
     */
    static final String AA_RANGE = "aa.range";

    /**
     * Only IllegalStateException is turned into the fallback. Any other exception from get() still
     * propagates to the caller.
     */
    private static double doubleOr(ModConfigSpec.DoubleValue v, double fallback) {
        try { return v.get(); } catch (IllegalStateException e) { return fallback; }
    }

    static {
        // ползунок админки: потолок дальности радаров и ПВО, по умолчанию 600
        AdminSettings.register(AA_RANGE, "Радар и ПВО", "Потолок дальности радаров и ПВО, блоков", 100.0D, 1000.0D, 10.0D, AdminSettings.Kind.INT, () -> 600.0D);
        // The order of calls on this builder sets the layout of the file. Each push opens a
        // section, and entries join the most recently pushed section until the matching pop.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        PER_BLOCK = b.comment("Прибавка радиуса экрана радара за каждый блок экрана, м")
                .defineInRange("radarPerBlock", 50, 10, 400);
        STATION_RADIUS = b.comment("Множитель дальности радар-станций")
                .defineInRange("stationRadiusMultiplier", 1.0D, 0.2D, 5.0D);
        TURRET_RANGE = b.comment("Множитель дальности установок ПВО")
                .defineInRange("turretRangeMultiplier", 1.0D, 0.2D, 4.0D);
        TURRET_DAMAGE = b.comment("Множитель урона установок ПВО (пушки и ракеты)")
                .defineInRange("turretDamageMultiplier", 1.0D, 0.1D, 10.0D);
        TURRET_RELOAD = b.comment("Множитель времени перезарядки ракет ПВО (меньше — быстрее)")
                .defineInRange("turretReloadMultiplier", 1.0D, 0.1D, 5.0D);
        MANUAL = b.comment("Разрешить садиться в установку ПВО и водить её (стрельба всегда автоматическая)")
                .define("manualControl", true);
        // Everything up to the next pop lands inside the pvoPost section, not at top level.
        b.push("pvoPost");
        POST_RADIUS = b.comment("Радиус зоны, которую прикрывает пункт ПВО страны, м")
                .defineInRange("postRadius", 250, 50, 1000);
        POST_COOLDOWN = b.comment("Кулдаун между циклами работы пункта ПВО (обзор зоны и раздача целей), тики")
                .defineInRange("postCooldownTicks", 20, 5, 200);
        POST_ASSIGN = b.comment("Пункт ПВО сам раздаёт цели установкам ПВО страны в зоне")
                .define("postAssignTargets", true);
        POST_TURRET_CAP = b.comment("Сколько установок пункт может одновременно навести на одну цель")
                .defineInRange("postTurretsPerTarget", 3, 1, 12);
        // The lower bound of 1.0 keeps a capital's multiplier from dropping below that of an
        // ordinary post.
        CAPITAL_MULT = b.comment("Множитель радиуса зоны для пункта, помеченного как столица (Shift+ПКМ пустой рукой, только оператор)")
                .defineInRange("capitalRadiusMultiplier", 1.6D, 1.0D, 4.0D);
        // This pop closes pvoPost, so the alert push below starts a sibling section rather than a
        // nested one.
        b.pop();
        b.push("alert");
        ALERT_ON = b.comment("Тревога всей стране при вражеском воздушном объекте в зоне пункта ПВО (сирена + сообщение)")
                .define("countryAlert", true);
        ALERT_COOLDOWN = b.comment("Антиспам: минимум секунд между тревогами для одной страны")
                .defineInRange("alertCooldownSeconds", 30, 3, 600);
        b.pop();
        b.push("radarChain");
        R_RU = b.comment("Дальность обнаружения радар-станции России, блоков (считает сервер)")
                .defineInRange("stationRadiusRu", 220.0D, 40.0D, 2000.0D);
        R_USA = b.comment("Дальность радар-станции США, блоков")
                .defineInRange("stationRadiusUsa", 260.0D, 40.0D, 2000.0D);
        R_EU = b.comment("Дальность радар-станции Европы, блоков")
                .defineInRange("stationRadiusEu", 240.0D, 40.0D, 2000.0D);
        LINK_RANGE = b.comment("Предельная дальность канала связи радар -> комплекс ПВО, блоков")
                .defineInRange("linkRange", 260.0D, 20.0D, 2000.0D);
        // The minimum of 1 keeps the required streak of scans from ever being zero.
        CONFIRM = b.comment("Сколько обзоров подряд нужно, чтобы обнаружение стало сопровождением")
                .defineInRange("confirmScans", 2, 1, 10);
        COAST = b.comment("Сколько тиков радар держит сопровождение без новых отметок")
                .defineInRange("coastTicks", 40, 0, 600);
        HOLD = b.comment("Сколько тиков держится неподтверждённое обнаружение")
                .defineInRange("holdTicks", 30, 0, 600);
        TRANSFER = b.comment("Задержка передачи данных о цели радар -> комплекс, тики")
                .defineInRange("transferTicks", 10, 0, 200);
        REQ_LONG = b.comment("Дальнобойным комплексам (тир LONG) нужна привязанная радар-станция: сами по себе не стреляют")
                .define("requireRadarLong", true);
        LEGACY = b.comment("Старое поведение: дальнобойный комплекс без станции берёт цели у любой сети радаров страны (по умолчанию выкл)")
                .define("legacyNetworkFallback", false);
        b.pop();
        // This is defined after radarChain is popped, so shotLogMax sits at the top level of the
        // config.
        SHOT_LOG_MAX = b.comment("Сколько записей хранить в журнале сбитых (/shotdown)")
                .defineInRange("shotLogMax", 500, 20, 5000);
        // Built only after every define call, so SPEC holds every entry above.
        SPEC = b.build();
    }

    static int perBlock() {
        // This repeats the intOr pattern inline, and 50 is the same as the defined default.
        try { return PER_BLOCK.get(); } catch (IllegalStateException e) { return 50; }
    }

    static double station() {
        return doubleOr(STATION_RADIUS, 1.0D);
    }

    static double range() {
        return doubleOr(TURRET_RANGE, 1.0D);
    }

    static double damage() {
        return doubleOr(TURRET_DAMAGE, 1.0D);
    }

    static double reload() {
        return doubleOr(TURRET_RELOAD, 1.0D);
    }

    static boolean manual() {
        try { return MANUAL.get(); } catch (IllegalStateException e) { return true; }
    }

    /**
     * Shares doubleOr's contract: the default is returned only when the value is not yet loaded.
     */
    private static int intOr(ModConfigSpec.IntValue v, int def) {
        try { return v.get(); } catch (IllegalStateException e) { return def; }
    }

    private static boolean boolOr(ModConfigSpec.BooleanValue v, boolean def) {
        try { return v.get(); } catch (IllegalStateException e) { return def; }
    }

    static int postRadius() { return intOr(POST_RADIUS, 250); }
    static int postCooldown() { return intOr(POST_COOLDOWN, 20); }
    static boolean postAssign() { return boolOr(POST_ASSIGN, true); }
    static int postTurretCap() { return intOr(POST_TURRET_CAP, 3); }
    static double capitalMult() { return doubleOr(CAPITAL_MULT, 1.6D); }
    static boolean alertOn() { return boolOr(ALERT_ON, true); }
    static int alertCooldown() { return intOr(ALERT_COOLDOWN, 30); }
    static int shotLogMax() { return intOr(SHOT_LOG_MAX, 500); }

    /** база радара по стране: 1 США / 2 Европа / иначе Россия. */
    static double stationBase(int country) {
        // The match is on exact codes. For example, stationBase(1) reads R_USA (default 260) and
        // stationBase(2) reads R_EU (default 240). Any other int, such as 0, 7 or -1, falls
        // through to R_RU (default 220), so unknown codes get the Russian range.
        return country == 1 ? doubleOr(R_USA, 260.0D) : country == 2 ? doubleOr(R_EU, 240.0D) : doubleOr(R_RU, 220.0D);
    }

    static double linkRange() { return doubleOr(LINK_RANGE, 260.0D); }

    static int confirmScans() { return intOr(CONFIRM, 2); }

    static int coastTicks() { return intOr(COAST, 40); }

    static int holdTicks() { return intOr(HOLD, 30); }

    static int transferTicks() { return intOr(TRANSFER, 10); }

    static boolean requireRadarLong() { return boolOr(REQ_LONG, true); }

    static boolean legacyFallback() { return boolOr(LEGACY, false); }

    /**
     * This reads the admin override for AA_RANGE and passes 600, the same value as the default
     * supplier given at registration. The call does not touch SPEC, so the try/catch fallback does
     * not apply here.
     */
    static double aaRange() { return AdminSettings.ovr(AA_RANGE, 600.0D); }
}
