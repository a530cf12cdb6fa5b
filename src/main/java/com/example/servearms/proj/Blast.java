/*
 * Runs server-side projectile explosions, from a claimed key through to damage, knockback and
 * queued block breaking. detonate first deduplicates the key and asks the shared limits for a
 * slot. A refused blast is either kept in the deferred queue and replayed by the tick handler, or
 * shrunk to particles and sound. execute gathers victims and breakable blocks and lets spawn
 * protection, registered predicates and Detonate event handlers strip both lists; it then deals
 * damage, notifies listeners and hands the blocks to a budgeted queue that is drained a little
 * each tick. All state is static and shared by every level, the depth counter tracks blasts
 * started while another blast runs, and server shutdown resets it.
 */
package com.example.servearms.proj;

import com.example.servearms.ArmsMod;
import com.example.servearms.Snd;
import com.example.serveradar.RadarApi;
import com.example.serveradar.ShotLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Серверный взрыв снарядов: урон, отбрасывание и разрушение блоков.
 * Защиты (спавн, зарегистрированные предикаты и обработчики события
 * `ExplosionEvent.Detonate`) могут исключить блоки и цели из взрыва.
 */
public final class Blast {
    /**
     * Starting values only; configure overwrites them from ProjConfig on every admit, claim and
     * detonate call.
     */
    private static final BlastLimits LIMITS = new BlastLimits(6, 3, 300, 40, 200);
    /**
     * Pending block-breaking jobs, one per blast; the cap of 32 is likewise replaced by
     * ProjConfig.maxJobs() in configure.
     */
    private static final BudgetQueue<BlockJob> BLOCKS = new BudgetQueue<>(32);
    /**
     * FIFO of blasts that found no slot in their tick, replayed by Events.tick in arrival order.
     */
    private static final ArrayDeque<Deferred> DEFERRED = new ArrayDeque<>();
    /**
     * Copy-on-write so guards can be added while isProtected iterates; a guard returning true
     * protects that position.
     */
    private static final List<BiPredicate<ServerLevel, BlockPos>> PROTECTORS = new CopyOnWriteArrayList<>();
    /**
     * Nesting level of the blast now running. It is 0 outside any blast and chain depth plus one
     * inside execute, so detonations triggered during damage see a deeper chain.
     */
    private static int depth;
    /**
     * Server tick of the last queue-overflow warning, used to rate-limit that log line.
     */
    private static long lastWarn;
    /**
     * Called after damage in registration order; listen keeps duplicates out by equals.
     */
    private static final List<BlastListener> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Sound keys for effects: "none" gives particles only and "ballistic" a ballistic boom; null
     * or any unlisted key falls back to the radius-scaled explosion sound.
     */
    public static final String SOUND_NONE = "none";
    public static final String SOUND_BALLISTIC = "ballistic";

    private Blast() {
    }

    /**
     * Guards are kept for the life of the class: shutdown does not clear them, and they are
     * consulted for every planned block and every canBreak call.
     */
    public static void protect(BiPredicate<ServerLevel, BlockPos> guard) {
        PROTECTORS.add(guard);
    }
    /**
     * Spawn protection covers a square column: Chebyshev distance in X and Z, with height ignored.
     * With radius 8 and spawn at (0, y, 0), a block at (5, 10, -7) has distance 7 and is
     * protected; a radius of 0 or less turns the check off.
     */
    private static boolean isProtected(ServerLevel level, BlockPos pos) {
        int radius = ProjConfig.spawnProtectRadius();
        if (radius > 0) {
            BlockPos spawn = level.getSharedSpawnPos();
            int distance = Math.max(Math.abs(pos.getX() - spawn.getX()),
                    Math.abs(pos.getZ() - spawn.getZ()));
            if (distance <= radius) {
                return true;
            }
        }
        for (BiPredicate<ServerLevel, BlockPos> guard : PROTECTORS) {
            try {
                if (guard.test(level, pos)) {
                    return true;
                }
            } catch (RuntimeException ignored) {
                // A guard that throws counts as protecting the position, so a failing guard never
                // lets a block break.
                return true;
            }
        }
        return false;
    }

    /** Уведомление о взрыве, наносящем урон. */
    public interface BlastListener {
        /** Вызывается после нанесения урона. */
        void onBlast(ServerLevel level, Vec3 at, float radius, float blastDamage, Entity source);
    }

    public static void listen(BlastListener listener) {
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    /**
     * Each listener is isolated: a RuntimeException it throws is logged and the remaining
     * listeners still run.
     */
    public static void notifyBlast(ServerLevel level, Vec3 at, float radius, float blastDamage, Entity source) {
        for (BlastListener l : LISTENERS) {
            try {
                l.onBlast(level, at, radius, blastDamage, source);
            } catch (RuntimeException e) {
                ArmsMod.LOGGER.warn("[blast] слушатель взрыва сорван: {}", e.toString());
            }
        }
    }

    public static int currentDepth() {
        return depth;
    }
    /**
     * Refreshes the limits from config, then compares the caller's active counts with maxActive
     * and maxPerOwner.
     */
    public static boolean admit(int active, int ownerActive) {
        configure();
        return LIMITS.admit(active, ownerActive);
    }

    private static void configure() {
        LIMITS.configure(ProjConfig.maxBlastsPerTick(), ProjConfig.maxChain(), ProjConfig.maxActive(),
                ProjConfig.maxPerOwner(), ProjConfig.guardTicks());
        BLOCKS.setMaxJobs(ProjConfig.maxJobs());
    }

    /** Резервирует взрыв для ключа снаряда (дедуп). */
    public static boolean claim(ServerLevel level, Object key) {
        configure();
        return LIMITS.claim(key, level.getServer().getTickCount());
    }

    /** Полный взрыв со звуком по умолчанию. */
    public static boolean detonate(ServerLevel level, Vec3 at, ProjProps p, Entity fromSource, Entity source, Object key, Entity directTarget) {
        return detonate(level, at, p, fromSource, source, key, directTarget, null);
    }

    public static boolean detonate(ServerLevel level, Vec3 at, ProjProps p, Entity fromSource, Entity source, Object key, Entity directTarget, String sound) {
        configure();
        long tick = level.getServer().getTickCount();
        // A key already claimed within guardTicks returns false, so one projectile cannot explode
        // twice; the claim stands even when the blast below is deferred or reduced.
        if (!LIMITS.claim(key, tick)) {
            return false;
        }
        int chainDepth = depth;
        // tryBegin spends a per-tick slot only when it returns true, so refused blasts do not use
        // up the tick's budget.
        if (!LIMITS.tryBegin(tick, chainDepth)) {
            // A cascade that is too deep is never deferred, because replaying it would still
            // exceed the chain limit. It becomes effects at 60% of the radius with no damage or
            // blocks: radius 5 shows radius 3.0 particles.
            if (chainDepth > LIMITS.maxChain()) {
                effects(level, at, p.radius() * 0.6F, sound);
            } else if (DEFERRED.size() < ProjConfig.maxDeferred()) {
                // The tick budget is spent: the blast is stored with its current depth for a later
                // tick, up to maxDeferred entries, and shrinks to effects once that is full.
                DEFERRED.addLast(new Deferred(level, at, p, fromSource, source, directTarget, chainDepth, sound));
            } else {
                effects(level, at, p.radius() * 0.6F, sound);
            }
            // True means the key was consumed, whether the blast ran, was deferred or was reduced
            // to effects.
            return true;
        }
        execute(level, at, p, fromSource, source, directTarget, chainDepth, sound);
        return true;
    }

    /** Только визуально-звуковой взрыв перехвата. */
    public static void effectOnly(ServerLevel level, Vec3 at, float radius) {
        effects(level, at, radius, "intercept");
    }

    /** Только визуально-звуковой взрыв перехвата баллистики. */
    public static void effectOnlyBallistic(ServerLevel level, Vec3 at, float radius) {
        effects(level, at, radius, "intercept_ballistic");
    }

    private static void execute(ServerLevel level, Vec3 at, ProjProps p, Entity fromSource, Entity source, Entity directTarget, int chainDepth, String sound) {
        // Saves the caller's depth so finally restores it even if a step throws, which keeps
        // nested detonate calls balanced.
        int outer = depth;
        depth = chainDepth + 1;
        try {
            effects(level, at, p.radius(), sound);

            boolean doDamage = p.radius() > 0 && p.blastDamage() > 0;
            // The lists must be mutable because guard filters both in place.
            List<Entity> victims = doDamage ? victims(level, at, p, fromSource) : new ArrayList<>();
            List<BlockPos> toBreak = p.blocks() != BlockMode.NONE && p.radius() > 0 && ProjConfig.blocksEnabled()
                    ? planBlocks(level, at, p) : new ArrayList<>();

            // Protection runs before any damage so that excluded entities and blocks are dropped
            // first; with nothing to hit, no event is posted.
            if (!victims.isEmpty() || !toBreak.isEmpty()) {
                guard(level, at, p.radius(), fromSource, source, toBreak, victims);
            }

            // Listeners hear only blasts that deal damage, and only after the damage is applied.
            if (doDamage) {
                damageEntities(level, at, p, fromSource, source, victims);
                notifyBlast(level, at, p.radius(), p.blastDamage(), fromSource);
            }

            // Blocks are not broken here but handed to the budget queue, so they may fall over
            // several later ticks.
            queueBlocks(level, at, toBreak);
        } finally {
            depth = outer;
        }
    }

    private static void effects(ServerLevel level, Vec3 at, float radius, String sound) {
        // A radius up to 0.5 draws a single puff, and from 4.0 up the large emitter is used. Flame
        // and smoke spread is a quarter of the radius capped at 2: radius 4 spreads 1.0 and radius
        // 12 spreads 2.0.
        if (radius <= 0.5F) {
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        } else {
            level.sendParticles(radius >= 4.0F ? ParticleTypes.EXPLOSION_EMITTER : ParticleTypes.EXPLOSION,
                    at.x, at.y, at.z, 1, 0, 0, 0, 0);
            double spread = Math.min(2.0, radius * 0.25);
            level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 18, spread, spread, spread, 0.06);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 14, spread, spread, spread, 0.04);
        }
        if (SOUND_NONE.equals(sound)) {
            return;
        }
        if (SOUND_BALLISTIC.equals(sound)) {
            Snd.ballisticBoom(level, at);
        } else if ("intercept".equals(sound)) {
            Snd.intercept(level, at, false);
        } else if ("intercept_ballistic".equals(sound)) {
            Snd.intercept(level, at, true);
        } else {
            Snd.explosion(level, at, radius);
        }
    }

    private static List<Entity> victims(ServerLevel level, Vec3 at, ProjProps p, Entity skip) {
        double r = p.radius();
        // A cube with sides of 2r is only a coarse prefilter, and damageEntities applies the real
        // distance cutoff. The skip entity is excluded by getEntities and again by the predicate.
        AABB box = new AABB(at, at).inflate(r);
        return new ArrayList<>(level.getEntities(skip, box,
                e -> e.isAlive() && !e.isSpectator() && e != skip));
    }

    // --- защита --

    public static void guard(ServerLevel level, Vec3 at, float radius, Entity fromSource, Entity source, List<BlockPos> toBreak, List<Entity> victims) {
        // Posts a Detonate event on a probe Explosion built from the planned blocks and a copy of
        // the victims, then trims toBreak and victims in place to what the handlers left. Each
        // list is rescanned only when its size changed. If anything throws, every block is dropped
        // while victims stay as they were, so a failed check breaks no blocks.
        try {
            // The event's exploder is the living source when there is one, otherwise fromSource.
            Entity exploder = source instanceof LivingEntity ? source : fromSource;
            // The probe radius is floored at 0.1.
            Explosion probe = new Explosion(level, exploder, at.x, at.y, at.z,
                    Math.max(0.1F, radius), false, Explosion.BlockInteraction.DESTROY, toBreak);
            List<Entity> cleared = new ArrayList<>(victims);
            NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, probe, cleared));

            if (probe.getToBlow().size() != toBreak.size()) {
                HashSet<BlockPos> left = new HashSet<>(probe.getToBlow());
                toBreak.removeIf(p -> !left.contains(p));
            }
            if (cleared.size() != victims.size()) {
                // An identity set matches entities as the same object rather than by equals.
                Set<Entity> keep = Collections.newSetFromMap(new IdentityHashMap<>());
                keep.addAll(cleared);
                victims.removeIf(e -> !keep.contains(e));
            }
        } catch (RuntimeException e) {
            ArmsMod.LOGGER.warn("[blast] проверка защиты взрыва сорвана, блоки не тронуты: {}", e.toString());
            toBreak.clear();
        }
    }

    /** Можно ли разрушить один блок (учитываются спавн и защиты). */
    public static boolean canBreak(ServerLevel level, BlockPos pos, Entity fromSource, Entity source) {
        // Checks spawn and registered guards first, then runs guard on a one-block list at radius
        // 1 with no victims; the block counts as breakable only if it passes both.
        if (isProtected(level, pos)) {
            return false;
        }
        List<BlockPos> one = new ArrayList<>();
        // Stores an immutable copy so the list entry cannot change if the caller reuses a mutable
        // position.
        one.add(pos.immutable());
        guard(level, Vec3.atCenterOf(pos), 1.0F, fromSource, source, one, new ArrayList<>());
        return !one.isEmpty();
    }

    // --- попадание -> радар --

    private static void noteHit(Entity victim, Entity source, Entity attributeTo) {
        // Only targets that RadarApi reports as airborne are logged.
        if (!RadarApi.isAir(victim)) {
            return;
        }
        // Here source is the blast's fromSource. A ShotSource credits its owner, weapon and
        // country, with an empty country logged as null; otherwise the hit goes to attributeTo's
        // UUID as "other", and with neither entity nothing is logged.
        if (source instanceof ShotSource shot) {
            String country = shot.shotCountry();
            ShotLog.noteHit(victim, shot.shotOwner(), country != null && !country.isEmpty() ? country : null, shot.shotWeapon());
        } else if (attributeTo != null) {
            ShotLog.noteHit(victim, attributeTo.getUUID(), null, "other");
        }
    }

    // --- урон + отбрасывание --

    private static void damageEntities(ServerLevel level, Vec3 at, ProjProps p, Entity fromSource, Entity source, List<Entity> victims) {
        // Victims were picked by a cube, so the distance here is measured to the nearest point of
        // each bounding box.
        double r = p.radius();
        for (Entity e : victims) {
            if (!e.isAlive()) {
                continue;
            }
            // Clamping the blast point into the box gives the box's closest point, at distance 0
            // when the blast is inside it. With the blast at the origin, r 5 and a box from
            // (3,-1,-1) to (4,1,1), the nearest point is (3,0,0) and dist is 3, so 20 blast damage
            // gives 20 × (1 - 3/5) = 8 at full exposure.
            AABB box = e.getBoundingBox();
            Vec3 nearest = new Vec3(
                    Mth.clamp(at.x, box.minX, box.maxX),
                    Mth.clamp(at.y, box.minY, box.maxY),
                    Mth.clamp(at.z, box.minZ, box.maxZ));
            double dist = nearest.distanceTo(at);
            if (dist >= r) {
                continue;
            }
            Vec3 center = box.getCenter();
            float exposure = 1.0F;
            // Casts a ray from the blast to the box center, ignoring fluids. A block hit more than
            // about 0.71 blocks short of the center (0.5 squared) marks the target as covered and
            // scales damage by coverExposure.
            BlockHitResult hit = level.clip(new ClipContext(at, center,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
            if (hit.getType() != HitResult.Type.MISS && hit.getLocation().distanceToSqr(center) > 0.5) {
                exposure = ProjConfig.coverExposure();
            }
            float dmg = BlastMath.damage(p.blastDamage(), dist, r, exposure);
            // Negligible damage skips the hurt, the radar note and the knockback alike.
            if (dmg <= 0.01F) {
                continue;
            }
            // The arguments cross here: fromSource goes in as noteHit's source and source as its
            // attributeTo.
            noteHit(e, fromSource, source);
            e.hurt(level.damageSources().explosion(fromSource, source), dmg);

            // Knockback applies only to living entities that ride nothing, and only while knockMul
            // is positive.
            if (e instanceof LivingEntity le && !le.isPassenger() && ProjConfig.knockMul() > 0) {
                // A power of 0 or less falls back to 2.0. With power 4, dist 3 and r 5, the push
                // is 4 × 0.4 × 0.12 = 0.192, then times knockMul.
                double power = p.power() > 0 ? p.power() : 2.0;
                double kb = BlastMath.knock(power, dist, r) * ProjConfig.knockMul();
                Vec3 dir = center.subtract(at);
                // The push points from the blast to the box center; a near-zero direction cannot
                // be normalized and is skipped.
                if (kb > 0 && dir.lengthSqr() > 1.0E-6) {
                    le.setDeltaMovement(le.getDeltaMovement().add(dir.normalize().scale(kb)));
                    // Flags the velocity change so the server sends it to clients.
                    le.hurtMarked = true;
                }
            }
        }
    }

    // --- разрушение блоков --

    private static List<BlockPos> planBlocks(ServerLevel level, Vec3 at, ProjProps p) {
        // The block radius is capped separately from the damage radius.
        double radius = Math.min(p.radius(), ProjConfig.maxBlockRadius());
        BlockPos center = BlockPos.containing(at);
        int cap = ProjConfig.maxBlocksPerBlast();
        float resCap = ProjConfig.resistanceCap();
        List<BlockPos> out = new ArrayList<>();

        // Cells arrive nearest first, so reaching a cell past the radius or the per-blast cap ends
        // the scan, and the cap keeps the closest blocks. Radius 2.5 walks sphere(3) and stops at
        // the first cell beyond 2.5.
        for (BlastMath.Cell cell : BlastMath.sphere((int) Math.ceil(radius))) {
            if (cell.dist() > radius || out.size() >= cap) {
                break;
            }
            BlockPos pos = center.offset(cell.dx(), cell.dy(), cell.dz());
            // Unloaded chunks are skipped rather than loaded.
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // Air, liquids and blocks with a negative destroy speed are never planned.
            if (state.isAir() || state.getBlock() instanceof LiquidBlock
                    || state.getDestroySpeed(level, pos) < 0) {
                continue;
            }
            float res = state.getBlock().getExplosionResistance();
            // Blocks above the configured resistance cap are never broken, whatever the power.
            if (res > resCap) {
                continue;
            }
            if (!BlastMath.breaks(p.blocks(), res, cell.dist(), radius, p.power())) {
                continue;
            }
            // Spawn and registered guards are checked per block here; event handlers get their say
            // later in guard.
            if (isProtected(level, pos)) {
                continue;
            }
            out.add(pos);
        }
        return out;
    }

    // --- очередь блоков --

    private static void queueBlocks(ServerLevel level, Vec3 at, List<BlockPos> toBreak) {
        if (toBreak.isEmpty()) {
            return;
        }
        BlockPos center = BlockPos.containing(at);
        // One job per blast: when the queue is full, the whole blast leaves blocks untouched
        // rather than breaking part of its list.
        if (BLOCKS.offer(new BlockJob(level, toBreak))) {
            return;
        }
        long tick = level.getServer().getTickCount();
        // Warns at most once per 200 ticks so a flood of refused jobs does not flood the log.
        if (tick - lastWarn > 200) {
            lastWarn = tick;
            ArmsMod.LOGGER.warn("[blast] очередь разрушения блоков переполнена: взрыв в {} не изменил блоки", center);
        }
    }

    /**
     * Breaks a planned block list over several calls; idx persists, so each run resumes where the
     * last one stopped.
     */
    private static final class BlockJob implements BudgetQueue.Job {
        private final ServerLevel level;
        private final List<BlockPos> list;
        private int idx;

        BlockJob(ServerLevel level, List<BlockPos> list) {
            this.level = level;
            this.list = list;
        }

        @Override
        public int run(int budget) {
            int spent = 0;
            float dropChance = ProjConfig.dropChance();
            // Every visited position costs one unit of budget, skipped ones included, so run
            // always makes progress while the budget is positive.
            while (idx < list.size() && spent < budget) {
                BlockPos pos = list.get(idx++);
                spent++;
                // These checks are repeated at break time because the world can change between
                // planning and this tick: chunks unload, and blocks are removed or flooded.
                if (!level.hasChunkAt(pos)) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                if (state.isAir() || state.getBlock() instanceof LiquidBlock) {
                    continue;
                }
                // Each block rolls its own drop chance, so 0.3 drops roughly three blocks in ten.
                level.destroyBlock(pos, level.random.nextFloat() < dropChance);
            }
            return spent;
        }

        @Override
        public boolean done() {
            return idx >= list.size();
        }
    }

    // --- отложенный взрыв --

    private record Deferred(ServerLevel level, Vec3 at, ProjProps p, Entity fromSource, Entity source,
                            Entity directTarget, int depth, String sound) {
    }

    // --- события --

    @EventBusSubscriber(modid = "servearms")
    public static final class Events {
        private Events() {
        }

        @SubscribeEvent
        public static void tick(ServerTickEvent.Post event) {
            long tick = event.getServer().getTickCount();

            if (!DEFERRED.isEmpty()) {
                int open = ProjConfig.maxBlastsPerTick();
                // Replays at most maxBlastsPerTick deferred blasts, oldest first; the first one
                // the limits refuse stays at the head and ends the replay, which keeps the order.
                while (open-- > 0 && !DEFERRED.isEmpty()) {
                    Deferred d = DEFERRED.peekFirst();
                    // Uses the depth stored at deferral time, so replayed cascades still count
                    // against maxChain.
                    if (!LIMITS.tryBegin(tick, d.depth())) {
                        break;
                    }
                    // The entry is removed before it runs, so a blast that throws is logged and
                    // dropped rather than retried.
                    DEFERRED.pollFirst();
                    try {
                        execute(d.level(), d.at(), d.p(), d.fromSource(), d.source(), d.directTarget(), d.depth(), d.sound());
                    } catch (RuntimeException e) {
                        ArmsMod.LOGGER.warn("[blast] отложенный взрыв сорван: {}", e.toString());
                    }
                }
            }

            // Blocks are drained after the replay, so blocks planned by blasts just replayed can
            // start breaking in this same tick.
            if (BLOCKS.size() > 0) {
                BLOCKS.drain(ProjConfig.blockBudget());
            }
            // The physical projectile registry is purged every 100 ticks.
            if (tick % 100 == 0) {
                PhysProjectile.purge();
            }
        }

        @SubscribeEvent
        public static void stopping(ServerStoppingEvent event) {
            // Clears all static state so nothing carries over to the next server started in the
            // same process; guards and listeners stay registered.
            DEFERRED.clear();
            BLOCKS.clear();
            LIMITS.clear();
            Shells.clear();
            PhysProjectile.clearAll();
            depth = 0;
            lastWarn = 0;
        }
    }
}
