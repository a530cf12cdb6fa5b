/*
 * Tests the shoot-down journal end to end. Each test records hits with ShotLog.noteHit against
 * drones tagged with a country, then discards the drone so the hit counts as a downing. It then
 * checks the announcement, the /shotdown listing and stats, and the file saved on stop. Every test
 * starts and ends with /shotdown clear, so entries never carry from one test into another's
 * counts.
 */
package com.example.serveradar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import standin.Host;

/** RADAR-11: the shoot-down journal and /shotdown. */
class ShotLogTest {
    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @BeforeEach
    void clean() {
        // Expecting 1 checks that the clear succeeded for the default test player, so each test
        // begins with an empty journal.
        assertEquals(1, Host.command("/shotdown clear"));
        Host.player().messages.clear();
    }

    @AfterEach
    void after() {
        // Runs even when an assertion failed midway, so a half-finished test leaves no entries
        // behind.
        Host.command("/shotdown clear");
    }

    /**
     * Each caller passes a different z, so drones from one test never share a spot; the country
     * goes under RadarApi.K_COUNTRY, where the journal reads the victim's side.
     */
    static Entity target(String country, double z) {
        Entity e = R.spawn("servearms:recon_drone", R.X + 200.5, 90, z);
        e.getPersistentData().putString(RadarApi.K_COUNTRY, country);
        return e;
    }

    @Test
    void downedTargetBecomesAnEntryAndCounts() {
        Entity e = target("ru", 0.5);
        // Credits the hit to the test player on side "usa" with the turret gun; the victim's side
        // comes from the tag set in target.
        ShotLog.noteHit(e, Host.player().getUUID(), "usa", ShotLog.W_TURRET_GUN);
        // Discarding the hit drone is what turns the pending hit into an entry; five ticks let the
        // journal notice the removal and announce it.
        e.discard();
        Host.tick(5);
        assertTrue(R.said(Host.player(), "Цель сбита: Дрон-разведчик"));
        Host.player().messages.clear();
        assertEquals(1, Host.command("/shotdown 5"));
        assertTrue(R.said(Host.player(), ", зенитная пушка → Дрон-разведчик (Россия)"));
        assertTrue(R.said(Host.player(), "Dev"));
        Host.player().messages.clear();
        // A single entry counts twice: one kill for the shooter's country and one loss for the
        // victim's.
        assertEquals(1, Host.command("/shotdown stats"));
        assertTrue(R.said(Host.player(), "Счёт стран:"));
        assertTrue(R.said(Host.player(), "США: сбито 1, потеряно 0"),
                String.join("\n", R.lines(Host.player())));
        assertTrue(R.said(Host.player(), "Россия: сбито 0, потеряно 1"));
        // Saved under the world on stop.
        ShotLog.stopping(new ServerStoppingEvent(Host.server()));
        assertTrue(Files.exists(Host.server().getWorldPath(LevelResource.ROOT).resolve("serveradar_shotdown.json")));
    }

    /** RADAR-11: a non-operator viewer gets the country-filtered listing; without the economy mod its country
     *  is "*", which sees every entry. Clearing needs permission 2. */
    @Test
    void nonOperatorViewer() {
        Entity e = target("ru", 12.5);
        // A random UUID credits the hit to someone other than the viewer, so the entry can only
        // show through the country filter.
        ShotLog.noteHit(e, java.util.UUID.randomUUID(), "usa", ShotLog.W_MANPAD);
        e.discard();
        Host.tick(5);
        int perm = Host.player().getPermissionLevel();
        try {
            // Level 0 makes the viewer a non-operator, so the listing takes the filtered path with
            // its "your side" header.
            Host.player().setPermissionLevel(0);
            Host.player().messages.clear();
            assertEquals(1, Host.command("/shotdown 5"));
            assertTrue(R.said(Host.player(), "Сбитые с участием вашей стороны (1):"), String.join("\n", R.lines(Host.player())));
            assertTrue(R.said(Host.player(), ", ПЗРК → "));
            // Without permission 2 the clear is refused; its result is not asserted, but the
            // listing must still succeed afterwards.
            Host.command("/shotdown clear");
            assertEquals(1, Host.command("/shotdown 5"));
        } finally {
            // Restored in finally so later tests keep operator rights even when an assertion
            // fails.
            Host.player().setPermissionLevel(perm);
        }
    }

    @Test
    void friendlyLateAndNonAirHitsAreNotCounted() {
        // Same country: an entry marked friendly, but no kills or losses.
        Entity f = target("usa", 4.5);
        ShotLog.noteHit(f, Host.player().getUUID(), "usa", ShotLog.W_MANPAD);
        f.discard();
        // Downed more than 600 ticks after the last hit: forgotten.
        Entity late = target("ru", 8.5);
        // This drone stays alive until after the 610-tick wait, 10 ticks past the 600-tick window
        // since its hit.
        ShotLog.noteHit(late, Host.player().getUUID(), "usa", ShotLog.W_MANPAD);
        // Not an air target: ignored.
        Entity ground = R.spawn("minecraft:item", R.X + 200.5, 64, 12.5);
        // An item entity is not an air target, so its hit and removal leave no entry.
        ShotLog.noteHit(ground, Host.player().getUUID(), "usa", ShotLog.W_MANPAD);
        ground.discard();
        Host.tick(610);
        late.discard();
        Host.tick(5);
        Host.player().messages.clear();
        assertEquals(1, Host.command("/shotdown 50"));
        assertTrue(R.said(Host.player(), "по своим!"));
        Host.player().messages.clear();
        Host.command("/shotdown stats");
        // No line reports losses and the stats say there are no records, so the friendly entry
        // counted neither way.
        assertFalse(R.said(Host.player(), ", потеряно "), String.join("\n", R.lines(Host.player())));
        assertTrue(R.said(Host.player(), "Записей нет"));
    }
}
