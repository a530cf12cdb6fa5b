/*
 * Backpack-slot gear whose tooltip lists med-bag traits. PackMenu checks for this class to allow
 * only MedItem stacks in its slots.
 */
package com.example.servearmor.gear;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Сумка медика — снаряжение слота рюкзака, в которое кладутся только медикаменты. */
public class MedBagItem extends GearItem {
    public MedBagItem(int capacity, Properties props) {
        // The capacity is passed through unchanged to GearItem.
        super(GearSlot.BACKPACK, 0, 0.008, capacity, props);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.literal("§cСумка медика: лечение на 30% быстрее"));
        tip.add(Component.literal("§7Только медикаменты. Аптечки из сумки берутся сами"));
        // The base tooltip lines are added after the med-bag lines.
        super.appendHoverText(stack, ctx, tip, flag);
    }
}
