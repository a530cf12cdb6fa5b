/*
 * Holds the UI colour palette as mutable ARGB statics and refreshes them from a properties file in
 * the config directory. opacity() is the entry point: at most every two seconds it rereads the
 * file, clamps the opacity and passes theme and accent to apply(). apply() rewrites the colours
 * and then asks both UiStyle classes to sync. fade() calls opacity() on every use, so ordinary
 * drawing keeps the palette current.
 */
package com.example.serveradar;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/** Палитра UI. Настройки (opacity, theme, accent) читаются из
 *  dralevio_ui.properties и передаются в UiStyle обоих модов. */
public final class Theme {
    private Theme() {}

    /** Фон, панели и рамка. */
    public static int BG = 0xD0080A0E, PANEL = 0xF00F131A, PANEL_HOV = 0xFF151B24,
            BORDER = 0xFF2B3544;
    /** Текст: основной, приглушённый, успешный. */
    public static int TEXT = 0xFFC8D0DA, DIM = 0xFF8A94A2, OK = 0xFF66FF8C;
    /** Акцентный цвет. */
    public static int ACCENT = 0xFF26C6DA;
    /** Предупреждение и ошибка. */
    public static int WARN = 0xFFFFC857, BAD = 0xFFFF5A5A;

    /**
     * Holds the last applied theme/accent key so apply() can skip repeated pairs and the sync
     * calls they would trigger.
     */
    private static String applied = "";

    /** Применяет тему ("light", "contrast", иначе тёмная) и акцент;
     *  повторный вызов с теми же значениями ничего не делает. */
    private static void apply(String theme, String accent) {
        String key = theme + "/" + accent;
        if (key.equals(applied)) return;
        applied = key;
        switch (theme) {
            case "light" -> {
                BG = 0xD0DCE3EC; PANEL = 0xF5F3F6FA; PANEL_HOV = 0xFFE6EBF2;
                BORDER = 0xFFB9C3D1;
                TEXT = 0xFF1B2330; DIM = 0xFF566070; WARN = 0xFFB27A00;
                BAD = 0xFFC62828; OK = 0xFF2E7D32;
            }
            case "contrast" -> {
                BG = 0xE6000000; PANEL = 0xFF000000; PANEL_HOV = 0xFF1A1A1A;
                BORDER = 0xFFFFFFFF;
                TEXT = 0xFFFFFFFF; DIM = 0xFFD0D0D0; WARN = 0xFFFFE000;
                BAD = 0xFFFF4040; OK = 0xFF40FF70;
            }
            default -> {
                BG = 0xD0080A0E; PANEL = 0xF00F131A; PANEL_HOV = 0xFF151B24;
                BORDER = 0xFF2B3544;
                TEXT = 0xFFC8D0DA; DIM = 0xFF8A94A2; WARN = 0xFFFFC857;
                BAD = 0xFFFF5A5A; OK = 0xFF66FF8C;
            }
        }
        // The fallback accent depends on the theme: any other accent name gives 0xFF00838F under
        // light and 0xFF26C6DA otherwise. That is why the theme is part of the cache key.
        ACCENT = switch (accent) {
            case "red" -> 0xFFEF5350;
            case "green" -> 0xFF66BB6A;
            case "amber" -> 0xFFFFB300;
            case "violet" -> 0xFF9575CD;
            default -> theme.equals("light") ? 0xFF00838F : 0xFF26C6DA;
        };
        UiStyle.sync();
        com.example.servearms.UiStyle.sync();
    }

    /**
     * A negative value marks the file as never read and forces a read on the first call.
     */
    private static float op = -1;
    private static long readAt;
    /** Множитель непрозрачности (0.4–1). Файл настроек перечитывается не чаще
     *  раза в 2 секунды, заодно применяются тема и акцент. */
    public static float opacity() {
        long now = System.currentTimeMillis();
        if (op < 0 || now - readAt > 2000) {
            readAt = now;
            // Set to 1 before reading, so a missing or unparsable file leaves full opacity and
            // skips apply(), keeping the previous palette. The next attempt comes at least two
            // seconds later.
            op = 1f;
            Path cfg = FMLPaths.CONFIGDIR.get().resolve("dralevio_ui.properties");
            try (Reader r = Files.newBufferedReader(cfg)) {
                var p = new Properties();
                p.load(r);
                // Clamped to 0.4..1, e.g. 0.2 becomes 0.4 and 3 becomes 1.
                op = Math.max(0.4f, Math.min(1f, Float.parseFloat(p.getProperty("opacity", "1"))));
                apply(p.getProperty("theme", "dark"), p.getProperty("accent", "cyan"));
            } catch (Exception ignored) {}
        }
        return op;
    }

    /** Умножает альфу цвета на opacity(). */
    public static int fade(int argb) {
        // Scales only the alpha byte: BG's 0xD0 (208) at opacity 0.5 becomes 104, and the RGB bits
        // are untouched.
        int a = (int) (((argb >>> 24) & 0xFF) * opacity());
        return (a << 24) | (argb & 0xFFFFFF);
    }
}
