/*
 * Parses roster.json from the mod's resources once, during class initialisation, into the lists
 * and maps below, which are only read afterwards. Archetypes supply base stats and costs. Each gun
 * names an archetype and a country, and gets the archetype values scaled by that country's mult
 * object. Attachments and ammo are read as given. Any missing resource, missing key or unknown
 * reference is rethrown as IllegalStateException, so the class fails to initialise.
 */
package com.example.servearms;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Загрузчик справочника из ресурса /data/servearms/roster.json.
 */
final class Roster {
    private Roster() {}

    enum Cls { PISTOL, SMG, AR, DMR, LMG, SNIPER, RPG, MANPADS;
        /**
         * Only RPG and MANPADS count as launchers.
         */
        boolean launcher() { return this == RPG || this == MANPADS; }
    }

    /**
     * Base stats shared by every gun of one archetype. dur falls back to 3000 when the JSON omits
     * it.
     */
    record Arch(String id, Cls cls, String ammo, boolean auto, float damage, int interval,
                int mag, int reload, float spread, float recoil, int range, float head,
                Set<String> slots, int maxOptic, int dur) {}
    /**
     * Per-gun values after country scaling; arch still holds the unscaled base values.
     */
    record Gun(String id, String country, Arch arch, String name, float damage, int interval,
               int mag, int reload, float spread, float recoil, int range, float head,
               Map<String, Integer> cost) {}
    record Att(String id, String slot, String name, int tier, Map<String, Double> mods,
               Map<String, Integer> cost) {}
    record Ammo(String id, String name, Map<String, Integer> cost, int yield) {
        public int getYield() { return yield; }
    }

    /**
     * GUNS keeps every entry in roster order, while GUN_BY_ID keeps only the last gun for a
     * repeated id.
     */
    static final List<Gun> GUNS = new ArrayList<>();
    static final Map<String, Gun> GUN_BY_ID = new LinkedHashMap<>();
    static final List<Att> ATTS = new ArrayList<>();
    static final Map<String, Att> ATT_BY_ID = new LinkedHashMap<>();
    static final List<Ammo> AMMO = new ArrayList<>();
    static final Map<String, String> COUNTRY_NAMES = new LinkedHashMap<>();

    static {
        try (var in = Roster.class.getResourceAsStream("/data/servearms/roster.json")) {
            // Thrown inside the try, so the catch below wraps it a second time.
            if (in == null) throw new IllegalStateException("roster.json не найден в моде");
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();

            Map<String, Arch> archs = new LinkedHashMap<>();
            for (var e : root.getAsJsonObject("archetypes").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                Set<String> slots = new HashSet<>();
                for (var s : o.getAsJsonArray("slots")) slots.add(s.getAsString());
                archs.put(e.getKey(), new Arch(e.getKey(),
                        Cls.valueOf(o.get("cls").getAsString()), o.get("ammo").getAsString(),
                        o.get("auto").getAsBoolean(), o.get("damage").getAsFloat(),
                        o.get("interval").getAsInt(), o.get("mag").getAsInt(), o.get("reload").getAsInt(),
                        o.get("spread").getAsFloat(), o.get("recoil").getAsFloat(),
                        o.get("range").getAsInt(), o.get("head").getAsFloat(), slots,
                        o.get("maxOptic").getAsInt(),
                        o.has("dur") ? o.get("dur").getAsInt() : 3000));
            }

            Map<String, JsonObject> countries = new LinkedHashMap<>();
            for (var e : root.getAsJsonObject("countries").entrySet()) {
                countries.put(e.getKey(), e.getValue().getAsJsonObject());
                // Every country must have a name, even one that no gun uses.
                COUNTRY_NAMES.put(e.getKey(), e.getValue().getAsJsonObject().get("name").getAsString());
            }

            for (JsonElement ge : root.getAsJsonArray("guns")) {
                JsonObject g = ge.getAsJsonObject();
                // An unknown archetype or country leaves a null here, which fails with a
                // NullPointerException. The catch turns that into IllegalStateException.
                Arch a = archs.get(g.get("arch").getAsString());
                String c = g.get("country").getAsString();
                JsonObject m = countries.get(c).getAsJsonObject("mult");
                double mc = m.get("cost").getAsDouble();
                Map<String, Integer> cost = new LinkedHashMap<>();
                // Each archetype ingredient is multiplied by the country's cost multiplier,
                // rounded half up and never allowed below 1. For example, 5 at 1.3 gives 6.5 and
                // so 7, while 1 at 0.4 rounds to 0 and is raised to 1.
                for (var ce : archCost(root, a.id()).entrySet())
                    cost.put(ce.getKey(), Math.max(1, (int) Math.round(ce.getValue().getAsInt() * mc)));
                // Only magazines of 8 or more are scaled. A 30-round magazine at 1.1 becomes 33,
                // but a 5-round magazine stays 5 whatever the multiplier.
                int mag = a.mag() >= 8 ? (int) Math.round(a.mag() * m.get("mag").getAsDouble()) : a.mag();
                // Damage, spread and recoil scale by country; interval, reload, range and head
                // come straight from the archetype.
                Gun gun = new Gun(g.get("id").getAsString(), c, a, g.get("name").getAsString(),
                        (float) (a.damage() * m.get("damage").getAsDouble()),
                        a.interval(), mag, a.reload(),
                        (float) (a.spread() * m.get("spread").getAsDouble()),
                        (float) (a.recoil() * m.get("recoil").getAsDouble()),
                        a.range(), a.head(), cost);
                GUNS.add(gun);
                GUN_BY_ID.put(gun.id(), gun);
            }

            for (JsonElement ae : root.getAsJsonArray("attachments")) {
                JsonObject o = ae.getAsJsonObject();
                Map<String, Double> mods = new LinkedHashMap<>();
                for (var me : o.getAsJsonObject("mods").entrySet())
                    mods.put(me.getKey(), me.getValue().getAsDouble());
                Att att = new Att(o.get("id").getAsString(), o.get("slot").getAsString(),
                        o.get("name").getAsString(), o.get("tier").getAsInt(), mods,
                        intMap(o.getAsJsonObject("cost")));
                ATTS.add(att);
                ATT_BY_ID.put(att.id(), att);
            }

            for (JsonElement ae : root.getAsJsonArray("ammo")) {
                JsonObject o = ae.getAsJsonObject();
                // Yield is read from the key yield_, and that key is required for every ammo
                // entry.
                AMMO.add(new Ammo(o.get("id").getAsString(), o.get("name").getAsString(),
                        intMap(o.getAsJsonObject("cost")), o.get("yield_").getAsInt()));
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Не удалось прочитать roster.json: " + ex, ex);
        }
    }

    private static JsonObject archCost(JsonObject root, String arch) {
        return root.getAsJsonObject("archetypes").getAsJsonObject(arch).getAsJsonObject("cost");
    }

    private static Map<String, Integer> intMap(JsonObject o) {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (var e : o.entrySet()) m.put(e.getKey(), e.getValue().getAsInt());
        return m;
    }

    /**
     * A linear scan that keeps roster order and returns a new list each call, empty for an unknown
     * country.
     */
    static List<Gun> gunsOf(String country) {
        List<Gun> l = new ArrayList<>();
        for (Gun g : GUNS) if (g.country().equals(country)) l.add(g);
        return l;
    }
}
