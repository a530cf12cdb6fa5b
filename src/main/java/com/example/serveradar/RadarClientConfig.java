/*
 * Builds a client-only config spec once in the static initializer, with two ranged values under
 * "hud": minimap scale and maximum radar texture side. Getters return defaults while the spec is
 * not loaded or if reading throws IllegalStateException. Setters clamp into the public bounds and
 * do nothing before loading, and save() writes only after loading, swallowing any runtime failure.
 */
package com.example.serveradar;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Конфиг только клиента: влияет лишь на ваш экран, на сервер не синкается. */
public final class RadarClientConfig {
    /**
     * isLoaded() on this spec gates every accessor below.
     */
    static final ModConfigSpec SPEC;

    /** Множитель размера миникарт HUD (РЛС самолёта/вертолёта, карта разведдрона). */
    static final ModConfigSpec.DoubleValue HUD_SCALE;
    /** Границы и значение по умолчанию для HUD_SCALE. */
    public static final double HUD_SCALE_MIN = 0.5, HUD_SCALE_MAX = 2.0, HUD_SCALE_DEF = 1.0;

    /** Макс. сторона текстуры экрана РЛС, пикселей. Больше — чётче на 4K, но дороже для процессора. */
    static final ModConfigSpec.IntValue RADAR_MAX_TEX;
    /**
     * These bounds are passed to defineInRange, so setter clamping and spec validation agree.
     */
    public static final int TEX_MIN = 128, TEX_MAX = 512, TEX_DEF = 256;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("hud");
        HUD_SCALE = b.comment("Множитель размера мини-карт HUD (РЛС самолёта/вертолёта, карта разведдрона). "
                        + "1.0 = ~30% меньшей стороны окна")
                .defineInRange("minimapScale", HUD_SCALE_DEF, HUD_SCALE_MIN, HUD_SCALE_MAX);
        RADAR_MAX_TEX = b.comment("Максимальная сторона текстуры экрана РЛС, пикселей "
                        + "(больше — чётче на 4K, но дороже для процессора)")
                .defineInRange("radarMaxTexture", TEX_DEF, TEX_MIN, TEX_MAX);
        b.pop();
        SPEC = b.build();
    }

    private RadarClientConfig() {}

    /** Масштаб миникарт HUD; 1.0 до загрузки конфига. */
    public static float hudScale() {
        // The value is read as a Double and narrowed to float.
        try { return SPEC.isLoaded() ? HUD_SCALE.get().floatValue() : 1.0f; }
        catch (IllegalStateException ignored) { return 1.0f; } // конфиг ещё не загружен
    }

    /** Макс. сторона текстуры РЛС, пикс. */
    public static int radarMaxTex() {
        try { return SPEC.isLoaded() ? RADAR_MAX_TEX.get() : TEX_DEF; }
        catch (IllegalStateException ignored) { return TEX_DEF; }
    }

    public static void setHudScale(double v) {
        // Example: 3.0 is stored as 2.0 and 0.1 as 0.5.
        try { if (SPEC.isLoaded()) HUD_SCALE.set(Math.max(HUD_SCALE_MIN, Math.min(HUD_SCALE_MAX, v))); }
        catch (RuntimeException ignored) {}
    }

    public static void setRadarMaxTex(int v) {
        // Example: 1024 is stored as 512.
        try { if (SPEC.isLoaded()) RADAR_MAX_TEX.set(Math.max(TEX_MIN, Math.min(TEX_MAX, v))); }
        catch (RuntimeException ignored) {}
    }

    public static void save() {
        // Persists values changed by the setters; a failed write is silent.
        try { if (SPEC.isLoaded()) SPEC.save(); }
        catch (RuntimeException ignored) {}
    }
}
