/*
 * Pure string and number rules the bench screens use to sort and filter the catalog. Gun types map
 * to category names, free-text filters are matched word by word, and recipe tabs map to group
 * numbers. No game state is read or changed.
 */
package com.example.servearms;

/** Client-safe catalog categorization and search rules for the benches. */
public final class BenchCatalogRules {
    private BenchCatalogRules() {}

    /** Catalog category for a firearm type. */
    public static String gunCategory(String type) {
        if (type == null) return "other";
        // Input is trimmed and lower-cased with the root locale, so " SMG " gives "smg"; unknown
        // types fall to "other".
        return switch (type.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "pistol", "handgun", "revolver" -> "pistol";
            case "smg", "submachine_gun" -> "smg";
            case "rifle", "assault_rifle", "battle_rifle", "assault" -> "rifle";
            case "sniper", "sniper_rifle", "dmr" -> "sniper";
            case "shotgun" -> "shotgun";
            case "mg", "machine_gun", "lmg" -> "mg";
            default -> "other";
        };
    }

    /** Every search word must appear in label, gun id, or category. */
    public static boolean matches(String filter, String label, String gunId, String category) {
        if (filter == null || filter.isBlank()) return true;
        // Both the text and the filter fold 'ё' to 'е', so either spelling matches.
        String hay = (label + " " + gunId + " " + category)
                .toLowerCase(java.util.Locale.ROOT).replace('ё', 'е');
        // Trimming before the split keeps leading spaces from producing an empty first word.
        for (String w : filter.toLowerCase(java.util.Locale.ROOT).replace('ё', 'е')
                .trim().split("\\s+")) {
            if (!hay.contains(w)) return false;
        }
        return true;
    }

    /**
     * Client category for a recipe tab.
     * Returns -1 for tabs 20-22, which are not grouped.
     */
    public static int recipeGroup(int tab) {
        if (tab >= 20 && tab <= 22) return -1;
        // Example: tab 12 gives 3, tab 30 gives 4, and tab 23 or tab 5 gives 5.
        if (tab >= 10 && tab <= 17) return 3;
        if (tab == 0 || tab == 1 || tab == 2 || tab == 30 || tab == 31) return 4;
        return 5;
    }
}
