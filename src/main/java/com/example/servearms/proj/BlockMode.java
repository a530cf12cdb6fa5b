/*
 * Selects how a blast treats blocks, parsed from configuration text.
 */
package com.example.servearms.proj;

/** Как взрыв действует на блоки: NONE — не трогает, WEAK — только слабые блоки, TNT — по мощности взрыва. */
public enum BlockMode {
    NONE,
    WEAK,
    TNT;

    public static BlockMode parse(String s, BlockMode dflt) {
        if (s == null) {
            return dflt;
        }
        for (BlockMode m : values()) {
            // Matching ignores case and surrounding spaces; null or unknown text yields dflt.
            if (m.name().equalsIgnoreCase(s.trim())) {
                return m;
            }
        }
        return dflt;
    }
}
