/*
 * Reflective bridge to an optional visual mod's static map-settings API. init runs once, and ok
 * becomes true only when the mod is loaded and every method resolves, so a single missing method
 * disables all calls. Getters go through call, which returns null on any failure, and fall back to
 * mode 1, scale 1.0, right false and a null rect.
 */
package com.example.serveradar;

import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

/**
 * Soft integration with serveconomy_visual via reflection over its
 * {@code com.example.serveconomyvisual.VisualApi}. If it is not installed, {@link #available()}
 * is false and the getters return defaults.
 */
final class EconBridge {
    private static final String MODID = "serveconomy_visual";
    private static final String API = "com.example.serveconomyvisual.VisualApi";
    private static boolean tried;
    private static boolean ok;
    private static Method mode;
    private static Method setMode;
    private static Method scale;
    private static Method setScale;
    private static Method right;
    private static Method setRight;
    private static Method save;
    private static Method rect;

    private EconBridge() {
    }

    private static void init() {
        if (tried) {
            return;
        }
        tried = true;
        try {
            // When the mod is absent, tried stays true and ok stays false, so the API class is
            // never looked up.
            if (!ModList.get().isLoaded(MODID)) {
                return;
            }
            Class<?> c = Class.forName(API);
            mode = c.getMethod("mapMode");
            setMode = c.getMethod("setMapMode", int.class);
            scale = c.getMethod("mapScale");
            setScale = c.getMethod("setMapScale", double.class);
            right = c.getMethod("mapRight");
            setRight = c.getMethod("setMapRight", boolean.class);
            save = c.getMethod("saveConfig");
            rect = c.getMethod("mapRect", int.class, int.class);
            ok = true;
        } catch (Throwable t) {
            ok = false;
        }
    }

    static boolean available() {
        init();
        return ok;
    }

    private static Object call(Method m, Object... a) {
        if (!available() || m == null) {
            return null;
        }
        try {
            return m.invoke(null, a);
        } catch (Throwable t) {
            return null;
        }
    }

    static int mapMode() {
        // The pattern match rejects null and any other type, so anything but an Integer falls back
        // to 1.
        return call(mode) instanceof Integer i ? i : 1;
    }

    static void setMapMode(int v) {
        call(setMode, v);
    }

    static double mapScale() {
        return call(scale) instanceof Double d ? d : 1.0;
    }

    static void setMapScale(double v) {
        call(setScale, v);
    }

    static boolean mapRight() {
        return call(right) instanceof Boolean b && b;
    }

    static void setMapRight(boolean v) {
        call(setRight, v);
    }

    static void save() {
        call(save);
    }

    /** Map rectangle in the game screen (at least 3 values), or null. */
    static int[] mapRect(int gw, int gh) {
        Object r = call(rect, gw, gh);
        // Arrays shorter than three are rejected, so callers can read indexes 0 to 2 without
        // checking the length.
        return r instanceof int[] a && a.length >= 3 ? a : null;
    }
}
