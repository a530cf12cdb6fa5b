/*
 * Runs a guided missile entity. Client copies only step by their synced velocity and draw trails.
 * The server tick does the real work: it ages the missile against the overworld clock and resolves
 * a saved target. It can then lose the lock, be diverted by a flare or reacquire an air target,
 * turns toward a guidance vector with a per-tick cap, and finally tests block collision and the
 * proximity fuze before moving. Target identity reaches clients through the synced TARGET id,
 * while lock history, decoy state and the lost and rolled id sets live only on the server. Age is
 * tracked both as a local tick count and as overworld-clock elapsed time, so saving and reloading
 * cannot extend the flight.
 */
package com.example.servearms;

import com.example.servearms.proj.ProjConfig;
import com.example.servearms.proj.ProjProps;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** Active SAM missile: proportional-navigation seek, proximity fuze, lock loss, flare decoy and reacquire. */
public class MissileEntity extends Entity implements FarTracked {

    /**
     * Entity type tag for what reacquire may pick and for which blast hits are logged in explode.
     */
    public static final net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> AIR =
            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE,
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("servearms", "air_targets"));
    /**
     * Entity type tag for decoys: flares never set hadLock, are never added to lostTargets and are
     * excluded from blast hits.
     */
    public static final net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> FLARES =
            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE,
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("servearms", "flares"));

    /**
     * Synced target entity id, -1 for none, which clients read through target(). Entity ids are
     * per-session, so saves store the target's UUID instead.
     */
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(MissileEntity.class, EntityDataSerializers.INT);
    /**
     * Synced visual variant: 1 when damage is at least 80, otherwise 0, reset wherever damage
     * changes.
     */
    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.defineId(MissileEntity.class, EntityDataSerializers.INT);

    // Thrust-turn constants.
    static final double MAX_SPEED = 3.0;
    /**
     * Speed added each tick up to MAX_SPEED; for example, from a speed of 1.0 it reaches 2.75
     * after five ticks and is capped at 3.0 on the sixth.
     */
    static final double ACCEL = 0.35;
    /**
     * Largest heading change per tick in radians; a bigger error is closed by blending by MAX_TURN
     * divided by the angle.
     */
    static final double MAX_TURN = Math.toRadians(7.5);
    /**
     * The proximity fuze works only once life exceeds this many ticks.
     */
    static final int ARMED = 6;
    /**
     * Blocks by which the target's bounding box is inflated for the proximity fuze.
     */
    static final double FUZE = 3.2;
    // Seeker cone half-angle.
    static final double SEEKER_COS = Math.cos(Math.toRadians(35.0));
    // Proportional navigation engages only while the target is within 60° of the nose.
    static final double PN_COS = Math.cos(Math.toRadians(60.0));
    // Countermeasures
    static final double FLARE_RANGE = 70.0;
    /**
     * Reacquire reach in blocks along the heading; the search box is also widened by 150 on every
     * side.
     */
    static final double REACQ_RANGE = 250.0;

    /**
     * Owner UUID, used for the owner lookup, blast attribution, friendly checks and hit logging.
     */
    private UUID owner;
    /**
     * Launcher UUID, the fallback when the cached id below no longer resolves after a reload.
     */
    private UUID launcher;
    /**
     * -1 means the id is unknown, so launcherEntity goes straight to the UUID.
     */
    private int launcherId = -1;
    /**
     * Base damage; zero or less turns off cone loss, reacquire, friendly filtering at the fuze and
     * the blast itself.
     */
    private float damage = 40f;
    /**
     * Ticks simulated by this entity; saved as Life, and lifetimeAgeTicks is never allowed below
     * it.
     */
    private int life;
    /**
     * Version written alongside the SamAge fields; a loaded tag with any other value is treated as
     * malformed.
     */
    private static final int SAM_AGE_SCHEMA = 1;
    /**
     * Sentinel meaning no overworld clock reading has been taken yet.
     */
    private static final long SAM_CLOCK_UNSET = Long.MIN_VALUE;
    /**
     * Overworld game time at the last refresh; each refresh adds the difference to
     * lifetimeAgeTicks.
     */
    private long lifetimeClockTick = SAM_CLOCK_UNSET;
    /**
     * Age in overworld ticks, saturating at Long.MAX_VALUE and never below life.
     */
    private long lifetimeAgeTicks;
    /**
     * Set by a malformed or negative saved age, a negative clock, or a clock that went backwards;
     * the next tick or tnExpireIfOverdue then discards the missile.
     */
    private boolean lifetimeInvalid;
    /**
     * False until the first tick that gets past the lifetime checks; before that, an overdue age
     * discards silently instead of taking the explode-on-expire path.
     */
    private boolean lifetimeSimulated;
    /**
     * Source kind used for the flare-chance lookup and hit logging; init maps null to "other".
     */
    private String src = "manpad";
    /**
     * Owner's country; empty means none, and sameCountry never treats "*" as a match.
     */
    private String srcCountry;
    /**
     * exploded makes explode run only once; hadLock gates reacquire, so a missile that never
     * locked a non-flare target just droops once it loses a target.
     */
    private boolean exploded, hadLock;
    private boolean decoyed;       // diverted by a flare — don't re-roll every tick
    /**
     * False until initCountry has run on the server; init clears it so a changed country is
     * published again.
     */
    private boolean countryInit;
    private java.util.UUID pendingTarget;   // saved target UUID, resolved over the first ticks
    /**
     * Ticks spent trying to resolve pendingTarget. After PENDING_TICKS the UUID is dropped, which
     * also lets reacquire run.
     */
    private int pendingTries;
    static final int PENDING_TICKS = 40;
    /**
     * When the same target was seen last tick, its velocity is taken from the change in its box
     * center rather than getDeltaMovement; -1 forces the fallback.
     */
    private int lastTgtId = -1;            // tick-differenced target velocity
    private net.minecraft.world.phys.Vec3 lastTgtPos;
    /**
     * Flare ids already rolled by flareCheck, so a flare that failed its roll can't divert the
     * missile later.
     */
    private final java.util.Set<Integer> rolledFlares = new java.util.HashSet<>();
    /**
     * Ids of targets this missile gave up on, which hostile() excludes from reacquire. Both sets
     * grow for the missile's whole life and are not saved.
     */
    private final java.util.Set<Integer> lostTargets = new java.util.HashSet<>();

    /**
     * noPhysics leaves all movement to tick. The clock is read only on the server thread, because
     * refreshLifetime needs the server's overworld.
     */
    public MissileEntity(EntityType<? extends MissileEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        if (level instanceof ServerLevel sl && sl.getServer().isSameThread()) {
            refreshLifetime(sl);
        }
    }

    /** Vanilla-style ctor; target may be null. */
    public MissileEntity(Level level, Entity owner, Entity target, float damage) {
        this(Reg.MISSILE.get(), level);
        if (owner != null) {
            this.owner = owner.getUUID();
            this.launcher = owner.getUUID();
            this.launcherId = owner.getId();
            if (owner instanceof net.minecraft.server.level.ServerPlayer sp)
                this.srcCountry = Countries.of(sp);
        }
        this.damage = damage;
        this.entityData.set(VARIANT, damage >= 80f ? 1 : 0);
        setTarget(target);
    }

    /** Post-construction launcher, owner, country and source. */
    void init(Entity launcherEntity, UUID owner, String ownerCountry, String src) {
        // Called after construction: it replaces owner even with null, and overwrites the launcher
        // only when one is given.
        this.owner = owner;
        if (launcherEntity != null) {
            this.launcher = launcherEntity.getUUID();
            this.launcherId = launcherEntity.getId();
        }
        this.src = src == null ? "other" : src;
        this.srcCountry = ownerCountry == null ? "" : ownerCountry;
        // Makes initCountry run again on the next tick so the new country reaches persistent data.
        this.countryInit = false;
    }

    void setDamage(float damage) { this.damage = damage; this.entityData.set(VARIANT, damage >= 80f ? 1 : 0); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(TARGET, -1);
        b.define(VARIANT, 0);
    }

    public int variant() { return entityData.get(VARIANT); }

    @Override public boolean isPickable() { return false; }
    // Never shown burning.
    @Override public boolean isOnFire() { return false; }
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < FarView.renderSqr(); }

    void setTarget(Entity target) {
        this.entityData.set(TARGET, target == null ? -1 : target.getId());
        // only a real lock counts (flares don't)
        if (target != null && !target.getType().is(FLARES)) hadLock = true;
    }
    public Entity target() {
        int id = entityData.get(TARGET);
        // A negative id means no target; a stale id still yields null once the entity has left the
        // level.
        return id < 0 ? null : level().getEntity(id);
    }
    Entity ownerEntity() {
        // Only the server can look entities up by UUID, so clients always get null.
        if (owner == null || !(level() instanceof ServerLevel sl)) return null;
        Entity e = sl.getEntity(owner);
        // Not found in the level: fall back to the online player by UUID.
        return e != null ? e : sl.getServer().getPlayerList().getPlayer(owner);
    }
    // Resolve the launcher by id, falling back to its UUID.
    private Entity launcherEntity(ServerLevel sl) {
        Entity e = launcherId >= 0 ? sl.getEntity(launcherId) : null;
        // A successful UUID lookup caches the new id for later calls.
        if (e == null && launcher != null) { e = sl.getEntity(launcher); if (e != null) launcherId = e.getId(); }
        return e;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Each field is read only when present, so older saves keep the constructor defaults.
        if (tag.hasUUID("Owner")) owner = tag.getUUID("Owner");
        if (tag.hasUUID("Launcher")) launcher = tag.getUUID("Launcher");
        if (tag.contains("Damage")) { damage = tag.getFloat("Damage"); entityData.set(VARIANT, damage >= 80f ? 1 : 0); }
        if (tag.hasUUID("TargetU")) {
            // resolve by UUID, not by entity id
            pendingTarget = tag.getUUID("TargetU");
            pendingTries = 0;
            // The synced id stays -1 until tick finds the UUID in the level, because saved entity
            // ids do not survive loads.
            entityData.set(TARGET, -1);
        } else if (tag.contains("Target")) entityData.set(TARGET, tag.getInt("Target"));
        // The OR keeps a lock that was already recorded before this load.
        hadLock = hadLock || tag.getBoolean("HadLock");
        if (tag.contains("Src")) src = tag.getString("Src");
        if (tag.contains("Cty")) srcCountry = tag.getString("Cty");
        // A negative saved life is clamped to 0 and seeds lifetimeAgeTicks; the clock is reset so
        // a save without SamAge keys starts a fresh reading.
        life = Math.max(0, tag.getInt("Life"));
        lifetimeClockTick = SAM_CLOCK_UNSET;
        lifetimeAgeTicks = life;
        lifetimeInvalid = false;
        lifetimeSimulated = false;
        // Any SamAge key marks a versioned save, and then all of them must have the right types
        // and schema or the age is flagged invalid.
        boolean hasVersionedAge = tag.contains("SamAgeSchema") || tag.contains("SamAgeClock") || tag.contains("SamAgeTicks") || tag.contains("SamAgeInvalid");
        if (hasVersionedAge) {
            // For example, a SamAgeClock saved as an int rather than a long makes the tag
            // malformed.
            boolean malformed =
                    !tag.contains("SamAgeSchema", Tag.TAG_INT) || tag.getInt("SamAgeSchema") != SAM_AGE_SCHEMA
                            || !tag.contains("SamAgeClock", Tag.TAG_LONG) || !tag.contains("SamAgeTicks", Tag.TAG_LONG)
                            || (tag.contains("SamAgeInvalid") && !tag.contains("SamAgeInvalid", Tag.TAG_BYTE));
            if (malformed) {
                lifetimeInvalid = true;
            } else {
                long savedClock = tag.getLong("SamAgeClock");
                long savedAge = tag.getLong("SamAgeTicks");
                // A negative clock or age, or a saved invalid flag, also invalidates the age.
                if (savedClock < 0L || savedAge < 0L || tag.getBoolean("SamAgeInvalid")) lifetimeInvalid = true;
                else {
                    lifetimeClockTick = savedClock;
                    // The larger of the saved age and Life wins, so neither field can lower the
                    // other.
                    lifetimeAgeTicks = Math.max(life, savedAge);
                }
            }
        }
        // Refreshing right after load compares the saved clock with current overworld time, so
        // ticks that passed while unloaded count against the age.
        if (this.level() instanceof ServerLevel sl && sl.getServer().isSameThread()) refreshLifetime(sl);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (owner != null) tag.putUUID("Owner", owner);
        if (launcher != null) tag.putUUID("Launcher", launcher);
        tag.putFloat("Damage", damage);
        // Resolving the target needs the server level; on the client only pendingTarget can be
        // saved.
        Entity tgt = (this.level() == null || this.level().isClientSide) ? null : target();
        // Only a real, undecoyed lock is saved. Otherwise an unresolved pendingTarget is carried
        // over, so a reload before resolution keeps it.
        if (tgt != null && !decoyed && !tgt.getType().is(FLARES)) tag.putUUID("TargetU", tgt.getUUID());
        else if (pendingTarget != null) tag.putUUID("TargetU", pendingTarget);
        tag.putBoolean("HadLock", hadLock);
        // Age is refreshed before writing so the saved clock and age agree with current overworld
        // time.
        if (this.level() instanceof ServerLevel sl && sl.getServer().isSameThread()) refreshLifetime(sl);
        // Life is written as the larger counter capped to int range; for example, an age of
        // 3,000,000,000 ticks is saved as 2147483647.
        tag.putInt("Life", (int) Math.min(Integer.MAX_VALUE, Math.max(life, lifetimeAgeTicks)));
        // SamAge fields are written only once a clock reading exists or the age is invalid.
        // Negative values are clamped to 0, but the invalid flag still discards the missile on
        // load.
        if (lifetimeClockTick != SAM_CLOCK_UNSET || lifetimeInvalid) {
            tag.putInt("SamAgeSchema", SAM_AGE_SCHEMA);
            tag.putLong("SamAgeClock", Math.max(0L, lifetimeClockTick));
            tag.putLong("SamAgeTicks", Math.max(0L, lifetimeAgeTicks));
            tag.putBoolean("SamAgeInvalid", lifetimeInvalid);
        }
        tag.putString("Src", src);
        if (srcCountry != null) tag.putString("Cty", srcCountry);
    }

    /** One-shot country init from the owner. */
    private void initCountry(ServerLevel sl) {
        // Marked done first, so it runs once even when no player is found.
        countryInit = true;
        // An empty country is filled only when the owner is an online player.
        if ((srcCountry == null || srcCountry.isEmpty()) && owner != null) {
            var sp = sl.getServer().getPlayerList().getPlayer(owner);
            if (sp != null) srcCountry = Countries.of(sp);
        }
        if (srcCountry == null) srcCountry = "";
        // Empty and "*" are never published to persistent data.
        if (!srcCountry.isEmpty() && !srcCountry.equals("*"))
            getPersistentData().putString("tn_country", srcCountry);
    }

    /** Country to record on a shoot-down, or null when there is none. */
    private String logCountry() {
        return (srcCountry == null || srcCountry.isEmpty()) ? null : srcCountry;
    }

    /** SAM projectile config, read fresh on every call. */
    private static ProjProps cfg() { return ProjConfig.props(ProjConfig.Kind.SAM); }

    @Override
    public void tick() {
        super.tick();
        var vel = getDeltaMovement();
        // Client copies only move by the synced velocity and draw trails; steering, fuzing and
        // damage run on the server.
        if (this.level().isClientSide) {
            setPos(getX() + vel.x, getY() + vel.y, getZ() + vel.z);
            // smoke, flame and heavy smoke trail
            this.level().addParticle(ParticleTypes.SMOKE, getX() - vel.x*0.5, getY() - vel.y*0.5, getZ() - vel.z*0.5, 0.0, 0.01, 0.0);
            this.level().addParticle(ParticleTypes.FLAME, getX() - vel.x*0.3, getY() - vel.y*0.3, getZ() - vel.z*0.3, 0.0, 0.0, 0.0);
            this.level().addParticle(ParticleTypes.LARGE_SMOKE, getX() - vel.x*0.8, getY() - vel.y*0.8, getZ() - vel.z*0.8, 0.0, 0.005, 0.0);
            // Cloud puffs appear on even ticks only.
            if ((this.tickCount & 1) == 0) this.level().addParticle(ParticleTypes.CLOUD, getX() - vel.x*1.3, getY() - vel.y*1.3, getZ() - vel.z*1.3, 0.0, 0.0, 0.0);
            return;
        }

        var sl = (ServerLevel) this.level();
        // Discards without exploding when the clock can't be read, the age is invalid, or a
        // missile not yet simulated since load is already past maxLife.
        if (!refreshLifetime(sl) || lifetimeInvalid ||
                (!lifetimeSimulated && lifetimeAgeTicks > cfg().maxLife())) {
            discard();
            return;
        }
        if (!countryInit) initCountry(sl);
        // Each tick retries the saved UUID; a live match becomes the target, and after 40 failed
        // tries the UUID is abandoned.
        if (pendingTarget != null) {
            Entity pe = sl.getEntity(pendingTarget);
            if (pe != null && pe.isAlive()) { setTarget(pe); pendingTarget = null; }
            else if (++pendingTries > PENDING_TICKS) pendingTarget = null;
        }
        // Age never trails the local tick count, even if the clock lags.
        life++; lifetimeAgeTicks = Math.max(lifetimeAgeTicks, life);
        var pos = position();
        ProjProps phys = cfg();
        // Either counter past maxLife ends the flight, by explosion or silent removal as
        // configured.
        if (life > phys.maxLife() || lifetimeAgeTicks > phys.maxLife()) {
            if (phys.explodeOnExpire())
                explode(pos);
            else discard();
            return;
        }
        // From here on, an overdue age on later ticks goes through the expire branch above rather
        // than the silent discard.
        lifetimeSimulated = true;

        // Thrust-turn.
        if (vel.lengthSqr() < 1e-6) vel = new net.minecraft.world.phys.Vec3(0, 0, 1);
        // For example, a speed of 2.8 plus the 0.35 boost is capped to 3.0.
        double speed = Math.min(MAX_SPEED, vel.length() + ACCEL);
        var dir = vel.normalize();

        Entity tgt = target();
        // Dead or removed targets are dropped and branded lost.
        if (tgt != null && (tgt.isRemoved() || !tgt.isAlive())) tgt = lose(tgt);
        // Damaging missiles lose targets that leave the seeker cone.
        if (tgt != null && life > 4 && damage > 0f && !inCone(pos, dir, tgt)) tgt = lose(tgt);
        // flare decoy: flares in our cone may divert the seeker (rolled once per flare).
        if (tgt != null && !decoyed && life > 4 && life % 2 == 0) {
            Entity f = flareCheck(sl, pos, dir);
            if (f != null) {
                lostTargets.add(tgt.getId());   // never return to the decoyed target
                tgt = f;
                entityData.set(TARGET, f.getId());
                decoyed = true;
                // -1 keeps the old target's last position from being differenced against the
                // flare's.
                lastTgtId = -1;
            }
        }
        // Reacquire runs every fourth tick, and only with no lock and no pending UUID, after a
        // real lock, and when the missile can do damage.
        if (tgt == null && pendingTarget == null && hadLock && damage > 0f && life > 4 && life % 4 == 0) {
            tgt = reacquire(sl, pos, dir);
            if (tgt != null) setTarget(tgt);
        }
        if (tgt != null) {
            var tpos = tgt.getBoundingBox().getCenter();
            // For example, a target whose center moved from (0,64,0) to (0.5,64,0) since last tick
            // gets tvel (0.5,0,0), whatever its own delta movement reports.
            var tvel = (lastTgtId == tgt.getId() && lastTgtPos != null) ? tpos.subtract(lastTgtPos) : tgt.getDeltaMovement();
            lastTgtId = tgt.getId();
            lastTgtPos = tpos;
            // Turn toward the guidance vector, capped at MAX_TURN per tick.
            var pn = guide(pos, dir, speed, tpos, tvel);
            if (pn.lengthSqr() > 1e-6) {
                var want = pn.normalize();
                // The dot product is clamped before acos so rounding just past 1 can't yield NaN.
                double ang = Math.acos(Math.max(-1.0, Math.min(1.0, dir.dot(want))));
                if (ang <= MAX_TURN) dir = want;
                else {
                    // Linear blend by MAX_TURN over the angle, then renormalized. A 15° error
                    // gives f = 0.5, the bisector of heading and wanted direction, which is
                    // exactly a 7.5° turn.
                    double f = MAX_TURN / ang;
                    dir = dir.scale(1.0 - f).add(want.scale(f)).normalize();
                }
            }
            // Every 8 ticks, each player riding the target hears the lock warning.
            if (life % 8 == 0)
                for (var p : tgt.getPassengers())
                    if (p instanceof net.minecraft.server.level.ServerPlayer sp)
                        sp.playNotifySound(Reg.snd("lock_warn"), net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 1.0f);
        } else {
            // No target: slow ballistic droop.
            dir = dir.add(0, -0.0025, 0).normalize();
        }
        // Moves a full speed step along the new heading; the collision and fuze checks test this
        // segment.
        var next = pos.add(dir.scale(speed));

        // Block collision along this tick's path.
        var hit = sl.clip(new ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A block on the segment detonates at the hit point before the fuze is considered.
        if (hit.getType() != HitResult.Type.MISS) { explode(hit.getLocation()); return; }

        boolean detonated = false;
        // The fuze needs arming, a live target and no flare diversion, so a decoyed missile can't
        // burst on the flare or on anything else.
        if (life > ARMED && tgt != null && !decoyed && tgt.isAlive()) {
            // Proximity fuze: burst inside the target's inflated box unless it is friendly.
            var lensed = tgt.getBoundingBox().inflate(FUZE);
            // Both endpoints and the segment are tested so a fast pass through the box still
            // triggers. Damaging missiles skip friendly targets; harmless ones burst on whatever
            // they have locked.
            if ((lensed.contains(next) || lensed.contains(pos) || lensed.clip(pos, next).isPresent())
                    && (damage <= 0f || !friendly(tgt, launcherEntity(sl), ownerEntity()))) {
                explode(next); detonated = true;
            }
        }
        if (!detonated) {
            // Delta movement is stored so clients step by the same vector.
            setPos(next); setDeltaMovement(dir.scale(speed));
            this.hasImpulse = true;
            // Yaw and pitch for rendering are derived from the heading.
            setYRot((float)(Math.atan2(-dir.x, dir.z) * 57.29578));
            setXRot((float)(Math.asin(dir.y) * 57.29578));
            sl.sendParticles(ParticleTypes.SMOKE, pos.x, pos.y, pos.z, 2, 0.04, 0.04, 0.04, 0.0);
        }
    }

    /** Lose a lock: steer out, force re-acquire, never chase the same one again. */
    private Entity lose(Entity e) {
        // flares are never branded 'lost'
        if (!e.getType().is(FLARES)) lostTargets.add(e.getId());
        entityData.set(TARGET, -1);
        // Clearing decoyed lets a flare divert a later lock again, while rolledFlares still blocks
        // re-rolling old flares.
        decoyed = false;
        lastTgtId = -1; lastTgtPos = null;
        return null;
    }

    /** In the seeker cone (a target at near-zero range counts as inside). */
    private boolean inCone(net.minecraft.world.phys.Vec3 pos, net.minecraft.world.phys.Vec3 dir, Entity e) {
        // The cosine between heading and line of sight must reach SEEKER_COS. A target 40° off the
        // nose gives about 0.77, below cos 35° of about 0.82, so it is outside.
        var to = e.getBoundingBox().getCenter().subtract(pos);
        double d = to.length();
        return d < 0.001 || to.dot(dir) / d >= SEEKER_COS;
    }

    /** Guidance vector: proportional navigation while closing inside the PN gate, otherwise the line of
     *  sight (pure pursuit); the current heading when already on top of the target. */
    private net.minecraft.world.phys.Vec3 guide(net.minecraft.world.phys.Vec3 pos, net.minecraft.world.phys.Vec3 dir, double speed, net.minecraft.world.phys.Vec3 tpos, net.minecraft.world.phys.Vec3 tvel) {
        var los = tpos.subtract(pos);
        double r2 = los.lengthSqr();
        // Closer than 0.01 blocks, the current heading is returned unchanged.
        if (r2 < 1e-4) return dir;
        double r = Math.sqrt(r2);
        var vel = dir.scale(speed);
        // rel is the target's velocity relative to the missile; the closing rate is minus its
        // component along the line of sight.
        var rel = tvel.subtract(vel);
        if (-los.dot(rel) / r <= 0) return los;                  // not closing: pure pursuit
        if (los.dot(dir) / r < PN_COS) return los;               // outside the PN gate: pure pursuit
        var hr = los.cross(rel).scale(1.0 / r2);           // (r x v)/r^2
        // The line-of-sight rate crossed with missile velocity and scaled by the tuned gain is
        // added to the velocity; tick uses only the direction of the result.
        var a = hr.cross(vel).scale(MslTune.pnGain());
        return vel.add(a);
    }

    /** Flare check: each flare in the cone gets one roll against the source's flare chance. */
    private Entity flareCheck(ServerLevel sl, net.minecraft.world.phys.Vec3 pos, net.minecraft.world.phys.Vec3 dir) {
        // The chance q is looked up on every call from src.
        double q = MslTune.flareChance(src);
        for (var f : sl.getEntities(this, getBoundingBox().inflate(FLARE_RANGE),
                e -> e.isAlive() && e.getType().is(FLARES))) {
            var to = f.position().subtract(pos);
            double d = to.length();
            // Flares nearer than 2 blocks, beyond FLARE_RANGE or outside the seeker cone are
            // skipped without using up their roll.
            if (d < 2.0 || d > FLARE_RANGE || to.dot(dir) / d < SEEKER_COS) continue;
            if (!rolledFlares.add(f.getId())) continue;        // roll once per flare
            // Returns the first flare whose roll succeeds, in the order getEntities yields them.
            if (sl.random.nextDouble() < q) return f;
        }
        return null;
    }

    /** After losing a lock: forward-cone sweep for the best-aligned visible air target. */
    private Entity reacquire(ServerLevel sl, net.minecraft.world.phys.Vec3 pos, net.minecraft.world.phys.Vec3 dir) {
        var lz = launcherEntity(sl);
        var ow = ownerEntity();
        // The box runs from here to REACQ_RANGE ahead, widened by 150; the distance and cone
        // checks below do the real filtering.
        var box = new net.minecraft.world.phys.AABB(pos, pos.add(dir.scale(REACQ_RANGE))).inflate(150.0);
        // Starting at SEEKER_COS means only candidates inside the cone can win, and the highest
        // dot, the one closest to the nose, is kept.
        Entity best = null; double bestDot = SEEKER_COS;
        for (var e : sl.getEntities(this, box, x -> hostile(x, lz, ow))) {
            var c = e.getBoundingBox().getCenter();
            var to = c.subtract(pos);
            double d = to.length();
            // Candidates closer than 4 blocks are ignored.
            if (d < 4.0 || d > REACQ_RANGE) continue;
            double dot = to.dot(dir) / d;
            // Line of sight is traced only for candidates that would beat the current best.
            if (dot > bestDot && sl.clip(new ClipContext(pos, c, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS) {
                bestDot = dot; best = e;
            }
        }
        return best;
    }

    private boolean hostile(Entity e, Entity lz, Entity ow) {
        return e != this && e.isAlive() && e.getType().is(AIR)
                && !e.getType().is(FLARES) && !lostTargets.contains(e.getId()) && !friendly(e, lz, ow);
    }

    /** Never seek allies: launching player/vehicle, owner and its country. */
    private boolean friendly(Entity e, Entity lz, Entity ow) {
        if (e == this) return true;
        // Covers the launcher itself, whatever it rides and whatever rides it.
        if (lz != null && (e == lz || e.getVehicle() == lz || lz.getVehicle() == e || e.hasPassenger(lz))) return true;
        if (ow != null && (e == ow || e.hasPassenger(ow) || ow.getVehicle() == e)) return true;
        // Other missiles from the same owner or the same real country count as friends.
        if (e instanceof MissileEntity m && ((owner != null && owner.equals(m.owner)) || sameCountry(srcCountry, m.srcCountry))) return true;
        return com.example.serveradar.RadarScan.isFriend(e, owner, srcCountry);
    }

    private static boolean sameCountry(String a, String b) {
        // Null, empty and "*" never match, not even each other.
        return a != null && b != null && !a.isEmpty() && !a.equals("*") && a.equals(b);
    }

    // Particles, sound and radial falloff damage.
    void explode(net.minecraft.world.phys.Vec3 pos) {
        // The guard stops a second explosion from any later call, and calls on the client do
        // nothing.
        if (exploded || isRemoved() || !(this.level() instanceof ServerLevel sl)) return;
        exploded = true;
        sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, pos.x, pos.y, pos.z, 1, 0, 0, 0, 0);
        sl.sendParticles(ParticleTypes.FLAME, pos.x, pos.y, pos.z, 30, 1.2, 1.2, 1.2, 0.08);
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x, pos.y, pos.z, 24, 1.0, 1.0, 1.0, 0.05);
        sl.sendParticles(ParticleTypes.CLOUD, pos.x, pos.y, pos.z, 16, 0.9, 0.9, 0.9, 0.12);
        sl.sendParticles(ParticleTypes.LAVA, pos.x, pos.y, pos.z, 14, 0.8, 0.8, 0.8, 0.0);
        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.x, pos.y, pos.z, 30, 0.4, 0.4, 0.4, 0.5);
        com.example.servearms.Snd.explosion(sl, pos, 6.0f);
        ProjProps phys = cfg();
        // Configured blast damage wins when positive; otherwise the missile's own damage is used.
        float blastHp = phys.blastDamage() > 0f ? phys.blastDamage() : damage;
        double rad = phys.radius();
        if (damage > 0f && blastHp > 0f && rad > 0) {
            var aoe = new net.minecraft.world.phys.AABB(pos, pos).inflate(rad);
            var shooter = ownerEntity();
            // The mutable list goes through Blast.guard before the loop, which then damages
            // whatever the list holds.
            var hits = new java.util.ArrayList<Entity>(sl.getEntities(this, aoe, x -> x.isAlive() && !x.getType().is(FLARES)));
            com.example.servearms.proj.Blast.guard(sl, pos, (float) rad, this, shooter, new java.util.ArrayList<>(), hits);
            for (var he : hits) {
                double d = he.getBoundingBox().getCenter().distanceTo(pos);
                // Distance is measured to the box center, so an entity whose box overlaps the area
                // but whose center lies outside rad takes nothing.
                if (d <= rad) {
                    if (he.getType().is(AIR)) com.example.serveradar.ShotLog.noteHit(he, owner, logCountry(), src);
                    // Falloff runs from full at the center to a quarter at the edge; blastHp 40,
                    // rad 8 and d 4 give 40 × (1 − 0.375) = 25.
                    he.hurt(sl.damageSources().explosion(this, shooter), blastHp * (float)(1.0 - d/rad*0.75));
                }
            }
        }
        // The missile is discarded even when nothing was damaged.
        discard();
    }

    /**
     * Returns false only off the server thread or without an overworld; otherwise it advances the
     * age by overworld ticks since the last reading, whatever level the missile flies in.
     */
    private boolean refreshLifetime(ServerLevel level) {
        if (!level.getServer().isSameThread()) return false;
        ServerLevel overworld = level.getServer().overworld();
        if (overworld == null) return false;
        long now = overworld.getGameTime();
        // A negative game time invalidates the age but still returns true, so callers then discard
        // on lifetimeInvalid.
        if (now < 0L) { lifetimeInvalid = true; return true; }
        if (lifetimeClockTick == SAM_CLOCK_UNSET) {
            // Legacy actives have no owner-world clock. Start from the saved nominal age so corruption
            // can only shorten their remaining life, never grant a fresh full-life window.
            lifetimeClockTick = now;
            lifetimeAgeTicks = Math.max(lifetimeAgeTicks, Math.max(0L, life));
        } else if (now < lifetimeClockTick) {
            // Overworld time cannot legally rewind for a loaded, registered world.
            lifetimeInvalid = true;
        } else {
            long delta = now - lifetimeClockTick;
            // Saturating add: when the delta would overflow, the age pins at Long.MAX_VALUE.
            lifetimeAgeTicks = delta > Long.MAX_VALUE - lifetimeAgeTicks ? Long.MAX_VALUE : lifetimeAgeTicks + delta;
            lifetimeAgeTicks = Math.max(lifetimeAgeTicks, Math.max(0L, life));
            lifetimeClockTick = now;
        }
        return true;
    }

    /**
     * Lets outside code expire this missile without ticking it. Returns true when already removed
     * or just discarded, and false when still in time or when it can't check from this thread.
     */
    public boolean tnExpireIfOverdue() {
        if (isRemoved()) return true;
        if (!(level() instanceof ServerLevel level) || !level.getServer().isSameThread()) return false;
        if (!refreshLifetime(level)) return false;
        if (lifetimeInvalid || lifetimeAgeTicks > cfg().maxLife()) {
            discard();
            return true;
        }
        return false;
    }
}
