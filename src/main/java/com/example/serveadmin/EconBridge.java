/*
 * Reads and changes economy settings through static methods of a class found by name at run time,
 * so this module still works when that class is absent. Each call looks the method up again, and
 * any failure becomes an empty list, NaN or false, which callers treat as absence. appendSettings
 * turns every definition from defs, with its current and default value, into a pipe-separated
 * line, and the reset helpers pick definitions by group or by the eco.war. prefix and reset them
 * one key at a time.
 */
package com.example.serveadmin;

/**
 * Мост к настройкам serveconomy через класс {@code com.example.serveconomy.StartApi},
 * вызываемый рефлексией. Любая ошибка вызова трактуется как «моста нет»:
 * пустой список, NaN или false.
 */
final class EconBridge {
    private EconBridge() {}

    /** Группа вкладки экономики. */
    static final String GROUP = "Экономика";
    /** Имя класса моста — резолвим через Class.forName, чтобы не зависеть от serveconomy при линковке. */
    private static final String CLS = "com.example.serveconomy.StartApi";
    /**
     * The lookup is repeated on every call with no caching, and a missing class surfaces only as
     * an exception that the caller catches.
     */
    private static java.lang.reflect.Method m(String name, Class<?>... p) throws ReflectiveOperationException {
        return Class.forName(CLS).getMethod(name, p);
    }

    /**
     * Keys with the eco. prefix are the ones this bridge serves.
     */
    static boolean owns(String key) { return key != null && key.startsWith("eco."); }

    static String[][] defs() {
        // Catching Throwable also covers a missing class, a wrong return type and errors thrown
        // inside the invoked method.
        try { return (String[][]) m("defs").invoke(null); } catch (Throwable t) { return new String[0][]; }
    }
    private static double get(String k) { try { return (double) m("get", String.class).invoke(null, k); } catch (Throwable t) { return Double.NaN; } }
    private static double def(String k) { try { return (double) m("def", String.class).invoke(null, k); } catch (Throwable t) { return Double.NaN; } }

    /**
     * Строки "S|<key>|<group>|<d[1]>|<d[2]>|<d[3]>|<d[4]>|<value>|<def>|<d[5]>|<changed>"
     * для GUI-протокола serveadmin. Настройки без значения или дефолта пропускаются.
     */
    static void appendSettings(StringBuilder b) {
        for (String[] d : defs()) {
            double v = get(d[0]), dv = def(d[0]);
            // A NaN from either lookup, including one from a failed call, drops the setting from
            // the output.
            if (Double.isNaN(v) || Double.isNaN(dv)) continue;
            // Pipes are replaced with slashes only in the second field; the other fields are
            // written as given.
            b.append("S|").append(d[0])
             .append('|').append(groupOf(d)).append('|').append(d[1].replace('|', '/'))
             .append('|').append(d[2]).append('|').append(d[3]).append('|').append(d[4])
             .append('|').append(v).append('|').append(dv).append('|').append(d[5])
             .append('|').append(v != dv ? 1 : 0).append('\n');
        }
    }

    static double set(String k, double v) {
        try { return (double) m("set", String.class, double.class).invoke(null, k, v); } catch (Throwable t) { return Double.NaN; }
    }
    static boolean reset(String k) {
        try { return (boolean) m("reset", String.class).invoke(null, k); } catch (Throwable t) { return false; }
    }

    /** Группа настройки: 7-e поле, если есть, иначе — по префиксу ключа;
     *  результат проходит через {@link AdminSettings#groupOf}. */
    static String groupOf(String[] d) {
        // A key under eco.war. with no explicit group goes to the war-and-raids group, and every
        // other key goes to GROUP.
        return AdminSettings.groupOf(d.length > 6 ? d[6]
                : (d[0].startsWith("eco.war.") ? "Война и рейды" : GROUP));
    }

    /** Сброс к дефолтам всех настроек указанной группы. Возвращает число сброшенных настроек. */
    static int resetByGroup(String group) {
        int n = 0;
        // Only keys whose reset returned true are counted; a failed reflective call returns false
        // and is skipped.
        for (String[] d : defs()) if (groupOf(d).equals(group) && reset(d[0])) n++;
        return n;
    }

    /** Сброс всех настроек экономики, кроме {@code eco.war.*}. */
    static int resetAll() { return resetGroup(false); }

    /** Сброс настроек {@code eco.war.*} (war=true) или всех остальных (war=false). */
    static int resetGroup(boolean war) {
        int n = 0;
        // Comparing the prefix test with war selects the eco.war. keys when war is true and all
        // other keys when it is false.
        for (String[] d : defs()) if (d[0].startsWith("eco.war.") == war && reset(d[0])) n++;
        return n;
    }
}
