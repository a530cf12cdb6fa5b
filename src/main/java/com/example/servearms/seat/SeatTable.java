/*
 * Builds per-id aircraft seat layouts and turret sight setups from JSON. parse applies the
 * defaults object first, then layers an optional override object onto the same maps, so an
 * override entry merges field by field with what the defaults set for that key. Every number read
 * is clamped. Any field missing from an entry keeps the value from the earlier layer, or a fixed
 * fallback for a new key. Callers then read the results through air and turret.
 */
package com.example.servearms.seat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/** Seat and turret positions, read from a defaults JSON plus an optional override JSON. */
public final class SeatTable {
    /**
     * hull is false only when the entry's frame reads turret; eye and d hold at least three
     * clamped coordinates, and cut lies between 0 and 4.
     */
    public record Turret(boolean hull, float[] eye, float[] d, float cut, String role) { }

    /** Roles {@code null} fall back to pilot-first convention. */
    public record Air(float eye, float[][] d, String[] roles) {
        /**
         * A null array, a negative or too-large index, or a null seat all yield the shared ZERO
         * array, so callers must treat the result as read-only; writing to it would shift every
         * fallback seat at once.
         */
        public float[] dOf(int s) { return d == null || s < 0 || s >= d.length || d[s] == null ? ZERO : d[s]; }

        public String roleOf(int s) {
            // Example: with roles null, seat 0 reads pilot and seat 2 reads passenger; a null
            // entry inside a non-null roles array falls back the same way.
            return roles != null && s >= 0 && s < roles.length && roles[s] != null
                    ? roles[s] : (s == 0 ? "pilot" : "passenger");
        }
    }

    /**
     * Shared fallback offset handed out by dOf, by arr defaults and by new turrets.
     */
    private static final float[] ZERO = { 0f, 0f, 0f };
    /**
     * Eye 1.0 with no seat data, so dOf and roleOf fall back for every seat.
     */
    public static final Air AIR_DEFAULT = new Air(1.0f, null, null);

    private final Map<String, Air> air = new HashMap<>();
    private final Map<String, Turret> turret = new HashMap<>();

    /** Error raised while applying the override ({@link #parse}), or {@code null} if it was accepted. */
    public String error;

    /**
     * Never returns null: an unknown id gets AIR_DEFAULT.
     */
    public Air air(String id) { Air a = air.get(id); return a != null ? a : AIR_DEFAULT; }

    /**
     * Unlike air, an unknown id yields null.
     */
    public Turret turret(String id) { return turret.get(id); }

    public int airCount() { return air.size(); }

    public int turretCount() { return turret.size(); }

    /** Global master switch, on by default. */
    public boolean enabled = true;

    /**
     * Returns dflt when the element is absent, not an array or shorter than min; longer arrays
     * keep every element. A non-numeric element makes getAsFloat throw, which parse catches only
     * for the override.
     */
    private static float[] arr(JsonElement e, int min, float[] dflt) {
        if (e == null || !e.isJsonArray()) return dflt;
        JsonArray a = e.getAsJsonArray();
        if (a.size() < min) return dflt;
        float[] out = new float[a.size()];

        for (int i = 0; i < out.length; i++) {
            float v = a.get(i).getAsFloat();

            // Example: 350 becomes 200, -1e9 becomes -200, and NaN or infinity becomes 0.
            out[i] = Float.isFinite(v) ? Math.max(-200f, Math.min(200f, v)) : 0f;
        }

        return out;
    }

    /** A bad override does not throw; its error is recorded in {@link #error}. */
    public static SeatTable parse(String defaultsJson, String overrideJson) {
        SeatTable t = new SeatTable();

        // The defaults are not guarded, so malformed defaults throw out of parse and no table is
        // returned.
        t.apply(JsonParser.parseString(defaultsJson).getAsJsonObject());

        // A null or blank override is skipped and error stays null.
        if (overrideJson != null && !overrideJson.isBlank()) {
            Map<String, Air> airBefore = new HashMap<>(t.air);
            Map<String, Turret> turretBefore = new HashMap<>(t.turret);
            boolean enabledBefore = t.enabled;
            try {
                t.apply(JsonParser.parseString(overrideJson).getAsJsonObject());

            } catch (RuntimeException ex) {
                t.error = ex.toString();
                t.air.clear();
                t.air.putAll(airBefore);
                t.turret.clear();
                t.turret.putAll(turretBefore);
                t.enabled = enabledBefore;
            }
        }

        return t;
    }

    private void apply(JsonObject root) {
        // Present in either layer, the later value wins; absent from both, the field keeps its
        // initial true.
        if (root.has("enabled")) enabled = root.get("enabled").getAsBoolean();
        JsonObject a = root.has("air") && root.get("air").isJsonObject() ? root.getAsJsonObject("air") : new JsonObject();

        for (Map.Entry<String, JsonElement> e : a.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject o = e.getValue().getAsJsonObject();
            Air old = air.get(e.getKey());
            // Example: an eye of 3.0 is stored as 2.5 and 0.1 as 0.2; without an eye field a new
            // entry gets 1.0.
            float eye = o.has("eye") ? Math.max(0.2f, Math.min(2.5f, o.get("eye").getAsFloat()))
                    : (old != null ? old.eye() : 1.0f);
            float[][] d = old != null ? old.d() : null;
            String[] roles = old != null ? old.roles() : null;

            // A seats array replaces the whole seat list, so its length sets the seat count; each
            // seat still inherits d and role from the earlier seat at the same index. Example:
            // three default seats and a two-entry override leave two seats.
            if (o.has("seats") && o.get("seats").isJsonArray()) {
                JsonArray s = o.getAsJsonArray("seats");
                float[][] nd = new float[s.size()][];
                String[] nr = new String[s.size()];

                for (int i = 0; i < s.size(); i++) {
                    // A non-object seat entry is read as empty, so it inherits everything from the
                    // earlier seat at that index.
                    JsonObject so = s.get(i).isJsonObject() ? s.get(i).getAsJsonObject() : new JsonObject();

                    nd[i] = arr(so.get("d"), 3, d != null && i < d.length ? d[i] : ZERO);

                    nr[i] = so.has("role") ? so.get("role").getAsString()
                            : (roles != null && i < roles.length ? roles[i] : null);
                }

                d = nd;
                roles = nr;
            }

            air.put(e.getKey(), new Air(eye, d, roles));
        }

        JsonObject t = root.has("turret") && root.get("turret").isJsonObject() ? root.getAsJsonObject("turret") : new JsonObject();

        for (Map.Entry<String, JsonElement> e : t.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject o = e.getValue().getAsJsonObject();
            Turret old = turret.get(e.getKey());

            // Any frame other than turret, compared case-insensitively, gives a hull mount;
            // without a frame field a new entry defaults to hull.
            boolean hull = o.has("frame") ? !"turret".equalsIgnoreCase(o.get("frame").getAsString()) : (old == null || old.hull());
            float[] eye = arr(o.get("eye"), 3, old != null ? old.eye() : null);
            // A new turret needs an eye; without it the entry is skipped.
            if (eye == null) continue;
            // Missing d falls back to the earlier offset, or to ZERO for a new turret.
            float[] d = arr(o.get("d"), 3, old != null ? old.d() : ZERO);
            // Example: a cut of 6 is stored as 4 and -1 as 0.
            float cut = o.has("cut") ? Math.max(0f, Math.min(4f, o.get("cut").getAsFloat())) : (old != null ? old.cut() : 0f);
            // Missing role keeps the earlier one, or operator for a new turret.
            String role = o.has("role") ? o.get("role").getAsString() : (old != null ? old.role() : "operator");

            turret.put(e.getKey(), new Turret(hull, eye, d, cut, role));
        }
    }
}
