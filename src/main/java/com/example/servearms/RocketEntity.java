/*
 * The RPG grenade. A thrown-item projectile shown as the rocket ammo item; the shooter sets its
 * speed. On the first block or entity hit it explodes on the server with ArmsConfig.rocketPower()
 * (TNT is 4), breaking blocks only when ArmsConfig.rocketBlocks() allows it, and is removed.
 */
package com.example.servearms;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** Граната РПГ. */
public class RocketEntity extends ThrowableItemProjectile {
    public RocketEntity(EntityType<? extends RocketEntity> type, Level level) {
        super(type, level);
    }

    public RocketEntity(Level level, LivingEntity shooter) {
        super(Reg.ROCKET_ENTITY.get(), shooter, level);
    }

    @Override
    protected Item getDefaultItem() {
        return Reg.ammoItem("rocket");
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (!level().isClientSide) {
            level().explode(this, getX(), getY(), getZ(), ArmsConfig.rocketPower(),
                    ArmsConfig.rocketBlocks() ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
            discard();
        }
    }
}
