/* Stand-in for Minecraft 1.21.1's Scoreboard (stubs/): objectives by name and integer scores per holder name. */
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<Objective, Map<String, Integer>> scores = new HashMap<>();

    public Objective getObjective(String name) { return objectives.get(name); }

    /**
     * A name that already exists gives back its objective here, while Minecraft's addObjective
     * throws IllegalArgumentException for it.
     */
    public Objective addObjective(String name) { return objectives.computeIfAbsent(name, Objective::new); }

    public void setScore(ScoreHolder holder, Objective objective, int value) {
        scores.computeIfAbsent(objective, o -> new HashMap<>()).put(holder.getScoreboardName(), value);
    }

    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Map<String, Integer> m = scores.get(objective);
        Integer v = m == null ? null : m.get(holder.getScoreboardName());
        return v == null ? null : () -> v;
    }
}
