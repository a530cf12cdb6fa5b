/*
 * The factory bench ("Заводской верстак"). Using it records the bench for the player and opens
 * the factory screen; that screen lists recipes only, so no catalogue lines are sent. The server
 * side of BenchBlock limits this block to recipe crafting.
 */
package com.example.servearms;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/** Заводской верстак. */
public class FactoryBenchBlock extends BenchBlock {
    public FactoryBenchBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && WorkstationBridge.allow(sp, pos)) {
            BenchBlock.open(sp, pos);
            PacketDistributor.sendToPlayer(sp, new Net.OpenBench("factory", List.of()));
        }
        return InteractionResult.CONSUME;
    }
}
