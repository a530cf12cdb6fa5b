/* Stand-in for TaCZ's ExtraDamage (stubs/): headshot multiplier, armour ignore and damage falloff points. */
package com.tacz.guns.resource.pojo.data.gun;

import java.util.List;

public final class ExtraDamage {
    private final float headShotMultiplier;
    private final float armorIgnore;
    private final List<DistanceDamagePair> damageAdjust;

    public ExtraDamage(float headShotMultiplier, float armorIgnore, List<DistanceDamagePair> damageAdjust) {
        this.headShotMultiplier = headShotMultiplier;
        this.armorIgnore = armorIgnore;
        this.damageAdjust = damageAdjust;
    }

    public float getHeadShotMultiplier() {
        return headShotMultiplier;
    }

    public float getArmorIgnore() {
        return armorIgnore;
    }

    public List<DistanceDamagePair> getDamageAdjust() {
        return damageAdjust;
    }

    public static final class DistanceDamagePair {
        private final float distance;
        private final float damage;

        public DistanceDamagePair(float distance, float damage) {
            this.distance = distance;
            this.damage = damage;
        }

        public float getDistance() {
            return distance;
        }

        public float getDamage() {
            return damage;
        }
    }
}
