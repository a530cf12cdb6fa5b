package com.example.servearms.proj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.example.servearms.lock.LockFsm;
import com.example.servearms.lock.LockFsm.State;
import com.example.servearms.lock.ReloadFsm;
import com.example.servearms.lock.ReloadFsm.Phase;

/** The seeker's lock-on states and the reload phases sent to the client. */
class LockAndReloadTest {
    @Test
    void lockNeedsAimTimeAndArmingAndHoldsAfterLossOrLaunch() {
        LockFsm f = new LockFsm(10, 4, 3, 5);
        f.scan(true, true, -1, 1);
        assertEquals(State.SEARCH, f.state());
        f.scan(true, true, 7, 1);
        assertEquals(State.DETECTED, f.state());
        f.scan(true, false, 7, 10);
        assertEquals(State.TRACKING, f.state(), "READY only when armed");
        f.scan(true, true, 7, 1);
        assertEquals(State.READY, f.state());
        f.scan(true, true, -1, 2);
        assertEquals(State.TRACKING, f.state(), "briefly covered");
        f.scan(true, true, -1, 3);
        assertEquals(State.LOST, f.state());
        f.scan(true, true, -1, 1);
        assertEquals(State.LOST, f.state());
        for (int i = 0; i < 3; i++) f.tick();
        assertEquals(State.SEARCH, f.state());

        f.scan(true, true, 9, 10);
        assertEquals(State.DETECTED, f.state(), "a new target restarts the progress");
        f.scan(true, true, 9, 10);
        assertTrue(f.canLockedLaunch());
        assertEquals(9, f.launch());
        f.scan(true, true, 9, 10);
        assertEquals(State.LAUNCHED, f.state(), "rescans wait for the launch hold");
        for (int i = 0; i < 5; i++) f.tick();
        assertEquals(State.SEARCH, f.state());
        assertEquals(-1, f.launch(), "an unlocked launch carries no target");
        f.scan(false, true, 9, 1);
        assertEquals(State.IDLE, f.state());
    }

    @Test
    void reloadPhasesByElapsedTime() {
        assertEquals(Phase.BEGIN, ReloadFsm.phaseAt(0, 20, 40));
        assertEquals(Phase.BEGIN, ReloadFsm.phaseAt(7, 20, 40));
        assertEquals(Phase.PROCESS, ReloadFsm.phaseAt(8, 20, 40));
        assertEquals(Phase.END, ReloadFsm.phaseAt(20, 20, 40));
        assertEquals(Phase.IDLE, ReloadFsm.phaseAt(40, 20, 40));
        assertEquals(Phase.BEGIN, ReloadFsm.phaseAt(0, 1, 2), "beginEnd is at least one tick");
    }
}
