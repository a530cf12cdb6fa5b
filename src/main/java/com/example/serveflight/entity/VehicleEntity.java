/*
 * Base of every serveflight vehicle: a multi-seat rideable entity with a health fraction (0..1,
 * synced), a roll angle in degrees (synced) and the pilot's three input axes. Riders are placed
 * on seats in passenger order; a seat change reorders the riders. Use, melee and repair go
 * through the hangar's owner checks. On the client the local rider's keys are read each tick
 * (VehicleControls).
 */
package com.example.serveflight.entity;

import com.example.servearmor.ArmorConfig;
import com.example.serveflight.client.VehicleControls;
import com.example.serveflight.entity.misc.PassengerPositionDescriptor;
import com.example.serveflight.hangar.Hangar;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public abstract class VehicleEntity extends Entity {
    private static final EntityDataAccessor<Float> HEALTH = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ROLL = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.FLOAT);

    /** Hit points that make up the whole health fraction: a 10-point hit takes 0.25 before caps. */
    protected static final float DURABILITY = 40f;

    /** First-person camera follows the vehicle's pitch and roll (CameraMixin). */
    public boolean adaptPlayerRotation = true;

    /** Pilot input: x turn (+ left), y climb (+ up), z forward (+ ahead); each -1..1. */
    protected float inputX, inputY, inputZ;
    /** Tick of the last pilot input; input older than 20 ticks is dropped. */
    private int inputTick;
    private float prevRoll;

    protected VehicleEntity(EntityType<? extends VehicleEntity> type, Level level) {
        super(type, level);
        this.blocksBuilding = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HEALTH, 1f).define(ROLL, 0f);
    }

    public float getHealth() {
        return entityData.get(HEALTH);
    }

    public void setHealth(float health) {
        entityData.set(HEALTH, Mth.clamp(health, 0f, 1f));
    }

    /** Roll in degrees. */
    public float getRoll() {
        return entityData.get(ROLL);
    }

    public float getRoll(float tickDelta) {
        return Mth.rotLerp(tickDelta, prevRoll, getRoll());
    }

    public void setZRot(float roll) {
        entityData.set(ROLL, Mth.wrapDegrees(roll));
    }

    /** Third-person camera distance for riders. */
    public double getZoom() {
        return 4.0;
    }

    /** Number of seats. */
    public int getPassengerSpace() {
        return 2;
    }

    /** Seat n: rows of seats behind the pilot, one block apart. */
    protected PassengerPositionDescriptor getSeat(int seat) {
        return new PassengerPositionDescriptor(0f, 0.4f, -1.0f * seat, 0f, 0f, 0f, 0f, 0f, 0f, PassengerPosture.SEATED);
    }

    public PassengerPositionDescriptor getPassengerPosition(Entity passenger) {
        int seat = getPassengers().indexOf(passenger);
        return seat < 0 ? null : getSeat(seat);
    }

    /** The rider in the first seat steers, if it is a living entity. */
    @Override
    public LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof LivingEntity pilot ? pilot : null;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().size() < getPassengerSpace();
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        PassengerPositionDescriptor seat = getPassengerPosition(passenger);
        if (seat == null) return;
        // The seat offset turns with the hull's yaw; local +z is forward.
        double yaw = Math.toRadians(getYRot());
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        double wx = seat.x() * cos - seat.z() * sin;
        double wz = seat.x() * sin + seat.z() * cos;
        move.accept(passenger, getX() + wx, getY() + seat.y(), getZ() + wz);
    }

    /** Moves a rider to another seat by reordering the riders; the seat must exist. */
    public void changeSeat(ServerPlayer player, int seat) {
        if (seat < 0 || seat >= getPassengerSpace() || !hasPassenger(player)) return;
        List<Entity> order = new ArrayList<>(getPassengers());
        if (order.indexOf(player) == seat) return;
        order.remove(player);
        order.add(Math.min(seat, order.size()), player);
        for (Entity e : order) e.stopRiding();
        for (Entity e : order) e.startRiding(this, true);
    }

    public void receivePilotInput(ServerPlayer player, float x, float y, float z) {
        if (getControllingPassenger() != player) return;
        inputX = axis(x);
        inputY = axis(y);
        inputZ = axis(z);
        inputTick = tickCount;
    }

    private static float axis(float v) {
        return Float.isFinite(v) ? Mth.clamp(v, -1f, 1f) : 0f;
    }

    private void clearInput() {
        inputX = 0f;
        inputY = 0f;
        inputZ = 0f;
    }

    /** Calms the vehicle when its pilot leaves: the input is dropped. */
    public void chill() {
        clearInput();
    }

    /** No vehicle of these mods has a boost; one that has overrides both. */
    public boolean canBoost() {
        return false;
    }

    public void boost() {
    }

    /** Item that places this vehicle. */
    public Item asItem() {
        return Items.AIR;
    }

    @Override
    public void tick() {
        prevRoll = getRoll();
        super.tick();
        if (level().isClientSide) {
            VehicleControls.tick(this);
        } else if (tickCount - inputTick > 20 || getControllingPassenger() == null) {
            clearInput();
        }
    }

    /** Impact at the given speed (blocks per tick): anything above 0.5 costs health. */
    public void crash(float speed) {
        if (level().isClientSide || speed <= 0.5f) return;
        setHealth(getHealth() - (speed - 0.5f) * 0.25f);
        if (getHealth() <= 0f) destroy();
    }

    protected void destroy() {
        ejectPassengers();
        remove(Entity.RemovalReason.KILLED);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || isInvulnerableTo(source)) return false;
        Entity attacker = source.getEntity();
        // The crew does not damage its own vehicle, and a stranger's fist does nothing near an
        // owned one.
        if (attacker != null && hasPassenger(attacker)) return false;
        if (attacker != null && source.getDirectEntity() == attacker && Hangar.blocksMelee(this, attacker)) return false;
        // One hit takes at most a configured share of durability.
        float cap = source.is(DamageTypeTags.IS_EXPLOSION) ? ArmorConfig.flightExplosionCap() : ArmorConfig.flightBulletCap();
        setHealth(getHealth() - Math.min(amount / DURABILITY, cap));
        if (getHealth() <= 0f) destroy();
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (player.isSecondaryUseActive()) return InteractionResult.PASS;
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (!Hangar.mayUse(this, player)) {
            player.displayClientMessage(Component.literal("§cЭто чужая техника"), true);
            return InteractionResult.FAIL;
        }
        ItemStack stack = player.getItemInHand(hand);
        if (stack.is(Items.IRON_INGOT)) {
            return repair(player, stack);
        }
        return player.startRiding(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    /** One repair step per iron ingot: a tenth of health, up to the hangar's cap for this place. */
    private InteractionResult repair(Player player, ItemStack stack) {
        float step = Math.min(0.1f, Hangar.repairCap(this) - getHealth());
        if (step <= 0.001f) {
            player.displayClientMessage(Component.literal(1f - getHealth() <= 0.001f ? "Техника цела" : "Здесь ремонт невозможен"), true);
            return InteractionResult.FAIL;
        }
        float done = Hangar.repairStep(this, player, step);
        if (done <= 0f) return InteractionResult.FAIL;
        setHealth(getHealth() + done);
        if (!player.getAbilities().instabuild) stack.shrink(1);
        player.displayClientMessage(Component.literal("Прочность: " + Math.round(getHealth() * 100) + "%"), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putFloat("Roll", getRoll());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        setHealth(tag.contains("Health") ? tag.getFloat("Health") : 1f);
        setZRot(tag.getFloat("Roll"));
    }
}
