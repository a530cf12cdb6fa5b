/*
 * Flight geometry with no world access: a random direction inside a cone around an axis, used to
 * spread unguided rockets. The sample is uniform over the cone's spherical cap and the result is a
 * unit vector, so callers can scale it to a speed and read angles from it directly.
 */
package com.example.servearms.proj;

/** Геометрия полёта: случайное направление в конусе разброса. */
public final class Flight {
    private Flight() {
    }

    /** Единичный вектор внутри конуса с полууглом {@code halfAngleRad} вокруг {@code axis};
     *  {@code u1}, {@code u2} — равномерные числа [0..1). */
    public static double[] cone(double[] axis, double halfAngleRad, double u1, double u2) {
        double len = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        double ax = axis[0] / len, ay = axis[1] / len, az = axis[2] / len;
        if (halfAngleRad <= 0) {
            return new double[]{ax, ay, az};
        }
        // Uniform over the cap: cos of the deviation runs linearly from 1 to cos(halfAngle).
        double cosT = 1.0 - u1 * (1.0 - Math.cos(halfAngleRad));
        double sinT = Math.sqrt(Math.max(0.0, 1.0 - cosT * cosT));
        double phi = 2.0 * Math.PI * u2;
        // Two unit vectors perpendicular to the axis.
        double px, py, pz;
        if (Math.abs(ay) < 0.9) {
            px = -az; py = 0; pz = ax;
        } else {
            px = 0; py = az; pz = -ay;
        }
        double pl = Math.sqrt(px * px + py * py + pz * pz);
        px /= pl; py /= pl; pz /= pl;
        double qx = ay * pz - az * py, qy = az * px - ax * pz, qz = ax * py - ay * px;
        double c = sinT * Math.cos(phi), s = sinT * Math.sin(phi);
        return new double[]{
                ax * cosT + px * c + qx * s,
                ay * cosT + py * c + qy * s,
                az * cosT + pz * c + qz * s};
    }
}
