/*
 * Computes howitzer fire solutions using a tick-stepped drag model. At class load each charge's
 * muzzle speed is calibrated by bisection so that its best flat range equals MAX_RANGE, and
 * MIN_REACH is then derived from those speeds, so the two static blocks must stay in this order.
 * solve scans elevations for a sign change in the vertical miss reported by fly, refines it by
 * bisection and packages the result. solveAuto and selectCharge retry with the other arc and the
 * other charges. velocity turns a yaw and elevation back into a launch vector using solve's yaw
 * convention.
 */
package com.example.servearty;

import com.example.serveadmin.AdminSettings;

/** Projectile ballistics for the howitzer.
 *  Each tick the shell loses a fraction K of its speed to drag, gravity pulls it down by G,
 *  and it moves by its velocity. Elevations are searched between MIN_EL and MAX_EL. */
public final class ArtyBallistics {
    /** Gravity, blocks per tick squared. */
    public static final double G = 0.05;

    /** Drag per tick: v *= 1 - K. */
    public static final double K = 0.0025;

    /** Maximum horizontal (maximum flat) range by charge, blocks. */
    public static final double[] MAX_RANGE = { 1250, 1400, 1700 };

    /** Dead zone under the gun, blocks. */
    public static final double MIN_RANGE = 60;

    public static final double MIN_EL = 10, MAX_EL = 80;

    /** Calibrated muzzle speed per charge (blocks/tick). */
    public static final double[] V0 = new double[3];

    static {
        // Each calibrate runs 50 maxFlat calls of 81 trajectories each, so class loading flies
        // roughly twelve thousand trajectories.
        for (int ch = 0; ch < 3; ch++) V0[ch] = calibrate(MAX_RANGE[ch]);
    }

    /** Shortest firing distance per charge, blocks: the flat range at the MAX_EL ceiling. */
    private static final double[] MIN_REACH = new double[3];

    static {
        // Reads V0, so it works only because the static block above has already filled it.
        for (int ch = 0; ch < 3; ch++) MIN_REACH[ch] = flatRange(V0[ch], MAX_EL);
    }

    private ArtyBallistics() { }

    // Flat range at elevation elDeg for muzzle speed v0, by stepping the trajectory.
    static double flatRange(double v0, double elDeg) {
        double el = Math.toRadians(elDeg);
        double vx = v0 * Math.cos(el), vy = v0 * Math.sin(el), x = 0, y = 0;
        // Capped at 6000 ticks; a shell still airborne by then reports the distance reached so
        // far.
        for (int i = 0; i < 6000; i++) {
            vx *= (1 - K); vy = vy * (1 - K) - G; x += vx;
            double ny = y + vy;
            // The fraction y/(y-ny) of the step lies above ground, and the rest of that step's x
            // is taken back. Example: y = 2 and ny = -2 remove half of vx.
            if (ny <= 0 && vy < 0) return x - vx * (1 - y / (y - ny)); // Interpolate the landing point to ground level
            y = ny;
        }
        return x;
    }

    /** Best flat range over all elevations, by golden-section search between 15 and 65 degrees. */
    static double maxFlat(double v0) {
        double lo = 15, hi = 65, g = 0.6180339887;
        for (int i = 0; i < 40; i++) {
            // Two interior probes; the interval keeps the side holding the larger range, shrinking
            // by about 0.618 each pass, so 40 passes narrow 50 degrees to well under a millionth
            // of a degree.
            double m1 = hi - g * (hi - lo), m2 = lo + g * (hi - lo);

            if (flatRange(v0, m1) < flatRange(v0, m2)) lo = m1; else hi = m2;
        }

        return flatRange(v0, (lo + hi) / 2);
    }

    // Bisect v0 until maxFlat(v0) == target: the charge tops out at its MAX_RANGE.
    // maxFlat grows with speed, so the bisection converges.
    private static double calibrate(double target) {
        // If the target range lies outside what speeds 3 to 60 reach, the result settles at the
        // nearer bound.
        double lo = 3, hi = 60;

        for (int i = 0; i < 50; i++) { double m = (lo + hi) / 2;
            if (maxFlat(m) < target) lo = m; else hi = m; }

        return (lo + hi) / 2;
    }

    /** Best flat range per charge with the calibrated speeds, for checking the calibration. */
    public static double[] selfCheck() { return new double[] { maxFlat(V0[0]), maxFlat(V0[1]), maxFlat(V0[2]) }; }

    /** Trajectory fly to horizontal distance D. Returns at impact: { vertical miss, time (ticks),
     *  apex (blocks above the muzzle), speed at impact }. */
    private static double[] fly(double v0, double elDeg, double D, double srcDY) {
        double el = Math.toRadians(elDeg);

        double vx = v0 * Math.cos(el), vy = v0 * Math.sin(el), x = 0, y = 0, apex = 0;

        // Starts at 1 so that i counts the ticks completed after this step; the partial tick f is
        // added on impact.
        for (int i = 1; i < 6000; i++) {
            vx *= (1 - K);
            vy = vy * (1 - K) - G;
            double px = x, py = y;

            x += vx;
            y += vy;

            if (x >= D) {
                // Fraction of this step needed to reach D exactly; the max guards against dividing
                // by a zero x step.
                double f = (D - px) / Math.max(1e-9, x - px);
                double yImp = py + vy * f; // height at x == D

                // The miss is measured against srcDY, the target's height above the muzzle, so a
                // positive value means the shell passes above the target.
                return new double[] { yImp - srcDY, i - 1 + f, Math.max(apex, yImp), Math.sqrt(vx * vx + vy * vy) };
            }

            apex = Math.max(apex, y);

            // A shell that drops 400 blocks below the muzzle, or runs out of ticks, reports a miss
            // of -1e6, which the search treats as passing under the target.
            if (y < -400) return new double[] { -1e6, i, apex, 0 };
        }

        return new double[] { -1e6, 6000, apex, 0 };
    }

    public enum Status { OK, TOO_FAR, TOO_CLOSE, ELEVATION }

    /** Elevation + yaw, or a reason the shot has no solution. */
    public record Solution(Status status, double yaw, double el, double flatEl,
                           int tof, double apex, double impactSpeed, double dist, boolean high) {
        public boolean ok() { return status == Status.OK; }
        /** Compass heading in degrees: N = 0, E = 90, S = 180, W = 270. */
        public double compass() { return ((yaw + 180) % 360 + 360) % 360; }
        public static Solution fail(Status s, double yaw, double dist) {
            return new Solution(s, yaw, 0, 0, 0, 0, 0, dist, false);
        }
    }

    /** Fire solution from source to target: yaw, elevation, and the elevation the same distance would need on flat ground. */
    public static Solution solve(double sx, double sy, double sz, double lx, double ly, double lz, int ch, boolean loft) {
        // Out-of-range charges are clamped to 0..2, as in every public method here.
        ch = Math.max(0, Math.min(2, ch));

        double dx = lx - sx, dz = lz - sz, D = Math.hypot(dx, dz), dY = ly - sy;
        // Yaw: zero faces south (+Z), east = -90.
        double yaw = Math.toDegrees(Math.atan2(-dx, dz));

        // Both range gates fail before any trajectory is flown. The far gate caps the admin
        // multiplier at 1.0, so for charge 2 a value of 0.8 gives 1360 blocks while 1.5 still
        // gives 1700.
        if (D < MIN_RANGE) return Solution.fail(Status.TOO_CLOSE, yaw, D);

        // Admin dial can only shrink the usable range.
        if (D > MAX_RANGE[ch] * Math.min(1.0, AdminSettings.ovr("arty.rangeMul", 1.0)))
            return Solution.fail(Status.TOO_FAR, yaw, D);

        double v0 = V0[ch], step = 0.5, prevEl = Double.NaN, prevR = Double.NaN,lo = Double.NaN, hi = Double.NaN;

        boolean found = false, anyBelow = false, anyAbove = false;

        // Samples 141 elevations from 10 to 80 degrees in half-degree steps; the epsilon keeps 80
        // itself despite rounding in the repeated additions.
        for (double el = MIN_EL; el <= MAX_EL + 1e-9; el += step) {
            double r = fly(v0, el, D, dY)[0];

            if (r < 0) anyBelow = true; else anyAbove = true;

            if (!Double.isNaN(prevR)) {
                boolean risingF = prevR < 0 && r >= 0, fallingF = prevR >= 0 && r < 0;

                // Low arc takes the first rising crossing; high arc keeps the last falling one.
                if (!loft && risingF) {
                    lo = prevEl; hi = el;
                    found = true;
                    break;
                }
                // There is no break here, so each later falling crossing overwrites lo and hi, and
                // the highest one wins.
                if (loft && fallingF) {
                    lo = prevEl; hi = el;
                    found = true;
                }
            }

            prevEl = el;
            prevR = r;
        }

        // If every sample passed below the target, it is out of reach; if every sample passed
        // above, it is too close; mixed samples without a crossing of the wanted direction give
        // ELEVATION.
        if (!found)return Solution.fail(!anyAbove ? Status.TOO_FAR : !anyBelow ? Status.TOO_CLOSE : Status.ELEVATION, yaw, D);

        // The bisection keeps lo on the same side of the target as the original lower bound, so
        // the bracket always straddles the crossing; 40 halvings shrink the half-degree bracket to
        // a negligible width.
        boolean loInside = fly(v0, lo, D, dY)[0] < 0;

        for (int i = 0; i < 40; i++) { double m = (lo + hi) / 2;
            if ((fly(v0, m, D, dY)[0] < 0) == loInside) lo = m; else hi = m; }

        double el = (lo + hi) / 2;
        double[] chosen = fly(v0, el, D, dY);
        double flatEl = flatElevation(v0, D, loft);

        // Time of flight is rounded to whole ticks, and impact speed is converted from blocks per
        // tick to blocks per second at 20 ticks per second.
        return new Solution(Status.OK, yaw, el, flatEl, (int) Math.round(chosen[1]), chosen[2], chosen[3] * 20, D, loft);
    }

    /** Same elevation search as solve, on flat ground (dy = 0). */
    private static double flatElevation(double v0, double D, boolean loft) {
        // Returns NaN when the flat-ground scan finds no crossing; solve passes that NaN through
        // as flatEl.
        double prevEl = Double.NaN, prevR = Double.NaN, lo = Double.NaN, hi = Double.NaN;

        for (double el = MIN_EL; el <= MAX_EL + 1e-9; el += 0.5) {
            double r = fly(v0, el, D, 0)[0];
            if (!Double.isNaN(prevR)) {
                boolean risingF = prevR < 0 && r >= 0, fallingF = prevR >= 0 && r < 0;
                if (!loft && risingF) { lo = prevEl; hi = el; break; }
                if (loft && fallingF) { lo = prevEl; hi = el; }
            }

            prevEl = el;
            prevR = r;
        }

        if (Double.isNaN(lo)) return Double.NaN;
        boolean loInside = fly(v0, lo, D, 0)[0] < 0;

        for (int i = 0; i < 30; i++) { double m = (lo + hi) / 2;
            if ((fly(v0, m, D, 0)[0] < 0) == loInside) lo = m; else hi = m; }

        return (lo + hi) / 2;
    }

    /** {@link #solve} with the preferred arc, falling back to the other arc if the preferred one has no solution. */
    public static Solution solveAuto(double sx, double sy, double sz, double lx, double ly, double lz, int ch, boolean loft) {
        // The first solve uses the preferred arc.
        Solution preferred = solve(sx, sy, sz, lx, ly, lz, ch, loft);

        // A too-far low-arc solve is not retried as a high arc.
        if (preferred.ok() || (preferred.status() == Status.TOO_FAR && !loft)) return preferred;

        // Otherwise the opposite arc is tried, and if it also fails the first failure is returned
        // so its status reflects the preferred arc.
        Solution other = solve(sx, sy, sz, lx, ly, lz, ch, !loft);
        return other.ok() ? other : preferred;
    }

    /** The charge that can hit the target: the picked one {@code ch},
     *  else the first that solves, else {@code ch} itself. */
    public static int selectCharge(double sx, double sy, double sz, double lx, double ly, double lz, int ch, boolean loft) {
        ch = Math.max(0, Math.min(2, ch));

        // Costs up to two solves per charge tried, each scanning 141 elevations.
        if (solveAuto(sx, sy, sz, lx, ly, lz, ch, loft).ok()) return ch;

        // Other charges are tried in ascending order, so the lowest one that solves is picked.
        for (int c = 0; c < 3; c++) if (c != ch && solveAuto(sx, sy, sz, lx, ly, lz, c, loft).ok()) return c;

        return ch;
    }

    /** Flat range at the 80 deg limit per charge: the boundary of too close. */
    public static double minRange(int ch) {
        // Precomputed at class load, so this is only an array read.
        return MIN_REACH[Math.max(0, Math.min(2, ch))];
    }

    /** Flat range of a charge at a given elevation. */
    public static double flatRangeFor(int ch, double elDeg) {
        return flatRange(V0[Math.max(0, Math.min(2, ch))], elDeg);
    }

    /** The shell's initial velocity (blocks/tick) for a charge, yaw and elevation. */
    public static double[] velocity(int ch, double yawDeg, double elDeg) {
        double v0 = V0[Math.max(0, Math.min(2, ch))];
        double yaw = Math.toRadians(yawDeg), el = Math.toRadians(elDeg);

        // Example: yaw 0 and elevation 45 give (0, 0.707 v0, 0.707 v0), heading toward +Z as
        // solve's yaw of 0 does.
        return new double[] { -Math.sin(yaw) * Math.cos(el) * v0, Math.sin(el) * v0, Math.cos(yaw) * Math.cos(el) * v0 };
    }

}
