/*
 * Holds fixed artillery numbers and the two values an admin can tune. The per-level arrays are
 * indexed by upgrade level 0 to 4 of the three tracks in TRACK, and TRACK_EFFECT restates them as
 * player text. maxShells and spread read AdminSettings overrides on every call, and
 * registerSettings adds those keys to the admin catalogue with their defaults.
 */
package com.example.servearty;

import com.example.serveadmin.AdminSettings;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Настройки и числа артиллерии; часть читается из AdminSettings. */
public final class ArtyConfig {
    private ArtyConfig() {}

    // ── Снаряды ──────────────────────────────────────────────────────────────────────────────
    /** Порох по заряду (малый / средний / большой). */
    public static final int[] POWDER = {2, 4, 6};
    /** Названия зарядов. */
    public static final String[] CHARGE_NAME = {"Малый заряд", "Средний заряд", "Большой заряд"};
    /** Базовая перезарядка пушки (тики). */
    public static final int RELOAD_BASE_TICKS = 160;
    /** Перезарядка (тики) по уровню «Заряжание»: 8.0 / 6.5 / 5.0 / 4.0 / 3.0 с. */
    public static final int[] RELOAD = {160, 130, 100, 80, 60};
    /** Базовая скорость поворота. */
    public static final double SLEW_BASE = 1.2;
    /** Множитель скорости поворота по уровню «Наведение». */
    public static final double[] SLEW_MULT = {1.0, 1.3, 1.6, 1.9, 2.2};
    /** Множитель урона по уровню «Боеприпас». */
    public static final double[] DMG_MULT = {1.0, 1.1, 1.2, 1.3, 1.45};
    /** Множитель радиуса по уровню «Боеприпас». */
    public static final double[] RAD_MULT = {1.0, 1.0, 1.0, 1.15, 1.25};
    /** Допуск наведения (градусы). */
    public static final double AIM_TOL = 0.3;
    /** Снарядов в кассете и разнос. */
    public static final int CLUSTER_N = 6;
    public static final int CLUSTER_HEIGHT = 40;
    /** Фугас. */
    public static final int FIRE_RADIUS = 6;
    public static final int FIRE_TICKS = 200; // 10 сек
    /** Бронепробитие. */
    public static final int AP_PENETRATION = 3;
    public static final double BARREL = 3.0;
    public static final double PIVOT_Y = 1.5;
    /** Предел времени полёта снаряда (тики, 75 с). */
    public static final int MAX_FLIGHT_TICKS = 1500;

    /**
     * Track order matters: index 0 pairs with SLEW_MULT, 1 with RELOAD and 2 with DMG_MULT and
     * RAD_MULT. Reload ticks become seconds at 20 ticks per second, so 160 ticks is the 8 s shown
     * in TRACK_EFFECT.
     */
    public static final String[] TRACK = {"Наведение", "Заряжание", "Боеприпас"};
    public static final String[][] TRACK_EFFECT = {
            {"Скорость поворота +30% за уровень"},
            {"Перезарядка 8 с → 6.5 / 5 / 4 / 3 с"},
            {"Мощность +10 / 20 / 30 / 45%, с 3 уровня шире осколочное поражение"}
    };

    /** Сколько снарядов летает одновременно на весь сервер (по умолчанию). */
    public static final int DEF_MAX_SHELLS = 24;

    /** Разброс пушки по умолчанию (градусы). */
    public static final double DEF_SPREAD = 0.3;

    /**
     * The override is floored at 1, so a setting of 0 or below still allows one shell in flight.
     */
    public static int maxShells() { return Math.max(1, AdminSettings.ovrI("arty.maxShells", DEF_MAX_SHELLS)); }

    /** Разброс пушки (стандартное отклонение, градусы). 0 выключает рассеивание; по умолчанию
     *  {@link #DEF_SPREAD}. */
    public static double spread() { return Math.max(0, AdminSettings.ovr("arty.spread", DEF_SPREAD)); }

    /** Регистрирует свои настройки в общем каталоге AdminSettings. */
    static void registerSettings() {
        // Defaults are suppliers returning the same constants the getters fall back on, so the
        // catalogue and the getters agree.
        AdminSettings.register("arty.maxShells", "Артиллерия",
                "Снарядов в полёте одновременно (на весь сервер)", 1, 64, 1,
                AdminSettings.Kind.INT, () -> DEF_MAX_SHELLS);
        AdminSettings.register("arty.spread", "Артиллерия",
                "Разброс орудия (σ, градусы; 0 — без разброса)", 0, 2, 0.05,
                AdminSettings.Kind.DOUBLE, () -> DEF_SPREAD);
    }

    public record Cost(Item item, int n) {}

    /** Цена по виду и уровню; для вида 2 второй компонент — порох. */
    public static Cost[] costs(int kind, int t) {
        // Tiers 1 to 3 have their own prices, and any other tier value falls through to the
        // diamond and netherite-scrap default.
        Item b1, b2; int n1, n2;
        switch (t) {
            case 1 -> { b1 = Items.IRON_INGOT;    n1 = 16;
                        b2 = Items.REDSTONE;      n2 = 8; }
            case 2 -> { b1 = Items.IRON_INGOT;    n1 = 32;
                        b2 = Items.GOLD_INGOT;    n2 = 8; }
            case 3 -> { b1 = Items.GOLD_INGOT;    n1 = 16;
                        b2 = Items.DIAMOND;       n2 = 4; }
            default -> { b1 = Items.DIAMOND;      n1 = 8;
                        b2 = Items.NETHERITE_SCRAP; n2 = 4; }
        }
        if (kind == 2) {
            // For kind 2 the second component becomes gunpowder scaled by tier. Tier 2 costs 32
            // iron ingots plus 32 gunpowder; tier 4 costs 8 diamonds plus 64 gunpowder.
            b2 = Items.GUNPOWDER; n2 = 16 * t;
        }
        return new Cost[]{ new Cost(b1, n1), new Cost(b2, n2) };
    }
}
