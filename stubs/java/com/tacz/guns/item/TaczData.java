/* Stand-in helper for TaCZ's items (stubs/): the id tags kept in an item stack's custom data. */
package com.tacz.guns.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class TaczData {
    private TaczData() {
    }

    public static ResourceLocation getId(ItemStack stack, String key) {
        String s = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString(key);
        return s.isEmpty() ? null : ResourceLocation.tryParse(s);
    }

    public static void putId(ItemStack stack, String key, ResourceLocation id) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(key, id.toString()));
    }

    public static void putInt(ItemStack stack, String key, int value) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(key, value));
    }
}
