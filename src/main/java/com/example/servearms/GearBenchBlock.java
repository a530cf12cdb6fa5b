/*
 * The gear bench ("Стол экипировки"). Using it records the bench for the player like any bench
 * and opens the bench screen on its gear group, with the TaCZ catalogue lines. Crafting goes
 * through BenchBlock.craft, which accepts any BenchBlock at the recorded position.
 */
package com.example.servearms;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/** Стол экипировки. */
public class GearBenchBlock extends BenchBlock {
    public GearBenchBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && WorkstationBridge.allow(sp, pos)) {
            BenchBlock.open(sp, pos);
            List<String> rows = new ArrayList<>();
            for (Taz.Entry e : Taz.catalog()) rows.add(e.pack());
            PacketDistributor.sendToPlayer(sp, new Net.OpenBench("gear", rows));
        }
        return InteractionResult.CONSUME;
    }
}
