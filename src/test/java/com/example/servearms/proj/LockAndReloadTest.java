/*
 * Drives the seeker's lock state machine and the reload phase function with fixed numbers, then
 * runs a real reload through the game loop. LockFsm is fed scan calls carrying whether it may
 * search, whether it is armed, a target id (-1 for none) and a tick count, plus tick calls for its
 * timed holds. The last test watches the client's reload phase field tick by tick while a gun
 * reloads.
 */
package com.example.servearms.proj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.example.servearms.lock.LockFsm;
import com.example.servearms.lock.LockFsm.State;
import com.example.servearms.lock.ReloadFsm;
import com.example.servearms.lock.ReloadFsm.Phase;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import standin.Host;

/** The seeker's lock-on states and the reload phases sent to the client. */
class LockAndReloadTest {
    @Test
    void lockNeedsAimTimeAndArmingAndHoldsAfterLossOrLaunch() {
        // It is built with 10, 4, 3 and 5. Below, the aim reaches READY after 1 + 10 ticks, a loss
        // of 2 then 3 ticks turns into LOST, LOST lasts 3 ticks, and the launch hold lasts 5
        // ticks.
        LockFsm f = new LockFsm(10, 4, 3, 5);
        f.scan(true, true, -1, 1);
        assertEquals(State.SEARCH, f.state());
        f.scan(true, true, 7, 1);
        assertEquals(State.DETECTED, f.state());
        // Aim time has built up, but unarmed the state stops at TRACKING. The next armed scan of
        // the same target goes to READY.
        f.scan(true, false, 7, 10);
        assertEquals(State.TRACKING, f.state(), "READY only when armed");
        f.scan(true, true, 7, 1);
        assertEquals(State.READY, f.state());
        // A short loss drops READY to TRACKING, and a further loss pushes it to LOST. Scans
        // without a target during LOST change nothing; only ticks end it.
        f.scan(true, true, -1, 2);
        assertEquals(State.TRACKING, f.state(), "briefly covered");
        f.scan(true, true, -1, 3);
        assertEquals(State.LOST, f.state());
        f.scan(true, true, -1, 1);
        assertEquals(State.LOST, f.state());
        for (int i = 0; i < 3; i++) f.tick();
        assertEquals(State.SEARCH, f.state());

        // The first scan of target 9 only detects even with 10 ticks, because a new target
        // restarts aim progress. The second scan locks it.
        f.scan(true, true, 9, 10);
        assertEquals(State.DETECTED, f.state(), "a new target restarts the progress");
        f.scan(true, true, 9, 10);
        assertTrue(f.canLockedLaunch());
        // Launching while locked returns the locked target id and enters LAUNCHED. Scans are then
        // ignored until the hold's five ticks are over.
        assertEquals(9, f.launch());
        f.scan(true, true, 9, 10);
        assertEquals(State.LAUNCHED, f.state(), "rescans wait for the launch hold");
        for (int i = 0; i < 5; i++) f.tick();
        assertEquals(State.SEARCH, f.state());
        assertEquals(-1, f.launch(), "an unlocked launch carries no target");
        // With searching off, the machine goes to IDLE whatever the target.
        f.scan(false, true, 9, 1);
        assertEquals(State.IDLE, f.state());
    }

    @Test
    void reloadPhasesByElapsedTime() {
        // With 20 and 40, elapsed times 0 to 7 give BEGIN, 8 to 19 give PROCESS, 20 to 39 give
        // END, and 40 gives IDLE.
        assertEquals(Phase.BEGIN, ReloadFsm.phaseAt(0, 20, 40));
        assertEquals(Phase.BEGIN, ReloadFsm.phaseAt(7, 20, 40));
        assertEquals(Phase.PROCESS, ReloadFsm.phaseAt(8, 20, 40));
        assertEquals(Phase.END, ReloadFsm.phaseAt(20, 20, 40));
        assertEquals(Phase.IDLE, ReloadFsm.phaseAt(40, 20, 40));
        // Even with a total of 2, elapsed 0 still gives BEGIN.
        assertEquals(Phase.BEGIN, ReloadFsm.phaseAt(0, 1, 2), "beginEnd is at least one tick");
    }

    /** PROJ-13: a running reload sends each phase to the client, then phase 0 at its end. */
    @Test
    void reloadPhasesReachTheClient() throws ReflectiveOperationException {
        Host.boot();
        // A static int field of the client animation class, read through reflection because it is
        // private.
        java.lang.reflect.Field phase = Class.forName("com.example.servearms.ClientAnim").getDeclaredField("reloadPhase");
        phase.setAccessible(true);
        ItemStack gun = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("servearms:ru_ak74")));
        try {
            Host.player().moveTo(30600.5, 64, 40.5, 0f, 0f);
            Host.player().setItemInHand(InteractionHand.MAIN_HAND, gun);
            // The gun is held for 30 ticks before any ammo is added.
            Host.tick(30);
            Host.player().getInventory().add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("servearms:ammo_545")), 40));
            Host.pressKey("key.servearms.reload");
            // The set keeps each distinct phase code in the order it was first seen. Repeats over
            // 200 ticks therefore leave one entry per phase, and the expected list checks both
            // which phases occur and their order.
            Set<Integer> seen = new LinkedHashSet<>();
            for (int i = 0; i < 200; i++) {
                Host.tick(1);
                seen.add(phase.getInt(null));
            }
            assertEquals(List.of(Phase.BEGIN.code, Phase.PROCESS.code, Phase.END.code, Phase.IDLE.code), List.copyOf(seen));
        } finally {
            // Clearing the inventory keeps the 40 rounds and the gun out of later tests.
            Host.player().getInventory().clearContent();
            Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
        }
    }
}
