/* Stand-in for Minecraft 1.21.1's ShulkerBoxBlock (stubs/): only its type matters to the code. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(BlockBehaviour.Properties properties) { super(properties); }
}
