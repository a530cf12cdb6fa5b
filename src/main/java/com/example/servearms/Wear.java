/*
 * Models a gun's wear from its shot count against its archetype durability, derives a jam chance
 * from that wear, and works out the workbench materials needed to repair it based on wear and
 * weapon class.
 */
package com.example.servearms;

import java.util.LinkedHashMap;
import java.util.Map;

/** Weapon wear/jam model + materials-based repair: wear (0–1) grows with the weapon's shot
 *  count relative to its durability. */
final class Wear {
    private Wear() {}

    /** wear ∈ [0,1]: 0 = fresh, 1 = at/over durability. */
    static float of(Roster.Gun g, GunData d) {
        // Durability is floored at 1 to avoid dividing by zero; 300 shots on a 1000-durability gun
        // gives 0.3, and the result is capped at 1 once shots exceed durability.
        return Math.min(1f, (float) d.shots() / Math.max(1, g.arch().dur()));
    }

    /** true once the shot count reaches the weapon's durability. */
    static boolean broken(Roster.Gun g, GunData d) {
        return d.shots() >= g.arch().dur();
    }

    /** Chance this shot jams. Nothing up to 60% wear; then a quadratic ramp to 15% at
     *  full wear. */
    static float jam(float wear) {
        if (wear <= 0.6f) return 0f;
        // Maps wear 0.6..1 onto 0..1 before squaring; wear 0.8 gives k=0.5 and a 0.0375 jam
        // chance.
        float k = (wear - 0.6f) / 0.4f;
        return 0.15f * k * k;
    }

    /** Materials the workbench consumes per repair, scaled by wear and class. */
    static Map<String, Integer> repairCost(Roster.Gun g, GunData d) {
        float w = of(g, d);
        Map<String, Integer> c = new LinkedHashMap<>();
        // A gun with no shots gets an empty map, which callers can read as nothing to repair.
        if (d.shots() <= 0) return c; // unworn → nothing to repair
        int alu = 0, alloy = 0;
        int iron;
        switch (g.arch().cls()) {
            case PISTOL -> iron = 6;
            case SMG -> iron = 8;
            case AR, DMR -> { iron = 8; alu = 3; }
            case LMG -> { iron = 10; alu = 5; alloy = 1; }
            case SNIPER -> { iron = 10; alu = 5;
                // Anti-materiel rifles take extra alloy.
                alloy = g.arch().id().contains("amr") ? 2 : 1; }
            default -> { iron = 8; alu = 4; }
        }
        // Each amount is class base times wear, rounded up, with at least 1; an AR at wear 0.3
        // needs ceil(2.4)=3 iron and ceil(0.9)=1 aluminum, and alloy is only added once wear
        // passes 0.5.
        c.put("iron_ingot", Math.max(1, (int) Math.ceil(iron * w)));
        if (alu > 0) c.put("aluminum_ingot", Math.max(1, (int) Math.ceil(alu * w)));
        if (alloy > 0 && w > 0.5f) c.put("alloy_ingot", Math.max(1, (int) Math.ceil(alloy * w)));
        return c;
    }
}
