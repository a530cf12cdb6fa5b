/*
 * Loads every craft type once, in a static initializer, from a JSON resource on the classpath. The
 * parsed root is handed to NightCraftCatalog.append before iteration, so whatever that call places
 * in root is read by the same loop. Each entry becomes a Craft with its parts, rotating groups,
 * offset points, cost and loadout stations. Stations fall back to per-kind defaults when the JSON
 * has none. Crafts are exposed in file order through LIST, where a craft's index equals its
 * position, and by key through BY_ID. Any parse or validation failure aborts class initialization
 * with IllegalStateException.
 */
package com.example.serveair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Данные всех типов техники — читаются из /data/serveair/crafts.json.
 * Координаты групп = pivot в пикселях модели (как в JSON), блоки — в рендере при scale/16.
 */
final class Spec {
    private Spec() {
    }

    /** Точка подвески из пар «тип, ёмкость». */
    private static Station st(int pylon, String load, Object... capPairs) {
        // Arguments are read as type/capacity pairs, so st(2, "atgm", "atgm", 3, "arm", 1) gives
        // {atgm=3, arm=1} with load "atgm". A trailing unpaired element is ignored by the i + 1
        // bound, and a wrong element type throws ClassCastException.
        Map<String, Integer> c = new LinkedHashMap<>();
        for (int i = 0; i + 1 < capPairs.length; i += 2) c.put((String)capPairs[i], (Integer)capPairs[i + 1]);
        return new Station(pylon, c, load);
    }

    /** Дефолтные подвесные точки типа (нет в JSON → берём это). */
    static List<Station> defaultStations(Kind k) {
        // Pylon numbers repeat on purpose: ATTACK puts two stations on each of pylons 2 and 3, one
        // for atgm/arm/cruise and one for aam. The switch covers every constant, so it needs no
        // default, and each List.of result is unmodifiable.
        return switch (k) {
            case ATTACK -> List.of(
                st(0, "nar", "nar", 12), st(1, "nar", "nar", 12),
                st(2, "atgm", "atgm", 3, "arm", 1, "cruise", 1), st(3, "atgm", "atgm", 3, "arm", 1, "cruise", 1),
                st(2, "aam", "aam", 1), st(3, "aam", "aam", 1));
            case FIGHTER -> List.of(
                st(4, "aam", "aam", 2), st(5, "aam", "aam", 2),
                st(2, "aam", "aam", 1), st(3, "aam", "aam", 1),
                st(2, "arm", "arm", 1, "aam", 1), st(3, "arm", "arm", 1, "aam", 1),
                st(0, "bomb", "bomb", 3), st(1, "bomb", "bomb", 3),
                st(0, "nar", "nar", 8), st(1, "nar", "nar", 8));
            case CARGO -> List.of(); // карго без вооружения
        };
    }

    /**
     * Every key in a station's accept map must be a known ammo id, or the whole load fails.
     * Capacities below 1 are raised to 1, so {"aam": 0} becomes aam=1. A load that is not among
     * the accepted types is dropped to null. A missing pylon defaults to the station's position in
     * the array.
     */
    private static List<Station> parseStations(JsonArray a) {
        List<Station> out = new ArrayList<>();
        for (JsonElement el : a) {
            JsonObject o = el.getAsJsonObject();
            Map<String, Integer> acc = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("accept").entrySet()) {
                if (Loadout.Ammo.byId(e.getKey()) == null)
                    throw new IllegalArgumentException("неизвестный тип подвески: " + e.getKey());
                acc.put(e.getKey(), Math.max(1, e.getValue().getAsInt()));
            }
            String load = o.has("load") ? o.get("load").getAsString() : null;
            if (load != null && !acc.containsKey(load)) load = null;
            out.add(new Station(o.has("pylon") ? o.get("pylon").getAsInt() : out.size(), acc, load));
        }
        return out;
    }

    /**
     * Filled only by the static block below, in JSON iteration order; Craft.index equals the
     * position here, which of() depends on.
     */
    static final List<Craft> LIST = new ArrayList<>();
    static final Map<String, Craft> BY_ID = new LinkedHashMap<>();

    static {
        // If the resource is absent, in is null and the reader constructor throws; the catch below
        // turns that into IllegalStateException.
        try (InputStream in = Spec.class.getResourceAsStream("/data/serveair/crafts.json")) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            NightCraftCatalog.append(root);
            // idx advances once per entry and becomes Craft.index, keeping index and LIST position
            // identical.
            int idx = 0;
            for (Map.Entry<String, JsonElement> ce : root.entrySet()) {
                JsonObject o = ce.getValue().getAsJsonObject();
                List<Part> parts = new ArrayList<>();
                for (JsonElement p : o.getAsJsonArray("parts")) {
                    JsonObject po = p.getAsJsonObject();
                    parts.add(new Part(po.get("model").getAsString(), po.get("group").getAsString(),
                            arr(po.getAsJsonArray("off"))));
                }
                Map<String, Group> groups = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> ge : o.getAsJsonObject("groups").entrySet()) {
                    JsonObject g = ge.getValue().getAsJsonObject();
                    groups.put(ge.getKey(), new Group(arr(g.getAsJsonArray("pivot")),
                            g.get("axis").getAsString(), g.get("dir").getAsInt(), g.get("rate").getAsFloat()));
                }
                List<float[]> seats = new ArrayList<>();
                for (JsonElement s : o.getAsJsonArray("seats")) seats.add(arr(s.getAsJsonArray()));
                List<float[]> pylons = new ArrayList<>();
                if (o.has("pylons")) for (JsonElement s : o.getAsJsonArray("pylons")) pylons.add(arr(s.getAsJsonArray()));
                float[] muzzle = o.has("muzzle") ? arr(o.getAsJsonArray("muzzle")) : new float[]{0f, 0f, 0f};
                // Only the first flare point in the array is used; with no flare key it defaults
                // to (-10, 0, 0).
                float[] flare = o.has("flare") ? arr(o.getAsJsonArray("flare").get(0).getAsJsonArray()) : new float[]{-10f, 0f, 0f};
                Map<String, Integer> cost = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> ee : o.getAsJsonObject("cost").entrySet())
                    cost.put(ee.getKey(), ee.getValue().getAsInt());
                // The kind string is upper-cased to match the enum constants; any other value
                // makes valueOf throw, which aborts loading.
                Kind k = Kind.valueOf(o.get("kind").getAsString().toUpperCase(Locale.ROOT));
                JsonObject ld = o.has("loadout") ? o.getAsJsonObject("loadout") : new JsonObject();
                // Defaults apply when there is no loadout object or it lacks stations, so an
                // explicit empty stations array yields a craft with no stations.
                List<Station> stations = ld.has("stations") ? parseStations(ld.getAsJsonArray("stations")) : defaultStations(k);
                // инвариант: крылатые ракеты только на ударных вертолётах
                if (k != Kind.ATTACK) for (Station s : stations)
                    if (s.capOf("cruise") > 0)
                        throw new IllegalArgumentException(ce.getKey() + ": крылатые ракеты только на ударных вертолётах");
                // Rejects more than 12 stations per craft; the cruise check above relies on capOf
                // returning 0 for types a station does not accept.
                if (stations.size() > Loadout.ST_MAX)
                    throw new IllegalArgumentException(ce.getKey() + ": больше 12 точек подвески");
                int flareSlots = ld.has("flare_slots") ? ld.get("flare_slots").getAsInt() : 2;
                // The default is half the kind's flares, rounded up: ATTACK 24 gives 12, CARGO 16
                // gives 8.
                int flareCap = ld.has("flare_cap") ? ld.get("flare_cap").getAsInt() : Math.max(1, (k.flares + 1) / 2);
                // The default is 8 for kinds with a cannon (ATTACK, FIGHTER) and 0 for CARGO.
                int gunCap = ld.has("gun_cap") ? ld.get("gun_cap").getAsInt() : (k.cannon > 0 ? 8 : 0);
                // The final three values are clamped whether taken from JSON or defaults:
                // flareSlots to 0..3, flareCap to 1..64, gunCap to 0..64. List.copyOf gives the
                // craft an unmodifiable station list.
                Craft c = new Craft(ce.getKey(), o.get("country").getAsString(), k,
                        o.get("scale").getAsFloat(), o.get("ymin").getAsFloat(),
                        parts, groups, seats, muzzle, pylons, flare, cost, idx++,
                        o.has("mesh") ? o.get("mesh").getAsString() : null,
                        List.copyOf(stations),
                        Math.max(0, Math.min(Loadout.FL_MAX, flareSlots)), // клэмп 0..3
                        Math.max(1, Math.min(64, flareCap)), Math.max(0, Math.min(64, gunCap)));
                LIST.add(c);
                BY_ID.put(c.id(), c);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось прочитать crafts.json: " + e, e);
        }
    }

    /**
     * Converts every element with getAsFloat, so a non-numeric entry throws. Length is not
     * checked; callers that read pivot[0..2] assume three values.
     */
    private static float[] arr(JsonArray a) {
        float[] r = new float[a.size()];
        for (int i = 0; i < r.length; i++) r[i] = a.get(i).getAsFloat();
        return r;
    }

    /**
     * An out-of-range index falls back to the first craft instead of throwing, but if LIST is
     * empty LIST.get(0) still throws.
     */
    static Craft of(int index) {
        return (index < 0 || index >= LIST.size()) ? LIST.get(0) : LIST.get(index);
    }

    enum Kind {
        /**
         * Argument order follows the constructor, for example ATTACK: hp 260, vmax 1.35, climb
         * 0.30, desc 0.28, yawRate 4.0, tilt 20, seats 2, cannon 800, dmg 6, rockets 24, missiles
         * 2, flares 24, bulletK 0.35, width 4.4, height 3.2.
         */
        ATTACK(260f, 1.35, 0.30, 0.28, 4.0, 20, 2, 800, 6f, 24, 2, 24, 0.35f, 4.4f, 3.2f),
        CARGO(340f, 1.00, 0.24, 0.24, 2.4, 14, 9, 0, 0f, 0, 0, 16, 0.50f, 5.2f, 3.8f),
        FIGHTER(200f, 2.20, 0.00, 0.00, 2.4, 0, 1, 500, 7f, 16, 6, 24, 0.35f, 4.0f, 2.4f);

        final float hp;
        final double vmax, climb, desc, yawRate;
        final int tilt, seats, cannon;
        final float dmg;
        final int rockets, missiles, flares;
        final float bulletK, width, height; // hitbox в блоках

        Kind(float hp, double vmax, double climb, double desc, double yawRate, int tilt, int seats, int cannon, float dmg,
             int rockets, int missiles, int flares, float bulletK, float width, float height) {
            this.hp = hp; this.vmax = vmax; this.climb = climb; this.desc = desc;
            this.yawRate = yawRate; this.tilt = tilt; this.seats = seats; this.cannon = cannon; this.dmg = dmg;
            this.rockets = rockets; this.missiles = missiles; this.flares = flares; this.bulletK = bulletK;
            this.width = width; this.height = height;
        }

        /**
         * True for ATTACK and CARGO.
         */
        boolean heli() { return this != FIGHTER; }

        int atgmMax() { return this == ATTACK ? 6 : 0; }
        int bombMax() { return this == FIGHTER ? 6 : 0; }
        int armMax() { return this == CARGO ? 0 : 2; }
        /**
         * Only FIGHTER starts with a nonzero arm base of 2, while armMax allows 2 on both
         * non-cargo kinds.
         */
        int armBase() { return this == FIGHTER ? 2 : 0; }

        int cruiseMax() { return this == ATTACK ? 2 : 0; }
        String ru() {
            return switch (this) {
                case ATTACK -> "Ударный вертолёт";
                case CARGO -> "Грузовой вертолёт";
                case FIGHTER -> "Истребитель";
            };
        }
    }

    /** Точка подвески: номер пилона, ёмкости по типам и текущий груз. */
    record Station(int pylon, Map<String, Integer> cap, String load) {
        /**
         * Returns 0 for any type the station does not list, so callers need not check containsKey
         * first.
         */
        int capOf(String type) { return cap.getOrDefault(type, 0); }
    }

    /** off — смещение в пикселях модели. */
    record Part(String model, String group, float[] off) {
    }

    /** rate — множитель угла вращения группы; axis "z" — вокруг Z, иначе вокруг Y. */
    record Group(float[] pivot, String axis, int dir, float rate) {
    }

    /**
     * Arrays and maps are held by reference, since a record does not copy its components.
     */
    record Craft(String id, String country, Kind kind, float scale, float ymin, List<Part> parts,
                 Map<String, Group> groups, List<float[]> seats, float[] muzzle, List<float[]> pylons, float[] flare,
                 Map<String, Integer> cost, int index, String mesh, List<Station> stations, int flareSlots,
                 int flareCap, int gunCap) {
        /**
         * Converts model pixels to blocks; 16 px is 1 block at scale 1 and 2 blocks at scale 2.
         */
        float blocks(float px) { return px * scale / 16f; }
    }
}
