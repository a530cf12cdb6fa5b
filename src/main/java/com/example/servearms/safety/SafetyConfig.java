/*
 * Builds the NeoForge config spec with two values, the dismount grace in ticks and the air height
 * that triggers slow falling. Static getters read them and fall back to the spec's defaults when a
 * read fails.
 */
package com.example.servearms.safety;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Конфиг безопасности выхода из техники.
 */
public final class SafetyConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.IntValue GRACE;
    private static final ModConfigSpec.DoubleValue AIR_MIN;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // The upper bound of 1200 equals DismountWindow.MAX_AIR_WINDOW; 0 makes onDismount open no
        // window.
        GRACE = b.comment(
                "Страховое окно после выхода из техники, тиков: в нём отменяются урон падения, о стену, удушье, сдавливание и урон от самой техники;",
                "закрывается, как только игрок встал на землю. 0 — защита выключена.")
                .defineInRange("dismountGraceTicks", 100, 0, 1200);
        AIR_MIN = b.comment("Если после выхода под ногами больше стольких блоков воздуха — игроку даётся «Медленное падение» до приземления")
                .defineInRange("airborneMinHeight", 3.0, 0.0, 64.0);

        SPEC = b.build();
    }

    private SafetyConfig() {}

    public static int graceTicks() {
        try {
            return GRACE.get();
        } catch (IllegalStateException e) {
            // Repeats the default of 100 for when get throws IllegalStateException, as NeoForge
            // does for values read before the config is loaded.
            return 100;
        }
    }

    public static double airMinHeight() {
        try {
            return AIR_MIN.get();
        } catch (IllegalStateException e) {
            // Same fallback, repeating the 3.0 default.
            return 3.0;
        }
    }
}
