/*
 * Computes camera angles relative to an aircraft from its pitch and roll, with every angle wrapped
 * into [-180, 180) through PitchTarget.wrap. upsideDown and yawSign flip the yaw contribution once
 * the nose passes vertical. rollWeight scales the hull's bank inside cameraRoll. The class holds
 * no state.
 */
package com.example.serveflight.client;

/**
 * Pure math for aircraft-relative camera follow.
 *
 * <p>Once the pitch passes 90° either way the view is upside-down, and the yaw
 * contribution is inverted. The camera banks by {@link #cameraRoll(float, float) cameraRoll} =
 * {@code hullRoll × rollWeight(pitch)}, rising smoothly to the plane's full bank
 * through a near-vertical climb or dive.</p>
 */
public final class CameraFollow {
    /** Bank starts compositing at this |pitch|… */
    public static final float ROLL_FROM = 60f;
    /** …and has fully rotated the camera to the plane's bank by here. */
    public static final float ROLL_FULL = 90f;

    private CameraFollow() {}

    /** Wrap into [-180, +180). */
    public static float wrap(float a) {
        return PitchTarget.wrap(a);
    }

    /** Target pitch plus the pending change, wrapped. */
    public static float pitch(float target, float pending) {
        return wrap(target + pending);
    }

    /** True once the aircraft's nose has passed over backwards (view is upside-down). */
    public static boolean upsideDown(float pitch) {
        // The comparison is strict: exactly ±90 still counts as upright, while 91 or a wrapped
        // -180 counts as upside-down.
        return Math.abs(wrap(pitch)) > 90f;
    }

    /** -1 upside-down, +1 upright. Multiplies the plane-relative yaw contribution. */
    public static float yawSign(float pitch) {
        return upsideDown(pitch) ? -1f : 1f;
    }

    /**
     * Smoothstep 0→1 as |pitch| climbs {@link #ROLL_FROM}→{@link #ROLL_FULL} degrees:
     * how strongly the camera follows the plane's roll at this pitch.
     */
    public static float rollWeight(float pitch) {
        float a = Math.abs(wrap(pitch));
        if (a <= ROLL_FROM) return 0f;
        if (a >= ROLL_FULL) return 1f;
        // Example: |pitch| 75 gives t = 0.5 and a weight of 0.5 × 0.5 × 2 = 0.5; the curve is flat
        // at both ends, so the bank fades in without a jump.
        float t = (a - ROLL_FROM) / (ROLL_FULL - ROLL_FROM);
        return t * t * (3f - 2f * t);
    }

    /** Camera bank: hull roll faded in by {@link #rollWeight} for the current pitch. */
    public static float cameraRoll(float pitch, float hullRoll) {
        // A hull roll of 40 at pitch 75 gives a camera roll of 20 and at pitch 45 gives 0; a hull
        // roll of 400 is first wrapped to 40.
        return wrap(hullRoll) * rollWeight(pitch);
    }

    /** Pitch with the given offset added, wrapped. */
    public static float withOffset(float pitch, float offset) {
        return wrap(pitch + offset);
    }
}
