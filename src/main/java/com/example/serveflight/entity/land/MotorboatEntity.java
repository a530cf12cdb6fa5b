/*
 * Boat hull with no starting gun that takes 90 percent of incoming damage.
 */
package com.example.serveflight.entity.land;

import com.example.serveflight.Items;
import com.example.serveflight.entity.AircraftEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Unarmed displacement hull. */
public class MotorboatEntity extends LandVehicleEntity {
    public MotorboatEntity(EntityType<? extends AircraftEntity> type, Level level) {
        // Passing true selects boat grip, a 0.3 step height and a 0.2 float line.
        super(type, level, true);
    }

    @Override
    public Item asItem() { return Items.MOTORBOAT.get(); }

    @Override
    protected boolean prefillGun() { return false; }

    /**
     * At DAMAGE_MULT 1, 10 damage becomes 9.
     */
    @Override
    protected float armorFactor() { return 0.9f; }
}
