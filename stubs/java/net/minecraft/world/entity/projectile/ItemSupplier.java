/* Stand-in for Minecraft 1.21.1's ItemSupplier (stubs/): an entity drawn as an item. */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.item.ItemStack;

public interface ItemSupplier {
    ItemStack getItem();
}
