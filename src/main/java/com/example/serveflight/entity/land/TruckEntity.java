/*
 * Wheeled hull that grips only on the ground, has no starting gun and takes 80 percent of incoming
 * damage.
 */
package com.example.serveflight.entity.land;

import com.example.serveflight.Items;
import com.example.serveflight.entity.AircraftEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class TruckEntity extends LandVehicleEntity {
    public TruckEntity(EntityType<? extends AircraftEntity> type, Level level) {
        // Passing false selects wheel grip, a 1.05 step height and grip only from touching ground.
        super(type, level, false);
    }

    @Override
    public Item asItem() { return Items.TRUCK.get(); }

    @Override
    protected boolean prefillGun() { return false; }

    @Override
    protected float armorFactor() { return 0.8f; }
}
