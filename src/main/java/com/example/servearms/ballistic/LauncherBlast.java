/*
 * Blast damage to a ballistic launcher, with no world access: linear falloff to zero at the
 * blast radius, scaled down by cover exposure when blocks stand between, and by the configured
 * multiplier. Health never drops below zero, and a launcher works from 40 health up.
 */
package com.example.servearms.ballistic;

import com.example.servearms.proj.BlastMath;

/** Урон установке от взрыва. */
final class LauncherBlast {
    /** Прочность, с которой установка ещё работает. */
    static final float OPERATIONAL_HP = 40f;

    private LauncherBlast() {
    }

    static float damage(float blastDamage, double dist, float radius, boolean covered, float coverExposure,
            double multiplier) {
        return (float) (BlastMath.damage(blastDamage, dist, radius, covered ? coverExposure : 1f) * multiplier);
    }

    static float afterHit(float hp, float damage) {
        return Math.max(0f, hp - damage);
    }

    static boolean operational(float hp) {
        return hp >= OPERATIONAL_HP;
    }
}
