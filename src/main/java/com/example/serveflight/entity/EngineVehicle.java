/*
 * Vehicle with an engine: the pilot's side sets an engine target (0..1, synced) and the power
 * follows it a little each tick on both sides. Without a controlling rider the target drops to 0.
 * Volume, pitch and sound feed the client engine loop (AviationAudio).
 */
package com.example.serveflight.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class EngineVehicle extends InventoryVehicleEntity {
    private static final EntityDataAccessor<Float> ENGINE_TARGET = SynchedEntityData.defineId(EngineVehicle.class, EntityDataSerializers.FLOAT);

    private float enginePower;
    /** Extra loudness while the engine spools up: the gap between target and power. */
    float engineSpinUpStrength;

    protected EngineVehicle(EntityType<? extends EngineVehicle> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ENGINE_TARGET, 0f);
    }

    public float getEngineTarget() {
        return entityData.get(ENGINE_TARGET);
    }

    public void setEngineTarget(float target) {
        entityData.set(ENGINE_TARGET, Mth.clamp(target, 0f, 1f));
    }

    public float getEnginePower() {
        return enginePower;
    }

    public float getEngineVolume() {
        // Louder with speed: 0.4 standing, full at 0.6 blocks per tick.
        return (float) Math.min(1.0, 0.4 + getDeltaMovement().length());
    }

    public float getEnginePitch() {
        return 0.6f + 0.6f * enginePower;
    }

    public SoundEvent getEngineSound() {
        return SoundEvents.MINECART_RIDING;
    }

    public boolean worksUnderWater() {
        return false;
    }

    public boolean canTurnOnEngine(Entity pilot) {
        return pilot != null && getHealth() > 0f && (worksUnderWater() || !isUnderWater());
    }

    @Override
    public void chill() {
        super.chill();
        if (!level().isClientSide) setEngineTarget(0f);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && !canTurnOnEngine(getControllingPassenger())) setEngineTarget(0f);
        float target = getEngineTarget();
        enginePower += (target - enginePower) * 0.05f;
        engineSpinUpStrength = Math.max(0f, target - enginePower);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("EngineTarget", getEngineTarget());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setEngineTarget(tag.getFloat("EngineTarget"));
    }
}
