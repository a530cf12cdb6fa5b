/*
 * Defines the standalone plate item for one protection level. Its durability and repair material
 * follow the level. Its tooltip lists the class, the condition and the base protection figures
 * taken from the Plates tables.
 */
package com.example.servearmor;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Бронеплита: класс защиты и прочность. */
public class PlateItem extends Item {
    public final int level;
    PlateItem(Properties props, int level) {
        // Item durability uses the same per-level maximum as carrier wear, so both measure wear on
        // one scale.
        super(props.durability(Plates.maxDur(level)));
        this.level = level;
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repair) {
        // Levels 4 and up are repaired with the item registered as "alloy_ingot"; lower levels use
        // "iron_ingot".
        return repair.getItem() == ArmorBench.itemOf(level >= 4 ? "alloy_ingot" : "iron_ingot");
    }

    @Override
    public void appendHoverText(ItemStack st, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.literal("§7Класс брони: §f" + level + " (" + Plates.roman(level)
                + ") §7· надёжно держит пули до класса пробития " + level));
        tip.add(Component.literal("§7Пули выше класса и износ плиты повышают шанс пробития; бронебойные пробивают чаще"));
        if (st.isDamageableItem()) {
            // Example: 80 damage on a 320-durability plate shows 75%.
            tip.add(Component.literal("§7Состояние: " + Math.round(100f * (1f - (float) st.getDamageValue() / st.getMaxDamage())) + "%"));
        }
        // These figures are base protection times the explosion (0.5) and other-damage (0.15)
        // multipliers. They leave out the carrier multiplier, the admin scale and the 0.85 cap. A
        // level 3 plate shows 28% and 8%.
        tip.add(Component.literal("§7Взрывы −" + Math.round(Plates.base(level) * 50) + "%, прочее −" + Math.round(Plates.base(level) * 15) + "%"));
        tip.add(Component.literal("§8ПКМ по плитоносцу в инвентаре — вставить. Ремонт: наковальня + " + (level >= 4 ? "сплав" : "железо")));
        super.appendHoverText(st, ctx, tip, flag);
    }
}
