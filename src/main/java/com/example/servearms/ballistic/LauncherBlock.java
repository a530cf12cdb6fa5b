/*
 * Core block of a ballistic launch silo. It faces the placing player, carries the hatch's OPEN
 * flag that SiloStructure sets, and holds the LauncherBE that runs the launch sequence: the server
 * ticker, the owner taken at placement and the control panel opened on use all hand off to it. An
 * iron ingot used on the launcher repairs it. Removing the block drops the loaded missile and
 * takes down the silo shell; the model is drawn by LauncherBER.
 */
package com.example.servearms.ballistic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/** Пусковая установка баллистической ракеты (ядро шахты). */
public class LauncherBlock extends Block implements EntityBlock {
    /**
     * OPEN starts false both in the default state and at placement.
     */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public LauncherBlock(BlockBehaviour.Properties p) {
        super(p);
        // Both properties must already be added by createBlockStateDefinition, which Block's
        // constructor calls before this line. setValue on a property that was never added would
        // throw.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, OPEN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front faces back toward the placer. For example, a player looking north places a
        // launcher with FACING south.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite()).setValue(OPEN, false);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED draws no baked block model, so everything visible comes from the
        // block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each launcher gets its own LauncherBE. The ticker, placement, repair, panel and removal
        // code all look it up at this position.
        return new LauncherBE(pos, state);
    }

    @Override @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level l, BlockState s, BlockEntityType<T> t) {
        // The server ticker is attached only for the registered launcher type, which makes the
        // cast to LauncherBE hold. Clients get null and never tick the sequence.
        return !l.isClientSide && t == BalReg.LAUNCHER_BE.get() ? (tl, p, ts, be) -> ((LauncherBE) be).tick(tl) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // The owner is taken only from a server-side player. Placement by anything else leaves the
        // owner unset.
        if (!level.isClientSide && placer instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof LauncherBE be) {
            be.setOwnerFrom(sp);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Only iron ingots are handled here. Any other item passes on to useWithoutItem, which
        // opens the panel.
        if (!stack.is(Items.IRON_INGOT)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client cannot know whether a repair will succeed, so it just reports SUCCESS to play
        // the hand swing.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        // CONSUME is returned only when repairWith accepts the ingot. A refused repair falls
        // through to the default interaction, so the panel opens instead.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof LauncherBE be && be.repairWith(sp, stack)) {
            return ItemInteractionResult.CONSUME;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The panel is opened only for a server player. sidedSuccess gives SUCCESS on the client
        // and CONSUME on the server, so the click is handled on both sides.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof LauncherBE be) be.openFor(sp);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The state check skips changes that keep the same block, such as toggling OPEN or FACING.
        // Without it, opening the hatch would drop the missile and tear down the shell.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            // The contents drop before super.onRemove, because the block entity can only be read
            // while it still exists.
            if (sl.getBlockEntity(pos) instanceof LauncherBE be) be.dropContents(sl);
            SiloStructure.dismantle(sl, pos, false);
        }
        super.onRemove(state, level, pos, newState, moved);
    }
}
