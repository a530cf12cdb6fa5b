/*
 * Places the launcher block only after a complete silo shell has been built around and below the
 * clicked position, and only on the server with a server player. The order is fixed:
 * SiloStructure.space checks the site, SiloStructure.assemble builds the shell, and then the
 * normal block placement runs. Any failure after assembly calls SiloStructure.dismantle, so no
 * shell is left without its launcher. Other sides or players fall through to plain placement.
 */
package com.example.servearms.ballistic;

import com.example.servearms.ArmsMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public final class LauncherItem extends BlockItem {

    public LauncherItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        BlockPos placePos = context.getClickedPos();
        if (context.getLevel() instanceof ServerLevel level && context.getPlayer() instanceof ServerPlayer player) {
            // requireLauncher is false here, so the core cell itself must still be air without
            // fluid.
            if (!SiloStructure.space(level, placePos, player, false, context.getItemInHand())) {
                player.displayClientMessage(Component.translatable("servearms.bal.silo.space"), true);
                return InteractionResult.FAIL;
            }
            boolean assembled;
            try {
                assembled = SiloStructure.assemble(level, placePos, player, context.getItemInHand());
            } catch (RuntimeException e) {
                ArmsMod.LOGGER.warn("[ballistic] assembly rollback at {}: {}", placePos, e.toString());
                assembled = false;
            }
            if (!assembled) {
                player.displayClientMessage(Component.translatable("servearms.bal.silo.denied"), true);
                return InteractionResult.FAIL;
            }
            // assemble never writes the core cell, so anything occupying it now means the launcher
            // cannot go in, and the fresh shell is removed.
            if (!level.getBlockState(placePos).isAir()) {
                SiloStructure.dismantle(level, placePos, false);
                return InteractionResult.FAIL;
            }
            InteractionResult result;
            try {
                result = super.place(context);
            } catch (RuntimeException e) {
                // The shell is removed before rethrowing, so a failed placement leaves no orphan
                // parts.
                SiloStructure.dismantle(level, placePos, false);
                throw e;
            }
            // Only a consuming result that left a LauncherBE at the core marks the silo
            // structured; every other outcome tears the shell down.
            if (result.consumesAction() && level.getBlockEntity(placePos) instanceof LauncherBE be) {
                be.markStructured();
            } else {
                SiloStructure.dismantle(level, placePos, false);
            }
            return result;
        }
        return super.place(context);
    }
}
