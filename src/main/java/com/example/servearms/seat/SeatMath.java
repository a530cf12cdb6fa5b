/*
 * Static seat geometry in block units: converting model pixels by scale/16, rotating local
 * (forward, right) offsets by yaw, sizing the player box around an eye point, listing dismount
 * spots and measuring point-to-triangle distance. plane() is the shared rotation used by
 * turretEye. dismountOrder returns local (forward, right) pairs of the kind plane() turns into
 * world offsets.
 */
package com.example.servearms.seat;

/**
 * Pure geometry of seats, with no Minecraft types.
 *
 * <p>Model pixels convert to blocks by {@code scale / 16}.
 */
public final class SeatMath {
    private SeatMath() {
    }

    /** Player eye height, blocks. */
    public static final double EYE = 1.62;

    /** Player box width, blocks. */
    public static final double WIDTH = 0.6;

    /** Player box height, blocks. */
    public static final double HEIGHT = 1.8;

    /** A sit-relative (forward, right) vector to world horizontal (dx, dz) at a yaw. */
    public static double[] plane(double yawDeg, double fwd, double right) {
        // At yaw 0 the result is (-right, fwd), so forward is +z and right is -x. At yaw 90 it is
        // (-fwd, -right).
        double y = Math.toRadians(yawDeg);
        return new double[] { -Math.sin(y) * fwd - Math.cos(y) * right, Math.cos(y) * fwd - Math.sin(y) * right };
    }

    /**
     * Air seat eye in a carrier's local model frame: the seat point plus the eye over the sit
     * and the optional offset {@code d}, all in blocks.
     */
    public static double[] airEyeLocal(float[] seatPx, float scale, double eye, float[] d) {
        // With scale 1, k is 1/16, so a seat 8 px up gives 0.5 blocks, then eye is added. The
        // offset d counts only with at least three elements. No rotation is applied; the result
        // stays in the model frame.
        double k = scale / 16.0;
        double dx = d != null && d.length >= 3 ? d[0] : 0;
        double dy = d != null && d.length >= 3 ? d[1] : 0;
        double dz = d != null && d.length >= 3 ? d[2] : 0;
        return new double[] { seatPx[0] * k + dx, seatPx[1] * k + eye + dy, seatPx[2] * k + dz };
    }

    /**
     * Operator eye offset in blocks (x, y, z). For a hull-frame operator {@code eyePx} is turned
     * by the hull yaw; for a turret frame the mount {@code tp} is turned by the hull yaw and the
     * eye by the turret yaw, and the two are summed. Heights are measured up from {@code ymin};
     * {@code d} adds an offset in blocks.
     */
    public static double[] turretEye(boolean hull, float[] eyePx, float[] tp, float ymin,
                                     float scale, float[] d, double hullYaw, double turretYaw) {
        double k = scale / 16.0;
        double dx = d != null && d.length >= 3 ? d[0] : 0;
        double dy = d != null && d.length >= 3 ? d[1] : 0;
        double dz = d != null && d.length >= 3 ? d[2] : 0;
        // The pixel x is used as forward and z as right. Example: eyePx (0,24,16), ymin 0, scale
        // 1, yaw 0, d null gives plane(0,0,1) = (-1,0) and y 1.5, so (-1, 1.5, 0).
        if (hull) {
            double[] c = plane(hullYaw, eyePx[0] * k + dx, eyePx[2] * k + dz);
            return new double[] { c[0], (eyePx[1] - ymin) * k + dy, c[1] };
        }
        // The mount turns only with the hull. d's x and z are added before the turret rotation, so
        // they turn with the turret, and mount and eye heights are summed.
        double[] a = plane(hullYaw, tp[0] * k, tp[2] * k);
        double[] l = plane(turretYaw, eyePx[0] * k + dx, eyePx[2] * k + dz);
        return new double[] { a[0] + l[0], (tp[1] + eyePx[1] - ymin) * k + dy, a[1] + l[1] };
    }

    /** AABB {minX,minY,minZ,maxX,maxY,maxZ} of the player box whose eye sits on a seat point. */
    public static double[] feetBox(double eyeX, double eyeY, double eyeZ, double eyeHeight) {
        // Feet sit eyeHeight below the eye, and the box is always HEIGHT tall. Example: eye y 10
        // with EYE gives minY 8.38 and maxY 10.18, 0.3 blocks each side.
        double fy = eyeY - eyeHeight;
        return new double[] { eyeX - WIDTH / 2, fy, eyeZ - WIDTH / 2,
                eyeX + WIDTH / 2, fy + HEIGHT, eyeZ + WIDTH / 2 };
    }

    /**
     * Candidate (forward, right) feet points for dismounting: first on the seat's side, then on
     * the opposite one, shifted along the body and stepped further out.
     */
    public static double[][] dismountOrder(double seatFwd, double seatRight, double halfWidth, double gap) {
        // Seats right of 0.2 exit to the right first, others to the left.
        double side = seatRight > 0.2 ? 1 : -1;
        // 2 sides × 4 shifts × 3 steps gives 24 points. The lateral value is measured from the
        // body axis, not from seatRight. Example: halfWidth 1, gap 0.5, seatRight 0.5 gives
        // (fwd,1.5), (fwd,2.7), (fwd,4.0), then the same at fwd-1.5.
        double[] extra = { 0, 1.2, 2.5 };
        double[] along = { 0, -1.5, 1.5, -3.0 };
        double[][] out = new double[2 * extra.length * along.length][];
        int n = 0;
        for (double s : new double[] { side, -side }) {
            for (double a : along) {
                for (double e : extra) {
                    out[n++] = new double[] { seatFwd + a, s * (halfWidth + gap + e) };
                }
            }
        }
        return out;
    }

    /**
     * Squared distance from point p to the triangle whose vertices start at offsets
     * {@code a}, {@code b}, {@code c} of {@code v} (xyz each).
     */
    public static float triDistSq(float[] v, int a, int b, int c, float px, float py, float pz) {
        // Each offset points at an x component, with y and z at +1 and +2. The point is classified
        // against vertex, edge and face regions in turn.
        float ax = v[a], ay = v[a + 1], az = v[a + 2];
        float abx = v[b] - ax, aby = v[b + 1] - ay, abz = v[b + 2] - az;
        float acx = v[c] - ax, acy = v[c + 1] - ay, acz = v[c + 2] - az;
        float apx = px - ax, apy = py - ay, apz = pz - az;
        float d1 = abx * apx + aby * apy + abz * apz;
        float d2 = acx * apx + acy * apy + acz * apz;
        // The point lies behind A along both edges, so A is nearest.
        if (d1 <= 0f && d2 <= 0f) {
            return sq(apx, apy, apz);
        }
        float bpx = px - v[b], bpy = py - v[b + 1], bpz = pz - v[b + 2];
        float d3 = abx * bpx + aby * bpy + abz * bpz;
        float d4 = acx * bpx + acy * bpy + acz * bpz;
        if (d3 >= 0f && d4 <= d3) {
            return sq(bpx, bpy, bpz);
        }
        float vc = d1 * d4 - d3 * d2;
        // t in [0,1] places the nearest point on edge AB.
        if (vc <= 0f && d1 >= 0f && d3 <= 0f) {
            float t = d1 / (d1 - d3);
            return sq(apx - abx * t, apy - aby * t, apz - abz * t);
        }
        float cpx = px - v[c], cpy = py - v[c + 1], cpz = pz - v[c + 2];
        float d5 = abx * cpx + aby * cpy + abz * cpz;
        float d6 = acx * cpx + acy * cpy + acz * cpz;
        if (d6 >= 0f && d5 <= d6) {
            return sq(cpx, cpy, cpz);
        }
        float vb = d5 * d2 - d1 * d6;
        // Same projection onto edge AC, with t along AC.
        if (vb <= 0f && d2 >= 0f && d6 <= 0f) {
            float t = d2 / (d2 - d6);
            return sq(apx - acx * t, apy - acy * t, apz - acz * t);
        }
        float va = d3 * d6 - d5 * d4;
        // Projection onto edge BC, with t measured from B.
        if (va <= 0f && d4 - d3 >= 0f && d5 - d6 >= 0f) {
            float t = (d4 - d3) / ((d4 - d3) + (d5 - d6));
            float bcx = v[c] - v[b], bcy = v[c + 1] - v[b + 1], bcz = v[c + 2] - v[b + 2];
            return sq(bpx - bcx * t, bpy - bcy * t, bpz - bcz * t);
        }
        // The point projects inside the face. The barycentric weights s and t for B and C give the
        // foot of the perpendicular.
        float den = 1f / (va + vb + vc);
        float s = vb * den, t = vc * den;
        return sq(apx - abx * s - acx * t, apy - aby * s - acy * t, apz - abz * s - acz * t);
    }

    /**
     * Squared length, so the result never takes a square root.
     */
    private static float sq(float x, float y, float z) {
        return x * x + y * y + z * z;
    }
}
