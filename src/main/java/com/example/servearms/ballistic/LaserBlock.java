/*
 * Laser anti-ballistic block. It holds a LaserBE, ticks it on the server, where the laser fires
 * while powered, and gives it the placing player as owner and country.
 */
package com.example.servearms.ballistic;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Лазерная ПРО. */
public class LaserBlock extends Block implements EntityBlock {
    /**
     * Properties pass straight to Block; no default state is registered because this block adds no
     * state properties.
     */
    public LaserBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaserBE(pos, state);
    }

    @Override @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level l, BlockState s, BlockEntityType<T> t) {
        // A ticker exists only on the server and only when the requested type is the registered
        // laser type. That type check is what makes the unchecked cast to LaserBE hold. Any other
        // case gets null, so nothing ticks.
        return !l.isClientSide && t == BalReg.LASER_BE.get() ? (tl, p, ts, be) -> ((LaserBE) be).tick(tl) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // The owner is recorded only on the server and only when a player placed the block. Other
        // placers leave the owner unset.
        if (!level.isClientSide && placer instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof LaserBE be) {
            be.setOwnerFrom(sp);
        }
    }
}
