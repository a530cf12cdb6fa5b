/*
 * Holds the hangar settings as one lazily created instance that callers read through public
 * fields. The first get() reads the JSON file with Gson and falls back to the constructor defaults
 * when the file is missing or unreadable. It then always writes the resulting values back, so the
 * file on disk lists every field with its current value. Once the instance is set, get() returns
 * it and does not read the file again.
 */
package com.example.serveflight.hangar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Конфиг ангара (config/serveflight_hangar.json): цены, индекс экономики,
 * оплата операторов и правила парка.
 */
public final class HangarConfig {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Stays null until the first get(), which fills it from load().
     */
    private static HangarConfig instance;

    /** Максимум самолётов на одного игрока. */
    public int maxPerPlayer = 2;

    /** Прайс: type → цена покупки. */
    public Map<String, Double> prices = new LinkedHashMap<>();

    /** Доля цены для страховки. */
    public double insuranceFraction = 0.25;
    /** Доля цены за ремонт. */
    public double repairFraction = 0.05;

    /** Разрешён ли полевой ремонт и до какого здоровья (доля). */
    public boolean fieldRepairAllowed = true;
    public double fieldRepairMaxHealth = 0.6;

    /** Индекс экономики по умолчанию и его границы. */
    public double defaultEconIndex = 1.0;
    /**
     * HangarEconomy.index clamps its result to econIndexMin..econIndexMax, so an index of 5.0
     * becomes 4.0 and 0.1 becomes 0.25.
     */
    public double econIndexMin = 0.25;
    public double econIndexMax = 4.0;

    /** Тег, с которым игрок не платит. */
    public String freeTag = "sf_hangar_free";

    /** Платят ли операторы (op level 2). При false операторы не платят. */
    public boolean operatorsPay = false;

    /** Если экономика не подключена — всё бесплатно (true), иначе покупка невозможна (false). */
    public boolean freeWithoutEconomy = true;

    // ---- Правила парка / права ----
    public boolean operatorsBypassOwner = true;
    public boolean placeItemsOperatorsOnly = true;
    public boolean protectFromMelee = true;
    /** Стандартный радиус базы. */
    public int defaultBaseRadius = 64;
    public boolean storeOnlyAtBase = true;
    public boolean skinByCountry = true;

    /**
     * Seeds the default price list. Gson builds instances through this no-argument constructor, so
     * fields absent from the file keep these defaults. A "prices" object in the file replaces the
     * whole map, and only the types it lists then have a price.
     */
    private HangarConfig() {
        prices.put("serveflight:biplane", 400.0);
        prices.put("serveflight:gyrodyne", 300.0);
        prices.put("serveflight:quadrocopter", 150.0);
        prices.put("serveflight:airship", 600.0);
        prices.put("serveflight:cargo_airship", 900.0);
        prices.put("serveflight:warship", 1500.0);
        prices.put("serveflight:bamboo_hopper", 120.0);
    }

    public static HangarConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    /**
     * The path is relative to the process working directory.
     */
    private static File file() { return new File("./config/serveflight_hangar.json"); }

    private static HangarConfig load() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        HangarConfig c = null;
        File f = file();
        if (f.exists()) {
            try (FileReader r = new FileReader(f)) {
                // Gson returns null for an empty file, and the null check below then substitutes
                // the defaults.
                c = gson.fromJson(r, HangarConfig.class);
            } catch (Exception e) {
                LOGGER.error("serveflight_hangar.json не прочитан, взяты значения по умолчанию: {}", e.toString());
            }
        }
        if (c == null) c = new HangarConfig();
        // An explicit "prices": null in the file becomes an empty map, not the default price list.
        if (c.prices == null) c.prices = new LinkedHashMap<>();
        // Записываем актуальные (в т.ч. дефолтные) значения обратно в файл.
        try {
            // Creates the config directory on first run so the write below can succeed.
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            // Runs even after a failed read, so an unreadable file is overwritten with the
            // defaults that were actually used.
            try (FileWriter w = new FileWriter(f)) { gson.toJson(c, w); }
        } catch (Exception e) {
            LOGGER.error("serveflight_hangar.json не записан: {}", e.toString());
        }
        return c;
    }
}
