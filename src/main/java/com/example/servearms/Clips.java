/*
 * Loads per-class animation clips from JSON resources the first time they are needed and samples
 * them by time. load parses the resource's "clips" object into Clip objects, each holding Tracks
 * keyed by bone and channel. It caches that map under the lowercased class name in CACHE until
 * clear() is called. get looks up one clip by name, and callers then read pos, rot or scalar
 * values at a time t.
 */
package com.example.servearms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Клипы анимаций из ресурса servearms:anims/&lt;класс&gt;.json: на кость — треки
 * "pos"/"rot" вида [[время, x, y, z]]; вложенная запись
 * "&lt;кость&gt;": {"pos": ...} тоже читается (ключи склеиваются в "&lt;кость&gt;.pos").
 * Кадры между опорными интерполируются сглаженно (smoothstep).
 */
final class Clips {
    private Clips() {}

    /** Сэмплируемый по времени трек: [t, x, y, z]. */
    static final class Track {
        /**
         * Rows of [time, x, y, z]. at() scans them in order and picks the first row whose time is
         * at least t, so rows are expected in ascending time order.
         */
        final float[][] keys;

        Track(float[][] keys) {
            this.keys = keys;
        }

        /** Значение в момент t; вне диапазона — крайний ключ, без ключей — нули. */
        float[] at(float t) {
            if (keys.length == 0) return new float[] {0, 0, 0};
            // At or before the first key time, the first key's values are returned unchanged. For
            // example, with keys at times 2 and 8, t = 0 gives the row at time 2.
            if (t <= keys[0][0]) return new float[] {keys[0][1], keys[0][2], keys[0][3]};
            for (int i = 1; i < keys.length; i++) {
                if (t <= keys[i][0]) {
                    float[] a = keys[i - 1], b = keys[i];
                    float span = b[0] - a[0];
                    // Two keys with nearly the same time would make the division below blow up, so
                    // the later key is returned directly.
                    if (span < 1e-5f) return new float[] {b[1], b[2], b[3]};
                    // u runs from 0 at a to 1 at b. With keys [0,0,0,0] and [10,10,0,0] at t =
                    // 2.5, u = 0.25 is smoothed to 0.15625, so x = 1.5625; at t = 5, u stays 0.5
                    // and x = 5.
                    float u = (t - a[0]) / span;
                    u = u * u * (3f - 2f * u); // smoothstep: мягкий старт/финиш
                    return new float[] {
                        a[1] + (b[1] - a[1]) * u,
                        a[2] + (b[2] - a[2]) * u,
                        a[3] + (b[3] - a[3]) * u
                    };
                }
            }
            // t is past the last key time, so the animation holds its final pose.
            float[] last = keys[keys.length - 1];
            return new float[] {last[1], last[2], last[3]};
        }
    }

    static final class Clip {
        /**
         * Keys are either "<bone>.pos" and "<bone>.rot" or any top-level name from the JSON,
         * exactly as written there.
         */
        final Map<String, Track> tracks = new HashMap<>();
        /**
         * Every clip returns this one array for a missing track, so callers must treat results as
         * read-only.
         */
        static final float[] ZERO = {0, 0, 0};

        /**
         * A missing track yields ZERO rather than null, so a bone without a position track stays
         * at offset 0, 0, 0.
         */
        float[] pos(String bone, float t) {
            Track track = tracks.get(bone + ".pos");
            return track == null ? ZERO : track.at(t);
        }

        float[] rot(String bone, float t) {
            Track track = tracks.get(bone + ".rot");
            return track == null ? ZERO : track.at(t);
        }

        /** Скалярная дорожка: первая компонента трека или def, если трека нет. */
        float scalar(String name, float t, float def) {
            // The scalar is the x component returned by at(), which is the second number of each
            // key row, interpolated the same way.
            Track trk = tracks.get(name);
            return trk == null ? def : trk.at(t)[0];
        }
    }

    /**
     * Class name to clip name to clip. load fills it lazily and only clear() empties it.
     */
    private static final Map<String, Map<String, Clip>> CACHE = new HashMap<>();

    /** Сбрасывает кэш загруженных клипов. */
    static void clear() {
        CACHE.clear();
    }

    private static Track track(JsonElement el) {
        JsonArray arr = el.getAsJsonArray();
        // Each key row is padded to four numbers: a short row such as [1, 2] becomes time 1, x 2,
        // y 0, z 0. Numbers past the fourth are ignored.
        float[][] keys = new float[arr.size()][4];
        for (int i = 0; i < arr.size(); i++) {
            JsonArray ka = arr.get(i).getAsJsonArray();
            for (int j = 0; j < 4; j++) keys[i][j] = j < ka.size() ? ka.get(j).getAsFloat() : 0f;
        }
        return new Track(keys);
    }

    private static Map<String, Clip> load(String cls) {
        // The result is cached even when the resource is missing or fails to parse, so a broken
        // file is not re-read on every call until clear() runs.
        return CACHE.computeIfAbsent(cls, c -> {
            Map<String, Clip> out = new HashMap<>();
            try {
                Optional<Resource> res = Minecraft.getInstance().getResourceManager()
                    .getResource(ResourceLocation.fromNamespaceAndPath("servearms", "anims/" + c + ".json"));
                // No such resource means the class has no clips, and get returns null for every
                // name.
                if (res.isEmpty()) return out;
                try (InputStreamReader r = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
                    // The root must be an object containing a "clips" object; anything else throws
                    // here and is logged below.
                    JsonObject root = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("clips");
                    for (Map.Entry<String, JsonElement> ce : root.entrySet()) {
                        Clip cl = new Clip();
                        for (Map.Entry<String, JsonElement> be : ce.getValue().getAsJsonObject().entrySet()) {
                            JsonElement v = be.getValue();
                            // A plain array becomes a track under the entry's own key. An object
                            // holds channels whose keys are joined to the bone name, so "arm":
                            // {"rot": [...]} becomes "arm.rot". Other value types are skipped.
                            if (v.isJsonArray()) {
                                cl.tracks.put(be.getKey(), track(v));
                            } else if (v.isJsonObject()) {
                                for (Map.Entry<String, JsonElement> fe : v.getAsJsonObject().entrySet())
                                    cl.tracks.put(be.getKey() + "." + fe.getKey(), track(fe.getValue()));
                            }
                        }
                        out.put(ce.getKey(), cl);
                    }
                }
            } catch (Exception e) {
                // Clips already added to out before the failure stay in the cached map.
                ArmsMod.LOGGER.warn("Клипы анимаций {} не загружены: {}", c, e.toString());
            }
            return out;
        });
    }

    /** Клип по имени для класса или null. */
    static Clip get(Roster.Cls cls, String name) {
        // Resource paths and cache keys both use the lowercased name(), so the JSON file name must
        // be lowercase.
        return load(cls.name().toLowerCase(Locale.ROOT)).get(name);
    }
}
