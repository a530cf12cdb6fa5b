/*
 * Stateless rules for whether a defender may engage an incoming missile and with what odds.
 * eligible checks the conditions in a fixed order and returns the first that fails. The two chance
 * overloads turn flight phase and geometry into a probability, and roll and targetsReal compare a
 * random number supplied by the caller.
 */
package com.example.servearms.ballistic;

public final class InterceptRules {

    private InterceptRules() {}

    public enum Reason {
        NONE, NOT_DETECTED, NO_CAPABILITY, OUT_OF_ZONE, WRONG_PHASE, TOO_LATE, REACTION, INOPERABLE,
        NO_AMMO, COOLDOWN, ALREADY_ENGAGED
    }

    public record Defender(
            boolean operational,
            boolean longRange,
            boolean detects,
            int missiles,
            boolean ready,
            double horizDist,
            double zoneRadius,
            long seenFor,
            boolean engaged
    ) {}

    public record Rules(long minReactionTicks, long minRemainingTicks, double minTau, double maxTau) {}

    /**
     * Order decides the reported reason: a defender that is both undetecting and out of ammo
     * reports NOT_DETECTED. The tau window is inclusive at both ends.
     */
    public static Reason eligible(Defender defender, Rules rules, double tau, long remaining) {
        if (!defender.operational) return Reason.INOPERABLE;
        if (!defender.longRange) return Reason.NO_CAPABILITY;
        if (defender.engaged) return Reason.ALREADY_ENGAGED;
        if (!defender.detects) return Reason.NOT_DETECTED;
        if (defender.missiles <= 0) return Reason.NO_AMMO;
        if (!defender.ready) return Reason.COOLDOWN;
        if (tau < rules.minTau || tau > rules.maxTau) return Reason.WRONG_PHASE;
        if (defender.horizDist > defender.zoneRadius) return Reason.OUT_OF_ZONE;
        if (defender.seenFor < rules.minReactionTicks) return Reason.REACTION;
        if (remaining < rules.minRemainingTicks) return Reason.TOO_LATE;
        return Reason.NONE;
    }

    /**
     * Late flight (tau over 0.72) scales by 0.8, and distance to the zone edge costs up to 35%;
     * base 0.6, tau 0.8, half radius gives 0.6 × 0.8 × 0.825 = 0.396.
     */
    public static double chance(double base, double tau, double horizDist, double zoneRadius) {
        double tauPenalty = tau > 0.72 ? 0.8 : 1.0;
        double edgePenalty = zoneRadius <= 0 ? 1.0 : 1.0 - 0.35 * Math.min(1.0, horizDist / zoneRadius);
        return Math.max(0, Math.min(1, base * tauPenalty * edgePenalty));
    }

    public record Tuning(double base, double radarBonus, double maxChance, double lateFactor,
                         double edgePenalty, double maneuverFactor, double maneuverFrom,
                         double maneuverTo) {
        public static Tuning defaults() {
            return new Tuning(0.60, 0.10, 0.85, 0.90, 0.20, 0.70, 0.35, 0.75);
        }
    }

    /**
     * The base rises per radar and is capped at maxChance: with the defaults and 2 radars,
     * min(0.85, 0.8) = 0.8. extra is added after the multiplication, then the result is clamped to
     * [0, 1].
     */
    public static double chance(Tuning tuning, double tau, double horizDist, double zoneRadius,
                                int radars, boolean maneuvering, double extra) {
        double base = Math.min(tuning.maxChance, tuning.base + tuning.radarBonus * Math.max(0, radars));
        double tauFactor = tau > 0.72 ? tuning.lateFactor : 1.0;
        double geom = zoneRadius <= 0 ? 1.0 : 1.0 - tuning.edgePenalty * Math.min(1.0, horizDist / zoneRadius);
        double man = maneuvering && tau >= tuning.maneuverFrom && tau <= tuning.maneuverTo
                ? tuning.maneuverFactor : 1.0;
        return Math.max(0, Math.min(1, base * tauFactor * geom * man + extra));
    }

    public static boolean maneuverActive(Tuning tuning, double tau) {
        return tau >= tuning.maneuverFrom && tau <= tuning.maneuverTo;
    }

    /**
     * True with probability real / (decoys + real), with real counted as at least 1; 3 decoys and
     * 1 real means rnd < 0.25.
     */
    public static boolean targetsReal(int decoys, int real, double rnd) {
        int total = Math.max(0, decoys) + Math.max(1, real);
        return rnd < (double) Math.max(1, real) / total;
    }

    public static boolean roll(double chance, double rnd) {
        return rnd < chance;
    }

    /**
     * Speed is floored at 0.5 blocks per tick and the result is at least 8; 100 blocks at speed 4
     * gives 25 ticks.
     */
    public static int travelTicks(double horizDist, double samSpeed) {
        double blocksPerTick = Math.max(0.5, samSpeed);
        return (int) Math.max(8, Math.ceil(horizDist / blocksPerTick));
    }
}
