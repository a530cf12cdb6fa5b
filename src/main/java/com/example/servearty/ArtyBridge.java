/*
 * Reaches the economy mod's ArmsApi through reflection, so artillery runs without that mod. init
 * looks up the class and methods once, and each static wrapper invokes them. A missing method or a
 * thrown error becomes "", false or no action.
 */
package com.example.servearty;

import java.lang.reflect.Method;

import net.minecraft.server.MinecraftServer;

/** Связь артиллерии с экономическим модом без жёсткой зависимости (рефлексия): страна в точке,
 *  проверка альянса и тосты стране. Если мода или метода нет — пустые/ложные ответы. */
final class ArtyBridge {
    private ArtyBridge() {}

    private static Method treaties;
    private static Method countryAt; // (dim,x,z) — страна, где стоит точка
    private static Method toast;   // ArmsApi.toastCountry(server,cid,title,desc,color)
    private static boolean tried;

    private static void init() {
        if (tried) return;
        // tried is set before the lookup, so a failed lookup is never retried. If treaties itself
        // is missing, the outer catch leaves all three methods null even when the others exist.
        tried = true;
        try {
            Class<?> c = Class.forName("com.example.serveconomy.ArmsApi");
            treaties = c.getMethod("treaties", String.class, String.class);
            try { countryAt = c.getMethod("countryAt", String.class, int.class, int.class); }
            catch (NoSuchMethodException ignored) { countryAt = null; }
            try { toast = c.getMethod("toastCountry",
                    MinecraftServer.class, String.class, String.class, String.class, int.class);
            } catch (NoSuchMethodException e) { toast = null; }
        } catch (Throwable ignored) {}
    }

    /** cid страны, чья зона в точке (dim,x,z); "" — нет страны или API недоступно. */
    static String countryAt(String dim, double x, double z) {
        init();
        if (countryAt == null) return "";
        try {
            // Coordinates are floored to block coordinates, so -0.5 becomes -1 and 3.9 becomes 3.
            Object r = countryAt.invoke(null, dim, (int) Math.floor(x), (int) Math.floor(z));
            return r == null ? "" : r.toString();
        } catch (Throwable t) { return ""; }
    }

    /** Альянс (ALLIANCE-договор) между странами a и b. */
    static boolean allied(String a, String b) {
        init();
        if (treaties == null || a == null || b == null || a.isEmpty() || b.isEmpty() || a.equals(b)) return false;
        try {
            Object r = treaties.invoke(null, a, b);
            // Any result whose text contains ALLIANCE counts as an alliance. A country is never
            // allied with itself here, because equal ids return false above.
            return r != null && r.toString().indexOf("ALLIANCE") >= 0;
        } catch (Throwable t) { return false; }
    }

    /** Тост всей стране; для пустой страны и "*" ничего не делает. */
    static void toast(MinecraftServer s, String cid, String title, String desc, int colorRgb) {
        init();
        if (toast == null || cid == null || cid.isEmpty() || cid.equals("*")) return;
        try { toast.invoke(null, s, cid, title, desc, colorRgb); } catch (Throwable ignored) {}
    }
}
