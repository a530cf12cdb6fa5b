/*
 * Builds a server config spec with four multipliers and two flags for breaking blocks. Getters
 * read the values and fall back to defaults when get() throws IllegalStateException, which happens
 * when a value is read before the config is loaded. SPEC holds all six entries and is built last.
 */
package com.example.serveair;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Общие числа авиации из серверного конфига.
 * Пока конфиг не загружен, геттеры отдают значения по умолчанию.
 */
final class AirConfig {
    /**
     * Each multiplier defaults to 1.0 and is limited by defineInRange: HP, DAMAGE and REPAIR to
     * 0.1–10.0, and SPEED to 0.2–3.0.
     */
    static final ModConfigSpec.DoubleValue HP;
    static final ModConfigSpec.DoubleValue SPEED;
    static final ModConfigSpec.DoubleValue DAMAGE;
    static final ModConfigSpec.DoubleValue REPAIR;
    /** Бомбы ломают блоки, по умолчанию false. */
    static final ModConfigSpec.BooleanValue BOMB_BLOCKS;
    /** ПРР ломает блоки радаров и станций в точке попадания. */
    static final ModConfigSpec.BooleanValue ARM_RADAR;
    static final ModConfigSpec SPEC;

    static {
        // Every define call must come before build(), because build() fixes the set of entries
        // that SPEC contains.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        HP = b.comment("\u041c\u043d\u043e\u0436\u0438\u0442\u0435\u043b\u044c \u043f\u0440\u043e\u0447\u043d\u043e\u0441\u0442\u0438 \u0442\u0435\u0445\u043d\u0438\u043a\u0438").defineInRange("hpMultiplier", 1.0, 0.1, 10.0);
        SPEED = b.comment("\u041c\u043d\u043e\u0436\u0438\u0442\u0435\u043b\u044c \u043c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u0438").defineInRange("speedMultiplier", 1.0, 0.2, 3.0);
        DAMAGE = b.comment("\u041c\u043d\u043e\u0436\u0438\u0442\u0435\u043b\u044c \u0443\u0440\u043e\u043d\u0430 \u0431\u043e\u0440\u0442\u043e\u0432\u043e\u0433\u043e \u043e\u0440\u0443\u0436\u0438\u044f").defineInRange("damageMultiplier", 1.0, 0.1, 10.0);
        REPAIR = b.comment("\u041c\u043d\u043e\u0436\u0438\u0442\u0435\u043b\u044c \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u0438 \u0440\u0435\u043c\u043e\u043d\u0442\u0430 (\u0441\u043b\u0438\u0442\u043a\u0438 \u0438 \u043f\u043b\u043e\u0449\u0430\u0434\u043a\u0430)").defineInRange("repairMultiplier", 1.0, 0.1, 10.0);
        BOMB_BLOCKS = b.comment("\u0410\u0432\u0438\u0430\u0431\u043e\u043c\u0431\u044b \u043b\u043e\u043c\u0430\u044e\u0442 \u0431\u043b\u043e\u043a\u0438 (false \u2014 \u0442\u043e\u043b\u044c\u043a\u043e \u0443\u0440\u043e\u043d \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0430\u043c \u0438 \u0442\u0435\u0445\u043d\u0438\u043a\u0435)")
                .define("bombBlockDamage", false);
        ARM_RADAR = b.comment("\u041f\u0420\u0420 \u0440\u0430\u0437\u0440\u0443\u0448\u0430\u0435\u0442 \u0431\u043b\u043e\u043a\u0438 \u0440\u0430\u0434\u0430\u0440\u043e\u0432 \u0438 \u0441\u0442\u0430\u043d\u0446\u0438\u0439 \u0432 \u0442\u043e\u0447\u043a\u0435 \u043f\u043e\u043f\u0430\u0434\u0430\u043d\u0438\u044f")
                .define("armBreaksRadar", true);
        SPEC = b.build();
    }

    private AirConfig() {}

    /** Конфиг ещё не загружен — множитель 1.0. */
    private static double read(ModConfigSpec.DoubleValue v) {
        // The fallback 1.0 equals every double default above. If a default changed, this value
        // would have to change too, or reads made before load would disagree with it.
        try { return v.get(); } catch (IllegalStateException e) { return 1.0; }
    }

    /** Конфиг не загружен — по умолчанию ломать нельзя. */
    static boolean bombBlockDamage() {
        // The fallback false mirrors the define default for bombBlockDamage.
        try { return BOMB_BLOCKS.get(); } catch (IllegalStateException e) { return false; }
    }

    static boolean armBreaksRadar() {
        // The fallback true mirrors the armBreaksRadar default, so radar blocks count as breakable
        // even before load.
        try { return ARM_RADAR.get(); } catch (IllegalStateException e) { return true; }
    }

    /**
     * All four multiplier getters share read, so each returns 1.0 until the config loads.
     */
    static double hp() { return read(HP); }

    static double speed() { return read(SPEED); }

    static double damage() { return read(DAMAGE); }

    static double repair() { return read(REPAIR); }
}
