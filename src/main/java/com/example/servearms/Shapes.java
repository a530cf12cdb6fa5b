/*
 * Loads weapon silhouettes from the bundled shapes.json into a map by weapon id, on the first call
 * to of or ids. Each entry yields a Shape: its boxes, the two-value anchor points, the three-value
 * hand points, the frame rate, the texture, the model list, a mesh flag, and a bounding rectangle
 * computed as the union of the boxes. Loading is synchronized and runs once, even if it fails.
 */
package com.example.servearms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Силуэты оружия из data/servearms/shapes.json: боксы, опорные точки и габариты по id оружия.
 */
final class Shapes {
    private Shapes() {}

    /**
     * Anchor arrays are pairs from pair, the hand arrays are triples from tri, and x0 to y1 are
     * the union bounds of the boxes.
     */
    record Shape(List<Box> boxes, float[] rail, float[] muzzle, float[] mag, float[] grip,
                 float[] laser, float[] stock, float[] hold,
                 float fps, String tex, float x0, float x1, float y0, float y1, List<String> models,
                 float[] handR, float[] handL, float[] handLg, boolean mesh) {}
    /**
     * mag is true when the sixth number of the source array is exactly 1.
     */
    record Box(float x0, float y0, float x1, float y1, int c, boolean mag) {}

    private static final Map<String, Shape> MAP = new HashMap<>();
    /**
     * Set before parsing starts, so a missing or broken file is never reread, and whatever entries
     * were added before an error stay in the map.
     */
    private static boolean loaded;

    /** Ленивая загрузка при первом обращении. */
    static synchronized Shape of(String gunId) {
        if (!loaded) load();
        return MAP.get(gunId);
    }

    private static float[] pair(JsonObject o, String k) {
        JsonArray a = o.getAsJsonArray(k);
        // A missing key makes getAsJsonArray return null, and the exception ends the whole load in
        // the catch below.
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat()};
    }
    private static float[] tri(JsonObject o, String k) {
        // Hand points are optional and default to {8, 8, 8}.
        if (!o.has(k)) return new float[]{8f, 8f, 8f};
        JsonArray a = o.getAsJsonArray(k);
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }
    private static List<String> models(JsonObject o) {
        List<String> out = new ArrayList<>();
        if (o.has("models")) for (JsonElement e : o.getAsJsonArray("models")) out.add(e.getAsString());
        return out;
    }

    /** Все id с записью в shapes.json. */
    static synchronized Set<String> ids() {
        if (!loaded) load();
        // Returns the live key set of the map, not a copy.
        return MAP.keySet();
    }

    private static void load() {
        loaded = true;
        try (InputStream in = Shapes.class.getResourceAsStream("/data/servearms/shapes.json")) {
            if (in == null) return;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> en : root.entrySet()) {
                JsonObject o = en.getValue().getAsJsonObject();
                List<Box> boxes = new ArrayList<>();
                // Starting at ±1e9 lets the first box set all four bounds; an empty sil array
                // leaves x0 above x1.
                float x0 = 1e9f, x1 = -1e9f, y0 = 1e9f, y1 = -1e9f;
                for (JsonElement je : o.getAsJsonArray("sil")) {
                    JsonArray a = je.getAsJsonArray();
                    Box b = new Box(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(),
                            a.get(3).getAsFloat(), a.get(4).getAsInt(), a.get(5).getAsInt() == 1);
                    boxes.add(b);
                    x0 = Math.min(x0, b.x0()); x1 = Math.max(x1, b.x1());
                    y0 = Math.min(y0, b.y0()); y1 = Math.max(y1, b.y1());
                }
                MAP.put(en.getKey(), new Shape(boxes, pair(o, "rail"), pair(o, "muzzle"), pair(o, "mag"),
                        pair(o, "grip"), pair(o, "laser"), pair(o, "stock"), pair(o, "hold"),
                        o.get("fps").getAsFloat(), o.get("tex").getAsString(), x0, x1, y0, y1, models(o),
                        tri(o, "handR"), tri(o, "handL"), tri(o, "handLg"),
                        o.has("mesh") && o.get("mesh").getAsBoolean()));
            }
        } catch (Exception e) {
            // Битый файл — только предупреждение в лог.
            ArmsMod.LOGGER.warn("shapes.json не загружен: {}", e.toString());
        }
    }
}
