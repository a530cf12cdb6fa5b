/* Stand-in for Minecraft 1.21.1's BlockItem (stubs/): an item that places its block where it is used, named as its block. */
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    /** "block.<namespace>.<path>" from the block's registry id. */
    @Override
    public String getDescriptionId() {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.getResourceKey(block)
                .map(k -> k.location().toLanguageKey("block")).orElseGet(super::getDescriptionId);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** Sets the block's placement state at the clicked spot, runs setPlacedBy, posts the place event (undone when
        cancelled) and uses up one item. */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        var snapshot = net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, pos);
        if (!level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE)) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockState placed = level.getBlockState(pos);
        if (placed.is(block)) placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        // NeoForge's place event: a cancelled placement is undone and the item kept
        if (net.neoforged.neoforge.event.EventHooks.onBlockPlace(player, snapshot, context.getClickedFace())) {
            snapshot.restore(Block.UPDATE_ALL_IMMEDIATE);
            return InteractionResult.FAIL;
        }
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
