/*
 * Shared tables for the armor sets, used by both item registration and recipe registration.
 * Per-tier arrays are indexed by tier - 1, and per-slot arrays use the order helmet, chestplate,
 * leggings, boots. That order must agree across SLOT, TYPES, WEIGHT, the DEF columns and the
 * inline arrays in cost.
 */
package com.example.servearmor;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.ArmorItem;

/** Общие таблицы наборов. */
final class Sets {
    private Sets() {
    }

    static final String[] COUNTRIES = {"ru", "usa", "eu"};
    static final Map<String, String> CNAME = Map.of("ru", "Россия", "usa", "США", "eu", "Европа");
    static final String[] SLOT = {"helmet", "chestplate", "leggings", "boots"};
    static final ArmorItem.Type[] TYPES = {
            ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE,
            ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS};
    static final int[] WEIGHT = {5, 8, 7, 4}; // веса слотов для стоимости крафта

    /** [tier][слот]: шлем, нагрудник, поножи, ботинки. */
    static final int[][] DEF = {
            {1, 2, 2, 1}, {2, 4, 3, 1}, {3, 5, 4, 2}, {3, 7, 5, 3}, {4, 8, 6, 4}};
    static final float[] TOUGH = {0, 0.5f, 1.5f, 3, 5};
    /** Сопротивление отбрасыванию по уровням. */
    static final float[] KB = {0, 0, 0.05f, 0.1f, 0.15f};
    /**
     * Durability factor per tier, passed to the slot type's getDurability.
     */
    static final int[] DUR = {10, 15, 22, 32, 45};
    /**
     * Enchantability per tier. It is not monotonic: tier 1 is higher than tiers 2 and 3.
     */
    static final int[] ENCH = {12, 10, 9, 12, 15};

    /**
     * For example, id("usa", 4, 1) gives "usa_t4_chestplate".
     */
    static String id(String country, int tier, int slot) {
        return country + "_t" + tier + "_" + SLOT[slot];
    }

    /**
     * Стоимость крафта предмета: имя материала → количество.
     */
    static Map<String, Integer> cost(int tier, int slot) {
        // For a tier 2 chestplate, w = 8 gives leather (8 + 1) / 2 = 4 and iron ceil(4.8) = 5. The
        // form (w + 1) / 2 rounds halves up, so w = 5 gives 3. Any tier outside 1 to 4 gets the
        // tier 5 recipe.
        int w = WEIGHT[slot];
        Map<String, Integer> c = new LinkedHashMap<>();
        switch (tier) {
            case 1 -> c.put("leather", w);
            case 2 -> {
                c.put("leather", (w + 1) / 2);
                c.put("iron_ingot", (int) Math.ceil(w * 0.6));
            }
            case 3 -> {
                c.put("iron_ingot", (int) Math.ceil(w * 0.7));
                c.put("aluminum_ingot", (int) Math.ceil(w * 0.5));
            }
            case 4 -> {
                c.put("aluminum_ingot", w);
                c.put("iron_ingot", (w + 1) / 2);
                c.put("diamond", new int[]{1, 2, 2, 1}[slot]);
            }
            default -> {
                c.put("alloy_ingot", new int[]{2, 4, 3, 2}[slot]);
                c.put("aluminum_ingot", (w + 1) / 2);
                c.put("diamond", new int[]{2, 3, 3, 2}[slot]);
            }
        }
        return c;
    }
}
