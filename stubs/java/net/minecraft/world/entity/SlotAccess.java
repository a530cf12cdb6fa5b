/* Stand-in for Minecraft 1.21.1's SlotAccess (stubs/): get/set access to one item slot. */
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    ItemStack get();

    boolean set(ItemStack stack);
}
