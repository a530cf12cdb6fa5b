/*
 * Block that owns a CommandPostBE and drives it from player actions. On placement the server
 * records the placer as owner and country, then reports either the sector radius or that no
 * country is known. A right click shows the post's country, radius, kind and its covered and
 * threat counters to the owner, to same-country players or to ops. A sneaking right click lets ops
 * flip the capital flag, which changes radius().
 */
package com.example.serveradar;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Air defense command post: RMB – status, shift+RMB (op) – capital toggle. */
public class CommandPostBlock extends Block implements EntityBlock {
    public CommandPostBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CommandPostBE(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer,
            ItemStack stack) {
        // Nothing is recorded for client calls or non-player placers. Such a post keeps a null
        // owner and an empty country, so only ops can read its status.
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof CommandPostBE be)
                || !(placer instanceof ServerPlayer p)) {
            return;
        }
        be.setOwner(p);
        String c = be.ownerCountry;
        // Mirrors friendlyTo: an empty or "*" country means nobody but the owner will see the
        // post.
        if (c.isEmpty() || c.equals("*")) {
            p.displayClientMessage(Component.translatable("serveradar.post.no_country"), false);
        } else {
            p.displayClientMessage(Component.translatable("serveradar.post.placed",
                    ShotLog.countryComp(c), be.radius()), false);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (level.isClientSide) {
            // The client returns SUCCESS so the hand swings; all checks and messages come from the
            // server pass.
            return InteractionResult.SUCCESS;
        }
        if (!(level.getBlockEntity(pos) instanceof CommandPostBE be)
                || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.CONSUME;
        }
        if (player.isSecondaryUseActive()) {
            // The permission check comes before the friendly check, so even the owner is refused
            // without game master rights.
            if (!player.canUseGameMasterBlocks()) {
                sp.displayClientMessage(Component.translatable("serveradar.post.capital_denied"),
                        true);
                return InteractionResult.CONSUME;
            }
            // setChanged marks the data dirty so the new flag is saved. The message then shows the
            // radius recomputed with that flag.
            be.capital = !be.capital;
            be.setChanged();
            sp.displayClientMessage(Component.translatable(
                    be.capital ? "serveradar.post.capital_on" : "serveradar.post.capital_off",
                    be.radius()), true);
            return InteractionResult.CONSUME;
        }
        // Game master rights bypass the owner and country check, so ops can see any post.
        if (!be.friendlyTo(sp.getUUID(), Countries.of(sp)) && !player.canUseGameMasterBlocks()) {
            sp.displayClientMessage(Component.translatable("serveradar.post.foreign"), true);
            return InteractionResult.CONSUME;
        }
        sp.displayClientMessage(Component.translatable("serveradar.post.info",
                ShotLog.countryComp(be.ownerCountry), be.radius(),
                Component.translatable(be.capital ? "serveradar.post.kind_capital"
                        : "serveradar.post.kind_base"),
                be.covered, be.threats), true);
        return InteractionResult.CONSUME;
    }
}
