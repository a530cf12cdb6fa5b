/*
 * Flies a cruise missile along a list of horizontal waypoints: it climbs from launch, holds a
 * fixed height above the highest terrain sampled ahead, and dives onto the surface at the last
 * waypoint. Every server tick it refreshes chunk tickets, picks the current waypoint, builds a
 * desired velocity, turns the current velocity toward it with steer, and raycasts the step for
 * blocks and entities, detonating on a hit, near the target or on timeout. setup must run before
 * the first tick, because an empty route makes the entity discard itself. Clients only interpolate
 * the synced position and draw the exhaust.
 */
package com.example.servecruise;

import com.example.servearms.CombatBridge;
import com.example.servearms.FarTracked;
import com.example.servearms.FarView;
import com.example.servearms.proj.Blast;
import com.example.servearms.proj.ProjProps;
import com.example.servearms.proj.ShotSource;
import com.example.serveradar.RadarApi;
import com.example.serveradar.ShotLog;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Крылатая ракета: летит по путевым точкам над рельефом (heightmap),
 * держит чанки пути тикетами, у последней точки пикирует на цель.
 * Урон — через {@link Blast}.
 */
public class CruiseMissileEntity extends Entity implements FarTracked, ShotSource {
    /**
     * The tier index is synced entity data, so it can be read on both sides; the server reads it
     * back in detonate to pick radius and damages.
     */
    private static final EntityDataAccessor<Integer> TIER =
        SynchedEntityData.defineId(CruiseMissileEntity.class, EntityDataSerializers.INT);

    /**
     * Tickets are keyed by the entity id passed as the ticket value, so the tickets of different
     * missiles on the same chunk stay separate.
     */
    private static final TicketType<Integer> TICKET =
        TicketType.create("servecruise", Comparator.naturalOrder(), 100);
    /** Уровень тикета удержания чанков. */
    private static final int TICKET_DIST = 2;

    private int maxAge;
    /**
     * Packed chunk keys (ChunkPos.asLong) that currently carry this missile's ticket; keepChunks
     * diffs against this set and releaseChunks empties it.
     */
    private final LongOpenHashSet held = new LongOpenHashSet();
    private UUID owner;
    private String country = "";
    /**
     * Each entry holds a waypoint's block x at index 0 and block z at index 1; the flight code
     * adds 0.5 to aim at the column centre.
     */
    private final List<int[]> route = new ArrayList<>();
    /**
     * Index of the waypoint being flown to; it only ever grows, and reads clamp it to the last
     * entry.
     */
    private int waypoint;
    /**
     * Overwritten by setup with the tier's hp.
     */
    private float hp = 12f;
    private int age;
    /** Крейсерская высота над рельефом впереди, блоков. */
    private static final double CRUISE_AGL = 14.0;
    /** Горизонтальная дистанция до последней точки, с которой начинается пикирование. */
    private static final double DIVE_DIST = 90.0;
    /** Тики старта: ракета набирает высоту с земли. */
    private static final double BOOST_TICKS = 30.0;
    /**
     * Starts pointing straight up at 0.4 so that the first steer call has a direction to turn
     * from.
     */
    private Vec3 vel = new Vec3(0, 0.4, 0);
    /**
     * NaN until some sampled column ahead has been loaded; afterwards it keeps the last useful
     * terrain height.
     */
    private double lastGround = Double.NaN;

    // --- рендер: интерполяция между тиками на клиенте.
    // rp* — предыдущий тик, rc* — текущий.
    public double rpx, rpy, rpz;       // предыдущее место
    public double rcx, rcy, rcz;       // текущее
    public float rpYaw, rcYaw;         // предыдущий/текущий курс
    public float rpPitch, rcPitch;     // предыдущий/текущий тангаж
    public float  bank;                // крен при повороте — наклон модели
    /**
     * False until the first client tick seeds the current values from the real position.
     */
    private boolean rInit;

    public CruiseMissileEntity(EntityType<? extends CruiseMissileEntity> type, Level level) {
        super(type, level);
        // без физики и гравитации — высоту ведёт сама ракета
        this.noPhysics = true;
        // дальность отрисовки задаёт shouldRenderAtSqrDistance ниже
        this.noCulling = true;
        this.setNoGravity(true);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) { b.define(TIER, 0); }
    public int tierIdx() { return entityData.get(TIER); }

    /**
     * The waypoint arrays are added by reference into the missile's own list, and a null country
     * is stored as an empty string so later isEmpty checks are safe.
     */
    public void setup(int tier, UUID owner, String country, List<int[]> route) {
        this.entityData.set(TIER, tier);
        this.hp = CruiseConfig.tier(tier).hp();
        this.owner = owner;
        this.country = country == null ? "" : country;
        this.route.clear();
        this.route.addAll(route);
    }

    public String country() { return country; }
    @Override public UUID shotOwner() { return owner; }
    /**
     * An empty country is reported to shot consumers as null.
     */
    @Override public String shotCountry() { return country == null || country.isEmpty() ? null : country; }
    @Override public String shotWeapon() { return "other"; }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel sl) serverTick(sl); else clientTick();
    }

    /** Клиент: интерполяция, крен при повороте и след из частиц. */
    private void clientTick() {
        // Seeding current from the real position first means the very first previous/current pair
        // does not span from the origin.
        if (!this.rInit) { this.rInit = true;
            this.rcx = getX(); this.rcy = getY(); this.rcz = getZ();
            this.rcYaw = getYRot(); this.rcPitch = getXRot(); }
        // продвинуть тик: текущее → предыдущее, взять серверное новое
        this.rpx = this.rcx; this.rpy = this.rcy; this.rpz = this.rcz;
        this.rpYaw = this.rcYaw; this.rpPitch = this.rcPitch;
        this.rcx = getX(); this.rcy = getY(); this.rcz = getZ();
        this.rcYaw = getYRot(); this.rcPitch = getXRot();
        // Bank follows the yaw change of the last tick times 7, with its sign flipped and clamped
        // to ±40, then eases 20% of the way per tick: a 3° turn gives a target of −21°, and a bank
        // starting at 0 moves to −4.2.
        float targetBank = Mth.clamp(
            -Mth.wrapDegrees(this.rcYaw - this.rpYaw) * 7f, -40f, 40f);
        this.bank += (targetBank - this.bank) * 0.2f;

        Vec3 seg = new Vec3(this.rcx - this.rpx, this.rcy - this.rpy, this.rcz - this.rpz);
        double segLen = seg.length();
        // Below 0.05 blocks of movement no trail is drawn, which also avoids dividing by a
        // near-zero length.
        if (segLen <= 0.05) return;
        Vec3 dir = seg.scale(1.0 / segLen);
        boolean boost = this.tickCount < 25;
        // Particle count grows with the distance moved: at 1.6 blocks a tick it is 1 + (int)
        // min(3, 2.4) = 3, plus 2 more during the boost.
        int n = 1 + (int) Math.min(3, segLen * 1.5) + (boost ? 2 : 0);
        for (int i = 0; i < n; i++) {
            double t = this.random.nextDouble();
            // Each particle sits at a random point of the last segment, shifted 1.9 blocks back
            // along the flight direction and 0.3 up so that it trails the tail.
            double px = this.rpx + (this.rcx - this.rpx) * t - dir.x * 1.9;
            double py = this.rpy + (this.rcy - this.rpy) * t - dir.y * 1.9 + 0.3;
            double pz = this.rpz + (this.rcz - this.rpz) * t - dir.z * 1.9;
            // при разгоне — большое пламя, в крейсере — малое; за ним дым
            level().addParticle(boost ? ParticleTypes.FLAME : ParticleTypes.SMALL_FLAME,
                px, py, pz, -dir.x * 0.15, -dir.y * 0.15, -dir.z * 0.15);
            level().addParticle(ParticleTypes.LARGE_SMOKE, px - dir.x * 0.5, py - dir.y * 0.5, pz - dir.z * 0.5, 0, 0.01, 0);
        }
        if (boost) level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
            this.rcx - dir.x * 2.4, this.rcy - dir.y * 2.4 + 0.3, this.rcz - dir.z * 2.4, 0, 0.02, 0);
        // гул двигателя
        if (this.tickCount % 8 == 0) level().playLocalSound(this.rcx, this.rcy, this.rcz,
            SoundEvents.ELYTRA_FLYING, SoundSource.HOSTILE, 1.4f, 0.55f, false);
    }

    /** Высота поверхности (без листвы) или {@code Double.NaN}, если чанк не загружен. */
    private double ground(ServerLevel sl, double x, double z) {
        // Returns NaN instead of reading the heightmap of an unloaded chunk; every caller treats
        // NaN as having no terrain data.
        int cx = Mth.floor(x) >> 4, cz = Mth.floor(z) >> 4;
        if (!sl.hasChunk(cx, cz)) return Double.NaN;
        return sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Mth.floor(x), Mth.floor(z));
    }

    // ---- тикеты: держим чанк под ракетой и чанки впереди по курсу
    private void keepChunks(ServerLevel sl, Vec3 p) {
        // Wanted set: the chunk under the missile plus one sample every 16 blocks along the
        // horizontal heading.
        LongOpenHashSet want = new LongOpenHashSet();
        want.add(ChunkPos.asLong(Mth.floor(p.x) >> 4, Mth.floor(p.z) >> 4));
        // впереди по курсу: ~2 с полёта, от 32 до 128 блоков
        double hd = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        if (hd > 1.0e-3) {
            double dx = vel.x / hd, dz = vel.z / hd;
            // At speed 1.6 the look-ahead is 1.6 × 40 = 64 blocks, so samples at 16, 32, 48 and 64
            // add up to four chunks ahead of the current one.
            double ahead = Mth.clamp(Math.max(hd, CruiseConfig.speed()) * 40.0, 32, 128);
            for (double q = 16; q <= ahead + 0.01; q += 16)
                want.add(ChunkPos.asLong(Mth.floor(p.x + dx * q) >> 4,
                    Mth.floor(p.z + dz * q) >> 4));
        }
        // All wanted tickets are added before stale ones are removed, so a chunk present in both
        // sets never goes without a ticket in between.
        LongIterator it = want.iterator();
        while (it.hasNext()) {
            sl.getChunkSource().addRegionTicket(TICKET, new ChunkPos(it.nextLong()), TICKET_DIST, getId());
        }
        LongIterator old = held.iterator();
        while (old.hasNext()) {
            long k = old.nextLong();
            if (!want.contains(k)) {
                sl.getChunkSource().removeRegionTicket(TICKET, new ChunkPos(k), TICKET_DIST, getId());
            }
        }
        held.clear();
        held.addAll(want);
    }

    private void releaseChunks() {
        // Only the server ever adds tickets, so there is nothing to release on the client.
        if (level() instanceof ServerLevel sl && !held.isEmpty()) {
            LongIterator it = held.iterator();
            while (it.hasNext()) sl.getChunkSource().removeRegionTicket(TICKET, new ChunkPos(it.nextLong()), TICKET_DIST, getId());
            held.clear();
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Both removal paths release; whichever runs second finds held empty and removes nothing
        // twice.
        releaseChunks();
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        releaseChunks();
        super.onRemovedFromLevel();
    }

    /** Срок жизни ракеты в тиках: длина маршрута на скорость с запасом, не меньше 3200. */
    private int computeMaxAge() {
        double len = 0; double cx = getX(), cz = getZ();
        for (int[] wp : route) {
            len += Math.hypot(wp[0] + 0.5 - cx, wp[1] + 0.5 - cz);
            cx = wp[0] + 0.5; cz = wp[1] + 0.5;
        }
        return (int) Math.min(1_000_000, Math.max(3200, (len / Math.max(0.3, CruiseConfig.speed())) * 1.5 + 400));
    }

    private void serverTick(ServerLevel sl) {
        age++;
        // Computed lazily on the first tick that has a route, so the legs are measured from where
        // the missile actually starts.
        if (maxAge <= 0 && !route.isEmpty()) maxAge = computeMaxAge();
        // срок вышел — взрыв на месте; без маршрута или ниже мира — исчезаем
        if (!route.isEmpty() && age > maxAge) { detonate(sl, position(), null); return; }
        if (route.isEmpty() || getY() < sl.getMinBuildHeight() - 8) { discard(); return; }
        Vec3 pos = position();
        // чанки обновляем раз в 5 тиков
        if (age % 5 == 1) keepChunks(sl, pos);
        // метки для радара: скрытность и страна
        if (age % 10 == 1) {
            getPersistentData().putFloat("tn_stealth", 0.8f);
            getPersistentData().putString("tn_country", country);
        }
        if (age == 1) sl.playSound(null, pos.x, pos.y, pos.z, SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.HOSTILE, 4f, 0.6f);
        // гул двигателя раз в 40 тиков
        if ((age % 40) == 5) sl.playSound(null, pos.x, pos.y, pos.z,
            SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 3f, 0.5f);

        // last is true once the final waypoint is current; only the final point can start a dive.
        int[] wp = route.get(Math.min(waypoint, route.size() - 1));
        boolean last = waypoint >= route.size() - 1;
        double dx = wp[0] + 0.5 - pos.x, dz = wp[1] + 0.5 - pos.z;
        double hd = Math.hypot(dx, dz);                 // горизонт. дистанция до ТОЧКИ
        // промежуточная точка достигнута — переходим к следующей
        if (hd < 18 && !last) { waypoint++; return; }
        final boolean dive = last && hd < DIVE_DIST;
        // разгон: скорость нарастает до крейсерской
        double step = Math.min(CruiseConfig.speed(), 0.35 + age * 0.045);
        // The heading is zero when the missile is directly above the waypoint, leaving only the
        // vertical part.
        double nx = hd < 1.0e-6 ? 0 : dx / hd, nz = hd < 1.0e-6 ? 0 : dz / hd;
        Vec3 desired;
        if (dive) {
            // пикируем на поверхность в конечной точке
            double gTop = ground(sl, wp[0] + 0.5, wp[1] + 0.5);
            // With the target column unloaded, it aims 20 blocks below its current height instead.
            double tY = Double.isNaN(gTop) ? pos.y - 20 : gTop + 0.5;
            desired = new Vec3(wp[0] + 0.5 - pos.x, tY - pos.y, wp[1] + 0.5 - pos.z).normalize().scale(step);
        } else {
            // смотрим рельеф впереди по курсу и держим высоту над его максимумом;
            // если данных нет — держим последнюю известную высоту
            double ahead = 0;
            // With step 1.6, 1.6 × 22 = 35.2 is below 40, so ground is sampled at 0, 10, 20, 30
            // and 40 blocks ahead.
            double la = Math.max(40, step * 22);  // сколько вперёд смотрим по курсу
            for (int i = 0; i <= 4; i++) {
                double g = ground(sl, pos.x + nx * la * i / 4.0, pos.z + nz * la * i / 4.0);
                // незагруженные чанки пропускаем
                if (!Double.isNaN(g)) ahead = Math.max(ahead, g);
            }
            if (ahead > 0) lastGround = ahead;
            double base = Double.isNaN(lastGround) ? pos.y : lastGround;
            double cruiseY = base + CRUISE_AGL;
            if (age < BOOST_TICKS) cruiseY = Math.max(cruiseY, pos.y + 10.0);  // старт с земли — поднимаемся
            // Vertical speed is 7% of the height error, clamped: 20 blocks below cruise height
            // gives 1.4, cut to 0.45 when cruising or 0.75 during the boost.
            double ky = Mth.clamp((cruiseY - pos.y) * 0.07, age < BOOST_TICKS ? -0.2 : -0.35, age < BOOST_TICKS ? 0.75 : 0.45);
            // горизонтальная составляющая, нарастает в первые 25 тиков
            double hcap = Math.sqrt(Math.max(0.01, step * step - ky * ky));
            // At age 10 only 40% of the horizontal speed is used, so the launch is mostly
            // vertical.
            double hStep = hcap * Math.min(1.0, age / 25.0);
            desired = new Vec3(nx * hStep, ky, nz * hStep);
        }
        // Up to 10° of turn per tick while diving, 6° while cruising.
        vel = steer(vel, desired, dive ? 10.0 : 6.0);

        Vec3 next = pos.add(vel);
        // The ray reaches 0.8 blocks past the next position, so a hit just beyond the step is
        // caught before the missile moves into it.
        Vec3 look = next.add(vel.normalize().scale(0.8));
        BlockHitResult bhit = sl.clip(new ClipContext(pos, look, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The filter skips the missile itself, other cruise missiles and the owner.
        EntityHitResult ehit = ProjectileUtil.getEntityHitResult(sl, this, pos, look,
            getBoundingBox().expandTowards(vel).inflate(1.0),
            e -> e != this && e.isAlive() && !e.isSpectator()
                && !(e instanceof CruiseMissileEntity) && e.isPickable()
                && (owner == null || !e.getUUID().equals(owner)));
        // An entity hit wins only when there is no block hit or the entity is closer to the start
        // of the ray.
        if (ehit != null && (bhit.getType() == HitResult.Type.MISS
                || ehit.getLocation().distanceToSqr(pos) < bhit.getLocation().distanceToSqr(pos))) {
            detonate(sl, ehit.getLocation(), ehit.getEntity()); return;
        }
        if (bhit.getType() != HitResult.Type.MISS) { detonate(sl, bhit.getLocation(), null); return; }
        // While diving, being within 2.5 blocks of the final point horizontally also detonates,
        // even without a hit.
        if (dive && hd < 2.5) { detonate(sl, pos, null); return; }   // упёрлись в цель — взрыв

        this.setDeltaMovement(vel);
        this.setPos(next);
        // Yaw and pitch are taken from the velocity vector; 57.29578 is degrees per radian.
        this.setYRot((float) (Math.atan2(-vel.x, vel.z) * 57.29578));
        this.setXRot((float) (Math.asin(Mth.clamp(vel.y / Math.max(1e-6, vel.length()), -1, 1)) * 57.29578));
    }

    /** Плавный поворот вектора скорости к желаемому — не больше maxTurnDeg градусов
     * за тик; модуль скорости тоже сглаживается. */
    private static Vec3 steer(Vec3 cur, Vec3 desired, double maxTurnDeg) {
        // Speed moves 20% toward the desired length each call: from 1.0 toward 1.6 gives 1.12.
        double cl = cur.length(), dl = desired.length();
        // A zero desired vector slows the missile by 10% and keeps its heading.
        if (dl < 1.0e-6) return cur.scale(0.9);
        if (cl < 1.0e-6) return desired;
        double targetSpeed = cl + (dl - cl) * 0.2;
        Vec3 cd = cur.scale(1.0 / cl), dd = desired.scale(1.0 / dl);
        double dot = Mth.clamp(cd.dot(dd), -1, 1);
        double ang = Math.acos(dot);
        double maxA = Math.toRadians(maxTurnDeg);
        Vec3 steered;
        if (ang <= maxA) steered = dd;
        else {
            // The unit vectors are blended linearly at the fraction maxA / ang and renormalised,
            // which gives roughly a maxA turn: 30° off with a 6° limit blends at 0.2.
            double t = maxA / ang;
            Vec3 blend = cd.scale(1 - t).add(dd.scale(t));
            // Nearly opposite vectors can blend to almost zero, so the desired direction is taken
            // instead.
            steered = blend.lengthSqr() < 1.0e-9 ? dd : blend.normalize();
        }
        return steered.scale(targetSpeed);
    }

    private void detonate(ServerLevel sl, Vec3 at, Entity directHit) {
        // Repeated calls after the first are no-ops because the first one discards the entity.
        if (isRemoved()) return;
        CruiseConfig.Tier t = CruiseConfig.tier(tierIdx());
        // sp is null when the owner is unknown or offline; it is passed on as the attacker in both
        // damage paths.
        ServerPlayer sp = owner == null ? null : sl.getServer().getPlayerList().getPlayer(owner);
        // прямое попадание: урон только если цель прошла проверку защиты Blast.guard
        if (directHit != null) {
            List<Entity> one = new ArrayList<>();
            one.add(directHit);
            // The target goes to Blast.guard in a one-element list; if that list comes back empty,
            // the direct damage is skipped.
            Blast.guard(sl, at, t.radius(), this, sp, new ArrayList<>(), one);
            if (!one.isEmpty()) {
                // попадание по воздушной цели — в журнал выстрелов
                if (RadarApi.isAir(directHit)) ShotLog.noteHit(directHit, owner, shotCountry(), shotWeapon());
                directHit.hurt(sl.damageSources().explosion(this, sp), t.direct());
            }
        }
        // The direct target is passed to the area blast as well, so Blast can tell which entity
        // was hit directly.
        Blast.detonate(sl, at, new ProjProps(
            false, 0f, 1, false, t.radius(), t.blastDamage(), 0f, t.power(), t.blocks(), 1.0f), this, sp, getUUID(), directHit);
        // Recorded on every detonation with a known owner, including a timeout explosion.
        if (owner != null) CombatBridge.record("cruise_hit", owner, country.isEmpty() ? null : country, 1.0);
        discard();
    }

    @Override
    public boolean hurt(DamageSource src, float amount) {
        // Hits on the client, on a dead missile or of non-positive amount are refused; any other
        // hit is accepted even when the missile survives.
        if (!(level() instanceof ServerLevel sl) || !isAlive() || amount <= 0f) return false;
        hp -= amount;
        if (hp <= 0f) {
            // Shot down, it only shows an effect and a sound and is discarded without detonate, so
            // no tier blast or damage takes place.
            Blast.effectOnly(sl, position(), 3.5f);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3f, 1.2f);
            discard();
        }
        return true;
    }

    @Override
    public boolean isPickable() { return true; }
    @Override
    public boolean canBeCollidedWith() { return false; }
    @Override
    public boolean isPushable() { return false; }
    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        // видна не ближе 320 блоков, дальше — по FarView
        return dist < Math.max(320 * 320, FarView.renderSqr());
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // запас, чтобы модель не пропадала на краю экрана
        return this.getBoundingBox().inflate(6.0);
    }

    /**
     * Nothing is saved, so a missile loaded from disk has an empty route and is discarded on its
     * first server tick.
     */
    protected void readAdditionalSaveData(CompoundTag tag) {}
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
