/*
 * Pure geometry for missile flights with no game dependencies. It covers target checking, flight
 * time and arc height derived from range, position and heading along the arc for a normalized time
 * τ, flight phase, compass bearing and sector, coordinate rounding and shelter factors. The arc
 * functions take the same start, target, apex, τ and exponent, so position and direction always
 * describe one consistent curve. Everything is static and stateless, and the time and ratio inputs
 * are clamped rather than rejected.
 */
package com.example.servearms.ballistic;

/**
 * Чистая математика баллистики: дальность, время полёта, дуга и интерполяция.
 * Без зависимостей от Minecraft.
 */
public final class BalMath {
    /** Граница мира по целевой координате. */
    public static final double WORLD_LIMIT = 2.9999E07;

    private BalMath() {
    }

    public enum Check {
        OK, NOT_FINITE, OUT_OF_WORLD, TOO_CLOSE, TOO_FAR, PROTECTED_ZONE
    }

    /** Евклидова дистанция по плоскости X/Z. */
    public static double dist(double ax, double az, double bx, double bz) {
        return Math.hypot(bx - ax, bz - az);
    }

    /**
     * Проверяет цель: конечность координат, границы мира и зоны {@code (bCx,bCz,bHalf)},
     * дальность от точки пуска {@code (lx,lz)} в пределах {@code [minR, maxR]}
     * и защищённую зону {@code (protX,protZ,protR)}.
     */
    public static Check validate(double lx, double lz, double tx, double tz, double minR, double maxR,
                                 double bCx, double bCz, double bHalf,
                                 double protX, double protZ, double protR) {
        // Checks run in a fixed order and the first failure wins, so a non-finite target reports
        // NOT_FINITE even if it would also be out of range.
        if (!Double.isFinite(tx) || !Double.isFinite(tz) || !Double.isFinite(lx) || !Double.isFinite(lz)) {
            return Check.NOT_FINITE;
        }
        if (Math.abs(tx) > WORLD_LIMIT || Math.abs(tz) > WORLD_LIMIT) {
            return Check.OUT_OF_WORLD;
        }
        // The zone is a square of half-side bHalf around (bCx, bCz); a target 1000 east of the
        // centre with bHalf 800 fails here.
        if (Math.abs(tx - bCx) > bHalf || Math.abs(tz - bCz) > bHalf) {
            return Check.OUT_OF_WORLD; // за границей зоны
        }
        double d = dist(lx, lz, tx, tz);
        if (d < minR) {
            return Check.TOO_CLOSE;
        }
        if (d > maxR) {
            return Check.TOO_FAR;
        }
        // This check applies only when protR is positive, and a target exactly on the radius
        // counts as protected.
        if (protR > 0 && dist(protX, protZ, tx, tz) <= protR) {
            return Check.PROTECTED_ZONE;
        }
        return Check.OK;
    }

    /**
     * Время полёта в тиках: дальность / средняя скорость, обрезано по minT/maxT.
     */
    public static int flightTicks(double range, double avgSpeed, int minT, int maxT) {
        // Speed is floored at 0.1 to avoid dividing by zero. Range 3000 at speed 5 gives 600 ticks
        // before the result is clamped to minT..maxT.
        double t = range / Math.max(0.1, avgSpeed);
        return (int) Math.max(minT, Math.min(maxT, Math.round(t)));
    }

    /** Максимальная высота дуги: пропорция от дальности, но не выше потолка. */
    public static double apex(double range, double ratio, double maxApex) {
        // Range 3000 with ratio 0.1 gives 300, lowered to maxApex if that is smaller, and never
        // negative.
        return Math.max(0, Math.min(maxApex, range * ratio));
    }

    /**
     * Горизонтальный прогресс τ∈[0,1]: u = τ^exp, exp не меньше 1.
     * exp=1 — линейно.
     */
    public static double progress(double tau, double exp) {
        double t = Math.max(0, Math.min(1, tau));
        // An exp below 1 is raised to 1. With exp 2 at τ 0.5 the horizontal progress is 0.25, so
        // ground is covered slowly at first and quickly at the end.
        return Math.pow(t, Math.max(1, exp));
    }

    /** Позиция боеголовки на дуге в момент τ∈[0,1]. */
    public static double[] position(double sx, double sy, double sz, double tx, double ty, double tz,
                                    double apex, double tau, double exp) {
        double t = Math.max(0, Math.min(1, tau));
        double u = progress(t, exp);
        double x = sx + (tx - sx) * u;
        // Height adds the parabola 4·apex·t·(1−t) to the straight line. It is zero at both ends
        // and equals apex at t 0.5, so with sy = ty = 64 and apex 200 the midpoint is at 264. It
        // uses the clamped t rather than u, so the peak stays at mid-time while horizontal speed
        // varies.
        double y = sy + (ty - sy) * u + 4.0 * apex * t * (1.0 - t);
        double z = sz + (tz - sz) * u;
        return new double[] {x, y, z};
    }

    /** Единичный вектор движения: численная производная позиции по τ. */
    public static double[] direction(double sx, double sy, double sz, double tx, double ty, double tz,
                                     double apex, double tau, double exp) {
        // Central difference with step 1e-3. Near τ 0 or 1 one sample is clamped, which gives a
        // one-sided difference.
        double h = 1e-3;
        double[] p0 = position(sx, sy, sz, tx, ty, tz, apex, Math.max(0, tau - h), exp);
        double[] p1 = position(sx, sy, sz, tx, ty, tz, apex, Math.min(1, tau + h), exp);
        double dx = p1[0] - p0[0], dy = p1[1] - p0[1], dz = p1[2] - p0[2];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A vanishing step, for example when start equals target with no apex, yields straight up.
        if (len < 1e-9) {
            return new double[] {0, 1, 0};
        }
        return new double[] {dx / len, dy / len, dz / len};
    }

    /** Фаза траектории по τ (BOOST/MID/TERMINAL). */
    public enum Phase { BOOST, MID, TERMINAL }

    public static Phase phase(double tau) {
        // τ below 0.18 is boost, below 0.72 midcourse, and the rest terminal; τ 0.5 is MID.
        return tau < 0.18 ? Phase.BOOST : tau < 0.72 ? Phase.MID : Phase.TERMINAL;
    }

    /** Пеленг, градусы: 0 = север (−Z), 90 = восток (+X). */
    public static double bearingDeg(double dx, double dz) {
        // Passing dx and −dz to atan2 measures the bearing clockwise from north; dx 1, dz 0 gives
        // 90.
        double b = Math.toDegrees(Math.atan2(dx, -dz));
        return b < 0 ? b + 360.0 : b;
    }

    private static final String[] SECTORS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /** Грубый сектор из 8 румбов. */
    public static String sector(double dx, double dz) {
        // Adding 22.5 centres each 45° sector on its heading, and modulo 8 folds 337.5..360 back
        // to N. Bearing 350 gives floor(372.5/45) = 8, index 0, N.
        int idx = (int) Math.floor((bearingDeg(dx, dz) + 22.5) / 45.0) % 8;
        return SECTORS[idx];
    }

    /** Округление координаты до шага {@code step}. */
    public static long roundTo(double v, int step) {
        // Steps of 0 or 1 fall back to plain rounding. Step 50 turns 123 into round(2.46)·50 =
        // 100.
        if (step <= 1) {
            return Math.round(v);
        }
        return Math.round(v / step) * step;
    }

    /**
     * Коэффициент укрытия: каждый слой снижает эффект на {@code perLayer}, но не ниже
     * {@code minFactor}; ближе {@code blast*innerFrac} — не меньше 0.85.
     */
    public static double shelterFactor(int layers, double perLayer, double minFactor,
                                       double dist, double blast, double innerFrac) {
        // Three layers at 0.2 each give 0.4, held at minFactor if that is higher; negative layer
        // counts count as zero.
        double kR = Math.max(minFactor, 1.0 - Math.max(0, layers) * perLayer);
        // Near the blast centre shelter helps little: the factor is raised to at least 0.85 when
        // dist is under blast·innerFrac, and the result is capped at 1.
        if (blast > 0 && dist < blast * innerFrac) {
            kR = Math.max(kR, 0.85);
        }
        return Math.min(1.0, kR);
    }
}
