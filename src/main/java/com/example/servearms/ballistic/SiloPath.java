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
    public static double[] position(double ax, double ay, double az,
            double yaw, double pitch, double vel, double g, double t,
            double distance, int exitY, int above) {
        // Without a positive exitY that is below above, the profile is purely ballistic.
        if (exitY <= 0 || above <= exitY) return BalMath.position(ax, ay, az, yaw, pitch, vel, g, t, distance);
        // With exitY 2 and above 8, frac is 0.25. So t 0.125 gives ay + 5, and t 0.625 maps to
        // ballistic time 0.5, starting 10 blocks up.
        double clamped = Math.max(0, Math.min(1, t));
        double frac = (double) exitY / above;
        if (clamped <= frac) {
            return new double[]{ax, ay + 10.0 * (clamped / frac), az};
        }
        return BalMath.position(ax, ay + 10.0, az,
                yaw, pitch, vel, g, (clamped - frac) / (1D - frac), distance);
    }

    /** Tangente por diferença finita do mesmo perfil; fallback evita NaN quando o deslocamento é nulo. */
    public static double[] direction(double ax, double ay, double az,
            double yaw, double pitch, double vel, double g, double t,
            double distance, int exitY, int above) {
        double eps = 1.0E-4;
        // Central difference with eps 1e-4, clipped to 0..1, so at either end the difference is
        // one-sided. A length below 1e-9 yields straight up.
        double[] a = position(ax, ay, az, yaw, pitch, vel, g, Math.max(0, t - eps), distance, exitY, above);
        double[] b = position(ax, ay, az, yaw, pitch, vel, g, Math.min(1, t + eps), distance, exitY, above);
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return len < 1.0E-9 ? new double[]{0, 1, 0} : new double[]{dx / len, dy / len, dz / len};
    }

    private SiloPath() { }
}
