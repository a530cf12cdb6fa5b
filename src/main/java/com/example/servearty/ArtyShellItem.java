/*
 * Defines a shell item that stacks to 16 and is bound to one ShellType, and builds its tooltip
 * from that type's fields. The tooltip shows the ru label, then either a fixed cluster line or the
 * blast figures, then a note about powder.
 */
package com.example.servearty;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

/**
 * Снаряд для гаубицы.
 */
public class ArtyShellItem extends Item {

    /**
     * Fixed at construction, and every tooltip line except the last is read from it.
     */
    public final ShellType type;

    public ArtyShellItem(ShellType t) {
        super(new Properties().stacksTo(16).rarity(Rarity.UNCOMMON));
        this.type = t;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.literal(type.ru).withStyle(ChatFormatting.GRAY));
        if (type == ShellType.CLUSTER) {
            tip.add(Component.literal("Раскрывается на 6 суббоеприпасов у земли")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            // Damage figures are cut to int for display. The direct part appears only when direct
            // is above zero: AP adds "прямой 60", while HE shows only radius 7.0 and damage 30.
            tip.add(Component.literal("Радиус " + type.radius + ", урон " + (int) type.blastDamage
                    + (type.direct > 0 ? ", прямой " + (int) type.direct : ""))
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        tip.add(Component.literal("Для гаубицы: порох берётся из инвентаря")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
