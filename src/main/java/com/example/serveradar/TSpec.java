/*
 * Loads turret model definitions from a JSON resource the first time the class is used. Each
 * top-level key of that resource is a unit id, and the class exposes the results both as an
 * ordered list and as an id map. Each entry becomes a Unit that carries its Kind, whose fixed
 * combat numbers and hitbox size act as defaults, plus part, group, muzzle, tube and cost data
 * read from the same object. Units are indexed in file order, so a Unit's stored index, its
 * position in LIST and the argument to of() always agree.
 */
package com.example.serveradar;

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
import java.util.Map;

/** Спецификации зенитных турелей. Данные читаются из ресурса
 *  /data/serveradar/turrets.json: простая модель собирается из кусков
 *  (parts → группа поворота → пивот), сложная задаётся ключом "mesh". */
final class TSpec {
    private TSpec() {}

    /** Класс системы. */
    enum Kind {
        /**
         * Constructor arguments come in this order: hp, yawRate, pitchRate, range, minRange,
         * missiles, gunAmmo, gunDmg, dmgMissile, reload, width, height, ru. So GUN has range 62,
         * no missiles and 900 gun rounds, while LONG has 0 gunAmmo and 0 gunDmg.
         */
        GUN(90f, 7f, 6f, 62, 0, 0, 900, 5f, 0f, 0, 2.2f, 2.0f, "Зенитная пушка"),
        SHORT(170f, 5f, 4f, 115, 12, 12, 400, 5f, 45f, 28, 3.4f, 3.2f, "ЗРПК ближнего действия"),
        LONG(240f, 2.6f, 2.0f, 310, 40, 4, 0, 0f, 95f, 70, 3.4f, 3.6f, "ЗРК дальнего действия");

        final float hp;
        final float yawRate;    // скорость поворота по азимуту
        final float pitchRate;
        final int range;        // дальность
        final int minRange;     // минимальная дальность
        final int missiles;     // число ракет, 0 — без ракет
        final int gunAmmo;      // боезапас пушки
        final float gunDmg;
        final float dmgMissile;
        final int reload;       // перезарядка
        final float width, height; // габарит хитбокса
        final String ru;

        Kind(float hp, float yawRate, float pitchRate, int range, int minRange,
             int missiles, int gunAmmo, float gunDmg, float dmgMissile, int reload,
             float width, float height, String ru) {
            this.hp = hp;
            this.yawRate = yawRate;
            this.pitchRate = pitchRate;
            this.range = range;
            this.minRange = minRange;
            this.missiles = missiles;
            this.gunAmmo = gunAmmo;
            this.gunDmg = gunDmg;
            this.dmgMissile = dmgMissile;
            this.reload = reload;
            this.width = width;
            this.height = height;
            this.ru = ru;
        }

        /**
         * Only LONG answers false, and it is also the only kind with zero gunAmmo and gunDmg.
         * canShell delegates here, so changing this changes both.
         */
        boolean hasGun() { return this == GUN || this == SHORT; }

        /** Может ли вести огонь снарядами — то же, что наличие пушки. */
        public boolean canShell() { return hasGun(); }
    }

    /** Кусок модели: model — id предмета-модели (item/<model>), group — к какой
     *  группе поворота приклеен, off — смещение куска. */
    record Part(String model, String group, float[] off) {}

    /** Группа поворота: точка поворота (в координатах модели) и ось. */
    record Group(float[] pivot, String axis) {}

    /** Модель турели. kind — класс; scale/ymin — масштаб и нижняя точка модели;
     *  mesh (+ w/h, seat) — сложная модель, без них размеры берутся из kind.
     *  Простая модель: parts/groups/tp/gp. */
    record Unit(String id, String country, Kind kind, float scale, float ymin,
                List<Part> parts, Map<String, Group> groups, float[] tp, float[] gp,
                List<float[]> muzzles,      // дульные срезы стволов
                List<float[]> tubes,        // пусковые трубы
                float rest,
                Map<String, Integer> cost, int index,
                String mesh, float w, float h, float[] seat) {}

    /**
     * Only the static block fills this list, in the same order as BY_ID, so a Unit's index equals
     * its position here.
     */
    static final List<Unit> LIST = new ArrayList<>();
    static final Map<String, Unit> BY_ID = new LinkedHashMap<>();

    static {
        // Any failure is rethrown by the catch, so the class fails to initialise rather than keep
        // a partial list. Failures include an absent resource and a missing required key such as
        // parts, groups, muzzles, tubes, cost, country, scale, ymin, tp, gp or rest.
        try (InputStream in = TSpec.class.getResourceAsStream("/data/serveradar/turrets.json")) {
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Read once per entry and incremented as that entry's Unit is built, so the first unit
            // gets 0 and the next gets 1.
            int idx = 0;
            // Gson keeps object keys in document order, so this loop fixes LIST order and the
            // indices.
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                List<Part> parts = new ArrayList<>();
                for (JsonElement pe : o.getAsJsonArray("parts")) {
                    JsonObject p = pe.getAsJsonObject();
                    parts.add(new Part(p.get("model").getAsString(), p.get("group").getAsString(),
                            arr(p.getAsJsonArray("off"))));
                }
                Map<String, Group> groups = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> ge : o.getAsJsonObject("groups").entrySet()) {
                    JsonObject g = ge.getValue().getAsJsonObject();
                    groups.put(ge.getKey(), new Group(arr(g.getAsJsonArray("pivot")),
                            g.get("axis").getAsString()));
                }
                List<float[]> mz = new ArrayList<>(), tb = new ArrayList<>();
                for (JsonElement m : o.getAsJsonArray("muzzles")) mz.add(arr(m.getAsJsonArray()));
                for (JsonElement m : o.getAsJsonArray("tubes")) tb.add(arr(m.getAsJsonArray()));
                Map<String, Integer> cost = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> ce : o.getAsJsonObject("cost").entrySet())
                    cost.put(ce.getKey(), ce.getValue().getAsInt());
                // The kind string is upper-cased before Enum.valueOf, so "short" maps to SHORT,
                // and an unknown name throws. A missing w or h falls back to that Kind's hitbox
                // size, e.g. a SHORT entry without w gets 3.4. A missing mesh becomes null, which
                // the renderer checks to choose the item-part path, and a missing seat also
                // becomes null.
                Unit u = new Unit(e.getKey(), o.get("country").getAsString(),
                        Kind.valueOf(o.get("kind").getAsString().toUpperCase()),
                        o.get("scale").getAsFloat(), o.get("ymin").getAsFloat(), parts, groups,
                        arr(o.getAsJsonArray("tp")), arr(o.getAsJsonArray("gp")),
                        mz, tb, o.get("rest").getAsFloat(), cost, idx++,
                        o.has("mesh") ? o.get("mesh").getAsString() : null,
                        o.has("w") ? o.get("w").getAsFloat()
                                : Kind.valueOf(o.get("kind").getAsString().toUpperCase()).width,
                        o.has("h") ? o.get("h").getAsFloat()
                                : Kind.valueOf(o.get("kind").getAsString().toUpperCase()).height,
                        o.has("seat") ? arr(o.getAsJsonArray("seat")) : null);
                LIST.add(u);
                BY_ID.put(u.id(), u);
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Не удалось прочитать turrets.json: " + ex, ex);
        }
    }

    /**
     * Converts each element to float in order and keeps the array's length, so a three-number
     * offset stays a three-element array. A non-numeric element throws.
     */
    private static float[] arr(JsonArray a) {
        float[] r = new float[a.size()];
        for (int i = 0; i < r.length; i++) r[i] = a.get(i).getAsFloat();
        return r;
    }

    /**
     * Any index outside 0..size-1, e.g. -1, yields the first unit instead of throwing. This
     * fallback needs at least one loaded unit.
     */
    static Unit of(int i) {
        return (i < 0 || i >= LIST.size()) ? LIST.get(0) : LIST.get(i);
    }
}
