/* Stand-in for Minecraft 1.21.1's LevelRenderer (stubs/): no chunk sections are ever compiled. */
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;

public class LevelRenderer {
    public boolean isSectionCompiled(BlockPos pos) {
        return false;
    }
}
