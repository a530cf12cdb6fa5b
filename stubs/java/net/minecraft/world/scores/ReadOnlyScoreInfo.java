/* Stand-in for Minecraft 1.21.1's ReadOnlyScoreInfo (stubs/): a score's value. */
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {
    int value();
}
