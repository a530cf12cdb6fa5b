/*
 * Counts one reload from construction. The caller calls tick() once per game tick until it reports
 * the one-shot feed and then finishes, or stops it early with cancel(). elapsed, fed, done,
 * cancelled and why are the only mutable state. Once done or cancelled, tick() and cancel() do
 * nothing and phase() reports IDLE. phaseAt() derives the same boundaries from plain numbers
 * without needing an instance.
 */
package com.example.servearms.lock;

/**
 * Pure reload state machine: no world / NBT / timekeeping references,
 * every input explicit. Each tick() advances exactly one tick.
 *
 * Timeline, total() ticks:
 *   [0, beginEnd)      BEGIN
 *   [beginEnd, feed)   PROCESS
 *   elapsed >= feed    feed event (one-shot, reported by tick())
 *   [feed, total)      END
 *
 * Clamping:
 *   total    = max(2, requested total)
 *   feed     = clamp(requested feed, 1, total-1)
 *   beginEnd = max(1, round(feed*0.4))
 */
public final class ReloadFsm {

    public enum Phase {
        IDLE(0), BEGIN(1), PROCESS(2), END(3);

        public final int code;

        Phase(int c) {
            code = c;
        }

        public static Phase of(int code) {
            for (Phase p : values())
                if (p.code == code)
                    return p;
            return IDLE;
        }
    }

    /**
     * The reason is only recorded for cancelReason(); nothing in this class behaves differently
     * per reason.
     */
    public enum Cancel { SWITCH_ITEM, DEATH, LOGOUT, DIMENSION, NO_AMMO, MANUAL }

    private final int feed;
    private final int total;
    private final int beginEnd;
    private int elapsed;
    private boolean fed;
    private boolean done;      // elapsed >= total
    private boolean cancelled; // mutually exclusive with done (see cancel())
    private Cancel why;

    /**
     * Stateless phase lookup: phase for {@code elapsed} ticks into a
     * reload with the given feed point and total length.
     */
    public static Phase phaseAt(int elapsed, int feed, int total) {
        if (elapsed >= total)
            return Phase.IDLE;
        // Example with feed 10: round(4.0) = 4, so BEGIN covers 0..3, PROCESS covers 4..9, and END
        // runs from 10 to total-1. With feed 1, round(0.4) = 0 is raised to 1, so PROCESS is
        // empty.
        int beginEnd = Math.max(1, Math.round(feed * 0.4f));
        if (elapsed < beginEnd)
            return Phase.BEGIN;
        if (elapsed < feed)
            return Phase.PROCESS;
        return Phase.END;
    }

    public ReloadFsm(int feedAt, int total) {
        this.total = Math.max(2, total);
        // Clamping keeps feed strictly before total, so the feed event fires on an earlier tick
        // than the one that sets done. Example: feedAt 0 and total 1 become total 2 and feed 1.
        this.feed = Math.min(this.total - 1, Math.max(1, feedAt));
        this.beginEnd = Math.max(1, Math.round(this.feed * 0.4f));
    }

    public Phase phase() {
        return (done || cancelled) ? Phase.IDLE : phaseAt(elapsed, feed, total);
    }

    /** Neither done nor cancelled. */
    public boolean active() {
        return !done && !cancelled;
    }

    /** Firing is allowed only when no reload is active. */
    public boolean canFire() {
        // Also true after a cancel, not only after completion.
        return !active();
    }

    public int elapsed() {
        return elapsed;
    }

    public int total() {
        return total;
    }

    public boolean cancelled() {
        return cancelled;
    }

    public Cancel cancelReason() {
        return why;
    }

    /** Whether the feed point has been reached. */
    public boolean fed() {
        return fed;
    }

    /** Advance exactly one tick; returns true iff feed arrived this tick. */
    public boolean tick() {
        if (!active())
            return false;
        // Incrementing before comparing means the first tick() sees elapsed 1, so a feed of 1 is
        // reported on the very first call.
        elapsed++;
        var feedNow = false;
        if (!fed && elapsed >= feed) {
            fed = true;
            feedNow = true;
        }
        if (elapsed >= total)
            done = true;
        return feedNow;
    }

    /** No-op unless active(). */
    public void cancel(Cancel reason) {
        if (!active())
            return;
        // Returning early when already inactive keeps done and cancelled exclusive, and the first
        // reason sticks.
        cancelled = true;
        why = reason;
    }
}
