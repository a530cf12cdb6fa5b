/*
 * Client/server settings of serveflight. Each field carries its default (and range) in a config
 * entry annotation. getInstance fills the fields from those defaults, then from
 * ./config/serveflight.json when it exists (values clamped to the range), and writes the file
 * with the current values.
 */
package com.example.serveflight.config;

import com.example.serveflight.Main;
import com.example.serveflight.config.configEntries.BooleanConfigEntry;
import com.example.serveflight.config.configEntries.FloatConfigEntry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Settings are found by reflection over the declared fields, and only fields with a
 * BooleanConfigEntry or FloatConfigEntry annotation are loaded and written back, so a new setting
 * needs one of those annotations on a field of the matching primitive type.
 */
public class Config {
    /**
     * Filled on the first getInstance call; it has no entry annotation, so the field loop in load
     * skips it.
     */
    private static Config instance;

    /** Фары: световые блоки впереди самолёта в темноте. */
    @BooleanConfigEntry(true)
    public boolean enableHeadlights;

    /** Дальность отрисовки техники на клиенте, в блоках. */
    @FloatConfigEntry(value = 192f, min = 32f, max = 1024f)
    public float renderDistance;

    /**
     * Only the first call reads and rewrites the file; later calls return the same object without
     * touching the disk.
     */
    public static Config getInstance() {
        if (instance == null) instance = load();
        return instance;
    }

    private static File file() { return new File("./config/serveflight.json"); }

    private static Config load() {
        Config c = new Config();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonObject json = null;
        File f = file();
        // Without the file, json stays null and every field takes its annotation default.
        if (f.isFile()) {
            try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                json = gson.fromJson(r, JsonObject.class);
            } catch (Exception e) {
                Main.LOGGER.warn("Не удалось прочитать {}: {}", f, e.toString());
            }
        }
        JsonObject out = new JsonObject();
        for (Field field : Config.class.getDeclaredFields()) {
            try {
                BooleanConfigEntry b = field.getAnnotation(BooleanConfigEntry.class);
                FloatConfigEntry fl = field.getAnnotation(FloatConfigEntry.class);
                String key = field.getName();
                // Values that are objects, arrays or JSON null count as absent, so the default
                // applies.
                boolean has = json != null && json.has(key) && json.get(key).isJsonPrimitive();
                if (b != null) {
                    // Gson parses a string primitive with Boolean.parseBoolean, so "yes" or "1"
                    // gives false.
                    boolean v = has ? json.get(key).getAsBoolean() : b.value();
                    field.setBoolean(c, v);
                    out.addProperty(key, v);
                } else if (fl != null) {
                    float v = fl.value();
                    try {
                        if (has) v = json.get(key).getAsFloat();
                    } catch (NumberFormatException e) {
                        Main.LOGGER.warn("Настройка {}: {}", key, e.toString());
                    }
                    // Example: renderDistance 5000 becomes 1024, and 10 becomes 32.
                    v = Math.max(fl.min(), Math.min(fl.max(), v));
                    field.setFloat(c, v);
                    out.addProperty(key, v);
                }
            } catch (Exception e) {
                // If a field fails before it is set, it keeps its Java default and its key is left
                // out of the written file.
                Main.LOGGER.warn("Настройка {}: {}", field.getName(), e.toString());
            }
        }
        try {
            f.getParentFile().mkdirs();
            try (Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
                // The file is rewritten on every load, so values come back clamped, unknown keys
                // are dropped and missing keys are added with their defaults.
                gson.toJson(out, w);
            }
        } catch (Exception e) {
            Main.LOGGER.warn("Не удалось записать {}: {}", f, e.toString());
        }
        // The loaded settings are returned even when writing the file failed.
        return c;
    }
}
