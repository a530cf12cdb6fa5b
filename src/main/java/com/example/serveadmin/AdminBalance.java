/*
 * Keeps the game-balance presets and profiles as static tables and turns them into
 * AdminSettings.set and reset calls, counting each setting that was actually applied. The tables
 * are filled once in static initializers and only read afterwards; apply and applyBal are
 * synchronized on the class, as are log and changes. A NaN result from AdminSettings.set is
 * treated as "not applied" everywhere, so every returned count covers only accepted values. Export
 * reads every defined setting into a JSON object, and import pushes each numeric field back
 * through set. A bounded in-memory log records who changed what.
 */
package com.example.serveadmin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Пресеты игрового баланса.
 *
 *  - Пресеты «лёгкий / стандарт / хардкор» одним действием задают набор настроек.
 *  - Профили баланса «аркадно / обычно / реалистично» для полей bal.*.
 *  - Лог изменений баланса (кто/когда/что) — до 20 последних.
 *  - Экспорт/импорт настроек в JSON.
 */
public final class AdminBalance {

    private AdminBalance() {}

    // ───────────────────────── лог изменений ─────────────────────────

    public record Change(long time, String name, String text) {}

    /**
     * Holds the newest entries at the head and is capped at 20; it is touched only inside the
     * synchronized log and changes methods.
     */
    private static final ArrayDeque<Change> LOG = new ArrayDeque<>();

    /** Записывает изменение баланса в общий лог. */
    public static synchronized void log(String by, String what) {
        // New entries go to the front and the tail is trimmed, so the 21st call drops the oldest
        // record.
        LOG.addFirst(new Change(System.currentTimeMillis(), by, what));
        while (LOG.size() > 20) LOG.removeLast();
    }

    public static synchronized List<Change> changes() {
        // Returns a copy, newest first, so callers can iterate it without holding the class lock.
        return new ArrayList<>(LOG);
    }

    // ───────────────────────── пресеты ─────────────────────────

    public static final List<String> IDS = List.of("easy", "standard", "hard");

    /**
     * Any id other than easy or hard, including an unknown one, gets the standard title; a null id
     * throws NullPointerException from the string switch.
     */
    public static String title(String id) {
        return switch (id) {
            case "easy" -> "Лёгкий";
            case "hard" -> "Хардкор";
            default     -> "Стандарт";
        };
    }

    public static String idOf(String s) {
        if (s == null) return null;
        String t = s.trim().toLowerCase(Locale.ROOT);
        // Matches either the id or its displayed title, ignoring case and surrounding spaces, so "
        // HARD " gives "hard"; anything else returns null.
        for (String id : IDS) if (id.equals(t) || title(id).toLowerCase(Locale.ROOT).equals(t)) return id;
        return null;
    }

    /** mode: 0 — множитель к значению по умолчанию, 1 — абсолютное значение. */
    private static final Map<String, Map<String, double[]>> PRESETS = new LinkedHashMap<>();

    /**
     * Stores the pair as double[]{mode, value}, which is why apply compares v[0] with 0; a
     * repeated key within one preset overwrites the earlier pair.
     */
    private static void put(String preset, String id, int mode, double v) {
        PRESETS.computeIfAbsent(preset, k -> new LinkedHashMap<>()).put(id, new double[]{mode, v});
    }

    static {
        // ── ЛЁГКИЙ ──
        { String p = "easy";
          // The modes are mixed here: bal.damage at mode 0 becomes 0.7 times its default, while
          // arty.reloadMul at mode 1 is set to exactly 0.5.
          put(p, "arty.reloadMul", 1, 0.5);
          put(p, "arty.dmgMul", 1, 0.8);
          put(p, "arty.maxGuns", 1, 2.0);
          put(p, "bal.damage", 0, 0.7);
          put(p, "bal.perCountry", 0, 1.5);
          put(p, "cruise.maxSilos", 0, 1.5);
          put(p, "drone.range", 0, 1.5);
          put(p, "drone.battery", 0, 1.5);
          put(p, "radar.rangeMul", 1, 1.3);
          put(p, "cram.pShell", 1, 0.25);
          put(p, "cram.pCruise", 1, 0.45);
          put(p, "cram.ruSees", 1, 0.0);
          put(p, "radio.range", 0, 1.5);
          put(p, "radio.intercept", 0, 0.5);
          put(p, "ac.rateMul", 1, 1.5);
        }
        // ── ХАРДКОР ──
        { String p = "hard";
          // Hard also sets arty.rangeMul and cruise.maxRange, which easy does not, so applying
          // easy after hard leaves those two at their hard values; only standard resets them.
          put(p, "arty.reloadMul", 1, 2.0);
          put(p, "arty.dmgMul", 1, 1.5);
          put(p, "arty.rangeMul", 1, 0.8);
          put(p, "arty.maxGuns", 1, 1.0);
          put(p, "bal.damage", 0, 1.5);
          put(p, "bal.perCountry", 0, 0.5);
          put(p, "cruise.maxRange", 0, 0.7);
          put(p, "cruise.maxSilos", 0, 0.5);
          put(p, "drone.range", 0, 0.6);
          put(p, "drone.battery", 0, 0.6);
          put(p, "radar.rangeMul", 1, 0.8);
          put(p, "cram.pShell", 1, 0.5);
          put(p, "cram.pCruise", 1, 0.75);
          put(p, "cram.ruSees", 1, 1.0);
          put(p, "radio.range", 0, 0.5);
          put(p, "radio.intercept", 0, 2.0);
          put(p, "ac.rateMul", 1, 1.0);
        }
    }

    /** Применяет пресет. Возвращает число изменённых настроек или -1 если пресет неизвестен. */
    public static synchronized int apply(String presetId) {
        // Returns -1 for ids outside IDS; the command path passes only results of idOf here.
        if (!IDS.contains(presetId)) return -1;
        int n = 0;
        // Стандарт = сброс к значениям по умолчанию.
        if ("standard".equals(presetId)) {
            // сброс всех ключей, которые задают остальные пресеты
            Set<String> keys = new LinkedHashSet<>();
            // Standard has no table of its own, so it resets the union of the easy and hard keys;
            // the set removes duplicates and keeps insertion order.
            for (Map<String, double[]> m : PRESETS.values()) keys.addAll(m.keySet());
            // A key counts only when reset reports true.
            for (String id : keys) if (AdminSettings.reset(id)) n++;
            return n;
        }
        // Never null here, because every id in IDS except standard has a table.
        Map<String, double[]> m = PRESETS.get(presetId);
        for (var e : m.entrySet()) {
            AdminSettings.Def d = AdminSettings.def(e.getKey());
            // Keys with no setting definition are skipped and not counted.
            if (d == null) continue;
            double[] v = e.getValue();
            // Mode 0 scales the current default and mode 1 replaces it; with a default of 100,
            // easy drone.range becomes 150 and hard drone.range becomes 60.
            double val = v[0] == 0 ? d.def() * v[1] : v[1];
            if (!Double.isNaN(AdminSettings.set(e.getKey(), val))) n++;
        }
        return n;
    }

    // ───────────────────────── экспорт / импорт ─────────────────────────

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Сериализует все настройки в JSON. */
    public static String exportJson() {
        JsonObject o = new JsonObject();
        // Writes one property per defined setting, keyed by id, in the order defs() yields them,
        // using the current rather than the default value.
        for (AdminSettings.Def d : AdminSettings.defs()) o.addProperty(d.id, AdminSettings.value(d.id));
        return GSON.toJson(o);
    }

    /** Импортирует настройки из JSON. Возвращает число применённых полей. */
    public static int importJson(String json) {
        int n = 0;
        try {
            // Gson returns null for empty input, which yields 0, while malformed JSON or a
            // non-object throws and falls through to the outer catch, also giving 0.
            JsonObject o = GSON.fromJson(json, JsonObject.class);
            if (o == null) return 0;
            for (var e : o.entrySet()) {
                try {
                    // Objects, arrays and non-numeric strings throw here, and only that field is
                    // skipped, so the remaining fields are still applied.
                    double v = e.getValue().getAsDouble();
                    if (!Double.isNaN(AdminSettings.set(e.getKey(), v))) n++;
                } catch (RuntimeException ignored) {}
            }
        } catch (RuntimeException e) {}
        return n;
    }

    /** Сбрасывает к значениям по умолчанию все настройки данной группы. */
    public static int resetGroup(String group) {
        int n = 0;
        // Uses an exact, case-sensitive comparison on the group name; an unknown group resets
        // nothing and returns 0.
        for (AdminSettings.Def d : AdminSettings.defs())
            if (d.group.equals(group) && AdminSettings.reset(d.id)) n++;
        return n;
    }

    // ───────────────────────── профили БАЛАНСА ─────────────────────────

    public static final List<String> BAL_IDS = List.of("arcade", "normal", "real");

    public static String balTitle(String id) {
        return switch (id) {
            case "arcade" -> "Аркадно";
            case "real"   -> "Реалистично";
            default       -> "Обычно";
        };
    }

    public static String balIdOf(String s) {
        if (s == null) return null;
        String t = s.trim().toLowerCase(Locale.ROOT);
        // Works like idOf, but for the profile ids and titles.
        for (String id : BAL_IDS) if (id.equals(t) || balTitle(id).toLowerCase(Locale.ROOT).equals(t)) return id;
        return null;
    }

    /** Множители к значениям по умолчанию для аркадного/реалистичного профиля. */
    private static final Map<String, Map<String, Double>> BAL = new LinkedHashMap<>();
    static { // аркадно: быстрее, дальше, короче перезарядка, больше пусков
        // Profile values are always multipliers of the default and never absolute values; the
        // arcade bal.speed setting becomes 1.6 times its default.
        bp("arcade", "bal.speed", 1.6); bp("arcade", "bal.maxRange", 1.5);
        bp("arcade", "bal.cooldown", 0.4); bp("arcade", "bal.damage", 0.8);
        bp("arcade", "bal.blastR", 0.8); bp("arcade", "bal.perCountry", 1.5);
        bp("arcade", "bal.minFlight", 0.5);
        // реалистично: медленнее, дольше перезарядка, меньше пусков
        bp("real", "bal.speed", 0.7); bp("real", "bal.maxRange", 0.8);
        bp("real", "bal.cooldown", 2.0); bp("real", "bal.damage", 1.3);
        bp("real", "bal.blastR", 1.2); bp("real", "bal.perCountry", 0.7);
        bp("real", "bal.minFlight", 1.5);
    }
    private static void bp(String p, String id, double m) { BAL.computeIfAbsent(p, k -> new LinkedHashMap<>()).put(id, m); }

    /** Применяет профиль баланса. Возвращает число изменённых настроек или -1 если профиль неизвестен. */
    public static synchronized int applyBal(String id) {
        if (!BAL_IDS.contains(id)) return -1;
        int n = 0;
        // Normal resets every setting whose id starts with "bal.", including ones not listed in
        // the tables, such as bal.intercept.
        if ("normal".equals(id)) {
            // обычно = все поля bal.* по умолчанию
            for (AdminSettings.Def d : AdminSettings.defs()) if (d.id.startsWith("bal.") && AdminSettings.reset(d.id)) n++;
            return n;
        }
        for (var e : BAL.get(id).entrySet()) {
            AdminSettings.Def d = AdminSettings.def(e.getKey());
            if (d == null) continue;
            // bal.damage and bal.perCountry are also set by the easy and hard presets, so
            // whichever of apply or applyBal runs last decides their values.
            if (!Double.isNaN(AdminSettings.set(e.getKey(), d.def() * e.getValue()))) n++;
        }
        // bal.intercept is set to an absolute chance rather than a multiplier and lies outside the
        // BAL tables, so arcade can report up to 8 changes.
        double ch = "arcade".equals(id) ? 0.30 : 0.65; // шанс перехвата для профиля
        if (!Double.isNaN(AdminSettings.set("bal.intercept", ch))) n++;
        return n;
    }
}
