/*
 * Gear item that always occupies the face slot, and NvgOverlay checks for this class when it draws
 * its tint. Its tooltip adds a night-vision line ahead of the base gear lines.
 */
package com.example.servearmor.combat;

import com.example.servearmor.gear.GearItem;
import com.example.servearmor.gear.GearSlot;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class NvgItem extends GearItem {
    public NvgItem(Item.Properties props) { super(GearSlot.FACE, 1, 0.006, props); }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Added before the super call so it appears first.
        tooltip.add(Component.literal("§7Ночное видение, пока надеты в слот «Лицо»"));
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
