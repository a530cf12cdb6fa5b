/*
 * Holds the per-level tables and reads and writes plate state stored in a carrier's custom data. A
 * level of 0 or a missing tag means an empty carrier, and condition is derived from the stored
 * wear against the level's maximum durability.
 */
package com.example.servearmor;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** NBT плитоносца: pl — уровень плиты (0 = пусто), pd — накопленный износ. */
public final class Plates {
    private Plates() {}

    /**
     * Level 4 and above, level 3, and everything else (including 2 and below) form the three tiers
     * in each table.
     */
    public static int maxDur(int level) { return level >= 4 ? 480 : level == 3 ? 320 : 200; }
    public static double base(int level) { return level >= 4 ? 0.72 : level == 3 ? 0.55 : 0.35; }
    public static double carrierMul(int cls) { return cls >= 3 ? 1.0 : (cls == 2 ? 0.90 : 0.80); }
    public static String roman(int level) { return level >= 4 ? "IV" : (level == 3 ? "III" : "II"); }

    public static int level(ItemStack carrier) {
        CustomData cd = carrier.get(DataComponents.CUSTOM_DATA);
        // A missing "pl" key reads as 0, so a carrier that never had a plate counts as empty.
        return cd == null ? 0 : cd.copyTag().getInt("pl");
    }
    public static int damage(ItemStack carrier) {
        CustomData cd = carrier.get(DataComponents.CUSTOM_DATA);
        return cd == null ? 0 : cd.copyTag().getInt("pd");
    }
    public static boolean has(ItemStack carrier) { return level(carrier) > 0; }
    public static void set(ItemStack carrier, int level, int dmg) {
        CustomData.update(DataComponents.CUSTOM_DATA, carrier, tag -> {
            // Negative wear is stored as 0.
            tag.putInt("pl", level); tag.putInt("pd", Math.max(0, dmg));
        });
    }
    public static void clear(ItemStack carrier) {
        CustomData.update(DataComponents.CUSTOM_DATA, carrier, tag -> {
            // Removing both keys makes level() return 0, so has() becomes false.
            tag.remove("pl"); tag.remove("pd");
        });
    }
    /** 0..1. */
    public static float condition(ItemStack carrier) {
        int l = level(carrier);
        if (l <= 0) return 0f;
        // Condition is clamped at 0 when wear exceeds the maximum. Example: 100 wear on a level 2
        // plate (max 200) gives 0.5.
        return Math.max(0f, 1f - (float) damage(carrier) / maxDur(l));
    }
}
