/*
 * Two-seat biplane with a country skin and a dye colour.
 */
package com.example.serveflight.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The barrel roll and afterburner come from AirplaneEntity; this class adds only the synced skin
 * and colour and their saving.
 */
public class BiplaneEntity extends AirplaneEntity implements DyeableVehicleEntity {
    /**
     * These keys are tied to BiplaneEntity.class and get their values in defineSynchedData below,
     * which has to run before the getters and setters use them.
     */
    private static final EntityDataAccessor<Integer> SKIN = SynchedEntityData.defineId(BiplaneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.defineId(BiplaneEntity.class, EntityDataSerializers.INT);

    public BiplaneEntity(EntityType<? extends AircraftEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A new biplane starts with skin 0 and colour -1, meaning undyed.
        builder.define(SKIN, 0).define(COLOR, -1);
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
        // Colour -1 is the fallback for saves without a Color tag, since getInt alone would return
        // 0.
        setDyeColor(tag.contains("Color") ? tag.getInt("Color") : -1);
    }
}
