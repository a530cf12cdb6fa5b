/*
 * Maps damage tags to a wound category: the fall tag beats the explosion tag, and the explosion
 * tag beats the firearm tag. It also reports which categories cause heavy bleeding or fractures.
 */
package com.example.servearmor.combat;

/**
 * RU: Firearm/explosion/ordinary classification of damage for wounds.
 */
public final class MedicineSource {
    public enum Kind { FIREARM, EXPLOSION, HARD_FALL, ORDINARY }

    private MedicineSource() { }

    public static Kind classify(boolean firearmTag, boolean explosionTag,
            boolean fallTag, float bleedingChance, float fractureChance) {
        // RU: Falls count as ordinary damage.
        if (fallTag) return Kind.ORDINARY;
        // Example: a source tagged both explosion and firearm yields EXPLOSION.
        if (explosionTag) return Kind.EXPLOSION;
        return firearmTag ? Kind.FIREARM : Kind.ORDINARY;
    }

    /**
     * Only firearm and explosion damage count.
     */
    public static boolean heavyBleed(Kind kind) {
        return kind == Kind.FIREARM || kind == Kind.EXPLOSION;
    }

    public static boolean fracture(Kind kind) {
        return kind == Kind.FIREARM || kind == Kind.EXPLOSION;
    }
}
