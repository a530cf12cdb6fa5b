/* Stand-in for TaCZ's EntityKineticBullet (stubs/): a bullet entity that knows its shooter and ammo id. */
package com.tacz.guns.entity;

import com.tacz.guns.GunMod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * No tick override, so the entity keeps vanilla Projectile's tick, which neither moves it nor
 * checks for hits. TaCZ's bullet flies on its own and damages what it strikes.
 */
public class EntityKineticBullet extends Projectile {
    private ResourceLocation ammoId;

    public EntityKineticBullet(EntityType<? extends EntityKineticBullet> type, Level level) {
        super(type, level);
    }

    /** A bullet fired by the shooter, placed at its eyes. */
    public EntityKineticBullet(Level level, LivingEntity shooter, ResourceLocation ammoId) {
        this(GunMod.BULLET.get(), level);
        this.ammoId = ammoId;
        setOwner(shooter);
        setPos(shooter.getX(), shooter.getEyeY(), shooter.getZ());
    }

    public ResourceLocation getAmmoId() {
        return ammoId;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ammoId != null) {
            tag.putString("AmmoId", ammoId.toString());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        ammoId = tag.contains("AmmoId") ? ResourceLocation.tryParse(tag.getString("AmmoId")) : null;
    }
}
