/*
 * Each instance registers itself in the water cauldron map with vanilla's dyed-item handler, so
 * using it on a water cauldron follows that shared behaviour.
 */
package com.example.serveflight.item;

import net.minecraft.core.cauldron.CauldronInteraction;
import net.minecraft.world.item.Item;

public class DyeableAircraftItem extends AircraftItem {
    public DyeableAircraftItem(Item.Properties settings, AircraftConstructor constructor) {
        super(settings, constructor);
        CauldronInteraction.WATER.map().put(this, CauldronInteraction.DYED_ITEM);
    }
}
