/*
 * Builds, on first use of the class, one in-memory catalogue of bench recipes. Each recipe ties a
 * tab number and a result id to an output count, an ingredient-to-count map, a display note and a
 * country string. The static block fills two shared structures: the ordered list ALL and the index
 * BY_ID, keyed by result id. It uses two paths to do so: the public register, which keeps the
 * first recipe seen for an id, and the private add, which turns a flat id/count argument list into
 * an ordered map. Between the two phases it calls three other modules' register methods.
 * Ingredient ids name other results only as strings, so recipes may appear in any order.
 */
package com.example.servearms;

import com.example.servearmor.UnifiedRecipes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Рецепты станков: вкладка, предмет, выход, стоимость и описание.
 */
public final class BenchRecipes {
    /**
     * No instances are made; all state lives in the static ALL and BY_ID.
     */
    private BenchRecipes() {}
    /**
     * Immutable value for one recipe: cost maps an ingredient id to the count consumed, and yield
     * is how many of id one craft produces. The cost map is held by reference, so its mutability
     * and iteration order are those of the map passed in: fixed and unspecified for the
     * Map.ofEntries maps, insertion order for the maps built by add.
     */
    record Recipe(int tab, String id, int yield, Map<String, Integer> cost, String info, String country) {}
    /**
     * Every recipe in the order it was added. Static field initializers run in text order before
     * the static block, so this list already exists when the block, and any nested call made
     * during it, writes to it.
     */
    static final List<Recipe> ALL = new ArrayList<>();
    /**
     * Lookup by result id; register checks it to decide whether an id is already known. It is a
     * plain HashMap with no synchronization, and it is package-private and mutable like ALL.
     */
    static final Map<String, Recipe> BY_ID = new HashMap<>();

    /**
     * Public entry point used by the static block and callable from elsewhere. Arguments are
     * stored exactly as given with no checks, so a null cost or info reaches the record unchanged.
     * Note that the parameter order differs from the record's: here cost comes last.
     */
    public static void register(int tab, String id, int yield, String info, String country, Map<String, Integer> cost) {
        // The first registration of an id wins. A later call with the same id is dropped silently,
        // leaving both ALL and BY_ID untouched, so this path never adds a repeat to ALL.
        if (!BY_ID.containsKey(id)) { Recipe r = new Recipe(tab, id, yield, cost, info, country); ALL.add(r); BY_ID.put(id, r); }
    }

    // pairs: id предмета, количество, id предмета, количество, ...
    private static void add(int tab, String id, int yield, String info, Object... pairs) {
        // LinkedHashMap keeps ingredients in the order they appear in the argument list, unlike
        // the Map.ofEntries maps handed to register.
        Map<String, Integer> m = new LinkedHashMap<>();
        // Reads the varargs two at a time. The bound i + 1 < length drops a trailing unpaired
        // element: with five arguments the loop runs for i = 0 and 2, and the fifth is ignored. A
        // non-String id or non-Integer count throws ClassCastException here, during class
        // initialization. A repeated id keeps the later count.
        for (int i = 0; i + 1 < pairs.length; i += 2) m.put((String) pairs[i], (Integer) pairs[i + 1]);
        // Recipes built by add always carry an empty country string.
        Recipe r = new Recipe(tab, id, yield, m, info, "");
        // Appends to ALL and indexes the recipe under id in BY_ID; put replaces any earlier BY_ID
        // entry for that id.
        ALL.add(r); BY_ID.put(id, r);
    }

    static {
// === БАЗОВЫЕ СТАНКИ (33) ===
register(33, "servearms:gear_bench", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:leather",3),Map.entry("minecraft:iron_ingot",2),Map.entry("minecraft:crafting_table",1),Map.entry("#minecraft:planks",3)));
// Map.ofEntries throws on a duplicate key or a null key or value. A slip of that kind in any
// register call here therefore fails class initialization outright rather than merging the counts.
register(33, "servearmor:armor_bench", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:smithing_table",1),Map.entry("servearms:alloy_ingot",2),Map.entry("servearms:aluminum_ingot",2),Map.entry("minecraft:iron_block",1),Map.entry("minecraft:diamond",1),Map.entry("minecraft:copper_ingot",1)));
// Tab 33 holds the benches themselves as well as the aviation and radio items further down; the
// tab number is the only grouping a Recipe carries.
register(33, "serveair:air_factory", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:iron_block",3),Map.entry("servearms:alloy_ingot",3),Map.entry("minecraft:blast_furnace",1),Map.entry("minecraft:diamond",2)));

// === ТЕХНИКА И ЕЁ ДЕТАЛИ (32) ===
register(32, "serveflight:airship", 1, "", "", Map.ofEntries(
    Map.entry("serveflight:sail",6),Map.entry("serveflight:hull",2),Map.entry("serveflight:engine",1)));
// bamboo_hopper consumes two whole biplanes, whose recipe comes next. Costs refer to results by id
// string, so naming an item defined further down is fine.
register(32, "serveflight:bamboo_hopper", 1, "", "", Map.ofEntries(
    Map.entry("serveflight:biplane",2),Map.entry("serveflight:hull",1),Map.entry("minecraft:bamboo_block",5),Map.entry("serveflight:engine",1)));
// Shows how costs nest. One biplane needs 3 hulls, each made from 6 of the #minecraft:logs entry
// and 3 iron ingots, so the hulls alone account for 18 logs and 9 iron ingots.
register(32, "serveflight:biplane", 1, "", "", Map.ofEntries(
    Map.entry("serveflight:hull",3),Map.entry("serveflight:engine",1),Map.entry("serveflight:propeller",1)));
// The boiler is the base of the engine chain: engine takes one boiler, and steel_boiler takes a
// boiler plus iron and a blast furnace.
register(32, "serveflight:boiler", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:copper_ingot",7),Map.entry("minecraft:furnace",1)));

// Only some vehicles carry a non-empty info string. Every register call in this class passes an
// empty country.
register(32, "serveflight:apc", 1, "БТР: 8 мест, пулемёт у стрелка", "", Map.ofEntries(
    Map.entry("minecraft:iron_block",6),Map.entry("serveflight:engine",2),Map.entry("serveflight:hull",2),Map.entry("minecraft:diamond",1)));
register(32, "serveflight:truck", 1, "Грузовик: 6 мест и кузов", "", Map.ofEntries(
    Map.entry("minecraft:iron_ingot",16),Map.entry("serveflight:engine",1),Map.entry("minecraft:chest",2),Map.entry("serveflight:hull",1)));
register(32, "serveflight:motorboat", 1, "Моторная лодка: 4 места", "", Map.ofEntries(
    Map.entry("serveflight:hull",2),Map.entry("serveflight:engine",1),Map.entry("minecraft:oak_planks",8)));
// The seat counts and weapons exist only in the info text; Recipe has no field for them.
register(32, "serveflight:gunboat", 1, "Боевой катер: 5 мест, пулемёт", "", Map.ofEntries(
    Map.entry("serveflight:hull",4),Map.entry("serveflight:engine",2),Map.entry("minecraft:iron_block",2)));
register(32, "serveflight:bomb_bay", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:iron_block",1),Map.entry("minecraft:tnt",1),Map.entry("servearms:aluminum_ingot",2),Map.entry("servearms:alloy_ingot",1)));
// cargo_airship consumes a complete airship plus a hull and four chests, so its full cost includes
// the airship's sails, hulls and engine.
register(32, "serveflight:cargo_airship", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:chest",4),Map.entry("serveflight:airship",1),Map.entry("serveflight:hull",1)));
// eco_engine, like nether_engine below, consumes a finished engine, which in turn consumes a
// boiler.
register(32, "serveflight:eco_engine", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:slime_ball",2),Map.entry("minecraft:gold_ingot",3),Map.entry("serveflight:engine",1),Map.entry("minecraft:brick",3)));
// Through its boiler, each engine also costs 7 copper ingots and a furnace, on top of its own
// blast furnace, pistons and cobblestone.
register(32, "serveflight:engine", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:cobblestone",3),Map.entry("minecraft:piston",2),Map.entry("minecraft:blast_furnace",1),Map.entry("serveflight:boiler",1)));
register(32, "serveflight:enhanced_propeller", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:copper_ingot",4),Map.entry("serveflight:propeller",1)));
register(32, "serveflight:gyrodyne", 1, "", "", Map.ofEntries(
    Map.entry("serveflight:sail",2),Map.entry("serveflight:hull",2),Map.entry("serveflight:propeller",1)));
register(32, "serveflight:gyroscope", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:comparator",2),Map.entry("minecraft:compass",1)));
// gyroscope_dials and gyroscope_hud each consume a whole gyroscope, so each also costs its 2
// comparators and compass.
register(32, "serveflight:gyroscope_dials", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:clock",3),Map.entry("minecraft:note_block",1),Map.entry("serveflight:gyroscope",1),Map.entry("minecraft:lever",1)));
register(32, "serveflight:gyroscope_hud", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:gold_nugget",2),Map.entry("minecraft:glass_pane",1),Map.entry("minecraft:gold_ingot",2),Map.entry("minecraft:redstone_lamp",1),Map.entry("minecraft:note_block",1),Map.entry("serveflight:gyroscope",1),Map.entry("minecraft:lever",1)));
// The #minecraft:logs key is stored as an ordinary string next to plain item ids; this class does
// not treat the two kinds of key differently.
register(32, "serveflight:heavy_crossbow", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:crossbow",1),Map.entry("minecraft:tripwire_hook",1),Map.entry("#minecraft:logs",1),Map.entry("serveflight:industrial_gears",1)));
register(32, "serveflight:hull", 1, "", "", Map.ofEntries(
    Map.entry("#minecraft:logs",6),Map.entry("minecraft:iron_ingot",3)));
register(32, "serveflight:hull_reinforcement", 1, "", "", Map.ofEntries(
    Map.entry("serveflight:hull",3),Map.entry("minecraft:iron_block",2),Map.entry("servearms:alloy_ingot",2),Map.entry("servearms:aluminum_ingot",2)));
register(32, "serveflight:improved_landing_gear", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:iron_ingot",3),Map.entry("minecraft:coal",4)));
register(32, "serveflight:industrial_gears", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:iron_ingot",3),Map.entry("minecraft:copper_ingot",3),Map.entry("minecraft:lever",1)));
register(32, "serveflight:module_agility", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:feather",4),Map.entry("minecraft:iron_ingot",4),Map.entry("minecraft:diamond",1)));
register(32, "serveflight:module_armor", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:iron_block",2),Map.entry("minecraft:diamond",2),Map.entry("servearms:alloy_ingot",2),Map.entry("servearms:aluminum_ingot",2)));
register(32, "serveflight:module_cam", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:iron_ingot",4),Map.entry("minecraft:glass_pane",3),Map.entry("minecraft:spyglass",1),Map.entry("minecraft:redstone",1)));
register(32, "serveflight:module_chute", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:white_wool",3),Map.entry("minecraft:string",3),Map.entry("minecraft:iron_ingot",2),Map.entry("minecraft:piston",1)));
register(32, "serveflight:module_ext", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:iron_ingot",8),Map.entry("minecraft:water_bucket",1)));
register(32, "serveflight:module_ltc", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:glowstone_dust",2),Map.entry("minecraft:flint_and_steel",1),Map.entry("minecraft:iron_ingot",2),Map.entry("minecraft:redstone",1)));
register(32, "serveflight:module_nvg", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:iron_ingot",4),Map.entry("minecraft:glass_pane",3),Map.entry("minecraft:spider_eye",1),Map.entry("minecraft:redstone",1)));
// module_radar and module_spo each consume a gyroscope together with alloy and aluminum ingots,
// which come from the radio and alloy section further down.
register(32, "serveflight:module_radar", 1, "", "", Map.ofEntries(
    Map.entry("serveflight:gyroscope",1),Map.entry("minecraft:compass",1),Map.entry("minecraft:redstone_block",2),Map.entry("minecraft:diamond",2),Map.entry("servearms:alloy_ingot",1),Map.entry("minecraft:iron_ingot",1),Map.entry("servearms:aluminum_ingot",1)));
register(32, "serveflight:module_spo", 1, "", "", Map.ofEntries(
    Map.entry("serveflight:gyroscope",1),Map.entry("minecraft:comparator",2),Map.entry("minecraft:diamond",2),Map.entry("servearms:alloy_ingot",1),Map.entry("minecraft:redstone_block",1),Map.entry("minecraft:iron_ingot",1),Map.entry("servearms:aluminum_ingot",1)));
register(32, "serveflight:nether_engine", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:magma_cream",2),Map.entry("minecraft:netherite_ingot",1),Map.entry("minecraft:blaze_rod",2),Map.entry("serveflight:engine",1),Map.entry("minecraft:nether_brick",3)));
// A single-entry cost is still a map; propeller costs 5 iron ingots and nothing else.
register(32, "serveflight:propeller", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:iron_ingot",5)));
register(32, "serveflight:quadrocopter", 1, "", "", Map.ofEntries(
    Map.entry("serveflight:propeller",4),Map.entry("minecraft:bamboo",4),Map.entry("serveflight:engine",1)));
// rotary_cannon needs industrial_gears and sturdy_pipes, both plain intermediate recipes in this
// same tab.
register(32, "serveflight:rotary_cannon", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:dispenser",1),Map.entry("serveflight:industrial_gears",1),Map.entry("serveflight:sturdy_pipes",1),Map.entry("servearms:alloy_ingot",2),Map.entry("minecraft:diamond",1),Map.entry("minecraft:iron_block",1)));
register(32, "serveflight:sail", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:white_carpet",6),Map.entry("minecraft:string",3)));
register(32, "serveflight:steel_boiler", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:iron_ingot",7),Map.entry("serveflight:boiler",1),Map.entry("minecraft:blast_furnace",1)));
register(32, "serveflight:sturdy_pipes", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:copper_ingot",3),Map.entry("minecraft:iron_ingot",2)));
register(32, "serveflight:telescope", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:spyglass",1),Map.entry("minecraft:copper_ingot",1)));
// warship nests three levels deep: warship, then cargo_airship, then airship. Adding up the levels
// gives 2 + 6 = 8 sails, 3 + 1 + 2 = 6 hulls and 2 + 1 = 3 engines in total, before counting what
// each hull and engine costs.
register(32, "serveflight:warship", 1, "", "", Map.ofEntries(
    Map.entry("serveflight:sail",2),Map.entry("serveflight:hull",3),Map.entry("serveflight:engine",2),Map.entry("serveflight:cargo_airship",1),Map.entry("serveflight:industrial_gears",1)));

// === АВИАЦИЯ (33): площадка, разведчики, покрытие ===
register(33, "serveair:air_pad", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:yellow_dye",3),Map.entry("minecraft:smooth_stone",5),Map.entry("minecraft:chest",1)));
// The scout variants share one ingredient set with different counts and substitutions, for example
// tinted_glass in scout_raven and a lightning_rod in scout_remote.
register(33, "serveair:scout", 1, "", "", Map.ofEntries(
    Map.entry("servearms:alloy_ingot",2),Map.entry("minecraft:diamond",1),Map.entry("minecraft:comparator",2),Map.entry("minecraft:glass_pane",2),Map.entry("minecraft:redstone_block",1),Map.entry("servearms:aluminum_ingot",1)));
register(33, "serveair:scout_orlan", 1, "", "", Map.ofEntries(
    Map.entry("servearms:alloy_ingot",2),Map.entry("minecraft:diamond",2),Map.entry("minecraft:comparator",1),Map.entry("minecraft:glass_pane",1),Map.entry("minecraft:redstone_block",1),Map.entry("servearms:aluminum_ingot",2)));
register(33, "serveair:scout_raven", 1, "", "", Map.ofEntries(
    Map.entry("servearms:alloy_ingot",2),Map.entry("minecraft:diamond",1),Map.entry("minecraft:tinted_glass",1),Map.entry("minecraft:comparator",2),Map.entry("minecraft:redstone_block",1),Map.entry("servearms:aluminum_ingot",2)));
register(33, "serveair:scout_remote", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:lightning_rod",1),Map.entry("servearms:alloy_ingot",1),Map.entry("servearms:aluminum_ingot",3),Map.entry("minecraft:glass_pane",1),Map.entry("minecraft:comparator",2),Map.entry("minecraft:diamond",1)));
// stealth_plating is one of the few recipes that spend netherite directly, here 4 ingots.
register(33, "serveair:stealth_plating", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:netherite_ingot",4),Map.entry("minecraft:ender_pearl",4),Map.entry("servearms:alloy_ingot",1)));

// === РАДИОТЕХНИКА И СПЛАВ (33) ===
register(33, "serveradar:aa_linker", 1, "", "", Map.ofEntries(
    Map.entry("minecraft:comparator",2),Map.entry("servearms:alloy_ingot",1),Map.entry("minecraft:diamond",1),Map.entry("minecraft:redstone_block",1),Map.entry("servearms:aluminum_ingot",2)));
// The only register call in this class with yield 2. One craft turns 8 aluminum ingots and 1
// netherite ingot into 2 alloy ingots, so each alloy ingot stands for 4 aluminum and half a
// netherite. Many recipes above already name it, which works because ids are plain strings.
register(33, "servearms:alloy_ingot", 2, "", "", Map.ofEntries(
    Map.entry("servearms:aluminum_ingot",8),Map.entry("minecraft:netherite_ingot",1)));
// рецепты других модулей; register пропускает уже добавленные id
UnifiedRecipes.register();
// These calls run while BenchRecipes is still being initialized. If they call back into
// BenchRecipes.register on the same thread, the JVM lets the call proceed, and ALL and BY_ID are
// already set. Any such recipe whose id was registered on the lines above is then ignored.
com.example.serveair.UnifiedRecipes.register();
// Each of these packages has its own class named UnifiedRecipes, so only one can be imported and
// the others are written with full names.
com.example.serveradar.UnifiedRecipes.register();
// === РАКЕТЫ (20) ===
add(20,"servearms:ammo_aa_missile",1,"Ракета «воздух—воздух» / для ПВО",
    "servearms:alloy_ingot",1,"servearms:aluminum_ingot",2,"minecraft:diamond",1,"minecraft:redstone_block",1,"minecraft:gunpowder",2,"minecraft:gold_ingot",1,"minecraft:comparator",1);

// === АРТИЛЛЕРИЯ (0): гаубица и снаряды ===
add(0,"servearms:artillery_howitzer",1,"Гаубица: одна на страну", "minecraft:iron_block",3,"minecraft:diamond",2,"minecraft:piston",1,"minecraft:netherite_ingot",3);
// From here on, recipes go through add: cost maps keep argument order and country is always empty.
// artillery_shell_he yields 2 shells per craft from 1 TNT, 4 iron ingots and 2 gunpowder.
add(0,"servearms:artillery_shell_he",2,"Осколочно-фугасный снаряд", "minecraft:tnt",1,"minecraft:iron_ingot",4,"minecraft:gunpowder",2);
add(0,"servearms:artillery_shell_ap",2,"Бронебойный снаряд", "minecraft:diamond",1,"minecraft:iron_ingot",4,"minecraft:netherite_scrap",1,"minecraft:gunpowder",1);
// The cluster shell yields 1 per craft, against 2 for the neighbouring shells, and it spends 3
// TNT.
add(0,"servearms:artillery_shell_cluster",1,"Кассетный снаряд", "minecraft:tnt",3,"minecraft:iron_ingot",4,"minecraft:gunpowder",2);
add(0,"servearms:artillery_shell_incendiary",2,"Зажигательный снаряд", "minecraft:blaze_powder",1,"minecraft:iron_ingot",4,"minecraft:fire_charge",1,"minecraft:gunpowder",1);
add(0,"servearms:artillery_shell_smoke",2,"Дымовой снаряд", "minecraft:iron_ingot",3,"minecraft:gunpowder",1,"minecraft:charcoal",4);
add(0,"servearms:artillery_shell_illum",2,"Осветительный снаряд", "minecraft:iron_ingot",3,"minecraft:gunpowder",1,"minecraft:glowstone_dust",4);
// The binoculars share tab 0 with the howitzer and its shells.
add(0,"servearms:artillery_binoculars",1,"Бинокль корректировщика", "minecraft:amethyst_shard",2,"minecraft:iron_ingot",3,"minecraft:copper_ingot",1);

// === АВИАЦИОННОЕ ВООРУЖЕНИЕ И МОДУЛИ (20–24) ===
add(20,"serveair:arm_missile",1,"Противорадиолокационная ракета","servearms:alloy_ingot",2,"minecraft:diamond",1,"minecraft:redstone_block",1,"minecraft:comparator",1,"minecraft:tnt",1,"minecraft:gunpowder",1,"minecraft:gold_ingot",1,"servearms:aluminum_ingot",1);
// Air weapons are split across tabs: missiles on 20, rockets on 22, bombs on 23, and flares and
// aircraft modules on 24.
add(20,"serveair:atgm_missile",1,"ПТУР для вертолётов","servearms:alloy_ingot",1,"minecraft:diamond",1,"servearms:aluminum_ingot",2,"minecraft:comparator",1,"minecraft:redstone_block",1,"minecraft:tnt",1,"minecraft:gunpowder",1,"minecraft:iron_block",1);
add(23,"serveair:bomb",1,"Авиабомба","servearms:aluminum_ingot",2,"servearms:alloy_ingot",1,"minecraft:tnt",3,"minecraft:gunpowder",2,"minecraft:iron_ingot",1);
add(22,"serveair:nar_rocket",2,"НАР для вертолётов и самолётов","minecraft:tnt",2,"servearms:aluminum_ingot",2,"servearms:alloy_ingot",1,"minecraft:gunpowder",2,"minecraft:redstone",1,"minecraft:iron_ingot",1);
// One craft yields 4 flare cartridges from 1 glowstone dust and 1 paper, the largest yield in this
// class.
add(24,"serveair:flare_cartridge",4,"Тепловые ловушки","minecraft:glowstone_dust",1,"minecraft:paper",1);
// These aircraft modules consume a gyroscope or industrial_gears, both of which are registered
// under tab 32.
add(24,"serveflight:module_aam",1,"Модуль: ракеты «воздух—воздух»","serveflight:gyroscope",1,"minecraft:spyglass",2,"minecraft:diamond",2,"servearms:alloy_ingot",1,"minecraft:redstone_block",1,"minecraft:iron_ingot",2);
add(24,"serveflight:module_arm",1,"Модуль: ПРР","serveflight:industrial_gears",1,"minecraft:diamond",2,"servearms:alloy_ingot",1,"minecraft:redstone_block",1,"minecraft:gunpowder",2,"minecraft:tripwire_hook",1,"minecraft:iron_ingot",1);
// The order of the pairs here is the order of the cost map's entries, because add builds a
// LinkedHashMap.
add(24,"serveflight:module_atgm",1,"Модуль: ПТУР","serveflight:industrial_gears",1,"minecraft:diamond",1,"servearms:alloy_ingot",1,"minecraft:redstone_block",1,"minecraft:gunpowder",2,"minecraft:tripwire_hook",1,"minecraft:iron_ingot",1,"servearms:aluminum_ingot",1);
add(24,"serveflight:module_nar",1,"Модуль: НАР","serveflight:industrial_gears",1,"minecraft:firework_rocket",3,"servearms:alloy_ingot",1,"minecraft:gunpowder",2,"minecraft:iron_ingot",1,"minecraft:diamond",1);
add(24,"serveflight:module_gun",1,"Модуль: пушка","serveflight:industrial_gears",1,"minecraft:dispenser",1,"servearms:alloy_ingot",1,"minecraft:diamond",1,"minecraft:iron_ingot",3,"minecraft:redstone_block",1,"servearms:aluminum_ingot",1);

// === ДРОНЫ (2) ===
add(2,"servearms:recon_drone",1,"Дрон-разведчик","minecraft:redstone",4,"minecraft:iron_ingot",2,"minecraft:diamond",1,"minecraft:copper_ingot",1);
// The drone items sit on tab 2, along with the charging station at the end of the block.
add(2,"servearms:drone_controller",1,"Пульт дрона","minecraft:lightning_rod",1,"minecraft:iron_ingot",4,"minecraft:glass_pane",1,"minecraft:redstone",1);
// The battery yields 2 per craft.
add(2,"servearms:drone_battery",2,"Батарея дрона","minecraft:copper_ingot",4,"minecraft:redstone",2,"minecraft:iron_ingot",3);

// === КРЫЛАТЫЕ РАКЕТЫ (21) ===
add(21,"servearms:cruise_missile_light",1,"Крылатая ракета: лёгкая","minecraft:iron_ingot",5,"minecraft:gunpowder",1,"minecraft:redstone",1);
// The three cruise missiles grow in cost from light to heavy; the heavy one switches from iron
// ingots to iron blocks and adds netherite.
add(21,"servearms:cruise_missile_medium",1,"Крылатая ракета: средняя","minecraft:iron_ingot",6,"minecraft:tnt",1,"minecraft:diamond",1,"minecraft:redstone",1);
add(21,"servearms:cruise_missile_heavy",1,"Крылатая ракета: тяжёлая","minecraft:iron_block",6,"minecraft:tnt",2,"minecraft:netherite_ingot",1);

// === ПЛИТОНОСЦЫ (10) ===
add(10,"servearmor:carrier_light",1,"Лёгкий плитоносец (80% эффективности плиты)","minecraft:leather",6,"minecraft:iron_ingot",2,"minecraft:string",2);
// The efficiency percentage is only part of the info text; nothing in Recipe stores it.
add(10,"servearmor:carrier_medium",1,"Средний плитоносец (90%)","minecraft:leather",6,"minecraft:iron_ingot",6,"servearms:aluminum_ingot",2);
add(10,"servearmor:carrier_heavy",1,"Тяжёлый плитоносец (100%)","minecraft:leather",8,"servearms:alloy_ingot",3,"servearms:aluminum_ingot",4);
add(10,"servearmor:carrier_scout",1,"Плитоносец «Разведчик»: самый лёгкий, 80% плиты, слабая оболочка","minecraft:leather",4,"minecraft:string",3,"minecraft:iron_ingot",1);
add(10,"servearmor:carrier_assault",1,"Плитоносец «Штурмовой»: 90% плиты, крепкая оболочка","minecraft:leather",6,"minecraft:iron_ingot",8,"servearms:aluminum_ingot",3);
// The bastion carrier is the only carrier that costs a diamond.
add(10,"servearmor:carrier_bastion",1,"Плитоносец «Бастион»: 100% плиты, максимальная оболочка и вес","minecraft:leather",8,"servearms:alloy_ingot",4,"servearms:aluminum_ingot",5,"minecraft:diamond",1);
// === БРОНЕПЛИТЫ (11) ===
add(11,"servearmor:plate_ii",1,"Бронеплита класса II: держит пули класса пробития до II, затем изнашивается","minecraft:iron_ingot",6,"minecraft:leather",1);
// Clay balls appear only in this plate's cost.
add(11,"servearmor:plate_iii",1,"Бронеплита класса III: держит пули до III; износ и шанс пробития зависят от состояния","minecraft:iron_ingot",8,"servearms:aluminum_ingot",4,"minecraft:clay_ball",8);
// Plate IV costs alloy instead of iron, on top of aluminum and a diamond.
add(11,"servearmor:plate_iv",1,"Бронеплита класса IV: держит пули до IV; бронебойные патроны пробивают её чаще","servearms:alloy_ingot",4,"servearms:aluminum_ingot",4,"minecraft:diamond",1);


// === РАЗГРУЗКИ И РЕМНИ (12) ===
add(12,"servearmor:rig_light",1,"Лёгкая разгрузка: 2 подсумка","minecraft:leather",3,"minecraft:string",3,"minecraft:iron_nugget",4);
// Rigs and belts share tab 12.
add(12,"servearmor:rig_scout",1,"Разгрузка «Скаут»: минимальный вес, 2 подсумка","minecraft:leather",2,"minecraft:string",4,"minecraft:iron_nugget",2);
add(12,"servearmor:rig_tactical",1,"Тактическая разгрузка: 4 подсумка и аптечка","minecraft:leather",5,"minecraft:string",4,"minecraft:iron_ingot",2);
add(12,"servearmor:rig_medic",1,"Разгрузка «Медик»: 4 подсумка и аптечка, облегчённая","minecraft:leather",5,"minecraft:string",3,"minecraft:white_wool",2,"minecraft:redstone",2);
add(12,"servearmor:rig_assault",1,"Штурмовая разгрузка: 4 подсумка, аптечка, боковой карман","minecraft:leather",7,"minecraft:string",4,"minecraft:iron_ingot",4);
// The belts here are cheaper than any rig, starting at 2 leather and 3 iron nuggets.
add(12,"servearmor:belt_duty",1,"Ремень «Служебный»: лёгкий, кобура","minecraft:leather",2,"minecraft:iron_nugget",3);
add(12,"servearmor:tac_belt",1,"Тактический ремень: кобура и подсумок","minecraft:leather",3,"minecraft:iron_ingot",1,"minecraft:string",2);
add(12,"servearmor:belt_ranger",1,"Ремень «Рейнджер»: усиленный, кобура и подсумок","minecraft:leather",4,"minecraft:iron_ingot",3,"minecraft:string",3);

// === РЮКЗАКИ (13) ===
add(13,"servearmor:pack_medic",1,"Сумка медика: 18 слотов под медицину, лечение на 30% быстрее","minecraft:leather",6,"minecraft:white_wool",2,"minecraft:red_dye",2,"minecraft:string",2);
// The slot counts for the packs exist only in their info strings.
add(13,"servearmor:pack_mini",1,"Рюкзак «Мини»: 9 слотов","minecraft:leather",4,"minecraft:string",2);
add(13,"servearmor:pack_small",1,"Малый рюкзак: 18 слотов","minecraft:leather",7,"minecraft:string",3,"minecraft:iron_nugget",2);
add(13,"servearmor:pack_large",1,"Большой рюкзак: 27 слотов","minecraft:leather",12,"minecraft:string",4,"minecraft:iron_ingot",2);
// The tactical pack is the only pack whose cost includes aluminum.
add(13,"servearmor:pack_tactical",1,"Тактический рюкзак: 36 слотов, тяжёлый","minecraft:leather",16,"minecraft:string",6,"minecraft:iron_ingot",4,"servearms:aluminum_ingot",2);

// === ЗАЩИТА ЛИЦА (14) ===
add(14,"servearmor:balaclava",1,"Балаклава: скрывает лицо","minecraft:string",4,"minecraft:black_wool",2);
// The face items share tab 14 with the radio and night-vision goggles that follow, even though
// each has its own heading.
add(14,"servearmor:shemagh",1,"Шемаг: лёгкая повязка на лицо","minecraft:string",3,"minecraft:white_wool",2);
add(14,"servearmor:goggles",1,"Тактические очки","minecraft:glass_pane",2,"minecraft:leather",1,"minecraft:string",1);
add(14,"servearmor:tac_glasses",1,"Очки «Тактические-2»: затемнённые линзы","minecraft:glass_pane",2,"minecraft:black_wool",1,"minecraft:iron_nugget",2);
add(14,"servearmor:half_mask",1,"Полумаска с фильтром","minecraft:leather",2,"minecraft:iron_ingot",1,"minecraft:charcoal",2);
// The gas mask is the half mask's cost plus 2 glass panes, 1 more leather and 1 more iron ingot.
add(14,"servearmor:gas_mask",1,"Противогаз","minecraft:leather",3,"minecraft:glass_pane",2,"minecraft:iron_ingot",2,"minecraft:charcoal",2);

// === РАЦИЯ (14) ===
add(14,"servearms:radio",1,"Рация: каналы 1–9, «Страна», «Отряд»","minecraft:iron_ingot",3,"minecraft:redstone",2,"minecraft:copper_ingot",2);

// === ОЧКИ НОЧНОГО ВИДЕНИЯ (14) ===
add(14,"servearmor:nvg_goggles",1,"Очки ночного видения: слот «Лицо», ночью зелёная картинка","minecraft:glass_pane",2,"minecraft:glowstone_dust",2,"minecraft:iron_ingot",2,"minecraft:redstone",2,"servearms:aluminum_ingot",1);

// === БИНТЫ, ЖГУТЫ И ШИНЫ (15) ===
add(15,"servearmor:bandage",2,"Бинт: останавливает кровь (3 с). Есть и в обычном верстаке","minecraft:string",2,"minecraft:white_wool",1);
// The times in brackets in these info strings are only text; Recipe has no field for them.
add(15,"servearmor:tourniquet",1,"Жгут: останавливает сильное кровотечение (4 с)","minecraft:leather",1,"minecraft:iron_nugget",2,"minecraft:string",1);
// Splints yield 2 per craft, like bandages and painkillers.
add(15,"servearmor:splint",2,"Шина: фиксирует перелом ноги (6 с)","minecraft:stick",3,"minecraft:string",1,"minecraft:leather",1);

// === ПРЕПАРАТЫ (15) ===
add(15,"servearmor:painkiller",2,"Обезболивающее: снимает боль и контузию (2 с)","minecraft:sugar",1,"minecraft:bone_meal",1,"minecraft:paper",1);
// Adrenaline yields 1 per craft and is the only tab 15 item whose cost includes a golden carrot
// without leather.
add(15,"servearmor:adrenaline",1,"Шприц с адреналином: базово лечит 4 ХП (2 ♥), ускорение, поднимает раненого","minecraft:glass_pane",1,"minecraft:iron_nugget",2,"minecraft:golden_carrot",1,"minecraft:redstone",1);


// === АПТЕЧКИ (15) ===
add(15,"servearmor:medkit_small",1,"Малая аптечка: базово лечит 4 ХП (2 ♥), лёгкое кровотечение, боль; поднимает раненого","minecraft:leather",2,"minecraft:string",2,"minecraft:glistering_melon_slice",1,"minecraft:white_wool",1);
// The large medkit yields 1 per craft and has the longest cost list on tab 15, five ingredients.
add(15,"servearmor:medkit_large",1,"Большая аптечка: базово лечит 10 ХП (5 ♥), любое кровотечение, боль; поднимает раненого","minecraft:leather",3,"minecraft:iron_ingot",1,"minecraft:golden_carrot",2,"minecraft:glistering_melon_slice",2,"minecraft:white_wool",3);

// === УКРЫТИЯ И МАСКИРОВКА (16) ===
add(16,"servearmor:sandbag",2,"Мешки с песком: низкая крепкая стенка для укрытия","minecraft:sand",4,"minecraft:string",1);
// Both cover items on tab 16 yield 2 per craft.
add(16,"servearmor:camo_net",2,"Маскировочная сетка: тонкий настил, маскирует позицию","minecraft:string",4,"minecraft:vine",2,"minecraft:green_wool",1);

// === ЗАРЯДНАЯ СТАНЦИЯ ДРОНА (2) ===
add(2,"servearms:drone_charger",1,"Зарядная станция","minecraft:iron_ingot",6,"minecraft:copper_ingot",2,"minecraft:redstone",1);

}
}
