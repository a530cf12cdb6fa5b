/*
 * Sets out abstract fuel lookups behind a static INSTANCE. INSTANCE starts null and must be
 * assigned before any caller uses it.
 */
package com.example.serveflight.cobalt.registration;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public abstract class CobaltFuelRegistry {
    public static CobaltFuelRegistry INSTANCE = null;

    public abstract int get(ItemStack itemStack);

    public abstract int getFluidFuelTime(ItemStack itemStack);

    public abstract ItemStack getCraftingRemainingItem(ItemStack itemStack);

    public abstract int refuelFluid(Container container, int maxFuel);
}
