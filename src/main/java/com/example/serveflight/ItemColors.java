/*
 * Maps three aircraft item suppliers to tint functions that colour each item's first layer from
 * its dyed colour component, falling back to one fixed default colour when the stack is undyed.
 */
package com.example.serveflight;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.DyedItemColor;

public class ItemColors {
    public static Map<Supplier<Item>, ItemColor> ITEM_COLOR_PROVIDERS = new HashMap<>() {{
        put(Items.WARSHIP, getDyeColor(-1259380));
        put(Items.AIRSHIP, getDyeColor(-1259380));
        put(Items.CARGO_AIRSHIP, getDyeColor(-1259380));
    }};

    public static ItemColor getDyeColor(int defaultColor) {
        return (itemStack, i) -> {
            // Only tint index 0 is dyed; every other layer gets -1, which leaves it untinted.
            if (i != 0) return -1;
            return DyedItemColor.getOrDefault(itemStack, defaultColor);
        };
    }
}
