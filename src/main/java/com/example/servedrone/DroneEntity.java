/*
 * Simulates a remotely piloted drone on the server. Operator input arrives through control, and
 * tick turns it into a smoothed velocity while draining one battery unit per airborne tick. The
 * synched state goes from LANDED to FLYING on takeoff, and between FLYING and LINK_LOST as the
 * operator leaves or re-enters range. Any airborne state goes to CRASH on an empty battery or on
 * damage, and every state returns to LANDED on ground contact. Only battery, owner and country are
 * saved, so a reloaded drone starts landed and without an operator.
 */
package com.example.servedrone;

import com.example.servearms.Countries;
import com.example.servearms.FarTracked;
import com.example.servearms.FarView;
import com.example.servearms.proj.Blast;
import com.example.servecruise.CruiseConfig;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Дрон, управляемый оператором через пульт. Хранит заряд батареи, состояние полёта
 * и страну владельца; при потере связи возвращается к оператору, без оператора садится.
 */
public class DroneEntity extends Entity implements FarTracked {

    public static final int LANDED = 0, FLYING = 1, LINK_LOST = 2, CRASH = 3;

    /**
     * Speeds are in blocks per tick: VMAX caps horizontal speed and VUP caps vertical speed.
     * CEILING is the most the drone may rise above its takeoff height.
     */
    private static final double VMAX = 0.9, VUP = 0.45, ACC = 0.08, CEILING = 160;

    private static final EntityDataAccessor<Integer> BATT =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> COUNTRY =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.STRING);

    /**
     * owner is saved with the entity. operator is kept only in memory and cleared by release.
     */
    private UUID owner, operator;
    /**
     * hp is the remaining damage budget. inF, inS and inU hold the last forward, strafe and
     * vertical inputs, each within -1..1.
     */
    private float hp = 8f, inF, inS, inU;
    /**
     * Starts far in the past, so from its first tick a drone without input treats its controls as
     * stale.
     */
    private int lastInput = -100;
    /**
     * NaN means no takeoff height is recorded. It is set on liftoff and reset on landing.
     */
    private double startY = Double.NaN;
    private boolean wantFly, wantLand;
    private Vec3 vel = Vec3.ZERO;

    public DroneEntity(EntityType<? extends DroneEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(BATT, CruiseConfig.droneBattery()).define(STATE, LANDED).define(COUNTRY, "");
    }

    /* ==================================================================
       Доступ к состоянию и управление
       ================================================================== */
    public int battery() { return entityData.get(BATT); }

    public int state() { return entityData.get(STATE); }

    public String country() { return entityData.get(COUNTRY); }

    /**
     * Clamps to 0..full. For example, with a full charge of 1200, setBattery(1500) stores 1200 and
     * setBattery(-5) stores 0.
     */
    public void setBattery(int b) { entityData.set(BATT, Mth.clamp(b, 0, CruiseConfig.droneBattery())); }

    public UUID operator() { return operator; }

    public void setOwner(ServerPlayer p) { owner = p.getUUID(); entityData.set(COUNTRY, Countries.of(p)); }

    /** Право управлять: OP, создатель или игрок той же страны. */
    public boolean rights(ServerPlayer p) {
        if (p.hasPermissions(2) || (owner != null && owner.equals(p.getUUID()))) return true;
        String c = country();
        // An empty country or "*" never matches, so such a drone answers only to its owner and
        // players with permission level 2.
        return !c.isEmpty() && !c.equals("*") && c.equals(Countries.of(p));
    }

    /** Зацепить оператора и взлететь. */
    public void attach(UUID playerId) {
        operator = playerId; wantFly = true; wantLand = false; startY = Double.NaN;
    }

    public void release() { operator = null; wantFly = false; inF = inS = inU = 0; }

    public void land() { wantLand = true; wantFly = false; }

    /** Ввод от оператора: движение + поворот взгляда. */
    public void control(float forward, float strafe, float throttleUp, float dYaw, float dPitch, int tick) {
        inF = Mth.clamp(forward, -1, 1);
        inS = Mth.clamp(strafe, -1, 1);
        inU = Mth.clamp(throttleUp, -1, 1);
        // tick clears inputs once more than 10 ticks pass after this value, measured against its
        // own tickCount, so callers must pass values on that scale.
        lastInput = tick;
        // Each call turns at most 8 degrees in yaw and in pitch. Pitch is held between -90 and 60.
        setYRot(Mth.wrapDegrees(getYRot() + Mth.clamp(dYaw, -8, 8)));
        setXRot(Mth.clamp(getXRot() + Mth.clamp(dPitch, -8, 8), -90, 60));
    }

    /** Куда смотрит носом дрон (для камеры). */
    public Vec3 lookDir() { return Vec3.directionFromRotation(getXRot(), getYRot()); }

    /* ==================================================================
       Полёт (серверный тик)
       ================================================================== */
    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel sl)) return;

        // A pilot who left or moved to another level counts as gone. release then ends the
        // session, and the landing branch below takes over.
        Player op = operator == null ? null : sl.getPlayerByUUID(operator);
        if (op != null && op.level() != sl) op = null;
        if (op == null && operator != null) release();

        int st = state(), batt = battery();
        // Refreshes these persistent tags once a second, on tick 3 of every 20, rather than every
        // tick.
        if ((tickCount % 20) == 3) {
            getPersistentData().putFloat("tn_stealth", 0.45f);
            getPersistentData().putString("tn_country", country());
        }

        if (st == LANDED) {
            vel = Vec3.ZERO;
            // Takeoff needs a flight request, a present operator and charge. It then starts with a
            // 0.2 upward push.
            if (!wantFly || batt <= 0 || op == null) return;
            st = FLYING; entityData.set(STATE, FLYING);
            if (Double.isNaN(startY)) startY = getY();
            vel = new Vec3(0, 0.2, 0);
        }

        if (Double.isNaN(startY)) startY = getY();
        // Uses the charge read at the top of the tick. A drone with a charge of 1200 flies 1200
        // ticks, one minute, before it crashes.
        if (st == FLYING || st == LINK_LOST) {
            if (batt <= 0) { st = CRASH; entityData.set(STATE, CRASH); }
            else entityData.set(BATT, batt - 1);
        }

        Vec3 target;
        if (st == CRASH) {
            // A crashing drone ignores input. Horizontal speed decays 2% per tick, and fall speed
            // grows by 0.06 up to 1.2.
            vel = new Vec3(vel.x * 0.98, Math.max(-1.2, vel.y - 0.06), vel.z * 0.98);
            target = null;
        } else {
            boolean inRange = op != null && op.position().distanceTo(position()) <= CruiseConfig.droneRange();
            // Leaving range turns FLYING into LINK_LOST, and returning restores FLYING. Both use
            // the same limit as the controller.
            if (op != null && !inRange && st == FLYING) { st = LINK_LOST; entityData.set(STATE, LINK_LOST); }
            if (op != null && inRange && st == LINK_LOST) { st = FLYING; entityData.set(STATE, FLYING); }
            if (op == null && !wantLand) wantLand = true;

            boolean land = wantLand || op == null;
            if (land) {
                target = new Vec3(0, -0.35, 0); // медленно опускаемся
            } else if (st == LINK_LOST) {
                // потеряли связь: летим обратно к оператору
                Vec3 anchor = op.position().add(0, 2, 0);
                Vec3 to = anchor.subtract(position());
                // Flies back at 0.55 toward a point 2 blocks above the operator, and hovers once
                // within 1 block of it.
                target = to.lengthSqr() < 1 ? Vec3.ZERO : to.normalize().scale(0.55);
            } else {
                // Without fresh input for over 10 ticks, the drone hovers instead of holding the
                // last stick position.
                if (tickCount - lastInput > 10) { inU = 0; inS = 0; inF = 0; }
                double yaw = Math.toRadians(getYRot());
                // Yaw 0 gives forward (0,0,1) and right (-1,0,0), so movement is relative to the
                // drone's nose.
                Vec3 dir = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
                Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
                Vec3 moveH = dir.scale(inF).add(right.scale(inS));
                // Forward 1 plus strafe 1 has a length of about 1.41 and is normalized to 0.71 per
                // axis, so diagonal flight is no faster.
                if (moveH.lengthSqr() > 1) moveH = moveH.normalize();
                double vy = inU * VUP;
                // Climbing stops at 160 above takeoff or 8 below the build limit, whichever is
                // lower. Descent is always allowed.
                double ceiling = Math.min(startY + CEILING, sl.getMaxBuildHeight() - 8);
                if (getY() >= ceiling && vy > 0) vy = 0;
                target = new Vec3(moveH.x * VMAX, vy, moveH.z * VMAX);
            }
        }
        // Closes 24% of the gap to the target each tick. From rest toward 0.9, the speed goes
        // 0.216, then about 0.380.
        if (target != null) vel = vel.add(target.subtract(vel).scale(0.24));

        move(MoverType.SELF, vel);
        if (horizontalCollision) vel = new Vec3(0, vel.y, 0);

        // The explosion sound plays only for crashes that hit while falling faster than 0.5.
        if ((verticalCollision && vel.y < 0) || onGround()) {
            if (st == CRASH && vel.y < -0.5)
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.NEUTRAL, 0.6f, 1.8f);
            // A crash, a landing request or a missing operator ends the flight. Otherwise a pilot
            // touching the ground only loses downward speed and keeps flying.
            if (st == CRASH || wantLand || op == null) {
                entityData.set(STATE, LANDED);
                vel = Vec3.ZERO; wantLand = false; wantFly = false; startY = Double.NaN;
                return;
            } else vel = new Vec3(vel.x, Math.max(vel.y, 0), vel.z);
        }
        setDeltaMovement(vel);
    }

    /* ==================================================================
       Взаимодействие
       ================================================================== */
    @Override
    public InteractionResult interact(Player p, InteractionHand hand) {
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (!(p instanceof ServerPlayer sp)) return InteractionResult.PASS;
        ItemStack held = p.getItemInHand(hand);

        // Rights come first, so a foreign player can neither bind, swap the battery, pick up the
        // drone nor read its charge.
        if (!rights(sp)) {
            sp.displayClientMessage(Component.literal("Это дрон другой страны."), true);
            return InteractionResult.CONSUME;
        }
        if (held.getItem() instanceof DroneControllerItem) {
            DroneControllerItem.bind(sp, held, this);
            return InteractionResult.CONSUME;
        }
        if (held.is(DroneReg.BATTERY.get())) {
            if (state() != LANDED) {
                sp.displayClientMessage(Component.literal("Батарею можно менять только на земле."), true);
                return InteractionResult.CONSUME;
            }
            // Uses up one battery item and refills to full, but only while LANDED.
            held.shrink(1);
            setBattery(CruiseConfig.droneBattery());
            sp.displayClientMessage(Component.literal("Батарея заменена: заряд полный."), true);
            return InteractionResult.CONSUME;
        }
        // Turns the landed drone into an item that carries its current charge. The item drops at
        // the player if the inventory is full, then the entity is removed.
        if (p.isShiftKeyDown() && state() == LANDED) {
            ItemStack it = new ItemStack(DroneReg.DRONE_ITEM.get());
            int b = battery();
            CustomData.update(DataComponents.CUSTOM_DATA, it, t -> t.putInt("Batt", b));
            if (!sp.getInventory().add(it)) sp.drop(it, false);
            discard();
            return InteractionResult.CONSUME;
        }
        // Integer percentage: 450 of 1200 gives 37. The max(1, ...) avoids division by zero when
        // the full charge is 0.
        int pct = battery() * 100 / Math.max(1, CruiseConfig.droneBattery());
        sp.displayClientMessage(Component.literal(
                "Заряд " + pct + "% · Shift+ПКМ — забрать, пульт — привязать, батарея — заменить."), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean hurt(DamageSource src, float amt) {
        if (!(level() instanceof ServerLevel sl) || !isAlive() || amt <= 0) return false;
        hp -= amt;
        // Damage accumulates against 8 hp. At 0 a blast effect plays and the drone is removed,
        // while lesser hits knock an airborne drone into CRASH.
        if (hp <= 0) { Blast.effectOnly(sl, position(), 1.5f); discard(); }
        else if (state() != LANDED) entityData.set(STATE, CRASH);
        return true;
    }

    @Override public boolean isPickable() { return true; }
    @Override public boolean canBeCollidedWith() { return false; }
    /**
     * Render distance comes from FarView, and culling uses the bounding box enlarged by 1.5 per
     * side.
     */
    @Override public boolean shouldRenderAtSqrDistance(double d2) {
        return d2 < FarView.renderSqr();
    }
    @Override public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(1.5); }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) owner = tag.getUUID("Owner");
        // A missing "Batt" gives a full charge. The state is forced to LANDED because flight data
        // is not saved.
        entityData.set(BATT, tag.contains("Batt") ? tag.getInt("Batt") : CruiseConfig.droneBattery());
        entityData.set(COUNTRY, tag.getString("Country"));
        entityData.set(STATE, LANDED);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putInt("Batt", battery());
        tag.putString("Country", country());
    }
}
