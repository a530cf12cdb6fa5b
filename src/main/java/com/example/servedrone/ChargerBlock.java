/*
 * Fills a drone item's stored charge when a player uses it on this block. Non-drone items fall
 * through to normal block handling, and the client only acknowledges. The server compares
 * DroneItem.battery with CruiseConfig.droneBattery, then either reports that the drone is already
 * full or writes the full value under "Batt" in the stack's custom data, plays a sound and
 * confirms.
 */
package com.example.servedrone;

import com.example.servecruise.CruiseConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Зарядный блок: ПКМ дроном по нему = полная батарея (со звуком). */
public class ChargerBlock extends Block {

    public ChargerBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack st, BlockState state, Level level, BlockPos pos,
                                              Player p, InteractionHand hand, BlockHitResult hit) {
        if (!(st.getItem() instanceof DroneItem)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        int full = CruiseConfig.droneBattery();
        // A full drone gets only a message and no sound, and the interaction is still consumed.
        if (DroneItem.battery(st) >= full) {
            if (p instanceof ServerPlayer sp)
                sp.displayClientMessage(Component.literal("Дрон уже заряжен."), true);
            return ItemInteractionResult.CONSUME;
        }
        // Sets the full value whatever the previous charge was. DroneEntity writes this same
        // "Batt" key when a landed drone is picked up.
        CustomData.update(DataComponents.CUSTOM_DATA, st, t -> t.putInt("Batt", full));
        level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1f, 1.6f);
        if (p instanceof ServerPlayer sp)
            sp.displayClientMessage(Component.literal("Дрон заряжен полностью."), true);
        return ItemInteractionResult.CONSUME;
    }
}
