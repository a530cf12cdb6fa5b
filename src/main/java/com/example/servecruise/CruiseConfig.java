/*
 * Holds the three fixed missile tiers and the cruise and drone settings read from a NeoForge TOML
 * spec. Each setting has a raw getter, which returns the spec default while the config cannot be
 * read yet, and a public getter that passes that raw value to AdminSettings under a string key and
 * returns what comes back.
 */
package com.example.servecruise;

import com.example.serveadmin.AdminSettings;
import com.example.servearms.proj.BlockMode;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Крылатые ракеты и дроны. Три тира ракет (лёгкая / средняя / тяжёлая)
 * и настройки из TOML-спека с админ-оверрайдами.
 */
public final class CruiseConfig {
    private CruiseConfig() {}

    /** @param idx порядковый номер тира (0..2) */
    public record Tier(int idx, String id, String name, float radius, float blastDamage,
                       float direct, float power, float hp, BlockMode blocks, String craft) {}

    /** Лёгкая/средняя/тяжёлая (по возрастанию). */
    public static final Tier[] TIERS = {
        new Tier(0, "light",  "Лёгкая",  4f,  40f, 20f,  3f, 12f, BlockMode.WEAK, "железо, порох, редстоун"),
        new Tier(1, "medium", "Средняя", 8f, 90f, 45f,  5f, 16f, BlockMode.TNT,  "железо, TNT, алмаз, редстоун"),
        new Tier(2, "heavy",  "Тяжёлая", 14f, 180f, 90f,  8f, 22f, BlockMode.TNT,  "железные блоки, TNT, незерит"),
    };

    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.IntValue MAX_SILOS;
    private static final ModConfigSpec.IntValue MAX_RANGE;
    private static final ModConfigSpec.IntValue COOLDOWN;
    private static final ModConfigSpec.IntValue DRONE_RANGE;
    private static final ModConfigSpec.IntValue DRONE_BATTERY;
    private static final ModConfigSpec.DoubleValue SPEED;
    static {
        // The push/pop pairs put the first four values under a cruise section and the last two
        // under a drone section, so the keys are relative to those sections.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("cruise");
        // defineInRange takes key, default, minimum and maximum; the fallbacks passed to intOr
        // below repeat these defaults, so an unloaded config yields the same numbers as an
        // untouched one.
        MAX_SILOS = b.comment("Шахт на страну").defineInRange("maxSilosPerCountry", 4, 1, 32);
        MAX_RANGE = b.comment("Максимальная длина маршрута крылатой ракеты, блоков").defineInRange("maxRange", 3500, 500, 20000);
        SPEED = b.comment("Крейсерская скорость, блоков/тик").defineInRange("speed", 1.6, 0.5, 3.0);
        COOLDOWN = b.comment("Перезарядка шахты после пуска, тиков").defineInRange("siloCooldownTicks", 600, 100, 72000);
        b.pop();
        b.push("drone");
        DRONE_RANGE = b.comment("Максимальная дальность дрона от оператора, блоков").defineInRange("range", 600, 100, 3000);
        DRONE_BATTERY = b.comment("Время полёта на полном заряде, тиков (3 минуты = 3600)").defineInRange("batteryTicks", 3600, 600, 72000);
        b.pop();
        SPEC = b.build();
    }

    /**
     * Out-of-range indices are clamped instead of throwing: tier(-1) gives the light tier and
     * tier(5) gives the heavy tier.
     */
    public static Tier tier(int idx) { return TIERS[Math.max(0, Math.min(TIERS.length - 1, idx))]; }

    /** Необработанное значение из TOML-спека (без админ-оверрайда). */
    public static int rawMaxSilos() { return intOr(MAX_SILOS, 4); }

    public static int rawMaxRange() { return intOr(MAX_RANGE, 3500); }

    /**
     * Same fallback pattern as intOr, written inline because SPEED is a DoubleValue rather than an
     * IntValue.
     */
    public static double rawSpeed() { try { return SPEED.get(); } catch (IllegalStateException e) { return 1.6; } }

    public static int rawDroneRange() { return intOr(DRONE_RANGE, 600); }

    public static int rawDroneBattery() { return intOr(DRONE_BATTERY, 3600); }

    // Значение из конфига; если конфиг ещё не загружен — значение по умолчанию.
    private static int intOr(ModConfigSpec.IntValue cfg, int fallback) {
        try { return cfg.get(); } catch (IllegalStateException e) { return fallback; }
    }

    /**
     * The configured value is passed to AdminSettings.ovrI together with the key, and whatever
     * that call returns is used.
     */
    public static int maxSilos() { return AdminSettings.ovrI("cruise.maxSilos", intOr(MAX_SILOS, 4)); }
    public static int maxRange() { return AdminSettings.ovrI("cruise.maxRange", intOr(MAX_RANGE, 3500)); }
    /**
     * The minimum route length is a fixed 150 with no config entry and no admin key.
     */
    private static final int MIN_ROUTE = 150;
    public static int minRoute() { return MIN_ROUTE; }
    public static double speed() { return AdminSettings.ovr("cruise.speed", rawSpeed()); }
    public static int cooldown() { return AdminSettings.ovrI("cruise.cooldown", rawCooldown()); }
    public static int rawCooldown() { return intOr(COOLDOWN, 600); }
    public static int droneRange() { return AdminSettings.ovrI("drone.range", intOr(DRONE_RANGE, 600)); }
    public static int droneBattery() { return AdminSettings.ovrI("drone.battery", intOr(DRONE_BATTERY, 3600)); }
}
