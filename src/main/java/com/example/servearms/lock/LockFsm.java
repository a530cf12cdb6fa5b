/*
 * Tracks a lock-on against one target id, driven entirely by the caller. scan() is called for each
 * scan with the aiming flag, the armed flag, the best candidate and the elapsed ticks. tick()
 * counts down the LOST and LAUNCHED holds, and launch() consumes the lock. Progress, miss count
 * and hold counter carry over between these calls, so all three must be driven from the same loop.
 */
package com.example.servearms.lock;

/**
 * Pure lock-on state machine. No world / NBT / timekeeping references;
 * every input is an explicit argument.
 */
public final class LockFsm {

    public enum State {
        /**
         * of() maps a stored int back to a state by returning the first matching code, so codes
         * must stay unique; any unknown code yields IDLE.
         */
        IDLE(0), SEARCH(1), DETECTED(2), TRACKING(3), LOST(4), READY(5), LAUNCHED(6);
        public final int code;

        State(int c) {
            code = c;
        }

        public static State of(int code) {
            for (State s : values())
                if (s.code == code)
                    return s;
            return IDLE;
        }
    }

    public final int lockTicks;   // ticks to reach READY
    public final int missGrace;   // tolerated continuous no-candidate ticks
    public final int lostHold;    // post-loss hold ticks (then auto-clear)
    public final int launchHold;  // post-launch hold ticks (then auto-clear)

    private State state = State.IDLE;
    private int target = -1;
    private int prog;   // lock progress ticks, accumulates by dt
    private int miss;   // continuous ticks without candidate
    private int hold;   // >0 = hold countdown (LOST / LAUNCHED), 0 = none

    public LockFsm(int lockTicks, int missGrace, int lostHold, int launchHold) {
        // A lockTicks of at least 2 keeps fraction() from dividing by zero. A newly acquired
        // target starts at prog 0, so it spends at least one scan in DETECTED before READY.
        this.lockTicks = Math.max(2, lockTicks);
        this.missGrace = Math.max(0, missGrace);
        this.lostHold = Math.max(1, lostHold);
        this.launchHold = Math.max(1, launchHold);
    }

    public State state() {
        return state;
    }

    public int target() {
        return target;
    }

    public int progress() {
        return prog;
    }

    public float fraction() {
        // Example: lockTicks 20 and prog 5 give 0.25.
        return Math.min(1f, (float) prog / lockTicks);
    }

    /** Clear everything back to IDLE. */
    public void reset() {
        state = State.IDLE;
        target = -1;
        prog = 0;
        miss = 0;
        hold = 0;
    }

    /** Advance the post-lost / post-launch hold by one tick; when it runs out, return to SEARCH. */
    public void tick() {
        if (hold > 0) {
            hold--;
            if (hold == 0 && (state == State.LOST || state == State.LAUNCHED)) {
                state = State.SEARCH; // auto-clear, free to restart a lock
            }
        }
    }

    /**
     * One scan. {@code candidate} is the best target id (or -1).
     * READY requires {@code armed}.
     */
    public void scan(boolean aiming, boolean armed, int candidate, int dt) {
        if (!aiming) {
            reset();
            return;
        }
        // The launch hold ends only through tick(), so scans leave everything untouched until
        // tick() drops hold to 0 and the state returns to SEARCH.
        if (state == State.LAUNCHED && hold > 0) {
            return; // ignore rescans while the launch hold runs
        }
        if (candidate < 0) {
            if (target >= 0) {
                // Misses accumulate by dt. Example: missGrace 4 and dt 2 give 2, 4, then 6 > 4, so
                // the third consecutive empty scan goes LOST. Progress is kept during grace, so
                // the same target reappearing resumes where it left off.
                miss += dt;
                if (miss > missGrace) { // continuous no-candidate past grace ⇒ LOST
                    target = -1;
                    prog = 0;
                    miss = 0;
                    state = State.LOST;
                    hold = lostHold;
                } else if (state == State.READY) {
                    state = State.TRACKING; // covered briefly; keep counting to missGrace
                }
                // else: TRACKING/DETECTED keep their state within grace
            } else if (state == State.LOST && hold > 0) {
                // LOST hold already running — don't re-enter SEARCH, let it auto-clear
            } else {
                state = State.SEARCH; // no lock and no candidate
            }
            return;
        }
        miss = 0;
        // Example: lockTicks 20, prog 18 and dt 5 give min(20, 23) = 20, which reaches READY if
        // armed.
        if (candidate == target) {
            prog = Math.min(lockTicks, prog + dt); // accumulate with dt
        } else {
            target = candidate;
            prog = 0; // new target ⇒ restart progress
        }
        if (prog >= lockTicks) {
            state = armed ? State.READY : State.TRACKING; // READY requires armed
        } else {
            // prog is 0 only right after a target switch, or when dt is 0, so DETECTED normally
            // lasts a single scan.
            state = prog <= 0 ? State.DETECTED : State.TRACKING;
        }
        // Any candidate ends a LOST hold early. Without this, tick() would keep counting down a
        // hold that no longer applies.
        hold = 0; // locked OK ⇒ clear any leftover LOST hold
    }

    /** Launch attempt. Returns the target id (READY only), else -1. */
    public int launch() {
        // Only READY yields the target. From any other state, including a repeat call while
        // LAUNCHED, it returns -1 but still clears the lock and restarts the launch hold.
        int t = state == State.READY ? target : -1;
        target = -1;
        prog = 0;
        miss = 0;
        state = State.LAUNCHED; // always enter LAUNCHED
        hold = launchHold;
        return t;
    }

    /** A locked launch is only allowed while READY. */
    public boolean canLockedLaunch() {
        return state == State.READY;
    }
}
