/*
 * Builds and chains rigid transforms, each a row-major 3x3 rotation plus a translation, for
 * articulated rigs. node makes an axis-angle rotation placed at a pivot, thenLocal nests a child
 * under its parent, and point and direction map vectors through the result. wheel chains a yaw
 * node with a roll node, and wheelPhase turns distance rolled into a spin angle.
 */
package com.dralevio.aircraft.staged;

/**
 * Pure articulation mathematics for hierarchies of rigid transforms.
 *
 * <p>A node's translation is the pivot expressed in its parent's frame and its rotation is local to that parent.
 * {@link Transform#thenLocal(Transform)} applies the child's local transform first, then the parent.</p>
 */
public final class RigMath {
    private RigMath() {
    }

    public record Transform(double[] rotation, AirframeMechanics.Vec translation) {
        public Transform {
            if (rotation.length != 9) throw new IllegalArgumentException("rotation shape");
            // The constructor clones the array, so later edits to the caller's array do not change
            // this transform.
            rotation = rotation.clone();
            for (double v : rotation) if (!Double.isFinite(v)) throw new IllegalArgumentException("rotation finite");
        }

        /**
         * Multiplies the row-major matrix by v and leaves out the translation, as suits
         * directions.
         */
        public AirframeMechanics.Vec direction(AirframeMechanics.Vec v) {
            return new AirframeMechanics.Vec(
                    rotation[0] * v.x() + rotation[1] * v.y() + rotation[2] * v.z(),
                    rotation[3] * v.x() + rotation[4] * v.y() + rotation[5] * v.z(),
                    rotation[6] * v.x() + rotation[7] * v.y() + rotation[8] * v.z());
        }

        public AirframeMechanics.Vec point(AirframeMechanics.Vec v) {
            return direction(v).add(translation);
        }

        /** Compose this transform with a child transform expressed in this transform's frame. */
        public Transform thenLocal(Transform child) {
            double[] out = new double[9];
            for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) for (int k = 0; k < 3; k++)
                out[r * 3 + c] += rotation[r * 3 + k] * child.rotation[k * 3 + c];
            return new Transform(out, point(child.translation));
        }

        /** Inverse of a rigid transform. */
        public Transform inverse() {
            // Transposing undoes the rotation only when it is orthonormal, as node builds it; the
            // constructor checks only size and finiteness.
            double[] inv = new double[]{
                    rotation[0], rotation[3], rotation[6],
                    rotation[1], rotation[4], rotation[7],
                    rotation[2], rotation[5], rotation[8]
            };
            Transform r = new Transform(inv, new AirframeMechanics.Vec(0,0,0));
            // The inverse translation is the negated back-rotated translation: with identity
            // rotation, (1,0,0) becomes (-1,0,0).
            return new Transform(inv, r.direction(translation).mul(-1.0));
        }
    }

    public static Transform identity() {
        return new Transform(new double[]{1,0,0,0,1,0,0,0,1}, new AirframeMechanics.Vec(0,0,0));
    }

    public static Transform node(AirframeMechanics.Vec pivot, AirframeMechanics.Vec axis, double degrees) {
        if (!Double.isFinite(degrees)) throw new IllegalArgumentException("angle finite");
        AirframeMechanics.Vec a = axis.unit();
        double x = a.x(), y = a.y(), z = a.z();
        double r = Math.toRadians(degrees), c = Math.cos(r), s = Math.sin(r), t = 1 - c;
        // Rodrigues' axis-angle matrix; positive degrees rotate right-handedly about the unit
        // axis.
        double[] m = new double[]{
                c + x*x*t, x*y*t - z*s, x*z*t + y*s,
                y*x*t + z*s, c + y*y*t, y*z*t - x*s,
                z*x*t - y*s, z*y*t + x*s, c + z*z*t
        };
        return new Transform(m, pivot);
    }

    /** Canonical wheel orientation: yaw about +Y, roll about +Z in the yawed frame. */
    public static Transform wheel(AirframeMechanics.Vec pivot, double yawDegrees, double rollDegrees) {
        // Roll composes under yaw, so it turns about the already-yawed Z axis.
        return node(pivot, new AirframeMechanics.Vec(0, 1, 0), yawDegrees)
                .thenLocal(node(new AirframeMechanics.Vec(0,0,0), new AirframeMechanics.Vec(0,0,1), rollDegrees));
    }

    /** Wheel rotation phase in degrees, normalised to [0, 360), after rolling the given distance. */
    public static double wheelPhase(double startDegrees, double travelMeters, double radiusMeters, boolean phase) {
        if (!Double.isFinite(startDegrees) || !Double.isFinite(travelMeters) || !Double.isFinite(radiusMeters) || radiusMeters <= 0) {
            throw new IllegalArgumentException("wheel phase");
        }
        // Phase off returns the start unchanged and does not normalise it.
        if (!phase) return startDegrees;
        // Travel over radius gives radians rolled, subtracted from the start; start 10, travel 1,
        // radius 0.5 gives about -104.59, and the sign-keeping % needs the +360 that follows,
        // giving about 255.41.
        double p = (startDegrees - Math.toDegrees(travelMeters / radiusMeters)) % 360.0;
        return p < 0 ? p + 360.0 : p;
    }
}
