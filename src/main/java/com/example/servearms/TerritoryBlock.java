/*
 * A block that, when used by a server player, opens territory management by calling
 * TerritoryApi.open through reflection with the block position and this block's kind. Any returned
 * error or failure is shown to the player in chat.
 */
package com.example.servearms;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.slf4j.LoggerFactory;

/** Блок территории: открывает управление через TerritoryApi из ServerCore,
 *  передавая свой тип kind. */
public final class TerritoryBlock extends Block {
    private final String kind;

    public TerritoryBlock(BlockBehaviour.Properties properties, String kind) {
        super(properties); this.kind = kind;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client reports success and does nothing else; only the server calls into
        // TerritoryApi.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.CONSUME;
        try {
            // Looking the class up by name lets this block load without ServerCore present, and a
            // missing class ends in the message below.
            Class<?> c = Class.forName("com.example.serveconomy.TerritoryApi");
            // open is called as a static method (null receiver). Any non-null String it returns is
            // shown to the player as is.
            String err = (String) c.getMethod("open", ServerPlayer.class, BlockPos.class, String.class)
                    .invoke(null, sp, pos, kind);
            if (err != null) sp.displayClientMessage(Component.literal(err), false);
        } catch (ClassNotFoundException missing) {
            sp.displayClientMessage(Component.literal("Для управления территорией нужен ServerCore."), false);
        } catch (ReflectiveOperationException | LinkageError failed) {
            LoggerFactory.getLogger("servearms").error("Territory terminal could not open", failed);
            sp.displayClientMessage(Component.literal("Не удалось открыть блок территории; обратитесь к администратору."), false);
        }
        return InteractionResult.CONSUME;
    }
}
