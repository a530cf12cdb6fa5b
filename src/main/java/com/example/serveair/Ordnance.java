/*
 * Shared flight behaviour for air-launched projectiles built on PhysProjectile: particle trails, a
 * drag-and-gravity fallback path, throttled action-bar status and sounds for the owning player,
 * and a steering helper that limits the turn rate. Each subclass supplies serverMove. Bomb simply
 * falls. Arm homes on a target point while that target still emits. Atgm homes on a locked entity
 * or follows the firer's aim. Every move works out a direction, computes the next position, calls
 * sweep, and calls advance only when sweep returns false. Guided subclasses store the lock as a
 * UUID string and resolve it back to a runtime entity id lazily.
 */
package com.example.serveair;

import com.example.servearms.Snd;
import com.example.servearms.proj.Blast;
import com.example.servearms.proj.FlightPhase;
import com.example.servearms.proj.PhysProjectile;
import com.example.servearms.proj.ProjConfig;
import com.example.servearms.proj.ProjPersist;
import com.example.servearms.proj.ProjProps;
import com.example.serveradar.RadarBlockEntity;
import com.example.serveradar.RadarStationBE;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Ordnance extends PhysProjectile {
    protected Ordnance(EntityType<?> t, Level l) { super(t, l); }

    /**
     * The country code comes from Countries.of only when the owner is a ServerPlayer; any other
     * owner gets an empty string before delegating to the three-argument setup.
     */
    public void setup(Entity owner, Entity dropper) {
        setup(owner, dropper, owner instanceof ServerPlayer sp ? Countries.of(sp) : "");
    }

    /**
     * Casts a ray from the eye along the look vector for range blocks, stopping at the first
     * collider block and ignoring fluids. It then searches entities along that shortened segment
     * in a box inflated by 1, skipping the player's root vehicle and anything riding it. Returns
     * the entity hit point, else the block hit, else the far point; with range 700 and nothing in
     * the way that is eye plus look times 700.
     */
    static Vec3 aimGeneric(ServerPlayer sp, double range) {
        Vec3 eye = sp.getEyePosition();
        Vec3 far = eye.add(sp.getLookAngle().scale(range));
        Entity av = sp.getRootVehicle();
        BlockHitResult br = sp.level().clip(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        Vec3 end = br.getType() == HitResult.Type.MISS ? far : br.getLocation();
        EntityHitResult en = ProjectileUtil.getEntityHitResult(sp.level(), sp, eye, end,
                new AABB(eye, end).inflate(1.0),
                e -> e.isAlive() && e.isPickable() && e != av && e.getRootVehicle() != av);
        return en != null ? en.getLocation() : end;
    }

    /** Shared particle trail: seeker smoke plus optional motor flame. */
    protected void trail(Vec3 d, boolean motor) {
        FlightPhase fp = phase();
        // With the motor out (LOST or COAST) only sparse smoke is drawn, on every other tick, half
        // a movement step behind the body.
        if (fp == FlightPhase.LOST || fp == FlightPhase.COAST) {
            if ((tickCount & 1) == 0)
                level().addParticle(ParticleTypes.SMOKE, getX() - d.x * 0.5,
                        getY() - d.y * 0.5, getZ() - d.z * 0.5, 0, 0.004, 0);
            return;
        }
        // Offsets are multiples of d subtracted from the position, so each effect sits behind the
        // projectile: smoke at 0.9, flame at 0.55, and boost smoke at 1.1.
        level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                getX() - d.x * 0.9, getY() - d.y * 0.9, getZ() - d.z * 0.9,
                0, 0.005, 0);
        if (motor) {
            level().addParticle(ParticleTypes.FLAME, getX() - d.x * 0.55,
                    getY() - d.y * 0.55, getZ() - d.z * 0.55, 0, 0, 0);
            if (fp == FlightPhase.BOOST)
                level().addParticle(ParticleTypes.LARGE_SMOKE,
                        getX() - d.x * 1.1, getY() - d.y * 1.1, getZ() - d.z * 1.1, 0, 0.01, 0);
        }
    }

    /** Server-side ballistic integrator (drag + gravity), for LOST phase. */
    protected void ballisticStep(ServerLevel sl) {
        Vec3 m = getDeltaMovement();
        // Each tick horizontal speed keeps 99.2% and vertical speed loses 0.045, so (1, 0, 0)
        // becomes (0.992, -0.045, 0).
        m = new Vec3(m.x * 0.992, m.y - 0.045, m.z * 0.992); // gravity-dominant
        Vec3 pos = position().add(m);
        // When sweep returns true the tick ends here and advance is not called.
        if (sweep(sl, pos)) return;
        double sp2 = m.lengthSqr();
        // A near-zero velocity (squared length below 1e-6) would not normalize cleanly, so the
        // facing defaults to straight down.
        advance(pos, m, sp2 < 1.0E-6 ? new Vec3(0, -1, 0) : m.normalize());
    }

    /** Seeker state → owning player's action bar (throttled), for a weapon noun. */
    protected void statusToOwner(String noun) {
        // Runs only on ticks where life is a multiple of 10, and only when the owner is a
        // ServerPlayer.
        if (!(life % 10 == 0) || !(ownerEntity() instanceof ServerPlayer sp)) return;
        FlightPhase fp = phase();
        // The key is "serveair." + noun + ".state." + k, so noun "arm" in GUIDED gives
        // serveair.arm.state.track; COAST and any unlisted phase map to coast.
        String k = switch (fp) { case BOOST -> "launch"; case GUIDED -> "track";
            case TERMINAL -> "terminal"; case LOST -> "lost"; default -> "coast"; };
        sp.displayClientMessage(Component.translatable("serveair." + noun + ".state." + k), true);
        // The track and terminal tones repeat along with each status message, once every 10 ticks.
        if (fp == FlightPhase.GUIDED)
            Snd.to(sp, "guide_track", SoundSource.PLAYERS, 0.5f, 1.0f);
        else if (fp == FlightPhase.TERMINAL)
            Snd.to(sp, "guide_terminal", SoundSource.PLAYERS, 0.55f, 1.0f);
    }

    /**
     * Acts only for ServerPlayer owners. GUIDED plays the lock tone, LOST shows a message naming
     * this entity type and plays the lost tone, and other phases do nothing.
     */
    @Override protected void onPhase(FlightPhase p) {
        if (!(ownerEntity() instanceof ServerPlayer sp)) return;
        if (p == FlightPhase.GUIDED)
            Snd.to(sp, "lock_acquire", SoundSource.PLAYERS, 0.7f, 1.0f);
        else if (p == FlightPhase.LOST) {
            sp.displayClientMessage(Component.translatable("serveair.ordnance.lost_target",
                    getType().getDescription()), true);
            Snd.to(sp, "lock_lost", SoundSource.PLAYERS, 0.8f, 1.0f);
        }
    }

    /**
     * Expects unit vectors. The dot product is clamped to [-1, 1] so rounding cannot push acos to
     * NaN. Within maxAng the wanted direction is returned whole; otherwise the vectors are blended
     * by k = maxAng/ang and renormalized. Example: ang 20° with maxAng 6.5° gives k 0.325, which
     * turns the direction about 6.5°.
     */
    protected static Vec3 steer(Vec3 dir, Vec3 want, double maxAng) {
        double ang = Math.acos(Math.max(-1, Math.min(1, dir.dot(want))));
        if (ang <= maxAng) return want;
        double k = maxAng / ang;
        return dir.scale(1 - k).add(want.scale(k)).normalize();
    }


    /**
     * Unguided bomb with no homing and no phase handling of its own.
     */
    public static class Bomb extends Ordnance {
        public Bomb(EntityType<? extends Bomb> t, Level l) { super(t, l); }
        @Override public ProjProps props() { return ProjConfig.props(ProjConfig.Kind.BOMB); }
        @Override protected void clientFx(Vec3 d) {
            if (tickCount % 2 == 0) level().addParticle(ParticleTypes.SMOKE, getX(), getY(), getZ(), 0, 0, 0);
        }
        @Override protected int armDelay() { return 2; }

        @Override protected void serverMove(ServerLevel sl) {
            Vec3 m = getDeltaMovement();
            // Drag keeps 99.8% of horizontal speed and gravity adds 0.055 per tick. Descent is
            // capped at 3 per tick, a cap reached from rest after 55 ticks.
            m = new Vec3(m.x * 0.998, m.y - 0.055, m.z * 0.998);
            if (m.y < -3.0) m = new Vec3(m.x, -3.0, m.z);
            Vec3 pos = position().add(m);
            if (sweep(sl, pos)) return;
            advance(pos, m, m.normalize());
        }
    }

    /** Anti-radiation missile: homes on a live emitter (an entity or a radar
     *  block) and can break radar blocks around the impact point. */
    public static class Arm extends Ordnance {
        /**
         * targetId is the runtime entity id, with -1 meaning unresolved. targetUuid is what
         * persists. targetPos is the aim point and is refreshed only while a live entity target is
         * found.
         */
        private int targetId = -1;
        private UUID targetUuid;
        private Vec3 targetPos;  // last known
        /**
         * hadGuide records that guidance ever held; noGuide counts consecutive unguided ticks
         * after tick 5. Both feed FlightPhase.next.
         */
        private boolean hadGuide;
        private int noGuide;

        public Arm(EntityType<? extends Arm> t, Level l) { super(t, l); }
        @Override public ProjProps props() { return ProjConfig.props(ProjConfig.Kind.ARM); }
        @Override protected void clientFx(Vec3 d) { trail(d, true); }

        /** Optional lock (entity for entities, last-known point for stations). */
        void lockOn(Entity e, Vec3 last) {
            if (e != null) { targetId = e.getId(); targetUuid = e.getUUID(); }
            targetPos = last;
        }

        /**
         * An empty lock string marks "no lock"; the target coordinates are written only when a
         * point is known.
         */
        @Override protected void saveExtra(ProjPersist.Snap s) {
            s.hadGuide = hadGuide; s.noGuide = noGuide;
            s.lock = targetUuid == null ? "" : targetUuid.toString();
            if (targetPos != null) { s.hasTarget = true; s.tx = targetPos.x; s.ty = targetPos.y; s.tz = targetPos.z; }
        }

        /**
         * The runtime id is reset to -1 because entity ids are per session; a malformed UUID
         * string leaves the lock unset instead of failing the load.
         */
        @Override protected void loadExtra(ProjPersist.Snap s) {
            hadGuide = s.hadGuide; noGuide = s.noGuide;
            targetId = -1; targetUuid = null;
            targetPos = s.hasTarget ? new Vec3(s.tx, s.ty, s.tz) : null;
            if (!s.lock.isEmpty()) try { targetUuid = UUID.fromString(s.lock); }
                catch (IllegalArgumentException ignored) {}
        }

        /**
         * A live entity counts as emitting. For a point target: an unloaded chunk is assumed on, a
         * RadarStationBE emits only when online() is true, any RadarBlockEntity counts, and
         * anything else or no point means silent.
         */
        private boolean emitting(ServerLevel sl, Entity e) {
            if (e != null) return e.isAlive();
            if (targetPos == null) return false;
            BlockPos bp = BlockPos.containing(targetPos);
            if (!sl.isLoaded(bp)) return true; // can't see → assume still on
            BlockEntity be = sl.getBlockEntity(bp);
            return be instanceof RadarStationBE rs ? rs.online() : be instanceof RadarBlockEntity;
        }

        @Override protected void serverMove(ServerLevel sl) {
            Vec3 m = getDeltaMovement();
            if (phase() == FlightPhase.LOST) { ballisticStep(sl); return; }

            // With no usable velocity the missile starts heading along +Z.
            Vec3 dir0 = (m.lengthSqr() < 1.0E-6) ? new Vec3(0, 0, 1) : m.normalize();
            // Speed grows by 0.16 per tick up to 2.6, so from rest it cruises after 17 ticks.
            double spd = Math.min(2.6, m.length() + 0.16); // accelerates to cruise
            Vec3 dir = dir0;

            // The lookup by UUID is retried each tick until the entity is loaded, then cached as
            // an id.
            if (targetId < 0 && targetUuid != null) {
                Entity r = sl.getEntity(targetUuid);
                if (r != null) targetId = r.getId();
            }
            Entity t = targetId >= 0 ? sl.getEntity(targetId) : null;
            boolean guided = false;
            double range = -1;
            if (t != null && t.isAlive()) targetPos = t.getBoundingBox().getCenter();
            // No guidance at all during the first 5 ticks of life.
            if (targetPos != null && life > 5) {
                boolean em = emitting(sl, t);
                Vec3 to = targetPos.subtract(position());
                range = to.length();
                guided = em; // can't home on a dead/quiet emitter
                // Steering is skipped within 1 block to avoid normalizing a tiny vector; the turn
                // is limited to 6.5° per tick.
                if (em && to.lengthSqr() > 1) dir = steer(dir0, to.normalize(), Math.toRadians(6.5));
                // Within 3 blocks of an emitting target the missile resolves through hitTarget and
                // skips movement this tick.
                if (em && to.length() < 3.0) { hitTarget(sl, t); return; }
            }
            // noGuide only counts after tick 5, so the launch ticks do not count as lost guidance.
            if (guided) { hadGuide = true; noGuide = 0; }
            else if (life > 5) noGuide++;
            // range stays -1 when there is no target point; the ARM passes 5, 30.0 and 10 where
            // the ATGM passes 6, 25.0 and 8.
            setPhase(FlightPhase.next(phase(), life, 5, guided, hadGuide,
                    range, 30.0, 10, noGuide));
            statusToOwner("arm");

            // Velocity is stored as dir times spd, so next tick's m.length() carries the speed
            // forward for acceleration.
            Vec3 pos = position().add(dir.scale(spd));
            if (sweep(sl, pos)) return;
            advance(pos, dir.scale(spd), dir);
        }

        /**
         * Returns at once if already resolved. Otherwise it scans the 3×3×3 cube around the target
         * block and destroys, with drops, each radar block that Blast.canBreak allows. It then
         * hits a live entity target or detonates at its own position.
         */
        private void hitTarget(ServerLevel sl, Entity t) {
            if (resolved()) return;
            if (targetPos != null && AirConfig.armBreaksRadar()) {
                BlockPos c = BlockPos.containing(targetPos);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dz = -1; dz <= 1; dz++) {
                            BlockPos bp = c.offset(dx, dy, dz);
                            BlockEntity be = sl.getBlockEntity(bp);
                            if ((be instanceof RadarBlockEntity || be instanceof RadarStationBE)
                                    && Blast.canBreak(sl, bp, this, ownerEntity()))
                                sl.destroyBlock(bp, true);
                        }
            }
            if (t != null && t.isAlive()) hitEntity(t, position());
            else detonate(position(), null);
        }
    }

    /** Guided anti-tank missile: homes on a locked entity, or without a lock
     *  follows the firer's aim while the firer rides the launching craft;
     *  falls back to a ballistic path once guidance is lost. */
    public static class Atgm extends Ordnance {
        /**
         * The same id-plus-UUID lock scheme as Arm, but with no stored target point.
         */
        private int lockId = -1;
        private UUID lockUuid;
        private boolean hadGuide;
        private int noGuide;

        public Atgm(EntityType<? extends Atgm> t, Level l) { super(t, l); }
        @Override public ProjProps props() { return ProjConfig.props(ProjConfig.Kind.ATGM); }
        @Override protected String weaponId() { return "other"; }
        @Override protected void clientFx(Vec3 d) { trail(d, true); }

        /**
         * A null entity clears both lock fields.
         */
        void lockOn(Entity e) {
            lockId = e == null ? -1 : e.getId();
            lockUuid = e == null ? null : e.getUUID();
        }

        @Override protected void saveExtra(ProjPersist.Snap s) {
            s.hadGuide = hadGuide; s.noGuide = noGuide;
            s.lock = lockUuid == null ? "" : lockUuid.toString();
        }

        /**
         * The id is reset, and a bad UUID string leaves the missile unlocked.
         */
        @Override protected void loadExtra(ProjPersist.Snap s) {
            hadGuide = s.hadGuide; noGuide = s.noGuide;
            lockId = -1; lockUuid = null;
            if (!s.lock.isEmpty()) try { lockUuid = UUID.fromString(s.lock); }
                catch (IllegalArgumentException ignored) {}
        }

        @Override protected void serverMove(ServerLevel sl) {
            Vec3 m = getDeltaMovement();
            if (phase() == FlightPhase.LOST) { ballisticStep(sl); return; }

            Vec3 dir0 = (m.lengthSqr() < 1.0E-6) ? new Vec3(0, 0, 1) : m.normalize();
            // Accelerates by 0.12 per tick up to 1.9.
            double spd = Math.min(1.9, m.length() + 0.12);
            Entity owner = ownerEntity();
            Vec3 dir = dir0;

            if (lockId < 0 && lockUuid != null) {
                Entity r = sl.getEntity(lockUuid);
                if (r != null) lockId = r.getId();
            }
            Entity lk = lockId >= 0 ? sl.getEntity(lockId) : null;
            boolean guided = false;
            double range = -1;
            // After tick 6, three guidance modes are tried in order; only the first applies when a
            // lock exists.
            if (life > 6 && lk != null && lk.isAlive()) { // homing on the lock
                Vec3 to = lk.getBoundingBox().getCenter().subtract(position());
                guided = true; range = to.length();
                // Steering is skipped within 2 blocks (squared length 4); the turn is limited to
                // 6° per tick.
                if (to.lengthSqr() > 4) dir = steer(dir0, to.normalize(), Math.toRadians(6.0));
            } else if (life > 6 && lockId < 0 && lockUuid == null
                    && owner instanceof ServerPlayer op && op.getVehicle() instanceof AircraftEntity lac
                    && lac.getId() == craftId) { // no lock: follow the craft's guide point
                // This branch needs both lock fields unset, so a lock whose entity is dead or
                // unloaded gets no fallback guidance. It also requires the owner to ride,
                // directly, the AircraftEntity whose id equals craftId.
                Vec3 gp = lac.guidePoint(op, 700.0);
                Vec3 to = gp.subtract(position());
                guided = true; range = to.length();
                if (to.lengthSqr() > 4) dir = steer(dir0, to.normalize(), Math.toRadians(5.5));
            } else if (life > 6 && lockId < 0 && lockUuid == null
                    && owner instanceof ServerPlayer op2
                    && op2.getRootVehicle().getId() == craftId) {
                // No lock, firer rides the launching craft indirectly:
                // follow the firer's look direction.
                Vec3 gp = aimGeneric(op2, 700.0);
                // Reached when the launching craft is only the firer's root vehicle; the firer's
                // look ray out to 700 blocks becomes the aim point.
                Vec3 to = gp.subtract(position());
                guided = true; range = to.length();
                if (to.lengthSqr() > 4) dir = steer(dir0, to.normalize(), Math.toRadians(5.5));
            }
            // Unlike Arm, noGuide counts every unguided tick, including the first 6.
            if (guided) { hadGuide = true; noGuide = 0; }
            else noGuide++;
            setPhase(FlightPhase.next(phase(), life, 6, guided, hadGuide,
                    range, 25.0, 8, noGuide));
            statusToOwner("atgm");

            // As in Arm, velocity becomes dir times spd, and advance runs only if sweep finds
            // nothing.
            Vec3 pos = position().add(dir.scale(spd));
            if (sweep(sl, pos)) return;
            advance(pos, dir.scale(spd), dir);
        }
    }
}
