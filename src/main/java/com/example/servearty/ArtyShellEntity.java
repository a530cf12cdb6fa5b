/*
 * Simulates an artillery shell on the server. Each tick it applies drag and gravity to its own
 * velocity and moves by ray casting against blocks and entities. It ends in an explosion, a
 * cluster split, a smoke or flare effect, or a silent fizzle. While it flies it holds region chunk
 * tickets on its position and a short stretch ahead, so the path stays loaded. A static counter
 * caps the number of live shells, and every end path goes through finish, so the counter and the
 * tickets are released once. The nested Events class runs timed fire, smoke and flare effects from
 * the server tick.
 */
package com.example.servearty;

import com.example.servearms.CombatBridge;
import com.example.servearms.FarView;
import com.example.servearms.Snd;
import com.example.servearms.proj.Blast;
import com.example.servearms.proj.ProjProps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Артиллерийский снаряд с собственной баллистикой и удержанием чанков вдоль траектории. */
public class ArtyShellEntity extends Entity {

    /**
     * Shell kind stored as an ordinal and synced to clients; shellType clamps it back into the
     * enum's range.
     */
    private static final EntityDataAccessor<Integer> TYPE =
            SynchedEntityData.defineId(ArtyShellEntity.class, EntityDataSerializers.INT);
    /**
     * Number of counted shells across all levels; spawn compares it with ArtyConfig.maxShells,
     * untrack lowers it and server stop resets it.
     */
    private static int ACTIVE = 0;
    private static final Random RND = new Random();

    /** Тикет загрузки чанков под снарядом и впереди него по траектории. */
    private static final TicketType<Integer> TICKET = TicketType.create("servearms_shell", Integer::compare, 60);
    /**
     * Distance passed to every add and remove call; removal must use the same value to match the
     * ticket that was added.
     */
    private static final int TICKET_DIST = 2;
    /** Тиков ожидания, пока незагруженная область не станет тикующей, иначе снаряд исчезает
     *  без эффекта. */
    private static final int MAX_WAIT = 200;

    // Удерживаемые чанки.
    private final it.unimi.dsi.fastutil.longs.LongOpenHashSet held =
            new it.unimi.dsi.fastutil.longs.LongOpenHashSet();

    /**
     * Ticks spent waiting for the next position to become entity-ticking; nothing resets it, so
     * waits add up over the whole flight.
     */
    private int waited;
    private java.util.UUID ownerId;
    /**
     * Block position of the firing mortar; it is handed to the ArtyBE callbacks and gives the
     * height in launchPoint.
     */
    private net.minecraft.core.BlockPos origin = net.minecraft.core.BlockPos.ZERO;
    /**
     * ox and oz are the horizontal spawn coordinates; range and recorded distance are measured
     * from them.
     */
    private double ox, oz, maxRange = 1700;
    /**
     * Job id reported back through ArtyBE; bomblets use -1, which skips every report.
     */
    private long jid;
    private float dmgMult = 1f, radMult = 1f;  // множители урона и радиуса, задаются при выстреле
    /**
     * Counts only ticks in which the shell actually moved, not ticks spent waiting; it caps flight
     * at 1500 moves and gates hits on the owner.
     */
    private int age;
    /**
     * True while this entity is included in ACTIVE; the first untrack clears it, so repeated
     * removal hooks decrement only once.
     */
    private boolean counted;
    /**
     * Set by finish so that no later tick, detonateAt or split acts on a shell that has already
     * ended.
     */
    private boolean done;

    public ArtyShellEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Vanilla collision is off; tick moves the shell itself with setPos after its own block
        // and entity ray casts.
        this.noPhysics = true;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) { b.define(TYPE, 0); }
    @Override protected void readAdditionalSaveData(CompoundTag t) {}
    @Override protected void addAdditionalSaveData(CompoundTag t) {}

    public ShellType shellType() {
        // Clamps the synced ordinal to the enum bounds, so a stray value such as 99 or -1 yields
        // the last or first type instead of throwing.
        int i = Math.max(0, Math.min(ShellType.values().length - 1, entityData.get(TYPE)));
        return ShellType.values()[i];
    }

    public static int active() { return ACTIVE; }

    /** Спавн снаряда. Возврат false — лимит снарядов исчерпан или спавн отклонён. */
    static boolean spawn(ServerLevel level, ArtyBE be, long jid, ShellType type, int charge,
                         Vec3 pos, Vec3 vel, java.util.UUID owner, float dmg, float rad) {
        // Refuses before any setup once the global cap is reached.
        if (ACTIVE >= com.example.servearty.ArtyConfig.maxShells()) return false;
        ArtyShellEntity e = new ArtyShellEntity(ArtyReg.SHELL.get(), level);
        e.setPos(pos.x, pos.y, pos.z);
        e.setDeltaMovement(vel);
        e.entityData.set(TYPE, type.ordinal());
        e.ownerId = owner; e.origin = be.getBlockPos();
        e.ox = pos.x; e.oz = pos.z;
        e.jid = jid; e.dmgMult = dmg; e.radMult = rad;
        // charge is clamped to 0..2, so charge 5 uses MAX_RANGE[2] and -1 uses MAX_RANGE[0].
        e.maxRange = ArtyBallistics.MAX_RANGE[Math.max(0, Math.min(2, charge))];
        // Счёт ведём только если сущность реально добавлена в мир.
        if (!level.addFreshEntity(e)) return false;
        e.counted = true;
        ACTIVE++;
        // Tickets are taken only after the entity is in the world, so a rejected spawn holds no
        // chunk.
        e.keepChunks(level, pos, vel);
        return true;
    }

    /** Дочерний суббоеприпас: наследует владельца, точку пуска и множители; jid не наследует. */
    private static void spawnBomblet(ServerLevel level, ArtyShellEntity parent, Vec3 pos, Vec3 vel) {
        ArtyShellEntity e = new ArtyShellEntity(ArtyReg.SHELL.get(), level);
        e.setPos(pos.x, pos.y, pos.z);
        e.setDeltaMovement(vel);
        e.entityData.set(TYPE, ShellType.BOMBLET.ordinal());
        e.ownerId = parent.ownerId; e.origin = parent.origin;
        e.ox = pos.x; e.oz = pos.z;
        e.jid = -1;                       // в ArtyBE не отчитывается
        e.dmgMult = parent.dmgMult; e.radMult = parent.radMult;
        e.maxRange = 1e9;                 // суббоеприпас живёт по падению, не по дальности
        // Starting at 1 makes the first moving tick age 2, so the owner is spared only at ages 2
        // and 3, against three ticks for a fired shell.
        e.age = 1;
        if (level.addFreshEntity(e)) {   // false = спавн отменён, счёт не ведём (см. spawn)
            e.counted = true;
            ACTIVE++;
            e.keepChunks(level, pos, vel);
        }
    }

    /** Тикеты на чанк текущей позиции и чанки ближайшего участка траектории: позиция вперёд
     *  прогоняется тем же сопротивлением, что в tick(), примерно на 24 блока, не больше 48 шагов.
     *  Ушедшие чанки отпускаем; новым тикет ставим сразу, уже удержанным — раз в 20 тиков. */
    private void keepChunks(ServerLevel level, Vec3 pos, Vec3 dv) {
        var next = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        next.add(ChunkPos.asLong(Mth.floor(pos.x) >> 4, Mth.floor(pos.z) >> 4));
        double hv = Math.sqrt(dv.x * dv.x + dv.z * dv.z);
        // Enough steps to cover about 24 blocks at the current horizontal speed, capped at 48. At
        // 3 blocks per tick, ceil(24/3) gives 8 steps; at 0.4 per tick, 60 is cut to 48. A
        // near-vertical shell under 0.001 keeps only its own chunk.
        int steps = hv < 1e-3 ? 0 : Math.min(48, (int) Math.ceil(24.0 / hv));
        double x = pos.x, z = pos.z, cx = dv.x, cz = dv.z;
        for (int i = 0; i < steps; i++) {
            // Only the horizontal drag is replayed, since gravity does not change which chunk
            // columns are crossed.
            cx *= 0.9975; cz *= 0.9975;
            x += cx; z += cz;
            next.add(ChunkPos.asLong(Mth.floor(x) >> 4, Mth.floor(z) >> 4));
        }
        // Held chunks get their ticket again every 20 ticks, inside the ticket type's 60-tick
        // lifetime, so they do not lapse while still on the path.
        boolean heartbeat = tickCount % 20 == 0;
        // The entity id is the ticket key, which keeps each shell's tickets apart from other
        // shells on the same chunk.
        Integer tid = getId();
        // The release pass runs first and drops chunks that are no longer on the projected path
        // from both the level and held.
        for (var it = held.iterator(); it.hasNext();) {
            long p = it.nextLong();
            if (!next.contains(p)) {
                level.getChunkSource().removeRegionTicket(TICKET, new ChunkPos(p), TICKET_DIST, tid);
                it.remove();
            }
        }
        for (var it = next.iterator(); it.hasNext();) {
            long p = it.nextLong();
            // held.add is true only for a new chunk, which is ticketed at once; chunks already
            // held are ticketed only on the heartbeat.
            if (held.add(p) || heartbeat)
                level.getChunkSource().addRegionTicket(TICKET, new ChunkPos(p), TICKET_DIST, tid);
        }
    }

    private void releaseChunks() {
        // Tickets can only be removed through a server chunk source; held is cleared in every
        // case.
        if (!held.isEmpty() && level() instanceof ServerLevel sl) {
            Integer tid = getId();
            for (var it = held.iterator(); it.hasNext();)
                sl.getChunkSource().removeRegionTicket(TICKET, new ChunkPos(it.nextLong()), TICKET_DIST, tid);
        }
        held.clear();
    }

    private void untrack() {
        // Client copies are never counted and hold no tickets.
        if (level().isClientSide) return;
        // Clamped at zero, so a counter reset at server stop cannot go negative when older shells
        // are later removed.
        if (counted) { counted = false; ACTIVE = Math.max(0, ACTIVE - 1); }
        releaseChunks();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // The client only draws a smoke trail, skipping the first tick, and runs no physics.
            if (tickCount > 1) level().addParticle(ParticleTypes.SMOKE, getX(), getY(), getZ(), 0, 0, 0);
            return;
        }
        // done blocks any further action once an end path has run.
        if (done || !(level() instanceof ServerLevel sl)) return;

        Vec3 p0 = position();
        // Next velocity applies drag 0.9975 on every axis, then 0.05 of gravity downward; for
        // example, vy 1.0 becomes 0.9475. predictImpact repeats this formula.
        Vec3 dv = getDeltaMovement().scale(0.9975).add(0, -ArtyBallistics.G, 0);
        Vec3 p1 = p0.add(dv);
        ShellType type = shellType();
        // Chunks along the current velocity are held before the ticking check, so a shell heading
        // into unloaded land asks for the load while it waits.
        keepChunks(sl, p0, getDeltaMovement());
        // Until the next position is entity-ticking, the shell neither moves nor ages.
        if (!sl.isPositionEntityTicking(BlockPos.containing(p1))) {
            if (++waited > MAX_WAIT) fizzle(); // область не стала тикующей за MAX_WAIT тиков
            return;
        }

        age++;
        // Flight ends without a blast after 1500 moves or once the shell is 16 blocks below the
        // build floor.
        if (age > ArtyConfig.MAX_FLIGHT_TICKS || p1.y < sl.getMinBuildHeight() - 16) { fizzle(); return; }

        // Превышение дальности: кассета раскрывается, остальные рвутся на границе.
        if (type != ShellType.BOMBLET && Math.hypot(p1.x - ox, p1.z - oz) > maxRange) {
            // At the range limit, measured horizontally from the spawn point, a cluster splits at
            // the last position p0 and other types explode there, so the shell never passes the
            // limit.
            if (type == ShellType.CLUSTER) split(sl, p0, dv);
            else explode(sl, p0, null, dv);
            return;
        }
        // Кассета на снижении раскрывается в 40 блоках над землёй.
        if (type == ShellType.CLUSTER && dv.y < 0) {
            // Height above the top motion-blocking block in the next column; the split happens at
            // p1 once that height is 40 or less.
            int gy = sl.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(p1.x), (int) Math.floor(p1.z));
            if (p1.y - gy <= ArtyConfig.CLUSTER_HEIGHT) { split(sl, p1, dv); return; }
        }

        // Blocks are ray cast first, so the entity search below stops at the block hit.
        BlockHitResult bhr = sl.clip(new ClipContext(p0, p1, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        Vec3 hit = bhr.getType() == HitResult.Type.MISS ? p1 : bhr.getLocation();
        // В первые тики полёта владельца не задеваем.
        EntityHitResult ehr = ProjectileUtil.getEntityHitResult(sl, this, p0, hit,
                new AABB(p0, hit).inflate(1.0),
                e -> e.isAlive() && e.isPickable() && !(e instanceof ArtyShellEntity)
                        && (age >= 4 || !e.getUUID().equals(ownerId)));
        // An entity on the segment takes priority over the block hit.
        if (ehr != null) { explode(sl, ehr.getLocation(), ehr.getEntity(), dv); return; }
        if (bhr.getType() != HitResult.Type.MISS) { explode(sl, hit, null, dv); return; }

        // With no hit, the move and the new velocity are committed.
        setPos(p1.x, p1.y, p1.z);
        setDeltaMovement(dv);
        // Whistle every 14 moving ticks with a pitch from 0.9 to 1.1; bomblets stay quiet.
        if (age % 14 == 0 && type != ShellType.BOMBLET)
            Snd.at(sl, p1, "art_whistle", SoundSource.NEUTRAL, 3.5f, 0.9f + RND.nextFloat() * 0.2f);
    }

    /** Раскол кассеты в воздухе на бомблеты. */
    private void split(ServerLevel sl, Vec3 at, Vec3 dv) {
        int bombs = ArtyConfig.CLUSTER_N;
        for (int i = 0; i < bombs; i++) {
            // Bomblets are spread 60° apart with up to 0.5 rad of random offset and a side speed
            // of 0.25 to 0.7. This is added to 35% of the parent's horizontal velocity and half of
            // its vertical velocity.
            double ang = i * 2 * Math.PI / bombs + RND.nextDouble() * 0.5;
            double sp = 0.25 + RND.nextDouble() * 0.45;
            spawnBomblet(sl, this, at, new Vec3(dv.x * 0.35 + Math.cos(ang) * sp, dv.y * 0.5,
                    dv.z * 0.35 + Math.sin(ang) * sp));
        }
        sl.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        // The mortar is given the ground height below the split point, not the split altitude.
        if (jid >= 0)
            ArtyBE.onImpact(sl, origin, jid, new Vec3(at.x,
                    sl.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(at.x), (int) Math.floor(at.z)), at.z));
        // Each bomblet is counted on its own before this parent is untracked.
        finish();
    }

    /**
     * Applies the shell's effect at a point; direct is the entity that was hit or null, and dv
     * gives the direction for armour-piercing depth.
     */
    private void explode(ServerLevel sl, Vec3 at, Entity direct, Vec3 dv) {
        ShellType type = shellType();
        // The owner is null when offline, and that null is passed as the damage and blast source.
        ServerPlayer owner = ownerId == null ? null
                : sl.getServer().getPlayerList().getPlayer(ownerId);
        Vec3 core = at;
        // For AP, an entity hit deals type.direct times dmgMult straight to that entity, and a
        // block hit moves the blast centre into the block.
        if (type == ShellType.AP) {
            Vec3 dir = dv.normalize();
            double chew = 0;
            if (direct != null) {
                if (direct instanceof LivingEntity || direct.isAttackable())
                    direct.hurt(sl.damageSources().explosion(this, owner), type.direct * dmgMult);
            } else {
                // Проходим твёрдые блоки по направлению полёта, не глубже 3 блоков.
                while (chew < ArtyConfig.AP_PENETRATION
                        && !sl.getBlockState(BlockPos.containing(at.add(dir.scale(0.1 + chew))))
                                .getCollisionShape(sl, BlockPos.containing(at.add(dir.scale(0.1 + chew)))).isEmpty())
                    chew += 0.5;
                // Probe points lie 0.1, 0.6, 1.1 and so on blocks along the flight. If the first
                // free one is at chew 1.5, the core goes 1.2 blocks in; with air right behind the
                // hit, chew 0 leaves the core at the hit point.
                core = at.add(dir.scale(Math.max(0, chew - 0.3)));
            }
        }
        // Incendiary adds a fire zone at the impact point and still explodes below.
        if (type == ShellType.INCENDIARY) Events.addFire(sl, at);

        // Дымовая и осветительная не взрываются.
        if (type == ShellType.SMOKE || type == ShellType.ILLUM) {
            if (type == ShellType.SMOKE) Events.addSmoke(sl, at); else Events.addIllum(sl, at);
            Snd.at(sl, core, "art_impact", SoundSource.BLOCKS, 4f, 1.6f);
            if (jid >= 0) ArtyBE.onImpact(sl, origin, jid, core);
            finish();
            return;
        }

        // Blast values come from the type scaled by the multipliers: radMult scales the radius,
        // and dmgMult scales both damage and power.
        ProjProps props = new ProjProps(false, 0, 1, false,
                type.radius * radMult, type.blastDamage * dmgMult, 0, type.power * dmgMult,
                type.blocks, 1.0f);
        // A type with zero radius only plays sound and reports; AP has already dealt its direct
        // damage.
        if (props.radius() > 0) Blast.detonate(sl, core, props, this, owner, getUUID(), direct);
        Snd.at(sl, core, "art_impact", SoundSource.BLOCKS, 10f, type == ShellType.BOMBLET ? 1.3f : 0.9f);
        if (type != ShellType.BOMBLET)
            Snd.at(sl, core, "art_impact_far", SoundSource.BLOCKS, 24f, 0.8f);
        // Статистика — только для выстрелов мортиры с известным владельцем.
        if (jid >= 0 && ownerId != null) {
            // dist is recorded only when missOf returns a non-negative value; it is the horizontal
            // distance from the spawn point to the blast centre.
            double miss = ArtyBE.missOf(sl, origin, core);
            CombatBridge.record("arty", ownerId, null, miss);
            if (miss >= 0) CombatBridge.record("dist", ownerId, null,
                    Math.hypot(core.x - ox, core.z - oz));
        }
        // The recorded damage is the nominal value, not what Blast actually dealt.
        if (jid >= 0 && ownerId != null) CombatBridge.record("arty_dmg", ownerId, null, type.blastDamage * dmgMult);
        if (jid >= 0) ArtyBE.onImpact(sl, origin, jid, core);
        finish();
    }

    private void fizzle() {
        // An online owner gets an action-bar notice, and the mortar is still told the shell ended
        // at the current position; without an owner id neither happens.
        if (level() instanceof ServerLevel sl && ownerId != null) {
            ServerPlayer owner = sl.getServer().getPlayerList().getPlayer(ownerId);
            if (owner != null) owner.displayClientMessage(
                    net.minecraft.network.chat.Component.literal(
                            "Снаряд упал вне загруженной области: взрыв не произошёл."), true);
            if (jid >= 0) ArtyBE.onImpact(sl, origin, jid, position());
        }
        finish();
    }

    /**
     * The single end path sets done first, then releases the counter and tickets, then removes the
     * entity; the removal hooks call untrack again but find nothing left.
     */
    private void finish() { done = true; untrack(); discard(); }

    /** Принудительный подрыв снаряда в текущей точке, только с визуальным эффектом. */
    public boolean detonateAt(ServerLevel sl) {
        // Returns false if the shell has already ended; otherwise it makes a visual-only blast,
        // reports, and removes the shell.
        if (done || !isAlive()) return false;
        Blast.effectOnly(sl, position(), 2.5f);
        if (jid >= 0) ArtyBE.onImpact(sl, origin, jid, position());
        finish();
        return true;
    }

    /** Прогноз точки падения тем же прогоном, что в tick(): {x, y грунта, z, тиков}.
     *  null — траектория не упала за 1500 тиков. */
    public double[] predictImpact(ServerLevel sl) {
        // Integrates from the current state without moving the shell and checks the heightmap each
        // step. It does not check entities or cluster splits; the step count starts from now and
        // excludes any waiting.
        double px = getX(), py = getY(), pz = getZ();
        Vec3 dv = getDeltaMovement();
        double vx = dv.x, vy = dv.y, vz = dv.z;
        for (int s = 1; s <= 1500; s++) {
            vx *= 0.9975; vz *= 0.9975;
            vy = vy * 0.9975 - ArtyBallistics.G;
            px += vx; py += vy; pz += vz;
            int gy = sl.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(px), (int) Math.floor(pz));
            // Returns the ground height rather than py, so the y value sits on the surface.
            if (py <= gy) return new double[]{px, gy, pz, s};
        }
        return null;
    }

    /** Точка пуска: x/z места выстрела, y — высота блока мортиры. */
    public Vec3 launchPoint() {
        return new Vec3(ox, origin.getY(), oz);
    }

    public java.util.UUID ownerUuid() { return ownerId; }

    public boolean isFlying() { return !done; }

    @Override
    public void remove(RemovalReason reason) {
        // Both removal hooks call untrack, so the counter and tickets are released however the
        // entity leaves, such as by chunk unload or a kill command; the cleared flag and the empty
        // held make the second call do nothing.
        untrack();
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        untrack();
        super.onRemovedFromLevel();
    }

    @Override public boolean isPickable() { return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        return d < FarView.renderSqr();
    }

    /** Серверные эффекты снарядов: пожары, дымовые завесы и осветительные ракеты. */
    @EventBusSubscriber(modid = "servearms")
    public static final class Events {
        private Events() {}
        /**
         * One record serves fires, smoke screens and flares: the level, the centre and the game
         * time at which it expires.
         */
        private record Fire(ServerLevel level, Vec3 at, long end) {}
        /**
         * Static lists shared by all levels, changed only from server-side calls and the server
         * tick.
         */
        private static final List<Fire> FIRES = new ArrayList<>();
        private static final List<Fire> SMOKES = new ArrayList<>(), ILLUMS = new ArrayList<>();
        /** Дымовая завеса: радиус и время жизни в тиках. */
        public static double SMOKE_RADIUS = 9;
        public static int SMOKE_TICKS = 900;
        /** Осветительная ракета: радиус подсветки и время горения в тиках. */
        public static double ILLUM_RADIUS = 40;
        public static int ILLUM_TICKS = 600;

        /** Добавить дымовую завесу; не больше 24 одновременно. */
        static void addSmoke(ServerLevel sl, Vec3 at) {
            // The expiry is fixed when the screen is added, so changing SMOKE_TICKS later affects
            // only new screens.
            if (SMOKES.size() < 24) SMOKES.add(new Fire(sl, at, sl.getGameTime() + SMOKE_TICKS));
        }

        static void addIllum(ServerLevel sl, Vec3 at) {
            // The flare starts 28 blocks above the impact point, and tickIllum lowers it from
            // there.
            if (ILLUMS.size() < 16) ILLUMS.add(new Fire(sl, at.add(0, 28, 0), sl.getGameTime() + ILLUM_TICKS));
        }

        private static void tickSmoke() {
            Iterator<Fire> it = SMOKES.iterator();
            while (it.hasNext()) {
                Fire s = it.next();
                // An entry is removed when it has expired or when its level no longer has a
                // server.
                long left = s.end - s.level.getGameTime();
                if (left <= 0 || s.level.getServer() == null) { it.remove(); continue; }
                // Particles and effects run only on every 4th game tick.
                if (s.level.getGameTime() % 4 != 0) continue;
                // r sets both the particle spread and, every 20 ticks, a sphere in which GLOWING
                // is removed from living entities, including glowing given by flares.
                double r = SMOKE_RADIUS;
                s.level.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                        s.at.x, s.at.y + 1, s.at.z, 10, r * 0.45, 1.4, r * 0.45, 0.005);
                s.level.sendParticles(ParticleTypes.LARGE_SMOKE,
                        s.at.x, s.at.y + 0.6, s.at.z, 14, r * 0.5, 0.8, r * 0.5, 0.01);
                // Дым снимает свечение с живых в радиусе.
                if (s.level.getGameTime() % 20 == 0)
                    for (Entity e : s.level.getEntities((Entity) null,
                            new AABB(s.at, s.at).inflate(r), x -> x instanceof LivingEntity l && l.isAlive()))
                        if (e.position().distanceToSqr(s.at) <= r * r && e instanceof LivingEntity l)
                            l.removeEffect(net.minecraft.world.effect.MobEffects.GLOWING);
            }
        }

        private static void tickIllum() {
            Iterator<Fire> it = ILLUMS.iterator();
            while (it.hasNext()) {
                Fire f = it.next();
                long left = f.end - f.level.getGameTime();
                if (left <= 0 || f.level.getServer() == null) { it.remove(); continue; }
                // The flare drops 0.03 blocks per elapsed tick: over the default 600 ticks that is
                // 18 blocks, ending 10 blocks above the impact point.
                double y = f.at.y - (ILLUM_TICKS - left) * 0.03;   // ракета медленно опускается
                if (f.level.getGameTime() % 2 == 0) {
                    f.level.sendParticles(ParticleTypes.END_ROD, f.at.x, y, f.at.z, 6, 0.4, 0.4, 0.4, 0.02);
                    f.level.sendParticles(ParticleTypes.FLAME, f.at.x, y - 0.4, f.at.z, 2, 0.15, 0.1, 0.15, 0);
                }
                // Подсветка: живым в радиусе по горизонтали раз в 20 тиков вешаем свечение на 30 тиков.
                if (f.level.getGameTime() % 20 == 0) {
                    // The query box reaches r+32 up and down, then only horizontal distance
                    // counts; a 30-tick glow renewed every 20 ticks stays on without gaps while
                    // the flare burns.
                    double r = ILLUM_RADIUS; Vec3 sc = new Vec3(f.at.x, y, f.at.z);
                    for (Entity e : f.level.getEntities((Entity) null,
                            new AABB(sc, sc).inflate(r, r + 32, r),
                            x -> x instanceof LivingEntity l && l.isAlive())) {
                        double dx = e.getX() - sc.x, dz = e.getZ() - sc.z;
                        if (dx * dx + dz * dz <= r * r && e instanceof LivingEntity l)
                            l.addEffect(new MobEffectInstance(MobEffects.GLOWING, 30, 0, false, false));
                    }
                }
            }
        }

        /** Очаг пожара на 200 тиков; не больше 32 одновременно. */
        static void addFire(ServerLevel sl, Vec3 at) {
            if (FIRES.size() >= 32) return;
            // Each fire lasts a fixed 200 ticks.
            FIRES.add(new Fire(sl, at, sl.getGameTime() + ArtyConfig.FIRE_TICKS));
        }

        @SubscribeEvent
        public static void tick(ServerTickEvent.Post e) {
            // Smoke and flares tick before fires, so the early return when there are no fires
            // comes after them.
            if (!SMOKES.isEmpty()) tickSmoke();
            if (!ILLUMS.isEmpty()) tickIllum();
            if (FIRES.isEmpty()) return;
            Iterator<Fire> it = FIRES.iterator();
            while (it.hasNext()) {
                Fire f = it.next();
                long left = f.end - f.level.getGameTime();
                if (left <= 0 || f.level.getServer() == null) { it.remove(); continue; }
                // Fire acts every 10th tick within a 6-block sphere.
                if (f.level.getGameTime() % 10 != 0) continue;
                double r = ArtyConfig.FIRE_RADIUS;
                f.level.sendParticles(ParticleTypes.FLAME, f.at.x, f.at.y + 0.3, f.at.z,
                        18, r * 0.5, 0.3, r * 0.5, 0.01);
                // Burn time is raised to at least 100 ticks and is never shortened.
                for (Entity en : f.level.getEntities((Entity) null,
                        new AABB(f.at, f.at).inflate(r), x -> x instanceof LivingEntity l && l.isAlive()))
                    if (en.position().distanceToSqr(f.at) <= r * r)
                        en.setRemainingFireTicks(Math.max(en.getRemainingFireTicks(), 100));
                                // 5 с горения
            }
        }

        @SubscribeEvent
        public static void stopping(ServerStoppingEvent e) {
            FIRES.clear(); SMOKES.clear(); ILLUMS.clear();
            // ACTIVE is static, so it is reset here for a later server in the same process.
            ACTIVE = 0;
        }
    }
}
