/* Stand-in for Minecraft 1.21.1's LayeredDraw (stubs/): the HUD layer type. */
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics g, DeltaTracker deltaTracker);
    }
}
