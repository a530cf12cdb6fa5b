/*
 * Builds the workbench catalog from TaCZ's gun, ammo and attachment indexes, giving each item a
 * kind, a category and a hard-coded crafting cost, and turns an entry back into an ItemStack.
 * catalog() is the single entry point: it fills a cached list and the BY_KEY lookup used by
 * find(), and reset() forces the next call to rebuild. Entries can travel as text through pack()
 * and unpack(). Costs come from gunCost, ammoCost and attCost, which pick a recipe by category and
 * then by id patterns.
 */
package com.example.servearms;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.tacz.guns.api.item.builder.GunItemBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Каталог TaCZ для верстака: оружие, патроны и обвес с ценами крафта;
 * предметы собираются билдерами TaCZ (GunItemBuilder/AmmoItemBuilder/AttachmentItemBuilder).
 */
final class Taz {
    /**
     * Kind codes stored in Entry.kind and used in lookup keys, packed strings and make().
     */
    static final int GUN = 3, AMMO = 4, ATT = 5;

    private Taz() {
    }

    /** запись каталога: {kind,id,nameKey,genericCat,yieldCount,craftCost} */
    record Entry(int kind, String id, String nameKey, String cat, int yield, Map<String, Integer> cost) {
        /** ключ поиска: kind:id */
        String key() {
            // Uses the same format that find() builds, so a GUN entry with id a:b has key 3:a:b.
            return kind + ":" + id;
        }

        /** строка вида kind|id|nameKey|cat|yield|item=n,item=n */
        String pack() {
            // Cost pairs are written in map order. The format holds only if no field contains '|'
            // and no cost item contains ',' or '='.
            StringBuilder c = new StringBuilder();
            for (var e : cost.entrySet()) {
                if (c.length() > 0) {
                    c.append(',');
                }
                c.append(e.getKey()).append('=').append(e.getValue());
            }
            return kind + "|" + id + "|" + nameKey + "|" + cat + "|" + yield + "|" + c;
        }

        static Entry unpack(String s) {
            // Limit -1 keeps trailing empty fields, so p[5] exists even when nothing follows the
            // last bar.
            String[] p = s.split("\\|", -1);
            Map<String, Integer> cost = new LinkedHashMap<>();
            // An empty cost field gives an empty map instead of failing on a pair without '='.
            if (!p[5].isEmpty()) {
                for (String t : p[5].split(",")) {
                    String[] kv = t.split("=");
                    cost.put(kv[0], Integer.parseInt(kv[1]));
                }
            }
            return new Entry(Integer.parseInt(p[0]), p[1], p[2], p[3],
                    Integer.parseInt(p[4]), cost);
        }

        /**
         * Returns the same value as yield(); make() reads it for the ammo stack size.
         */
        public int yieldCount() {
            return yield;
        }
    }

    /**
     * Last built list; null until catalog() runs and again after reset().
     */
    private static List<Entry> cache;

    /**
     * Keyed by Entry.key() and refilled whenever catalog() builds a new list.
     */
    private static final Map<String, Entry> BY_KEY = new HashMap<>();

    /** весь каталог TaCZ (скрытые аттачменты отсекаем); непустой результат кэшируется,
     *  заодно заполняется BY_KEY */
    static synchronized List<Entry> catalog() {
        // Only a non-empty list is reused, so an empty result is rebuilt on the next call. That
        // covers indexes with nothing registered and an error before the first entry.
        if (cache != null && !cache.isEmpty()) {
            return cache;
        }
        List<Entry> out = new ArrayList<>();
        try {
            var guns = new ArrayList<>(TimelessAPI.getAllCommonGunIndex());
            // Guns, ammo and attachments are added in that order, each group sorted by its TaCZ
            // sort value.
            guns.sort(Comparator.comparingInt(e -> e.getValue().getSort()));
            for (var e : guns) {
                String id = e.getKey().toString();
                var pj = e.getValue().getPojo();
                out.add(new Entry(GUN, id, pj.getName(), e.getValue().getType(), 1,
                        gunCost(e.getKey().getPath(), e.getValue().getType())));
            }
            var ammo = new ArrayList<>(TimelessAPI.getAllCommonAmmoIndex());
            ammo.sort(Comparator.comparingInt(e -> e.getValue().getSort()));
            for (var e : ammo) {
                String path = e.getKey().getPath();
                var pj = e.getValue().getPojo();
                // One-element array that receives the batch size chosen inside ammoCost.
                int[] y = new int[1];
                Map<String, Integer> c = ammoCost(path, y);
                out.add(new Entry(AMMO, e.getKey().toString(), pj.getName(), ammoClass(path), y[0], c));
            }
            var atts = new ArrayList<>(TimelessAPI.getAllCommonAttachmentIndex());
            atts.sort(Comparator.comparingInt(e -> e.getValue().getSort()));
            for (var e : atts) {
                var pj = e.getValue().getPojo();
                // Hidden attachments never reach the workbench.
                if (pj.isHidden()) {
                    continue;
                }
                String type = e.getValue().getType().getSerializedName();
                out.add(new Entry(ATT, e.getKey().toString(), pj.getName(), type, 1, attCost(e.getKey().getPath(), type)));
            }
        } catch (Throwable t) {
            ArmsMod.LOGGER.warn("TaCZ: не удалось собрать каталог верстака: {}", t.toString());
        }
        cache = out;
        BY_KEY.clear();
        for (Entry en : out) {
            BY_KEY.put(en.key(), en);
        }
        return cache;
    }

    static Entry find(int kind, String id) {
        // Calling catalog() first also refills BY_KEY after reset(), which clears only cache.
        catalog(); // catalog() заполняет BY_KEY
        return BY_KEY.get(kind + ":" + id);
    }

    /** сброс кэша каталога */
    static void reset() {
        cache = null;
    }

    private static Map<String, Integer> costMap(Object... kv) {
        Map<String, Integer> c = new LinkedHashMap<>();
        // Arguments are item/count pairs. An odd count, a non-String key or a non-Integer count
        // throws.
        for (int i = 0; i < kv.length; i += 2) {
            c.put((String) kv[i], (Integer) kv[i + 1]);
        }
        return c;
    }

    /** рецепт оружия по классу + штучные наценки */
    private static Map<String, Integer> gunCost(String id, String type) {
        // Base recipe by weapon type; unknown types use the default recipe.
        Map<String, Integer> c = switch (type) {
            case "pistol" -> costMap("iron_ingot", 6, "aluminum_ingot", 4, "copper_ingot", 2);
            case "smg" -> costMap("iron_ingot", 10, "aluminum_ingot", 6, "copper_ingot", 3, "redstone", 1);
            case "shotgun" -> costMap("iron_ingot", 14, "aluminum_ingot", 8, "copper_ingot", 3);
            case "rifle" -> costMap("iron_ingot", 14, "aluminum_ingot", 10, "copper_ingot", 4, "redstone", 3);
            case "mg" -> costMap("iron_ingot", 20, "aluminum_ingot", 14, "copper_ingot", 6, "redstone", 4);
            case "sniper" -> costMap("iron_ingot", 14, "aluminum_ingot", 14, "copper_ingot", 5,
                    "redstone", 4, "glass", 2);
            case "rpg" -> costMap("iron_ingot", 18, "aluminum_ingot", 14, "alloy_ingot", 4,
                    "copper_ingot", 6, "redstone", 6, "gunpowder", 12);
            default -> costMap("iron_ingot", 12, "aluminum_ingot", 8, "copper_ingot", 4);
        };
        // Matching uses only the path of the id, so the namespace is ignored. Extras are summed
        // onto the base: a sniper-type m107 ends with 14 iron, 14 aluminum, 5 copper, 4 redstone,
        // 2 glass and 3 alloy.
        switch (id) {
            case "m107", "m95", "ai_awp" -> c.merge("alloy_ingot", 3, Integer::sum);
            case "minigun" -> {
                c.merge("alloy_ingot", 5, Integer::sum);
                c.merge("aluminum_ingot", 8, Integer::sum);
                c.merge("diamond", 1, Integer::sum);
            }
            case "taurus500", "lonetrail", "springfield1873" -> c.merge("alloy_ingot", 1, Integer::sum);
            case "m320" -> c.merge("alloy_ingot", 2, Integer::sum);
            case "deagle_golden" -> c.merge("gold_ingot", 6, Integer::sum);
            default -> {
            }
        }
        return c;
    }

    private static String ammoClass(String p) {
        return switch (p) {
            // Any path not listed counts as rifle ammo, which also decides its recipe and batch
            // size.
            case "9mm", "45acp", "357mag", "500mag", "50ae", "46x30", "57x28", "762x25", "22wmr" -> "pistol";
            case "12g" -> "shotgun";
            case "50bmg", "338" -> "heavy";
            case "40mm", "rpg_rocket" -> "launcher";
            default -> "rifle";
        };
    }

    /** рецепт патрона; размер партии пишется в yieldOut[0] */
    private static Map<String, Integer> ammoCost(String p, int[] yieldOut) {
        // Batch size shrinks as rounds get costlier: one 9mm craft yields 24, 12g yields 12, 50bmg
        // yields 6 and an unlisted path yields 20.
        switch (ammoClass(p)) {
            case "pistol" -> {
                yieldOut[0] = 24;
                return costMap("copper_ingot", 1, "gunpowder", 1, "iron_nugget", 2);
            }
            case "shotgun" -> {
                yieldOut[0] = 12;
                return costMap("copper_ingot", 1, "gunpowder", 1, "paper", 1);
            }
            case "heavy" -> {
                yieldOut[0] = 6;
                return costMap("copper_ingot", 2, "gunpowder", 2, "aluminum_ingot", 1, "iron_nugget", 3);
            }
            case "launcher" -> {
                // Both launcher paths share the class, but rpg_rocket gets its own single-round
                // recipe while 40mm yields 2.
                if (p.equals("rpg_rocket")) {
                    yieldOut[0] = 1;
                    return costMap("iron_ingot", 2, "aluminum_ingot", 2, "gunpowder", 4, "redstone", 1);
                }
                yieldOut[0] = 2;
                return costMap("iron_ingot", 1, "aluminum_ingot", 1, "gunpowder", 2);
            }
            default -> {
                yieldOut[0] = 20;
                return costMap("copper_ingot", 1, "gunpowder", 1, "iron_nugget", 2, "paper", 1);
            }
        }
    }

    /** рецепт аттачмента по слоту + редкости (_3 топ-комплектуха дороже) */
    private static Map<String, Integer> attCost(String id, String type) {
        return switch (type) {
            case "scope" -> {
                // Order matters here: the sight_ prefix is checked before the magnified-optic
                // keywords, so an id like sight_8x still takes the cheap recipe.
                if (id.startsWith("sight_")) {
                    yield costMap("aluminum_ingot", 1, "glass", 1, "redstone", 1);
                }
                if (id.contains("8x") || id.contains("vudu") || id.contains("hamr")
                        || id.contains("qmk") || id.contains("mk5") || id.contains("lpvo")) {
                    yield costMap("aluminum_ingot", 4, "glass", 3, "copper_ingot", 2, "redstone", 2, "iron_ingot", 2);
                }
                yield costMap("aluminum_ingot", 3, "glass", 2, "copper_ingot", 2, "redstone", 1);
            }
            // silencer is tested before the bayonet prefix, and other muzzle devices get the
            // cheapest recipe.
            case "muzzle" -> id.contains("silencer")
                    ? costMap("aluminum_ingot", 4, "iron_ingot", 2, "copper_ingot", 1)
                    : (id.startsWith("bayonet") ? costMap("iron_ingot", 2, "aluminum_ingot", 1)
                            : costMap("aluminum_ingot", 2, "iron_ingot", 1));
            case "grip" -> costMap("aluminum_ingot", 2, "iron_ingot", 1);
            case "stock" -> costMap("aluminum_ingot", 3, "iron_ingot", 1);
            case "laser" -> costMap("aluminum_ingot", 2, "redstone", 3, "glass", 1);
            case "extended_mag" -> {
                // ammo_mod ids take a gunpowder recipe before the _2/_3 tier suffixes are checked.
                // Ids with neither suffix use the lowest tier.
                if (id.startsWith("ammo_mod")) {
                    yield costMap("copper_ingot", 2, "gunpowder", 2, "aluminum_ingot", 1);
                }
                yield id.endsWith("_3") ? costMap("aluminum_ingot", 4, "iron_ingot", 4, "copper_ingot", 2)
                        : (id.endsWith("_2")
                                ? costMap("aluminum_ingot", 3, "iron_ingot", 3)
                                : costMap("aluminum_ingot", 2, "iron_ingot", 2));
            }
            default -> costMap("aluminum_ingot", 2, "iron_ingot", 1);
        };
    }

    /** построить ItemStack нативным билдером ядра TaCZ */
    static ItemStack make(Entry en, HolderLookup.Provider reg) {
        var rl = ResourceLocation.parse(en.id());
        try {
            return switch (en.kind()) {
                case GUN -> {
                    GunItemBuilder b = GunItemBuilder.create().setId(rl).setCount(1).setAmmoCount(0);
                    ItemStack st = b.build(reg);
                    // Guns are made with an empty magazine. If the normal build returns an empty
                    // stack, forceBuild is tried with the same settings.
                    yield st.isEmpty() ? b.forceBuild(reg) : st;
                }
                // An ammo stack holds one whole batch and never fewer than 1 item.
                case AMMO -> AmmoItemBuilder.create().setId(rl).setCount(Math.max(1, en.yieldCount())).build();
                // Every kind other than GUN and AMMO is built as an attachment.
                default -> AttachmentItemBuilder.create().setId(rl).setCount(1).build();
            };
        } catch (Throwable t) {
            // Any builder failure returns an empty stack, so callers must check isEmpty() rather
            // than catch.
            return ItemStack.EMPTY;
        }
    }
}
