/*
 * Boat hull that grips only in water, starts with a rotary cannon and takes 60 percent of incoming
 * damage.
 */
package com.example.serveflight.entity.land;

import com.example.serveflight.Items;
import com.example.serveflight.entity.AircraftEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Armed displacement hull. */
public class GunboatEntity extends LandVehicleEntity {
    public GunboatEntity(EntityType<? extends AircraftEntity> type, Level level) {
        // Passing true makes this a boat for grip, step height and float line.
        super(type, level, true);
    }

    @Override
    public Item asItem() { return Items.GUNBOAT.get(); }

    @Override
    protected boolean prefillGun() { return true; }

    @Override
    protected float armorFactor() { return 0.6f; }
}
