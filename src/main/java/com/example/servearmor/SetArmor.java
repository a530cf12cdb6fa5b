/*
 * An armor piece that stores its country code and tier and adds one tooltip line naming the
 * country and the tier out of 5.
 */
package com.example.servearmor;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Предмет комплектной брони: хранит страну и уровень и показывает их в подсказке.
 */
public class SetArmor extends ArmorItem {
    final String country;
    final int tier;

    public int tier() {
        return tier;
    }

    SetArmor(Holder<ArmorMaterial> mat, Type type, Properties props, String country, int tier) {
        super(mat, type, props);
        this.country = country;
        this.tier = tier;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The country name comes from Sets.CNAME. A code missing from that map would print "null".
        // This line is added before the lines from super.
        tooltip.add(Component.literal("§7" + Sets.CNAME.get(country) + " · ступень " + tier + " из 5"));
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
