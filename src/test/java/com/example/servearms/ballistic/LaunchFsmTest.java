/*
 * Checks the launch state machine against fixed counts and ordinals of its enums, then drives it
 * through a full sequence and through refusals, resets and timeouts. Each test builds a LaunchFsm
 * from a Timing, feeds it a Ctx of eight flags through tick and act, and reads its state, fault,
 * progress and snapshot. The first test also copies a snapshot into a second machine that has
 * different timing, to show the snapshot's values win over that timing.
 */
package com.example.servearms.ballistic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.example.servearms.ballistic.LaunchFsm.Act;
import com.example.servearms.ballistic.LaunchFsm.Ctx;
import com.example.servearms.ballistic.LaunchFsm.Event;
import com.example.servearms.ballistic.LaunchFsm.Reason;
import com.example.servearms.ballistic.LaunchFsm.State;

/** The launch state machine: the order the client reads, the timed sequence, refusals and resets. */
class LaunchFsmTest {
    /**
     * Seven conditions hold and the eighth flag is false. A true eighth flag is what blocks with
     * COOLDOWN, so the default here is the ready case.
     */
    static final Ctx OK = new Ctx(true, true, true, true, true, true, true, false);

    /**
     * Returns OK with one flag flipped. For indexes 0 to 6 that flag becomes false; for index 7 it
     * becomes true, so without(7) adds the cooldown. The asserts below map indexes 0 to 6 to
     * DISABLED, NO_POWER, NO_MISSILE, DAMAGED, NO_OPERATOR, NO_RIGHTS and TARGET_INVALID or
     * NO_TARGET.
     */
    static Ctx without(int i) {
        boolean[] b = {true, true, true, true, true, true, true, false};
        b[i] = i == 7;
        return new Ctx(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7]);
    }

    /**
     * Calls tick n times with every condition holding and ignores the events returned.
     */
    static void run(LaunchFsm f, int n) {
        for (int i = 0; i < n; i++) f.tick(OK);
    }

    @Test
    void fullSequenceInTheOrderTheClientReads() {
        // These counts and ordinals are the numbers the client reads, so reordering or adding enum
        // constants breaks this test.
        assertEquals(14, State.values().length);
        assertEquals(8, Act.values().length);
        assertEquals(13, State.LAUNCHED.ordinal());
        assertEquals(11, State.READY.ordinal());
        assertEquals("DISABLED", Reason.values()[13].name());
        assertEquals("CONFIRM_TIMEOUT", Reason.values()[11].name());

        LaunchFsm f = new LaunchFsm(new LaunchFsm.Timing(2, 3, 2, 2, 2, 4, 5));
        assertEquals(Event.STEP_DONE, f.tick(OK));
        assertEquals(1, f.state().ordinal());
        assertEquals(Reason.NONE, f.act(Act.SET_TARGET, OK));
        assertEquals(State.TARGETED, f.state());
        // Setting a target while already in TARGETED is accepted.
        assertEquals(Reason.NONE, f.act(Act.SET_TARGET, OK), "a new target in state 2");
        // acts holds indexes into Act.values(). after holds the state ordinal each act reaches
        // once its ticks have run, and ticks holds how many ticks that takes. For example, act 3
        // runs 3 ticks and ends in state 6.
        int[] acts = {2, 3, 4, 5};
        int[] after = {4, 6, 8, 11};
        int[] ticks = {2, 3, 2, 4};
        for (int i = 0; i < acts.length; i++) {
            assertEquals(Reason.NONE, f.act(Act.values()[acts[i]], OK));
            assertTrue(f.busy());
            // While a timed step runs, any further act is refused with BUSY.
            assertEquals(Reason.BUSY, f.act(Act.CONFIRM, OK));
            run(f, ticks[i]);
            assertEquals(after[i], f.state().ordinal(), "after act " + acts[i]);
        }
        assertTrue(f.hatchOpen() && f.erected() && !f.busy());
        // Once READY is reached, stepTotal reports 5, the last Timing value. This matches the
        // confirm window that the second test sees run out.
        assertEquals(5, f.stepTotal());
        assertEquals(Reason.NONE, f.act(Act.CONFIRM, OK));
        assertEquals(State.COUNTDOWN, f.state());
        // The tick after CONFIRM yields no event; progress 0 and remaining 4 show a countdown of 4
        // steps. Three more ticks and then a fifth tick in all produce LAUNCH.
        assertEquals(Event.NONE, f.tick(OK));
        assertEquals(0, f.progress(), "the caller sees the countdown's first tick at 0");
        assertEquals(4, f.remaining());
        int[] snap = f.snapshot();
        run(f, 3);
        assertEquals(Event.LAUNCH, f.tick(OK));
        assertEquals(State.LAUNCHED, f.state());

        // This timing differs on purpose. After applySnapshot, stepTotal is 4 from the snapshot
        // rather than anything this Timing would give.
        LaunchFsm client = new LaunchFsm(new LaunchFsm.Timing(1, 1, 1, 1, 1, 1, 20));
        client.applySnapshot(snap);
        assertEquals(State.COUNTDOWN, client.state());
        assertEquals(4, client.stepTotal(), "the server's step length");
        // Restoring from an empty array puts the machine back to OFFLINE.
        client.restore(new int[0]);
        assertEquals(State.OFFLINE, client.state());
    }

    @Test
    void refusalsResetsAndTimeouts() {
        LaunchFsm f = new LaunchFsm(new LaunchFsm.Timing(2, 2, 2, 2, 2, 2, 3));
        // With no power the first tick does nothing and the machine stays OFFLINE.
        assertEquals(Event.NONE, f.tick(without(1)));
        assertEquals(State.OFFLINE, f.state());
        assertEquals(Reason.NO_POWER, LaunchFsm.block(without(1)));
        assertEquals(Reason.COOLDOWN, LaunchFsm.block(without(7)));
        // The static block check covers pad-level conditions only. A missing missile or target
        // reaches NONE there and is refused later by act.
        assertEquals(Reason.NONE, LaunchFsm.block(without(2)), "the pad blocks nothing for a missing missile");
        assertEquals(Reason.NONE, LaunchFsm.block(without(6)));
        f.tick(OK);
        // In IDLE, OPEN_HATCH is the wrong act, so the first refusal is WRONG_STATE rather than
        // any missing condition.
        assertEquals(Reason.WRONG_STATE, f.act(Act.OPEN_HATCH, OK));
        assertEquals(Reason.TARGET_INVALID, f.act(Act.SET_TARGET, without(6)));
        assertEquals(Reason.NO_RIGHTS, f.act(Act.SET_TARGET, without(5)));
        // A disabled pad refuses SET_TARGET with DISABLED.
        assertEquals(Reason.DISABLED, f.act(Act.SET_TARGET, without(0)));
        assertEquals(Reason.NONE, f.act(Act.SET_TARGET, OK));
        assertEquals(Reason.NO_MISSILE, f.act(Act.OPEN_HATCH, without(2)));
        assertEquals(Reason.NO_OPERATOR, f.act(Act.OPEN_HATCH, without(4)));
        assertEquals(Reason.NO_TARGET, f.act(Act.OPEN_HATCH, without(6)));
        assertEquals(Reason.NONE, f.act(Act.CLEAR_TARGET, OK));
        assertEquals(State.IDLE, f.state());

        // a condition lost mid-sequence resets with its reason
        f.act(Act.SET_TARGET, OK);
        f.act(Act.OPEN_HATCH, OK);
        // Losing a flag during a timed step resets on the next tick. The lost flag's reason is
        // kept in lastFault, and the machine goes back to OFFLINE.
        assertEquals(Event.RESET, f.tick(without(3)));
        assertEquals(Reason.DAMAGED, f.lastFault());
        assertEquals(State.OFFLINE, f.state());

        // abort goes back to the target, the confirm window runs out
        f.tick(OK);
        f.act(Act.SET_TARGET, OK);
        f.act(Act.OPEN_HATCH, OK);
        // ABORT is accepted mid-step. It drops back to TARGETED with the hatch closed and records
        // ABORTED as the fault.
        assertEquals(Reason.NONE, f.act(Act.ABORT, OK));
        assertEquals(State.TARGETED, f.state());
        assertEquals(Reason.ABORTED, f.lastFault());
        assertFalse(f.hatchOpen());
        f.act(Act.OPEN_HATCH, OK);
        run(f, 2);
        f.act(Act.ERECT, OK);
        run(f, 2);
        f.act(Act.FUEL, OK);
        run(f, 2);
        f.act(Act.GUIDANCE, OK);
        run(f, 4);
        assertEquals(State.READY, f.state());
        // The confirm window here is 3. Two idle ticks leave READY in place, and the third resets
        // with CONFIRM_TIMEOUT.
        run(f, 2);
        assertEquals(Event.RESET, f.tick(OK));
        assertEquals(Reason.CONFIRM_TIMEOUT, f.lastFault());
        // The snapshot has four entries. After this reset the first three are zero and the last is
        // the fault's ordinal.
        assertArrayEquals(new int[] {0, 0, 0, Reason.CONFIRM_TIMEOUT.ordinal()}, f.snapshot());
    }
}
