/*
 * A controllable scout drone entity in two flight models: a hovering quadcopter for variant 0 and
 * a thrust-driven plane for any higher variant. A player starts control by using the drone, and
 * the static CONTROL map then ties that player's UUID to the drone. Control packets arrive through
 * input(), and each server tick turns the stored stick values into the velocity vel, moves the
 * drone, applies crash damage and drains the battery. Control is released on timeout, controller
 * damage, an empty battery or a destroyed drone. Clients only interpolate the position sent by the
 * server and spin the rotors while LIVE is set.
 */
package com.example.serveair;

import com.example.servearms.FarTracked;
import com.example.servearms.FarView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Разведывательный дрон: квадрокоптер или самолётный, управляется игроком. */
public class ScoutEntity extends Entity implements FarTracked {
    static final int MAX_BATT = 7200; // 6 минут в тиках
    static final int PLANE_BATT = 14400; // самолётный дрон: 12 минут в тиках
    static final double RANGE = 180;
    static final double PLANE_RANGE = 320;
    static final float MAX_HP = 14f;

    /**
     * The controller's distance is checked against this value in tick(); both drone variants use
     * the same value.
     */
    double range() {
        return Double.MAX_VALUE;
    }

    /**
     * Synced so clients can read health; the value may go below zero, and the next server tick
     * then calls destroy().
     */
    static final EntityDataAccessor<Float> HP = SynchedEntityData.defineId(ScoutEntity.class, EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Integer> BATT = SynchedEntityData.defineId(ScoutEntity.class, EntityDataSerializers.INT);
    /**
     * Drives the client-side rotor spin in tick(): set while controlled, or while airborne with
     * charge left.
     */
    static final EntityDataAccessor<Boolean> LIVE = SynchedEntityData.defineId(ScoutEntity.class, EntityDataSerializers.BOOLEAN);
    static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.defineId(ScoutEntity.class, EntityDataSerializers.INT);
    /**
     * Link indicator set each controlled server tick: 100 while the controlling player is online,
     * 0 when that player can't be found.
     */
    static final EntityDataAccessor<Integer> LINK = SynchedEntityData.defineId(ScoutEntity.class, EntityDataSerializers.INT);

    /** серверный реестр управления: игрок → дрон */
    static final Map<UUID, ScoutEntity> CONTROL = new HashMap<>();

    /**
     * Client-side rotor angle, advanced 70 degrees per tick while LIVE; rotO keeps the previous
     * tick's value for the renderer.
     */
    public float rot, rotO;

    private UUID owner;
    private UUID controller;
    /**
     * Latest stick values from input(), each clamped to -1, 0 or 1 and zeroed on every start and
     * release of control.
     */
    private byte forward, strafe, vertical;
    private float ctrlYaw, ctrlPitch;
    private boolean nightVision;
    /**
     * tickCount at the last control packet; if more than 40 ticks pass without input, control is
     * dropped.
     */
    private int lastInputTick;
    /**
     * Per-tick motion vector, kept across ticks so the quadcopter eases toward its target and
     * falling speed can build up.
     */
    private Vec3 vel = Vec3.ZERO;
    private double planeSpeed; // скорость самолётного дрона (для разгона/сваливания)
    /**
     * Target pose from the last lerpTo(), reached over lerpSteps client ticks.
     */
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot;
    private int lerpSteps;

    public ScoutEntity(EntityType<? extends ScoutEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // A fresh drone starts at full health with quadcopter charge; setVariant() replaces the
        // charge once the variant is known.
        b.define(HP, MAX_HP).define(BATT, MAX_BATT).define(LIVE, false).define(LINK, 100).define(VARIANT, 0);
    }

    public float hp() {
        return entityData.get(HP);
    }

    public int batt() {
        return entityData.get(BATT);
    }

    boolean controlled() {
        return controller != null;
    }

    public boolean live() {
        return entityData.get(LIVE);
    }

    public int link() {
        return entityData.get(LINK);
    }

    public int variant() {
        return entityData.get(VARIANT);
    }

    public boolean plane() {
        return variant() > 0;
    }

    /**
     * At 20 ticks per second, 7200 ticks give 360 s of control and 14400 give 720 s; only
     * controlled ticks drain charge.
     */
    static int maxBatt(int variant) {
        return variant > 0 ? PLANE_BATT : MAX_BATT;
    }

    /**
     * Resets the charge to full for the variant, so restore() has to run after this call for a
     * stored charge to win.
     */
    void setVariant(int v) {
        entityData.set(VARIANT, v);
        entityData.set(BATT, maxBatt(v));
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Guards against a call before the synched data exists; the plane then uses a flat 1.4 by
        // 0.4 box.
        if (entityData == null) return super.getDimensions(pose);
        return plane() ? EntityDimensions.scalable(1.4f, 0.4f).withEyeHeight(0.2f) : super.getDimensions(pose);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        // Clients learn the variant only through synced data, so their bounding box is rebuilt
        // when it arrives.
        if (key == VARIANT) refreshDimensions();
        super.onSyncedDataUpdated(key);
    }

    void setOwner(Player p) {
        owner = p.getUUID();
    }

    UUID owner() {
        return owner;
    }

    void restore(CompoundTag data) {
        // A restored drone keeps at least 1 health, so a stack saved at zero or below doesn't
        // place a drone that breaks on its first tick.
        if (data.contains("hp")) entityData.set(HP, Math.max(1, data.getFloat("hp")));
        if (data.contains("batt")) entityData.set(BATT, data.getInt("batt"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("hp", hp());
        tag.putInt("batt", batt());
        tag.putInt("variant", variant());
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The variant is set straight on the synced data, without setVariant(), so the saved
        // charge read by restore() is not first reset to full.
        entityData.set(VARIANT, tag.getInt("variant"));
        restore(tag);
        if (tag.hasUUID("Owner")) owner = tag.getUUID("Owner");
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    public boolean shouldRenderAtSqrDistance(double d) {
        return d < FarView.renderSqr();
    }

    @Override
    public boolean isOnFire() {
        return false;
    }

    // ===== управление =====

    void startControl(ServerPlayer p) {
        // A drone that already has a controller, or is at zero health or charge, ignores the
        // request.
        if (controller != null || hp() <= 0 || batt() <= 0) return;
        ScoutEntity prev = CONTROL.get(p.getUUID());
        // One player controls at most one drone: any drone this player held before is released
        // first.
        if (prev != null && prev != this) prev.release();
        controller = p.getUUID();
        CONTROL.put(controller, this);
        ctrlYaw = p.getYRot();
        ctrlPitch = p.getXRot();
        lastInputTick = tickCount;
        vertical = 0;
        strafe = 0;
        forward = 0;
        nightVision = false;
        // The client is sent this entity's id; release() sends -1 to end the view.
        PacketDistributor.sendToPlayer(p, new Net.ScoutState(getId()));
        p.displayClientMessage(Component.literal("§aСвязь с дроном установлена. Shift — вернуться."), true);
    }

    void release() {
        if (controller == null) return;
        UUID was = controller;
        controller = null;
        // Removes the entry only while it still points to this drone, so a newer drone taken by
        // the same player stays registered.
        CONTROL.remove(was, this);
        if (level() instanceof ServerLevel sl) {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(was);
            if (p != null) {
                PacketDistributor.sendToPlayer(p, new Net.ScoutState(-1));
                // Night vision is removed only if this drone turned it on; the effect was
                // reapplied for 60 ticks at a time while controlled.
                if (nightVision) p.removeEffect(MobEffects.NIGHT_VISION);
            }
        }
        nightVision = false;
        vertical = 0;
        strafe = 0;
        forward = 0;
    }

    void input(byte f, byte s, byte v, float yaw, float pitch, int flags) {
        // Each axis is clamped to -1..1, so a value of 5 acts as 1 and -3 acts as -1.
        forward = (byte) Math.max(-1, Math.min(1, f));
        strafe = (byte) Math.max(-1, Math.min(1, s));
        vertical = (byte) Math.max(-1, Math.min(1, v));
        if (Float.isFinite(yaw)) ctrlYaw = yaw;
        // нечисловые углы игнорируются
        if (Float.isFinite(pitch)) ctrlPitch = Mth.clamp(pitch, -89f, 89f);
        lastInputTick = tickCount;
        // Bit 1 of flags asks for night vision, and bit 4 hands control back.
        nightVision = (flags & 1) != 0;
        if ((flags & 4) != 0) release();
    }

    @Override
    public void onRemovedFromLevel() {
        // Releasing here keeps CONTROL from holding a removed drone and tells the player's client
        // to leave the drone view.
        release();
        super.onRemovedFromLevel();
    }

    // ===== взаимодействие =====

    @Override
    public InteractionResult interact(Player pl, InteractionHand hand) {
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (pl instanceof ServerPlayer sp) {
            // A drone without a recorded owner can be used or picked up by anyone.
            if (owner != null && !owner.equals(pl.getUUID())) {
                sp.displayClientMessage(Component.literal("§cЭто чужой дрон."), true);
                return InteractionResult.FAIL;
            }
            if (pl.isShiftKeyDown()) {
                if (controller != null) return InteractionResult.FAIL; // дрон под управлением убрать нельзя
                // The variant picks the item to return, clamped into the item list so an unknown
                // variant still yields a drone item.
                ItemStack drop = new ItemStack(Reg.SCOUT_ITEMS.get(Mth.clamp(variant(), 0, Reg.SCOUT_ITEMS.size() - 1)).get());
                // сохраняем здоровье и оставшийся заряд
                CompoundTag nbt = new CompoundTag();
                nbt.putFloat("hp", hp());
                nbt.putInt("batt", batt());
                drop.set(DataComponents.CUSTOM_DATA, CustomData.of(nbt));
                // If the inventory is full, the item drops at the drone instead of being lost.
                if (!pl.getInventory().add(drop)) spawnAtLocation(drop);
                discard();
                return InteractionResult.CONSUME;
            }
            startControl(sp);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    // ===== урон =====

    @Override
    public boolean hurt(DamageSource src, float amount) {
        if (level().isClientSide || isRemoved() || isInvulnerableTo(src)) return false;
        // Damage is only subtracted here; destruction happens in the next server tick, when health
        // is at zero or below.
        entityData.set(HP, hp() - amount);
        level().playSound(null, getX(), getY(), getZ(), Reg.snd("hit_metal"), SoundSource.NEUTRAL, 0.8f, 1.6f);
        return true;
    }

    // ===== интерполяция позиции на клиенте =====

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        // At least two steps, so a new position is never taken in a single jump.
        lerpSteps = Math.max(2, steps);
    }

    private void lerpStep(boolean fly) {
        if (lerpSteps <= 0) return;
        // Each tick covers 1/lerpSteps of the remaining gap: with 4 steps the drone moves 1/4,
        // then 1/3, then 1/2, then the rest.
        double f = 1.0 / lerpSteps;
        setPos(Mth.lerp(f, getX(), lerpX), Mth.lerp(f, getY(), lerpY), Mth.lerp(f, getZ(), lerpZ));
        if (fly) {
            // Only planes interpolate rotation, and the yaw takes the shorter way round through
            // wrapDegrees.
            setYRot(getYRot() + (float) (Mth.wrapDegrees(lerpYRot - getYRot()) * f));
            setXRot(getXRot() + (float) ((lerpXRot - getXRot()) * f));
        }
        lerpSteps--;
    }

    // ===== тик =====

    @Override
    public void tick() {
        super.tick();
        rotO = rot;
        // Clients only interpolate and animate; all physics, battery and damage run on the server.
        if (level().isClientSide) {
            lerpStep(plane());
            if (live()) rot += 70f; // пропеллеры
            return;
        }
        ServerLevel sl = (ServerLevel) level();
        ServerPlayer ctl = controller == null ? null : sl.getServer().getPlayerList().getPlayer(controller);
        if (controller != null) {
            // A controller who can't be found counts as 1e9 blocks away.
            double dist = ctl == null ? 1e9 : ctl.position().distanceTo(position());
            entityData.set(LINK, ctl == null ? 0 : 100); // индикатор связи
            // Control drops when the player is gone, dead or just hurt, when health or charge is
            // used up, or after 40 ticks (2 s) with no input.
            if (ctl == null || !ctl.isAlive() || ctl.hurtTime > 0 || dist > range() || hp() <= 0 || batt() <= 0 || tickCount - lastInputTick > 40) {
                if (ctl != null) ctl.displayClientMessage(Component.literal(
                        dist > range() ? "§cСвязь потеряна." : batt() <= 0 ? "§cАккумулятор разряжен." : hp() <= 0 ? "§cДрон уничтожен." : "§eУправление прервано."), true);
                release();
                ctl = null;
            }
        }
        // Read after the release check, so a drone released this tick already falls or glides.
        boolean ctlActive = controller != null;
        if (hp() <= 0) {
            destroy(sl);
            return;
        }
        // With 14 max health, below 7 the drone shakes and loses power, and below 3.5 it also
        // gives off heavy smoke.
        float dmgK = hp() / MAX_HP; // < 0.5: повреждён — дёргается, теряет тягу

        if (ctlActive) {
            // Each controlled tick costs one unit of charge; release happens at zero on the next
            // tick.
            entityData.set(BATT, batt() - 1);
            if (plane()) {
                // самолётный: W/S — тяга; курс и тангаж меняются с ограниченной скоростью
                planeSpeed = Mth.clamp(planeSpeed + forward * 0.02 - 0.0015, 0.0, 0.95 * (dmgK < 0.5f ? 0.7 : 1.0)); // при повреждении максимум скорости ниже
                // The heading turns at most 4 degrees and the pitch at most 3 degrees per tick,
                // and the pitch target is capped at 45 degrees.
                setYRot(getYRot() + Mth.clamp(Mth.wrapDegrees(ctrlYaw - getYRot()), -4f, 4f));
                float wish = Mth.clamp(ctrlPitch, -45f, 45f);
                setXRot(getXRot() + Mth.clamp(wish - getXRot(), -3f, 3f));
                double yr = Math.toRadians(getYRot());
                double xr = Math.toRadians(getXRot());
                // A unit vector along yaw and pitch, with positive pitch pointing down; speed is
                // applied straight along it.
                Vec3 dir = new Vec3(-Math.sin(yr) * Math.cos(xr), -Math.sin(xr), Math.cos(yr) * Math.cos(xr));
                vel = dir.scale(planeSpeed);
                // на малой скорости тянет вниз
                if (planeSpeed < 0.28 && !onGround()) vel = vel.add(0, -(0.28 - planeSpeed) * 0.5, 0);
                // Random jitter added each tick while badly damaged.
                if (dmgK < 0.5f) vel = vel.add((random.nextDouble() - 0.5) * 0.05, (random.nextDouble() - 0.5) * 0.03, (random.nextDouble() - 0.5) * 0.05);
            } else {
                double s = 0.45 * (dmgK < 0.5f ? 0.6 : 1.0); // подбитый летит медленнее
                double yr = Math.toRadians(ctrlYaw);
                Vec3 fwd = new Vec3(-Math.sin(yr), 0, Math.cos(yr));
                Vec3 rgt = new Vec3(-Math.cos(yr), 0, -Math.sin(yr));
                // fwd and rgt are the horizontal unit vectors along the control yaw and across it;
                // undamaged full forward with strafe gives a target of 0.45 on each axis, climb
                // adds 0.3.
                Vec3 target = fwd.scale(forward * s).add(rgt.scale(strafe * s)).add(0, vertical * 0.3 * (dmgK < 0.5f ? 0.7 : 1.0), 0);
                if (dmgK < 0.5f) target = target.add((random.nextDouble() - 0.5) * 0.12, (random.nextDouble() - 0.5) * 0.06, (random.nextDouble() - 0.5) * 0.12);
                // Moves 22% of the way to the target each tick, so releasing the sticks makes the
                // drone coast to a stop instead of halting at once.
                vel = vel.lerp(target, 0.22);
                setYRot(ctrlYaw);
                setXRot(ctrlPitch);
            }
            // A 60-tick effect renewed every tick while the flag is on.
            if (ctl != null && nightVision) ctl.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 60, 0, false, false, false));
        } else if (plane()) {
            planeSpeed = 0;
            if (onGround()) {
                vel = Vec3.ZERO; // стоит на месте
            } else { // планирует вниз, опуская нос
                double yr = Math.toRadians(getYRot());
                // An unpowered plane in the air keeps 0.2 forward along its heading while its sink
                // rate grows by 0.02 per tick up to 0.3, and its nose eases toward 12 degrees
                // down.
                vel = new Vec3(-Math.sin(yr) * 0.2, Math.max(-0.3, vel.y - 0.02), Math.cos(yr) * 0.2);
                setXRot(Mth.lerp(0.1f, getXRot(), 12f));
            }
        } else { // гравитация / посадка
            // An unpowered quadcopter falls 0.035 faster each tick up to 0.35, and its horizontal
            // drift shrinks by 15% per tick.
            double fall = Math.max(-0.35, vel.y - 0.035);
            vel = new Vec3(vel.x * 0.85, onGround() ? 0 : fall, vel.z * 0.85);
        }

        // скорость до move — для расчёта силы удара
        Vec3 speed = vel;
        // Moved with its own vel each tick, since gravity is turned off below.
        move(MoverType.SELF, vel);
        if (horizontalCollision || verticalCollision) {
            // Impact strength is the horizontal speed sum or the vertical speed, whichever is
            // larger: vel (0.3, 0, 0.2) gives 0.5, which deals 3 damage.
            double hit = Math.max(Math.abs(speed.x) + Math.abs(speed.z), Math.abs(speed.y));
            // An uncontrolled drone settling on the ground at under 0.2 downward speed takes no
            // damage, so normal landings don't hurt it.
            if (hit > 0.3 && !(onGround() && !ctlActive && speed.y > -0.2)) {
                entityData.set(HP, hp() - (float) (hit * 6));
                level().playSound(null, getX(), getY(), getZ(), Reg.snd("hit_metal"), SoundSource.NEUTRAL, 1f, 1.2f);
            }
            // Blocked horizontal motion keeps 10% of its speed and blocked vertical motion stops.
            vel = new Vec3(horizontalCollision ? vel.x * 0.1 : vel.x, verticalCollision ? 0 : vel.y, horizontalCollision ? vel.z * 0.1 : vel.z);
        }
        // Vanilla gravity stays off because all vertical motion is computed into vel above.
        setNoGravity(true);

        // The second line keeps LIVE set for a controlled plane on the ground, even though the
        // first already covers any controlled drone.
        entityData.set(LIVE, ctlActive || (!onGround() && batt() > 0));
        if (ctlActive && plane()) entityData.set(LIVE, true); // самолётный под управлением всегда «жив»
        // дымится при повреждении
        if (dmgK < 0.5f && tickCount % 3 == 0) sl.sendParticles(dmgK < 0.25f ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE, getX(), getY() + 0.2, getZ(), 1, 0.1, 0.05, 0.1, 0.01);
    }

    /**
     * Effects and scrap drops first, then removal; discard() leads to onRemovedFromLevel(), which
     * releases the controller.
     */
    private void destroy(ServerLevel sl) {
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.2, getZ(), 12, 0.3, 0.2, 0.3, 0.02);
        sl.playSound(null, getX(), getY(), getZ(), Reg.snd("crash"), SoundSource.NEUTRAL, 0.8f, 1.8f);
        spawnAtLocation(new ItemStack(Items.IRON_NUGGET, 4 + random.nextInt(6)));
        spawnAtLocation(new ItemStack(Items.REDSTONE, 1 + random.nextInt(3)));
        discard();
    }
}
