/* Stand-in for Minecraft 1.21.1's DeltaTracker (stubs/): the partial tick of the frame being drawn. */
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    static DeltaTracker of(float partialTick) {
        return runsNormally -> partialTick;
    }
}
