/*
 * A short-lived flare that moves itself every tick with drag and gravity. It spawns trail
 * particles on the client and is removed by the server after its lifetime. Its age survives saving
 * through the Life tag.
 */
package com.example.servearms;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Световая ракета: летит с затуханием скорости и снижением, на клиенте
 * оставляет след огня, дыма и искр; на сервере исчезает через 70 тиков (~3.5 с).
 */
public class FlareEntity extends Entity {
    private int life;

    public FlareEntity(EntityType<? extends FlareEntity> type, Level level) {
        super(type, level);
        // Because noPhysics is set and tick() writes the position with setPos, the flare passes
        // through blocks.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.life = tag.getInt("Life");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Life", this.life);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        this.life++;
        // Speed is multiplied by 0.97 each tick and 0.012 is subtracted downward. A flare launched
        // at (1, 0, 0) has (0.97, -0.012, 0) after one tick and falls ever faster as its
        // horizontal speed fades.
        Vec3 v = getDeltaMovement().scale(0.97).add(0, -0.012, 0);
        setDeltaMovement(v);
        this.setPos(getX() + v.x, getY() + v.y, getZ() + v.z);

        if (this.level().isClientSide) {
            this.level().addParticle(ParticleTypes.FLAME, getX(), getY(), getZ(), 0, 0.01, 0);
            this.level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, getX(), getY(), getZ(), 0, 0.02, 0);
            if (this.life % 2 == 0)
                this.level().addParticle(ParticleTypes.FIREWORK, getX(), getY(), getZ(), 0, 0, 0);
        } else {
            // hasImpulse marks the motion as changed so the server sends the new velocity to
            // clients.
            this.hasImpulse = true;
            // life is counted on both sides, but only the server discards the flare, on the 71st
            // tick.
            if (this.life > 70) this.discard();
        }
    }
}
