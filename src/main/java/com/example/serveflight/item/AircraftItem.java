/*
 * Vehicle item whose constructor interface narrows create's return type to AircraftEntity, so the
 * factory passed in must build an aircraft.
 */
package com.example.serveflight.item;

import com.example.serveflight.entity.AircraftEntity;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class AircraftItem extends VehicleItem {
    public AircraftItem(Item.Properties settings, AircraftConstructor constructor) {
        super(settings, constructor);
    }

    public interface AircraftConstructor extends VehicleConstructor {
        @Override
        AircraftEntity create(Level level);
    }
}
