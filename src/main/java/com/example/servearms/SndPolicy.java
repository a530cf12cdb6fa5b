/*
 * Sound rules written as pure math with no Minecraft types, so they can be used and tested without
 * a world. Static helpers choose loop layers, explosion classes, volume scaling, audible range and
 * distance fade. Gate decides per call whether a positional sound may play on the current tick.
 * Flyby fires once when a projectile's predicted closest pass falls within a time window and
 * miss-distance band.
 */
package com.example.servearms;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Чистые правила озвучки без типов Minecraft: громкость, классы взрывов, слои петли,
 * затухание по дистанции, бюджет звуков (Gate) и событие пролёта (Flyby).
 */
public final class SndPolicy {
    private SndPolicy() {}

    /** Слой звуковой петли по коду фазы полёта; у бомбы — свой слой. */
    public static final int LAYER_NONE = 0, LAYER_MOTOR = 1, LAYER_COAST = 2, LAYER_BOMB = 3;
    public static int loopLayer(int phaseCode, boolean bomb) {
        // The bomb flag takes precedence over any phase code.
        if (bomb) return LAYER_BOMB;
        switch (phaseCode) {
            case 0:
            case 1:
            case 2: return LAYER_MOTOR;
            case 3:
            case 4: return LAYER_COAST;
            // Unknown phase codes fall back to the motor layer.
            default: return LAYER_MOTOR;
        }
    }

    /** Громкость >1 масштабируется дальностью и зажимается в [1, 64]; до 1 — без изменений. */
    public static float loud(float loud, double rangeScale) {
        if (loud <= 1f) return loud;
        // Example: loud 4 with scale 2 gives 8; loud 40 with scale 2 gives 80, clamped to 64; loud
        // 4 with scale 0.1 gives 0.4, raised to 1.
        double v = loud * rangeScale;
        if (v < 1.0) v = 1.0;
        if (v > 64.0) v = 64.0;
        return (float)v;
    }

    /** Слышимая дальность: 16 блоков на единицу громкости (не меньше 1). */
    public static double audibleRange(float volume) {
        // Example: volume 3 gives 48 blocks, and volume 0.5 is raised to 1, giving 16 blocks.
        return Math.max(1.0f, volume) * 16.0;
    }

    /** Класс взрыва по радиусу: 0 — малый, 1 — средний, 2 — большой. */
    public static int boomKind(float radius) {
        // Example: radius 4.75 is already medium, and 8 is already large.
        if (radius < 4.75f) return 0;
        if (radius < 8f) return 1;
        return 2;
    }
    public static String boomName(int kind) {
        switch (kind) {
            case 0:  return "explosion_small";
            case 1:  return "explosion_medium";
            default: return "explosion_large";
        }
    }

    /** Линейное затухание: 1 до start, 0 от drop. */
    public static float distanceFade(double dist, double start, double drop) {
        if (dist <= start) return 1.0f;
        if (dist >= drop) return 0.0f;
        // Example: start 10, drop 30 and distance 20 give (30 - 20) / 20 = 0.5; the two early
        // returns cover every distance when start equals drop, so there is no division by zero.
        return (float)((drop - dist) / (drop - start));
    }

    /** Разрешение звука на текущем тике. Два правила: (1) дедуп по сетке шагом 0.5 блока — в той же
     *  ячейке на том же тике проходит только первый; (2) бюджет на ключ за тик. Критические события
     *  минуют только бюджет. Не потокобезопасен. */
    public static final class Gate {
        /**
         * Long.MIN_VALUE makes the first call, and the first call after clear, start a new tick.
         */
        private long tick = Long.MIN_VALUE;
        private int dropped, dups;
        private final Map<String, Integer> count = new HashMap<>();
        private final Set<String> seen = new HashSet<>();

        /** @param key  ключ бюджета (имя звука и измерение).
         *  @param cap  лимит звуков на ключ за тик. */
        public boolean allow(String key, double x, double y, double z, long tickNow,
                             int cap, boolean critical) {
            // All counts and seen cells reset when the tick changes; dropped and dups keep growing
            // for the gate's whole life.
            if (tickNow != tick) { tick = tickNow; count.clear(); seen.clear(); }
            // Doubling and rounding snaps each coordinate to a 0.5-block grid: x 10.2 maps to 20
            // and x 10.3 maps to 21.
            String cell = key + "@" + Math.round(x * 2.0) + "," + Math.round(y * 2.0) + "," + Math.round(z * 2.0);
            // The duplicate check comes before the critical check, so critical sounds are
            // deduplicated too, and a rejected duplicate does not use up budget.
            if (!seen.add(cell)) { dups++; return false; }
            if (critical) return true;
            // Example: with cap 3, the fourth sound with the same key on the same tick is dropped.
            int n = count.merge(key, 1, Integer::sum);
            if (n > cap) { dropped++; return false; }
            return true;
        }
        public int dropped() { return dropped; }
        public int duplicates() { return dups; }
        public void clear() { tick = Long.MIN_VALUE; count.clear(); seen.clear(); }
    }

    /** Одноразовое событие пролёта: срабатывает, когда ближайшее сближение наступит в пределах
     *  leadTicks тиков с промахом в [minMiss, maxMiss]. rx/ry/rz — относительная позиция,
     *  vx/vy/vz — скорость снаряда. */
    public static final class Flyby {
        /**
         * Never reset, so one Flyby object fires at most once; tracking another pass needs a new
         * object.
         */
        private boolean fired;
        /** @param maxMiss   дальше — не пролёт.
         *  @param minMiss   ближе — не пролёт.
         *  @param leadTicks окно упреждения, тиков. */
        public boolean update(double rx, double ry, double rz, double vx, double vy, double vz,
                              double maxMiss, double minMiss, int leadTicks) {
            if (fired) return false;
            double vr = rx * vx + ry * vy + rz * vz;
            double v2 = vx * vx + vy * vy + vz * vz;
            // v² below 0.25 means a speed under 0.5 blocks per tick.
            if (v2 < 0.25) return false;                 // почти стоит: пролёт не определён
            // Projecting r onto v gives the time of closest approach, where r is the listener's
            // offset from the projectile; zero or negative means the closest point is already
            // past.
            double tca = vr / v2;                        // тиков до ближайшего сближения
            if (tca <= 0 || tca > leadTicks) return false;
            double mx = rx - vx * tca, my = ry - vy * tca, mz = rz - vz * tca;
            // Example: r = (10, 1, 0) and v = (2, 0, 0) give tca = 20 / 4 = 5 ticks, and the
            // offset at that time is (0, 1, 0), so the miss is 1.
            double miss = Math.sqrt(mx * mx + my * my + mz * mz);
            if (miss > maxMiss || miss < minMiss) return false;
            fired = true;
            return true;
        }
        public boolean fired() { return fired; }
    }

}
