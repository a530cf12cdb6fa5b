/*
 * Amphibious wheeled hull that grips, floats and drives in water, gets a rotary cannon in its
 * first weapon slot, and takes reduced damage.
 */
package com.example.serveflight.entity.land;

import com.example.serveflight.Items;
import com.example.serveflight.entity.AircraftEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class ApcEntity extends LandVehicleEntity {
    public ApcEntity(EntityType<? extends AircraftEntity> type, Level level) {
        super(type, level, false);
    }

    @Override
    public Item asItem() { return Items.APC.get(); }

    @Override
    protected boolean prefillGun() { return true; }

    @Override
    protected boolean amphibious() { return true; }

    /**
     * A 10-point hit reaches the base as 3.5 at DAMAGE_MULT 1.
     */
    @Override
    protected float armorFactor() { return 0.35f; }
}
