/*
 * Lighter-than-air vehicle: it floats without gravity, climbs or sinks with the climb input and
 * drifts to a stop; four seats, a wider camera, a country skin and a dye colour.
 */
package com.example.serveflight.entity;

import com.example.serveflight.item.upgrade.VehicleStat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Skin and colour live in this class's own synced values and are saved under the Skin and Color
 * tags.
 */
public class AirshipEntity extends AircraftEntity implements DyeableVehicleEntity {
    /**
     * These keys are registered against AirshipEntity.class and are separate from the biplane's
     * keys of the same names.
     */
    private static final EntityDataAccessor<Integer> SKIN = SynchedEntityData.defineId(AirshipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.defineId(AirshipEntity.class, EntityDataSerializers.INT);

    public AirshipEntity(EntityType<? extends AircraftEntity> type, Level level) {
        super(type, level, true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A new airship starts with skin 0 and colour -1, so it renders undyed.
        builder.define(SKIN, 0).define(COLOR, -1);
    }

    @Override
    public int getPassengerSpace() { return 4; }

    @Override
    public double getZoom() { return 10.0; }

    /**
     * With no gravity, and with updateVelocity below replacing the parent's gravity and lift, the
     * hull holds its height unless the climb input moves it.
     */
    @Override
    protected double getDefaultGravity() { return 0.0; }

    /**
     * Unlike the parent, a negative forward input is not clamped to zero, so reversing pushes the
     * hull backwards at half force, for example -0.5 × ENGINE_SPEED at full power and full
     * reverse.
     */
    @Override
    protected void updateController() {
        if (canTurnOnEngine(getControllingPassenger())) setEngineTarget(1f);
        float turn = pressingInterpolatedX.getSmooth();
        float forward = pressingInterpolatedZ.getSmooth();
        // Airships turn at half rate and push at half force, level and without banking.
        setYRot(getYRot() - getProperties().get(VehicleStat.YAW_SPEED) * 0.5f * turn);
        // Pitch is pinned to 0, and the thrust below drops its y part, so the engine only ever
        // pushes horizontally.
        setXRot(0f);
        // Roll loses a tenth each tick, and no turn term is added, so any bank levels out.
        setZRot(getRoll() * 0.9f);
        float thrust = getEnginePower() * getProperties().get(VehicleStat.ENGINE_SPEED) * 0.5f * forward;
        Vector3f dir = getForwardDirection();
        setDeltaMovement(getDeltaMovement().add(dir.x * thrust, 0, dir.z * thrust));
    }

    @Override
    protected void updateVelocity() {
        Vec3 v = getDeltaMovement();
        // Vertical speed eases to 0.1 blocks per tick times the climb input.
        double y = v.y + (pressingInterpolatedY.getSmooth() * 0.1 - v.y) * 0.2;
        // Horizontal speed loses 5% per tick, so without thrust the airship drifts to a stop.
        setDeltaMovement(v.x * 0.95, y, v.z * 0.95);
    }

    @Override
    public int getSkin() { return entityData.get(SKIN); }

    @Override
    public void setSkin(int skin) { entityData.set(SKIN, skin); }

    @Override
    public int getDyeColor() { return entityData.get(COLOR); }

    @Override
    public void setDyeColor(int color) { entityData.set(COLOR, color); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Skin", getSkin());
        tag.putInt("Color", getDyeColor());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setSkin(tag.getInt("Skin"));
        // A missing Color tag reads as -1 (undyed) rather than getInt's 0; a missing Skin reads as
        // 0.
        setDyeColor(tag.contains("Color") ? tag.getInt("Color") : -1);
    }
}
