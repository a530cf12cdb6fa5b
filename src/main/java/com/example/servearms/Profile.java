/*
 * Builds and caches one ballistics and handling profile per archetype id, then offers helpers that
 * read it during play. The builder starts from rifle-like defaults, overrides them per known id,
 * and scales the archetype's base spread, reload length and range into absolute values. Because
 * the cache is keyed only by archetype id, every gun sharing an archetype gets the same profile
 * instance. The recoil curves are sampled over time with sampleCurve, and damageMul picks a
 * falloff step from distance.
 */
package com.example.servearms;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-weapon ballistics and handling profile.
 * Built once per Archetype, cached.
 */
final class Profile {

    /** Recoil as interpolated curves: pitch {t, pitch}, yaw {t, yaw-left, yaw-right}. */
    record Recoil(float[][] pitch, float[][] yaw) {}

    /**
     * All split spreads absolute: stand/move/sneak/lie/aim. dmgSteps — damage falloff
     * steps (ratio of range, mult). recoil — recoil curves. feed/cool — reload phases
     * for tactical and empty reloads.
     */
    record P(float rpm, float speed, float gravity, float friction, float life, int pierce,
             float armorIgnore, float[][] dmgSteps,
             float stand, float move, float sneak, float lie, float aim,
             Recoil recoil, int tracer, int burstCount, float burstBpm, float burstMin,
             float feedTac, float coolTac, float feedEmpty, float coolEmpty, boolean chamber,
             float draw, float putAway, float aimTime,
             float weight, float mvBase, float mvAim, float mvReload) {}

    /** Damage falloff steps: full up to 0.35 of range, pMid up to 0.7, pEnd beyond. */
    private static float[][] fall(float pMid, float pEnd) {
        // The last step uses 1e9 as its ratio, so any distance ratio finite in practice matches
        // one of the three steps.
        return new float[][]{{0.35f, 1.0f}, {0.7f, pMid}, {1e9f, pEnd}};
    }
    private static Recoil rec(float[][] pitch, float[][] yaw) { return new Recoil(pitch, yaw); }

    /** Recoil CURVE {t;pitch;{-y,+y}}: 0 at the final point → "catches" in place after last shot. */
    private static final float[][] PITCH_AR   = {{0f,0.66f},{0.10f,0.66f},{0.45f,-0.175f},{0.60f,0f}}; // AR single: rise→fall→catch
    private static final float[][] PITCH_SNAP = {{0f,1f},{0.06f,1f},{0.30f,-0.25f},{0.45f,0f}};      // pistol: sharp kick→catch
    private static final float[][] PITCH_HEAVY= {{0f,0.8f},{0.15f,0.8f},{0.60f,-0.20f},{0.85f,0f}};  // heavy: long hold→fall→settle
    private static final float[][] YAW        = {{0f,-0.23f,0.18f},{0.35f,0f,0f}};                    // yaw oscillates from center (±) and settles
    private static final float[][] YAW_WIDE   = {{0f,-0.35f,0.35f},{0.40f,0f,0f}};

    /**
     * The map is filled lazily by of() and never cleared, so changing build() affects only ids
     * that have not been looked up yet.
     */
    private static final Map<String, P> CACHE = new HashMap<>();

    static P of(Roster.Gun g) { return CACHE.computeIfAbsent(g.arch().id(), k -> build(g.arch())); }

    private static P build(Roster.Arch a) {
        String id = a.id();
        float rpm = 600, speed = 250, gravity = 0.15f, fr = 0.020f;
        int pierce = 1; float ai = 0.25f;
        float[][] steps;
        float inS = 1.9f, inM = 2.2f, inSn = 1.0f, inL = 0.6f, inA = 0.10f;  // split spreads as multiples of the base spread
        int tracer = 4; float wt = 3.5f, draw = 0.35f, aimT = 0.20f;
        float mvBase = 0.00f, mvAim = -0.20f, mvRel = -0.15f;  // move %, slowdown while aiming/reloading
        // Guns start with a chambered round unless they are LMG or SMG class, or one of the two
        // named pistols. Snipers, manpads and rpg turn this off in the switch below.
        float[][] pc = PITCH_AR, yw = YAW; boolean chamber = a.cls() != Roster.Cls.LMG && a.cls() != Roster.Cls.SMG && !id.equals("pistol_magnum") && !id.equals("pistol_machine");
        int bc = 3; float bpm = 900, bmin = 0.30f;
        steps = fall(0.82f, 0.62f);
        // The archetype's reload value is divided by 20 before use. For example, a reload of 40
        // gives rel 2.
        float rel = a.reload() / 20f;

        switch (id) {
            case "pistol_light" -> { rpm = 450; speed = 220; ai = 0.05f; inS = 2f; wt = 1f; draw = 0.25f; aimT = 0.14f; mvAim = -0.05f; mvRel = -0.05f; steps = fall(0.70f, 0.45f); pc = PITCH_SNAP; }
            case "pistol_service" -> { rpm = 450; speed = 230; ai = 0.08f; inS = 2f; wt = 1.1f; draw = 0.25f; aimT = 0.14f; mvAim = -0.05f; mvRel = -0.05f; steps = fall(0.72f, 0.50f); pc = PITCH_SNAP; }
            case "pistol_heavy" -> { rpm = 400; speed = 240; ai = 0.12f; wt = 1.3f; draw = 0.28f; aimT = 0.15f; mvAim = -0.06f; mvRel = -0.05f; steps = fall(0.74f, 0.50f); pc = PITCH_SNAP; }
            case "pistol_machine" -> { rpm = 1000; speed = 210; ai = 0.03f; inS = 2.4f; wt = 1.2f; draw = 0.25f; aimT = 0.15f; mvAim = -0.05f; mvRel = -0.05f; steps = fall(0.65f, 0.40f); yw = YAW_WIDE; }
            case "pistol_magnum" -> { rpm = 150; speed = 280; ai = 0.30f; wt = 1.6f; draw = 0.40f; aimT = 0.18f; mvAim = -0.08f; mvRel = -0.05f; pc = PITCH_HEAVY; steps = fall(0.80f, 0.60f); }
            case "smg_compact" -> { rpm = 900; speed = 200; ai = 0.08f; wt = 2.4f; draw = 0.30f; aimT = 0.17f; mvAim = -0.10f; steps = fall(0.66f, 0.42f); yw = YAW_WIDE; }
            case "smg_pdw" -> { rpm = 800; speed = 220; ai = 0.10f; wt = 2.8f; draw = 0.32f; aimT = 0.18f; mvAim = -0.10f; steps = fall(0.70f, 0.46f); }
            case "rifle_carbine" -> { rpm = 750; speed = 240; ai = 0.20f; wt = 3.0f; draw = 0.32f; aimT = 0.18f; steps = fall(0.80f, 0.60f); }
            case "rifle_assault" -> { rpm = 650; speed = 260; ai = 0.25f; wt = 3.5f; }
            case "rifle_battle" -> { rpm = 550; speed = 270; ai = 0.45f; wt = 4.4f; draw = 0.42f; aimT = 0.24f; mvAim = -0.25f; pc = PITCH_HEAVY; steps = fall(0.88f, 0.70f); }
            case "rifle_dmr" -> { rpm = 330; speed = 330; ai = 0.45f; wt = 4.8f; draw = 0.50f; aimT = 0.28f; mvAim = -0.28f; pc = PITCH_HEAVY; steps = fall(0.92f, 0.80f); inS = 1.6f; tracer = 3; }
            case "lmg" -> { rpm = 700; speed = 250; ai = 0.30f; wt = 8.5f; draw = 0.75f; aimT = 0.38f; mvBase = -0.05f; mvAim = -0.35f; mvRel = -0.30f; yw = YAW_WIDE; inS = 2.2f; steps = fall(0.85f, 0.65f); }
            case "sniper_bolt" -> { rpm = 45; speed = 420; gravity = 0.10f; fr = 0.008f; ai = 0.70f; pierce = 2; wt = 6.0f; draw = 0.70f; aimT = 0.42f; mvAim = -0.45f; mvRel = -0.20f; pc = PITCH_HEAVY; steps = new float[][]{{1e9f,1f}}; inS = 3.0f; inM = 3.4f; inA = 0.02f; tracer = 1; chamber = false; }
            case "sniper_amr" -> { rpm = 70; speed = 480; gravity = 0.08f; fr = 0.006f; ai = 0.90f; pierce = 3; wt = 12f; draw = 1.00f; aimT = 0.55f; mvBase = -0.10f; mvAim = -0.55f; mvRel = -0.30f; pc = PITCH_HEAVY; steps = new float[][]{{1e9f,1f}}; inS = 3.5f; inM = 4.0f; inA = 0.03f; tracer = 1; chamber = false; }
            // Zeroing every multiplier makes all five split spreads zero, whatever the archetype's
            // base spread is.
            case "manpads" -> { rpm = 30; speed = 0; wt = 6.0f; draw = 0.80f; aimT = 0.40f; mvAim = -0.40f; mvRel = -0.20f; chamber = false; inS = inM = inSn = inL = inA = 0f; }
            case "rpg" -> { rpm = 40; speed = 0; wt = 7.0f; draw = 0.80f; aimT = 0.40f; mvAim = -0.40f; mvRel = -0.20f; chamber = false; }
            default -> {}
        }
        // This applies only when no case overrode the default 600, and the archetype gives a
        // positive interval. For example, interval 4 gives 1200/4 = 300 rpm.
        if (a.interval() > 0 && rpm == 600) rpm = 1200f / a.interval();

        // Reload phases from reload duration (at least 1): feed 0.74× / 0.86×, cool 1× / 1.15× (tactical / empty).
        float cpl = Math.max(1f, rel);
        float feedTac = cpl * 0.74f, feedEmp = cpl * 0.86f, coolTac = cpl, coolEmp = cpl * 1.15f;
        // Flight life is range × 1.15 / speed, with a floor of 0.30 and a range of 120 when the
        // archetype has none. For example, range 100 at speed 250 gives 0.46. Guns with speed 0
        // get life 0, which avoids dividing by zero.
        float life = speed > 0 ? Math.max(0.30f, (a.range() > 0 ? a.range() : 120) * 1.15f / speed) : 0f;
        // Split spreads scale the archetype's base spread.
        float spreadBase = Math.max(0.0001f, a.spread());
        return new P(rpm, speed, gravity, fr, life, pierce, ai, steps,
                spreadBase * inS, spreadBase * inM, spreadBase * inSn, spreadBase * inL, spreadBase * inA,
                rec(pc, yw), tracer, bc, bpm, bmin, feedTac, coolTac, feedEmp, coolEmp, chamber,
                draw, draw * 1.5f, aimT, wt, mvBase, mvAim, mvRel);
    }

    /** Damage multiplier: first step whose range ratio covers distance/range, else the last one. */
    static float damageMul(P p, double dist, double range) {
        // A range below 1 is treated as 1, so zero or negative ranges do not divide by zero. For
        // example, distance 50 with range 100 gives f 0.5, which passes 0.35 but is covered by the
        // 0.7 step, so that step's multiplier is used.
        double f = dist / Math.max(1.0, range);
        for (float[] s : p.dmgSteps()) if (f <= s[0]) return s[1];
        // This fallback runs only when f exceeds even the last step's ratio.
        return p.dmgSteps()[p.dmgSteps().length - 1][1];
    }

    /** Linear sampling of the curve: t → values from {t, v1...} without the t column. */
    static float[] sampleCurve(float[][] c, float t) {
        // Before the first point, a copy of the first point's values is returned, so callers can
        // change the result without touching the curve.
        if (t <= c[0][0]) return Arrays.copyOfRange(c[0], 1, c[0].length);
        for (int i = 1; i < c.length; i++) {
            if (t <= c[i][0]) {
                // The 1e-6 floor stops a division by zero when two neighbouring points share the
                // same t. For example, PITCH_AR at t 0.3 gives k = 0.2/0.35 ≈ 0.571 and pitch ≈
                // 0.66 − 0.835×0.571 ≈ 0.183.
                float k = (t - c[i-1][0]) / Math.max(1e-6f, c[i][0] - c[i-1][0]);
                float[] r = new float[c[i].length - 1];
                for (int j = 0; j < r.length; j++) r[j] = c[i-1][j+1] + (c[i][j+1] - c[i-1][j+1]) * k;
                return r;
            }
        }
        // The result has one entry per value column. Because the built-in curves end at 0, this
        // matches the last point, so there is no jump when the curve ends.
        return new float[c[0].length - 1]; // beyond the curve — zeros
    }

    /** Duration of a curve (its last t). */
    static float duration(float[][] c) { return c[c.length - 1][0]; }

    /** Integral (trapezoid) of the first value column over t, at least 0.02. */
    static float area(float[][] c) {
        float s = 0f;
        // Negative values subtract from the sum. For example, PITCH_AR gives 0.066 + 0.0849 −
        // 0.0131 ≈ 0.138.
        for (int i = 1; i < c.length; i++) s += 0.5f * (c[i-1][1] + c[i][1]) * (c[i][0] - c[i-1][0]);
        // The floor keeps the result at least 0.02, even when the negative part of a curve cancels
        // most of its positive part.
        return Math.max(0.02f, s);
    }
}
