/*
 * Turns a flight's raw facts into the alert payload players see, and decides which countdown
 * stages are due, using only primitives and strings. build hides the sector and the source unless
 * the launch was detected, and it rounds the impact position and the ETA. due and launchStage both
 * work from the index of the last stage already sent, where -1 means only the launch alert is
 * pending. Callers must therefore keep that index between calls.
 */
package com.example.servearms.ballistic;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure alert planner for public launch alerting.
 *
 * When a missile is launched, every player in range (and/or the friendly country) gets an
 * on-screen alert: title + subtitle, a siren, and a chat line with the incoming SECTOR, the
 * protected ZONE, the estimated time, and — when revealed and the launch was detected — the
 * SOURCE country.
 *
 * Fog of war is preserved structurally: the source is carried in the alert ONLY when
 * {@link AlertPlan.Info#sourceKnown()} is true (revealSource config on AND the launch was
 * actually detected). Otherwise the source is left empty.
 *
 * No Minecraft types — only primitives.
 */
public final class AlertPlan {
    private AlertPlan() {}

    /**
     * Everything a player's alert carries. Every field is well-formed regardless of detection
     * so serialization is uniform; fog-of-war is enforced by {@link #build}'s gate on the
     * source/sector, not by omitting fields.
     */
    public record Info(
            boolean launchDetected,
            String sourceCountry,   // empty unless sourceKnown
            String sector,          // "" when undetected
            long zoneX, long zoneZ, // rounded impact position
            int zoneRadius,
            int etaSeconds,         // rounded ETA
            int defendersReady,
            boolean sourceKnown) {
    }

    /**
     * Build the alert payload, enforcing the fog-of-war + rounding rules.
     *
     * @param detected      was the launch detected?
     * @param revealSource  config: show the real source country
     * @param tx,tz         exact impact position (used for detected sector + zone rounding)
     * @param sx,sz         exact launch position (used for the detected sector)
     * @param roundTo       coordinate grid (hides exact impact tile)
     * @param etaTicks      remaining flight in ticks
     * @param etaRound      ETA rounding step (seconds)
     */
    public static Info build(boolean detected, String sourceCountry, boolean revealSource,
            double tx, double tz, double sx, double sz, int roundTo, int etaTicks, int etaRound,
            int defendersReady) {
        // The sector comes from the vector pointing from the impact back toward the launch point,
        // and an undetected launch always gets an empty sector.
        String sector = detected ? BalMath.sector(sx - tx, sz - tz) : "";
        // All four conditions must hold, so a null or empty country never counts as known, even
        // when the launch was detected and revealSource is on.
        boolean sourceKnown = detected && revealSource && sourceCountry != null && !sourceCountry.isEmpty();
        // Ticks become seconds at 20 per second, so 1234 ticks is 61.7 s before rounding. The step
        // is raised to at least 1, and a negative result is clamped to 0.
        int eta = (int) Math.max(0L, BalMath.roundTo(etaTicks / 20.0, Math.max(1, etaRound)));
        // The zone radius equals the grid size, raised to 1 when roundTo is zero or negative.
        return new Info(detected, sourceKnown ? sourceCountry : "", sector,
                BalMath.roundTo(tx, roundTo), BalMath.roundTo(tz, roundTo),
                Math.max(roundTo, 1), eta, defendersReady, sourceKnown);
    }

    /**
     * Which arming-stage indices are now due? Stages are descending remaining-times (e.g.
     * 120s, 60s, 30s): we fire every stage whose threshold is &gt;= remaining and whose index
     * is past the last one already sent.
     *
     * @param stagesSec  descending thresholds (e.g. {120,60,30})
     * @param remSec     seconds remaining
     * @param lastSent   highest stage index already sent (or -1)
     * @return stage indices to fire now, in ascending order (may be empty)
     */
    public static List<Integer> due(int[] stagesSec, int remSec, int lastSent) {
        List<Integer> out = new ArrayList<>();
        // Starting at lastSent + 1 skips stages already announced. When lastSent is at or past the
        // last index, the list comes back empty.
        for (int i = lastSent + 1; i < stagesSec.length; i++) {
            // With stages {120,60,30}, remSec 50 and lastSent -1, the result is [0, 1]. A later
            // call with lastSent 1 and remSec 25 gives [2], so several stages can fire at once
            // when time jumps past them.
            if (remSec <= stagesSec[i]) {
                out.add(i);
            }
        }
        return out;
    }

    /** True while no stage has been sent yet, i.e. the launch alert is still due. */
    public static boolean launchStage(int lastSent) {
        return lastSent < 0;
    }
}
