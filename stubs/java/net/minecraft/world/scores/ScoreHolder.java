/* Stand-in for Minecraft 1.21.1's ScoreHolder (stubs/): who a score belongs to, by name. */
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();

    static ScoreHolder forNameOnly(String name) { return () -> name; }
}
