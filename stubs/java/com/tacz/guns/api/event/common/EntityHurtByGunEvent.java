/* Stand-in for TaCZ's EntityHurtByGunEvent (stubs/): a bullet hit; Pre lets handlers change the base damage or cancel. */
package com.tacz.guns.api.event.common;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.LogicalSide;

public abstract class EntityHurtByGunEvent extends Event {
    private final Entity bullet;
    private final Entity hurtEntity;
    private final LivingEntity attacker;
    private final boolean headShot;
    private final float headshotMultiplier;
    private final LogicalSide side;
    protected float baseAmount;

    protected EntityHurtByGunEvent(Entity bullet, Entity hurtEntity, LivingEntity attacker, float baseAmount,
            boolean headShot, float headshotMultiplier, LogicalSide side) {
        this.bullet = bullet;
        this.hurtEntity = hurtEntity;
        this.attacker = attacker;
        this.baseAmount = baseAmount;
        this.headShot = headShot;
        this.headshotMultiplier = headshotMultiplier;
        this.side = side;
    }

    public Entity getBullet() {
        return bullet;
    }

    public Entity getHurtEntity() {
        return hurtEntity;
    }

    public LivingEntity getAttacker() {
        return attacker;
    }

    public float getBaseAmount() {
        return baseAmount;
    }

    public boolean isHeadShot() {
        return headShot;
    }

    public float getHeadshotMultiplier() {
        return headshotMultiplier;
    }

    public LogicalSide getLogicalSide() {
        return side;
    }

    /**
     * Only the Pre phase exists in this stub. TaCZ also posts a Post event once the damage has
     * been dealt.
     */
    public static class Pre extends EntityHurtByGunEvent implements ICancellableEvent {
        private final Map<GunDamageSourcePart, DamageSource> sources = new EnumMap<>(GunDamageSourcePart.class);

        public Pre(Entity bullet, Entity hurtEntity, LivingEntity attacker, float baseAmount, boolean headShot,
                float headshotMultiplier, DamageSource armorPiercing, DamageSource nonArmorPiercing, LogicalSide side) {
            super(bullet, hurtEntity, attacker, baseAmount, headShot, headshotMultiplier, side);
            sources.put(GunDamageSourcePart.ARMOR_PIERCING, armorPiercing);
            sources.put(GunDamageSourcePart.NON_ARMOR_PIERCING, nonArmorPiercing);
        }

        public void setBaseAmount(float amount) {
            this.baseAmount = amount;
        }

        public DamageSource getDamageSource(GunDamageSourcePart part) {
            return sources.get(part);
        }
    }
}
