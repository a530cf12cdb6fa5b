/*
 * Holds one wrapped pitch angle and measures the shortest signed error from another pitch to it.
 */
package com.example.serveflight.client;

/**
 * Pitch target kept wrapped into [-180, 180).
 */
public final class PitchTarget {
    private float pitch;

    public float get() {
        return pitch;
    }

    public void set(float p) {
        pitch = wrap(p);
    }

    public void add(float delta) {
        pitch = wrap(pitch + delta);
    }

    /** Short way-around difference between the target and the plane's pitch. */
    public float error(float planePitch) {
        return wrap(pitch - planePitch);
    }

    /** Target pitch clamped to [-90, 90] for the player. */
    public float playerPitch() {
        // A wrapped target of 120 reports 90 here.
        return Math.max(-90f, Math.min(90f, pitch));
    }

    /** Wrap into [-180, 180). */
    public static float wrap(float d) {
        // Java's remainder keeps the sign of its input, so 190 becomes -170, -190 becomes 170 and
        // 540 becomes -180.
        float r = d % 360f;
        if (r >= 180f) r -= 360f;
        if (r < -180f) r += 360f;
        return r;
    }
}
