/*
 * Defines the grave block: a low slab that entities pass through, backed by a GraveBE that does
 * all the timing and storage. The server-only ticker forwards to GraveBE.tick for the
 * once-a-second empty and expiry checks. A right click on the server asks GraveBE.canOpen, then
 * either opens the chest menu or tells the player in the action bar how many seconds are left.
 */
package com.example.servearmor.gear;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Могилы — владельцу и операторам открыто сразу, остальным через unlockSec, через expireSec всё вываливается. */
public class GraveBlock extends BaseEntityBlock {
    /**
     * Builds the block codec from the properties constructor.
     */
    public static final MapCodec<GraveBlock> CODEC = simpleCodec(GraveBlock::new);
    /** могильная плита — плоская, не занимает целый куб */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 6, 15);

    public GraveBlock(BlockBehaviour.Properties props) { super(props); }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    /**
     * BaseEntityBlock renders nothing by default, so MODEL is needed for the block to show.
     */
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    @Override protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) { return SHAPE; }
    /**
     * An empty collision shape lets entities walk through the grave, while SHAPE is still used for
     * the outline and for clicking.
     */
    @Override protected VoxelShape getCollisionShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) { return Shapes.empty(); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new GraveBE(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client; createTickerHelper yields null if the type is not GRAVE_BE.
        return level.isClientSide ? null
                : createTickerHelper(type, GearReg.GRAVE_BE.get(), (l, p, st, be) -> GraveBE.tick(l, p, st, be));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client reports success without deciding anything, because access is checked on the
        // server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // If the block entity is missing, the click is consumed and nothing happens.
        if (!(level.getBlockEntity(pos) instanceof GraveBE g) || !(player instanceof ServerPlayer sp)) return InteractionResult.CONSUME;
        if (g.canOpen(sp)) g.open(sp);
        else sp.displayClientMessage(Component.literal("§cМогила игрока " + g.ownerName() + " закрыта ещё " + g.secondsLeft() + " с."), true);
        return InteractionResult.CONSUME;
    }
}
