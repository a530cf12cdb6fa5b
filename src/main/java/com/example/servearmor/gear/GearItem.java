/*
 * Item for gear slots that carries its slot, model variant, speed-penalty weight and optional
 * backpack capacity. Right-click wears it through Gear by swapping it with the currently worn
 * item, and the tooltip shows the slot, the penalty as a percentage and the capacity.
 */
package com.example.servearmor.gear;

import com.example.serveadmin.AntiCheat;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Предмет экипировки: надевается ПКМ с обменом на то, что было в слоте.
 * Вес снижает скорость, slots > 0 – рюкзак с вместимостью.
 */
public class GearItem extends Item {

    public final GearSlot slot;
    /** Вариант модели. */
    public final int variant;
    /**
     * Fraction that applyWeight adds to the total speed penalty.
     */
    public final double weight; // доля штрафа к скорости
    /** > 0 – рюкзак на столько слотов. */
    public final int slots;

    /**
     * Without a capacity argument slots is 0, so the item is not a backpack.
     */
    public GearItem(GearSlot slot, int variant, double weight, Properties props) {
        this(slot, variant, weight, 0, props);
    }

    public GearItem(GearSlot slot, int variant, double weight, int slots, Properties props) {
        // Forces a stack size of one, matching the single-item checks in Gear.
        super(props.stacksTo(1));
        this.slot = slot;
        this.variant = variant;
        this.weight = weight;
        this.slots = slots;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack mine = player.getItemInHand(hand);
        // The client only reports success; the server performs the swap.
        if (level.isClientSide) return InteractionResultHolder.sidedSuccess(mine, true);
        // Wrong slot or a gated request passes without any change.
        if (!(player instanceof ServerPlayer sp) || !Gear.accepts(slot, mine)
                || !AntiCheat.gate(sp, "gear", 1)) return InteractionResultHolder.pass(mine);
        // The old item is copied before set replaces it, then goes to the hand; with nothing worn
        // the hand ends up empty.
        ItemStack old = Gear.get(sp, slot).copy();
        Gear.set(sp, slot, mine.copy());
        player.setItemInHand(hand, old);
        level.playSound(null, player.blockPosition(), SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                SoundSource.PLAYERS, 0.8f, 1.1f);
        // Returns whatever is now in the hand, i.e. the previously worn item.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), false);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.literal("§7Слот: " + Gear.label(slot)
                + (weight > 0 ? " · вес −" + (Math.round(weight * 1000) / 10.0) + "% скорости" : "")));
        if (slots > 0) tip.add(Component.literal("§7Вместимость: " + slots
                + " слотов (открыть — ПКМ по слоту рюкзака в «Экипировке»)"));
        tip.add(Component.literal("§8ПКМ — надеть. Также из меню «Экипировка»."));
        super.appendHoverText(stack, ctx, tip, flag);
    }
}
