/*
 * Decides whether an item-use treatment may proceed by checking a snapshot of conditions in a
 * fixed priority order and returning the first failing reason. The caller gathers all the facts
 * into a Context, so the check itself touches no world state and gives the same answer for the
 * same input. The finished flag adds the completion-time check on elapsed ticks.
 */
package com.example.servearmor.combat;

/**
 * Pure validation for item-use treatment. Success is evaluated freshly for the current tick.
 */
public final class TreatmentRules {

    /**
     * Each reason carries the text shown to the player; OK has empty text, so showing it shows
     * nothing.
     */
    public enum Reason {
        OK(""),
        AUTH("Лечение недоступно: завершите вход и обучение"),
        DEAD("Лечение отменено: участник погиб или недоступен"),
        DOWNED("Вы ранены и не можете лечить"),
        ITEM("Лечение отменено: предмет в руке изменился"),
        DISTANCE("Лечение отменено: цель слишком далеко"),
        SIGHT("Лечение отменено: цель за препятствием"),
        MOVED("Лечение отменено: вы двигались"),
        NOT_NEEDED("Лечение больше не требуется"),
        COOLDOWN("Медикамент ещё не готов"),
        EARLY("Применение ещё не завершено");

        public final String text;

        Reason(String text) {
            this.text = text;
        }
    }

    /**
     * Distances and tolerances are squared values compared with each other, so no square roots are
     * needed; elapsed and required are counts of ticks.
     */
    public record Context(boolean authorized, boolean actorAlive, boolean targetAlive,
                          boolean actorDown, boolean heldMatches, boolean sameLevel,
                          boolean lineOfSight, boolean needed, boolean cooldownReady,
                          long elapsed, long required, double distanceSquared, double rangeSquared,
                          double movedSquared, double movementSquared) {
    }

    private TreatmentRules() {
    }

    /**
     * The first failing check wins, so a dead target that is also out of range reports DEAD, not
     * DISTANCE.
     */
    public static Reason validate(Context c, boolean finished) {
        if (!c.authorized()) return Reason.AUTH;
        if (!c.actorAlive() || !c.targetAlive()) return Reason.DEAD;
        if (c.actorDown()) return Reason.DOWNED;
        if (!c.heldMatches()) return Reason.ITEM;
        // A NaN distance compares false with the range and would pass, so values that are not
        // finite and negative ranges are rejected here first.
        if (!c.sameLevel() || !Double.isFinite(c.distanceSquared())
                || !Double.isFinite(c.rangeSquared()) || c.rangeSquared() < 0.0
                || c.distanceSquared() > c.rangeSquared()) return Reason.DISTANCE;
        if (!c.lineOfSight()) return Reason.SIGHT;
        // The same rule applies to movement: NaN or infinite values, or a negative tolerance,
        // count as having moved.
        if (!Double.isFinite(c.movedSquared()) || !Double.isFinite(c.movementSquared())
                || c.movementSquared() < 0.0 || c.movedSquared() > c.movementSquared()) {
            return Reason.MOVED;
        }
        if (!c.needed()) return Reason.NOT_NEEDED;
        if (!c.cooldownReady()) return Reason.COOLDOWN;
        // One tick of slack: with required 40, elapsed 39 passes and 38 gives EARLY; this check
        // runs only when finished is true.
        if (finished && c.elapsed() < c.required() - 1) return Reason.EARLY;
        return Reason.OK;
    }
}
