/*
 * Moves ground and water hulls each tick: updateController turns the hull and adds engine force
 * along the flattened forward axis, then updateVelocity splits velocity into forward and sideways
 * parts, damps each by grip and applies gravity or buoyancy. The boat flag and the subclass hooks
 * select grip, step height, float line and damage scaling, and tick arms a weapon slot once on the
 * server.
 */
package com.example.serveflight.entity.land;

import com.example.serveflight.Items;
import com.example.serveflight.entity.AircraftEntity;
import com.example.serveflight.entity.inventory.VehicleInventoryDescription;
import com.example.serveflight.entity.inventory.slots.SlotDescription;
import com.example.serveflight.item.upgrade.VehicleStat;

import java.util.List;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared base for wheeled, tracked and boat vehicles. They drive along the horizontal forward axis and have their
 * own grip rules.
 */
public abstract class LandVehicleEntity extends AircraftEntity {
    /**
     * These are static and mutable, so one change scales every land vehicle at once.
     */
    public static float SPEED_MULT = 1.0f;
    public static float DAMAGE_MULT = 1.0f;

    /** True for displacement hulls, which have a small step height and grip only in water. */
    protected final boolean boat;

    protected LandVehicleEntity(EntityType<? extends AircraftEntity> type, Level level, boolean boat) {
        super(type, level, false);
        this.boat = boat;
    }

    protected boolean prefillGun() { return false; }

    /** Wheeled/tracked hull that also grips, drives and floats in water. */
    protected boolean amphibious() { return false; }

    /** Wheels grip on the ground (or in water when amphibious); boats grip only in water. */
    protected boolean grip() {
        // Boats never grip on dry ground; either water check is enough.
        if (boat) return isInWater() || wasTouchingWater;
        // A wheeled hull that is not amphibious has no grip while only in water.
        return onGround() || (amphibious() && isInWater());
    }

    @Override
    public boolean worksUnderWater() { return boat || amphibious(); }

    @Override
    public float maxUpStep() { return boat ? 0.3f : 1.05f; }

    @Override
    protected double getDefaultGravity() {
        if ((boat || amphibious()) && isInWater()) {
            // A boat rises once the water is deeper than 0.2 and an amphibious hull only past 0.9,
            // so the amphibious hull rides lower.
            double floatHeight = boat ? 0.2 : 0.90;
            // Rise while submerged past the float line, otherwise sink slowly.
            return getFluidHeight(FluidTags.WATER) > floatHeight ? -0.04 : 0.01;
        }
        return 0.06;
    }

    @Override
    protected void updateController() {
        if (canTurnOnEngine(getControllingPassenger())) setEngineTarget(1.0f);
        float forward = pressingInterpolatedZ.getSmooth();
        float turn = pressingInterpolatedX.getSmooth();
        boolean grip = grip();

        // Steering grows with speed up to full rate and is mirrored when reversing.
        double speed = getDeltaMovement().horizontalDistance();
        // Example: turn 1 at 0.05 blocks per tick gives min(1, 0.25 + 0.25) = 0.5 of YAW_SPEED,
        // and full rate is reached from 0.15.
        float turnRate = getProperties().get(VehicleStat.YAW_SPEED) * turn
                * (float) Math.min(1.0, 0.25 + speed * 5.0)
                * (forward < -0.1f ? -1f : 1f);
        // Boats still turn without grip, but wheels turn only with grip.
        if (grip || boat) setYRot(getYRot() - turnRate);

        if (grip) {
            Vector3f forwardAxis = getForwardDirection();
            Vec3 horizontalForward = new Vec3(forwardAxis.x, 0, forwardAxis.z);
            // Skips thrust when the nose points nearly straight up or down.
            if (horizontalForward.lengthSqr() > 1.0e-4) {
                Vec3 dir = horizontalForward.normalize();
                // Reverse is scaled by 0.45, and a wheeled hull in water keeps 0.35 of that, so
                // full reverse while swimming gives 0.1575 of full forward force.
                float force = getEnginePower() * getProperties().get(VehicleStat.ENGINE_SPEED) * SPEED_MULT
                        * forward * (forward < 0 ? 0.45f : 1f);
                if (!boat && isInWater()) force *= 0.35f;
                setDeltaMovement(getDeltaMovement().add(dir.scale(force)));
            }
        }
    }

    @Override
    protected void updateVelocity() {
        Vector3f forwardAxis = getForwardDirection();
        Vec3 horizontalForward = new Vec3(forwardAxis.x, 0, forwardAxis.z);
        Vec3 vel = getDeltaMovement();
        if (horizontalForward.lengthSqr() > 1.0e-4) {
            Vec3 dir = horizontalForward.normalize();
            // This is the projection of velocity on the forward direction, and what remains below
            // is sideways slip.
            double forwardSpeed = vel.x * dir.x + vel.z * dir.z;
            boolean grip = grip();
            // With grip, wheels damp sideways motion hard and boats lightly; without grip, both coast.
            double forwardDrag = grip ? (boat ? 0.97 : 0.93) : 0.99;
            // A gripping wheel keeps 35 percent of its slip per tick, so 0.4 sideways becomes 0.14
            // while forward speed loses only 7 percent.
            double sideDrag = grip ? (boat ? 0.85 : 0.35) : 0.98;
            double sideX = vel.x - dir.x * forwardSpeed;
            double sideZ = vel.z - dir.z * forwardSpeed;
            setDeltaMovement(dir.x * forwardSpeed * forwardDrag + sideX * sideDrag,
                    vel.y,
                    dir.z * forwardSpeed * forwardDrag + sideZ * sideDrag);
        }
        vel = getDeltaMovement();
        double y = vel.y - getGravity();
        // Falling is capped at 2 blocks per tick after water or air damping.
        y *= isInWater() ? 0.8 : 0.98;
        setDeltaMovement(vel.x, Math.max(-2, y), vel.z);
        setXRot(getXRot() * 0.7f);
    }

    @Override
    public void tick() {
        super.tick();
        setZRot(getRoll() * 0.8f);

        // Runs once on the server, five ticks after creation or load, and the persistent flag
        // stops a reloaded entity from being armed again.
        if (!level().isClientSide && tickCount == 5 && prefillGun()) {
            if (!getPersistentData().getBoolean("tn_gun")) {
                // The flag is set before the slot check, so a vehicle whose first weapon slot is
                // occupied or missing is never retried.
                getPersistentData().putBoolean("tn_gun", true);
                List<SlotDescription> weaponSlots = getInventoryDescription().getSlots(VehicleInventoryDescription.WEAPON);
                if (!weaponSlots.isEmpty() && getInventory().getItem(weaponSlots.get(0).index()).isEmpty()) {
                    getInventory().setItem(weaponSlots.get(0).index(), new ItemStack(Items.ROTARY_CANNON.get()));
                }
            }
        }
    }

    protected float armorFactor() { return 1f; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Example: 10 damage with DAMAGE_MULT 1 on an armorFactor 0.6 hull reaches the base as 6.
        return super.hurt(source, amount * DAMAGE_MULT * armorFactor());
    }

    @Override
    public double getZoom() { return 6.0; }
}
