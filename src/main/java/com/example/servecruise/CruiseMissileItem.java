/*
 * Defines the missile item for one tier. The tier sets the item's rarity, and on hover its blast
 * stats and the maximum range are read from CruiseConfig to build two tooltip lines.
 */
package com.example.servecruise;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

public class CruiseMissileItem extends Item {
    private final int tier;

    public CruiseMissileItem(int tier) {
        // Tier 2 maps to EPIC, tier 1 to RARE, and any other value (0 or negative included) to
        // UNCOMMON. stacksTo(1) gives every missile its own slot.
        super(new Properties().stacksTo(1).rarity(tier == 2 ? Rarity.EPIC : tier == 1 ? Rarity.RARE : Rarity.UNCOMMON));
        this.tier = tier;
    }

    public int tier() { return tier; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> out, TooltipFlag flag) {
        // Stats are looked up from CruiseConfig each time the tooltip is built, not cached in a
        // field.
        var t = com.example.servecruise.CruiseConfig.tier(tier);
        // The int casts drop fractional parts, so a fractional radius such as 4.9 would read as 4.
        out.add(Component.literal("Радиус взрыва " + (int) t.radius() + ", урон до " + (int) t.blastDamage()
                + ", прямой " + (int) t.direct()).withStyle(ChatFormatting.GRAY));
        out.add(Component.literal("Дальность до " + com.example.servecruise.CruiseConfig.maxRange()
                + " блоков, маршрут до 4 точек").withStyle(ChatFormatting.DARK_GRAY));
    }
}
