/*
 * Vertical launch profile: it puts a straight 10-block climb out of the silo before the ballistic
 * path, and derives a unit heading from that same profile.
 */
package com.example.servearms.ballistic;

/** Perfil vertical do silo: subida reta antes da trajetória balística. */
public final class SiloPath {
    /**
     * Enquanto o míssil ainda fica abaixo da boca do poço, sobe 10 blocos; depois
     * usa a parábola real do tiro.
     */
    public static double[] position(double sx, double sy, double sz,
            double tx, double ty, double tz, double apex, double tau,
            double exp, int exitTicks, int total) {
        // Without a positive exitTicks that is below total, the profile is purely ballistic.
        if (exitTicks <= 0 || total <= exitTicks) return BalMath.position(sx, sy, sz, tx, ty, tz, apex, tau, exp);
        // With exitTicks 2 and total 8, frac is 0.25. So tau 0.125 gives sy + 5, and tau 0.625 maps to
        // ballistic time 0.5, starting 10 blocks up.
        double clamped = Math.max(0, Math.min(1, tau));
        double frac = (double) exitTicks / total;
        if (clamped <= frac) {
            return new double[]{sx, sy + 10.0 * (clamped / frac), sz};
        }
        return BalMath.position(sx, sy + 10.0, sz,
                tx, ty, tz, apex, (clamped - frac) / (1D - frac), exp);
    }

    /** Tangente por diferença finita do mesmo perfil; fallback evita NaN quando o deslocamento é nulo. */
    public static double[] direction(double sx, double sy, double sz,
            double tx, double ty, double tz, double apex, double tau,
            double exp, int exitTicks, int total) {
        double eps = 1.0E-4;
        // Central difference with eps 1e-4, clipped to 0..1, so at either end the difference is
        // one-sided. A length below 1e-9 yields straight up.
        double[] a = position(sx, sy, sz, tx, ty, tz, apex, Math.max(0, tau - eps), exp, exitTicks, total);
        double[] b = position(sx, sy, sz, tx, ty, tz, apex, Math.min(1, tau + eps), exp, exitTicks, total);
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return len < 1.0E-9 ? new double[]{0, 1, 0} : new double[]{dx / len, dy / len, dz / len};
    }

    private SiloPath() { }
}
