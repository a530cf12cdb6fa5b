/* Stand-in for TaCZ's IGun (stubs/): the gun item interface: gun id of a stack, attachment compatibility. */
package com.tacz.guns.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGun {
    static IGun getIGunOrNull(ItemStack stack) {
        return stack != null && stack.getItem() instanceof IGun gun ? gun : null;
    }

    ResourceLocation getGunId(ItemStack gun);

    boolean allowAttachment(ItemStack gun, ItemStack attachment);
}
