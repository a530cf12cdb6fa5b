/*
 * Tracks a hatch position counted in ticks from 0 (closed) to duration (open), moving one step per
 * tick toward whichever side is wanted; a hold timer can force it to keep opening.
 */
package com.example.servearms.ballistic;

public final class HatchMotion {

    private final int duration;
    private int position;
    private int hold;
    private boolean opening;

    public HatchMotion(int duration) {
        this.duration = Math.max(1, duration);
    }

    /**
     * The hold is checked before it is decremented, so holdOpen(3) keeps the hatch opening for
     * three ticks even with wantOpen false.
     */
    public void tick(boolean wantOpen) {
        opening = wantOpen || hold > 0;
        if (hold > 0) hold--;
        if (opening) {
            if (position < duration) position++;
        } else if (position > 0) {
            position--;
        }
    }

    /**
     * Never shortens an existing hold; negative values count as 0.
     */
    public void holdOpen(int ticks) {
        hold = Math.max(hold, Math.max(0, ticks));
    }

    public boolean fullyOpen() { return position == duration; }
    public boolean fullyClosed() { return position == 0; }
    public boolean opening() { return opening; }
    public int position() { return position; }
    public int duration() { return duration; }

    /**
     * Extrapolates up to 10 ticks in the current direction, then clamps to [0, 1]; for example
     * duration 20, position 10, opening, partialTicks 0.5 gives 0.525.
     */
    public float fraction(double partialTicks) {
        double ahead = opening ? 1 : -1;
        double pos = position + Math.max(0, Math.min(10, partialTicks)) * ahead;
        return (float) Math.max(0, Math.min(1, pos / duration));
    }

    /**
     * Overwrites the state, clamping the position and clearing any hold.
     */
    public void apply(int syncedPosition, boolean openingDir) {
        position = Math.max(0, Math.min(duration, syncedPosition));
        opening = openingDir;
        hold = 0;
    }

    public void reset() {
        position = 0;
        opening = false;
        hold = 0;
    }
}
