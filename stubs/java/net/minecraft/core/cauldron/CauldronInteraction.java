/* Stand-in for Minecraft 1.21.1's CauldronInteraction (stubs/): per-item actions for a cauldron, grouped in maps;
   DYED_ITEM washes the dye off a stack. */
package net.minecraft.core.cauldron;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface CauldronInteraction {
    /**
     * This is a plain empty HashMap, so an unknown item gives null here; vanilla's map returns a
     * pass-through default instead.
     */
    InteractionMap WATER = new InteractionMap("water", new HashMap<>());

    CauldronInteraction DYED_ITEM = (state, level, pos, player, hand, stack) -> {
        if (!stack.has(DataComponents.DYED_COLOR)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Only the dye is removed here; vanilla also lowers the cauldron level and awards a
        // statistic.
        if (!level.isClientSide) stack.remove(DataComponents.DYED_COLOR);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    };

    ItemInteractionResult interact(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack stack);

    record InteractionMap(String name, Map<Item, CauldronInteraction> map) {}
}
