/*
 * Provides the base for server-simulated projectiles. Each server tick first settles a pending
 * reload through resumeLoaded, then registers the entity in the static ACTIVE and LIVE tables,
 * advances life, and hands off to the subclass serverMove. That subclass method then calls sweep,
 * advance, hitEntity or detonate. The resolved flag is set exactly once, by quiet, detonate or
 * interceptedBy, and after that every path returns early. The flight phase travels to clients as
 * one synchronized byte, and clients only extrapolate the position from the synced velocity. State
 * is written to NBT together with a ProjPersist snapshot, so a projectile can continue its flight
 * after its chunk unloads.
 */
package com.example.servearms.proj;

import com.example.servearms.ArmsMod;
import com.example.servearms.FarTracked;
import com.example.servearms.FarView;
import com.example.serveradar.RadarApi;
import com.example.serveradar.RadarScan;
import com.example.serveradar.ShotLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Общий каркас физического снаряда. Движение и попадания считает сервер
 * ({@link #serverMove}); клиент только сдвигает позицию по
 * синхронизированной скорости и рисует эффекты ({@link #clientFx}).
 * Снаряд переживает выгрузку чанка через {@link ProjPersist} и может быть
 * сбит, если {@link ProjProps#interceptable()}.
 */
public abstract class PhysProjectile extends Entity implements FarTracked, ShotSource {

    /** Все живые снаряды на сервере; учёт для лимита {@link #admit}. */
    private static final Set<PhysProjectile> ACTIVE =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /** Снаряды по постоянному id ({@link #pid}); отсекает дубли при
     *  повторной загрузке. */
    private static final Map<UUID, PhysProjectile> LIVE = new HashMap<>();

    /** Прореживание лога об отброшенных при загрузке снарядах. */
    private static long lastDropLog;
    /**
     * Counts the drops accumulated since the last log line. It is reset each time noteDrop logs
     * and is read together with lastDropLog.
     */
    private static int droppedSinceLog;

    /** Сколько снарядов сейчас в учёте. */
    public static int activeCount() { return ACTIVE.size(); }

    // --- состояние (сериализуется: снаряд переживает выгрузку чанка) ---
    /** Владелец; null - без владельца. */
    protected UUID owner;
    /** Страна на момент пуска; пусто - неизвестна. */
    protected String ownerCountry = "";

    /** id носителя; -1 - носителя нет или он ещё не найден по
     *  {@link #craftUuid}. */
    protected int craftId = -1;
    /** UUID носителя; null - носителя нет. */
    protected UUID craftUuid;

    /** Прошедшие тики полёта. */
    protected int life;
    /** Прочность для перехвата. */
    private float hp;
    /**
     * Set once when the projectile explodes, vanishes or is shot down. It blocks a second
     * detonation and makes purge drop the entity from both tables.
     */
    private boolean resolved;
    /**
     * Keeps setup and tick from adding the entity to ACTIVE twice.
     */
    private boolean registered;
    /** HP выставлено из {@code props().hp()} или прочитано из NBT. */
    private boolean hpInit;

    // --- загруженное состояние (ставится readAdditionalSaveData, разбирается первым серверным тиком) ---
    /** NBT прочитан, решение о продолжении ещё не принято. */
    private boolean pendingLoad;
    /** Снаряд продолжен из сохранения, а не запущен заново. */
    private boolean restored;
    /** Прочитанный снимок; null, если его нет или он повреждён. */
    private ProjPersist.Snap loadedSnap;
    /** Постоянный id (NBT Pid); лениво берётся из {@code getUUID()}, см. {@link #pid()}. */
    private UUID pid;

    /**
     * The flight phase code, synced to clients. Only setPhase and resumeLoaded write it, and only
     * on the server.
     */
    private static final EntityDataAccessor<Byte> PHASE =
            SynchedEntityData.defineId(PhysProjectile.class, EntityDataSerializers.BYTE);

    protected PhysProjectile(EntityType<?> type, Level level) {
        super(type, level);
        // The engine does not move this entity by itself. The position changes only through setPos
        // in tick and in advance.
        this.noPhysics = true;
    }

    /** Параметры снаряда; читаются каждый серверный тик. */
    public abstract ProjProps props();

    /** Серверное движение и разрешение попаданий за тик. */
    protected abstract void serverMove(ServerLevel level);

    /** Клиентские эффекты за тик; {@code motion} - смещение за тик.
     *  По умолчанию ничего. */
    protected void clientFx(Vec3 motion) {}

    /** Тики, в течение которых снаряд не задевает сущности
     *  (чтобы не подорваться на стреляющем). */
    protected int armDelay() { return 3; }

    /** Ключ типа оружия для атрибуции попаданий; по умолчанию
     *  {@code "other"}. */
    protected String weaponId() { return "other"; }

    /** UUID владельца или null. */
    public UUID ownerId() { return owner; }

    // ShotSource: данные для атрибуции выстрела.
    @Override
    public UUID shotOwner() { return owner; }

    @Override
    public String shotCountry() {
        // An empty country is reported as null, meaning unknown.
        return ownerCountry != null && !ownerCountry.isEmpty() ? ownerCountry : null;
    }

    @Override
    public String shotWeapon() { return weaponId(); }

    public boolean resolved() { return resolved; }
    /** Может ли снаряд быть сбит. */
    public final boolean interceptable() { return props().interceptable(); }

    // --- ЗАЩИТА ОТ ПЕРЕГРУЗА СЕРВЕРА ---

    /** Можно ли запустить ещё снаряд: общий лимит и лимит на владельца
     *  проверяет {@link Blast#admit}. */
    public static boolean admit(UUID owner) {
        // Purging first keeps removed or resolved projectiles from counting toward either limit.
        purge();
        int mine = 0;
        if (owner != null)
            for (PhysProjectile p : ACTIVE) if (owner.equals(p.owner)) mine++;
        return Blast.admit(ACTIVE.size(), mine);
    }

    /** Убирает из учёта удалённые и разрешённые снаряды. */
    static void purge() {
        // Both tables are cleaned by the same rule, so an entry that leaves ACTIVE also leaves
        // LIVE.
        ACTIVE.removeIf(p -> p.isRemoved() || p.resolved);
        LIVE.values().removeIf(p -> p.isRemoved() || p.resolved);
    }

    /** Полный сброс учёта. */
    static void clearAll() { ACTIVE.clear(); LIVE.clear(); droppedSinceLog = 0; }

    /** Инициализация после спавна (сервер). owner = стреляющий (null = без
     *  владельца), craftEntity = носитель (null, если нет). */
    public void setup(Entity owner, Entity craftEntity, String ownerCountry) {
        if (owner != null) this.owner = owner.getUUID();
        if (craftEntity != null) {
            this.craftId = craftEntity.getId();
            this.craftUuid = craftEntity.getUUID();
        }
        // A null country is stored as an empty string, so later isEmpty checks never see null.
        this.ownerCountry = ownerCountry == null ? "" : ownerCountry;
        // страна копируется в persistent data сущности; «*» страной не считается
        CompoundTag pd = getPersistentData();
        if (!this.ownerCountry.isEmpty() && !this.ownerCountry.equals("*"))
            pd.putString("tn_country", this.ownerCountry);
        // ЭПР пишется, только если отличается от обычной
        float rcs = props().rcs();
        // With the default RCS of 1.0 no tag is written, so an absent tn_stealth means ordinary
        // visibility.
        if (rcs != 1.0f) pd.putFloat("tn_stealth", rcs);
        this.hp = props().hp();
        this.hpInit = true;
        // учёт ведёт только сервер
        if (!level().isClientSide && !registered) {
            ACTIVE.add(this); registered = true;
            PhysProjectile live = LIVE.get(pid());
            if (live == null || live.isRemoved() || live.resolved) LIVE.put(pid(), this);
        }
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        // Zero is the BOOST code, so a fresh projectile starts in the boost phase.
        b.define(PHASE, (byte) 0);
    }

    // --- ФАЗА ПОЛЁТА ---

    /** Текущая фаза полёта из синхронизированных данных. */
    public final FlightPhase phase() { return FlightPhase.of(entityData.get(PHASE)); }

    /** Работает ли мотор: буст, наведение или терминальный участок. */
    public final boolean motorOn() {
        FlightPhase p = phase();
        return p == FlightPhase.BOOST || p == FlightPhase.GUIDED || p == FlightPhase.TERMINAL;
    }

    /** Пишет фазу и вызывает {@link #onPhase} только при фактической смене;
     *  на клиенте ничего не делает. */
    protected final void setPhase(FlightPhase p) {
        if (level().isClientSide) return;   // синхронизированные данные пишет только сервер
        // Writing the same code again is skipped, so onPhase runs once per real transition.
        if (p.code == entityData.get(PHASE)) return;
        entityData.set(PHASE, (byte) p.code);
        onPhase(p);
    }

    /** Хук на смену фазы (сервер); по умолчанию ничего. */
    protected void onPhase(FlightPhase p) {}

    /** Задеть можно только перехватываемый и ещё не разрешённый снаряд. */
    @Override
    public boolean isPickable() { return props().interceptable() && !resolved && !isRemoved(); }

    /** Дальность отрисовки задаёт {@link FarView}. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distSqr) {
        return distSqr < FarView.renderSqr();
    }

    @Override
    public boolean isOnFire() { return false; }   // снаряд не отображается горящим

    /** Сущность владельца, если она доступна на сервере, иначе null. */
    protected Entity ownerEntity() {
        if (owner == null || !(level() instanceof ServerLevel s)) return null;
        Entity e = s.getEntity(owner);
        // When the owner is not found as a loaded entity, the server player list is tried next.
        // This can find a player by UUID.
        return e != null ? e : s.getServer().getPlayerList().getPlayer(owner);
    }

    private UUID pid() {
        // The persistent id defaults to the entity UUID. Once it is stored in NBT as Pid, it
        // survives reloads and lets resumeLoaded spot duplicates.
        if (pid == null) pid = getUUID();
        return pid;
    }

    // --- СОХРАНЕНИЕ ЧЕРЕЗ ВЫГРУЗКУ ЧАНКОВ ---

    /** Подкласс дописывает своё состояние в снимок. */
    protected void saveExtra(ProjPersist.Snap s) {}

    /** Подкласс читает своё состояние из снимка при продолжении полёта. */
    protected void loadExtra(ProjPersist.Snap s) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) owner = tag.getUUID("Owner");
        if (tag.hasUUID("Pid")) pid = tag.getUUID("Pid");
        this.life = tag.getInt("Life");
        this.ownerCountry = tag.getString("Cty");
        // Without Hp in the tag, hpInit stays false and tick later fills hp from props.
        if (tag.contains("Hp")) { this.hp = tag.getFloat("Hp"); this.hpInit = true; }
        // decode returns null for a missing, other-version or damaged snapshot. resumeLoaded
        // treats null as EXPIRED while persistence is on.
        this.loadedSnap = tag.contains("Ps") ? ProjPersist.decode(tag.getString("Ps")) : null;
        this.pendingLoad = true;   // решение откладывается до первого серверного тика (см. {@link #tick})
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (owner != null) tag.putUUID("Owner", owner);
        // Calling pid() here fixes the id before the first save, so every later save writes the
        // same value.
        tag.putUUID("Pid", pid());
        tag.putInt("Life", life);
        tag.putString("Cty", ownerCountry);
        tag.putFloat("Hp", hp);
        // снимок пишется только для неразрешённого снаряда
        if (!resolved && level() != null) {
            ProjPersist.Snap s = new ProjPersist.Snap();
            s.life = life;
            s.phase = entityData.get(PHASE);
            s.savedTick = level().getGameTime();
            // An empty string means no carrier, which matches the Snap convention.
            s.craft = craftUuid == null ? "" : craftUuid.toString();
            saveExtra(s);
            tag.putString("Ps", ProjPersist.encode(s));
        }
    }

    /** Решает на первом серверном тике после загрузки, продолжать ли полёт.
     *  true - состояние восстановлено и снаряд записан в LIVE; false -
     *  снаряд надо убрать. */
    private boolean resumeLoaded(ServerLevel s) {
        purge();
        UUID pid = pid();
        PhysProjectile dup = LIVE.get(pid);
        // Only a different, still-live and unresolved entity with the same id counts as a
        // duplicate.
        boolean duplicate = dup != null && dup != this && !dup.isRemoved() && !dup.resolved;
        int resumed = 0;
        int mine = 0;
        // Counts the projectiles that were already resumed, for the resume cap, and this owner's
        // projectiles, for Blast.admit. Registration of this entity in tick happens only after
        // this call.
        for (PhysProjectile other : ACTIVE) {
            if (other.restored) resumed++;
            if (owner != null && owner.equals(other.owner)) mine++;
        }
        ProjPersist.Verdict v;
        // Only applies with persistence on. When persistence is off, decide returns DISABLED
        // whatever the snapshot holds.
        if (ProjConfig.persist() && loadedSnap == null) {
            // снимка нет или он повреждён
            v = ProjPersist.Verdict.EXPIRED;
        } else {
            v = ProjPersist.decide(ProjConfig.persist(), duplicate,
                    loadedSnap == null ? 0L : loadedSnap.savedTick, s.getGameTime(),
                    ProjConfig.persistMaxAge(), Blast.admit(ACTIVE.size(), mine),
                    resumed, ProjConfig.persistMaxResumed());
        }
        if (!v.resume()) {
            // DISABLED drops are silent. Every other refusal is counted for the rate-limited log.
            if (v != ProjPersist.Verdict.DISABLED) noteDrop(s, v);
            return false;
        }
        // loadedSnap cannot be null here: a null snapshot yields EXPIRED or DISABLED, and neither
        // of those resumes.
        this.life = loadedSnap.life;
        this.entityData.set(PHASE, (byte) loadedSnap.phase);
        // A stored numeric id is not reused. The carrier id is looked up again from its UUID, and
        // if that fails, tick keeps trying.
        this.craftId = -1;
        if (!loadedSnap.craft.isEmpty()) {
            try {
                this.craftUuid = UUID.fromString(loadedSnap.craft);
                Entity c = s.getEntity(craftUuid);
                if (c != null) this.craftId = c.getId();
            } catch (IllegalArgumentException bad) { this.craftUuid = null; }
        }
        loadExtra(loadedSnap);
        this.restored = true;
        // Registers the resumed projectile under its persistent id, so a later copy with the same
        // Pid is seen as a duplicate.
        LIVE.put(pid, this);
        return true;
    }

    /** Считает отброшенные при загрузке снаряды и пишет в лог не чаще
     *  раза в 200 тиков. */
    private static void noteDrop(ServerLevel s, ProjPersist.Verdict v) {
        droppedSinceLog++;
        long now = s.getGameTime();
        // lastDropLog of 0 makes the very first drop log at once. Example: drops at ticks 100, 150
        // and 350 log "1" at 100, nothing at 150, and "2" at 350, since 350 minus 100 is at least
        // 200.
        if (now - lastDropLog >= 200 || lastDropLog == 0) {
            ArmsMod.LOGGER.info("[proj] загруженные снаряды отброшены без взрыва: {} шт., последняя причина {}",
                    droppedSinceLog, ProjPersist.label(v));
            lastDropLog = now;
            droppedSinceLog = 0;
        }
    }

    // --- ВРЕМЯ ЖИЗНИ И ДВИЖЕНИЕ ---

    @Override
    public void tick() {
        super.tick();
        Vec3 vel = getDeltaMovement();

        if (level().isClientSide) {
            // клиент только двигает снаряд по синхронизированной скорости
            setPos(getX() + vel.x, getY() + vel.y, getZ() + vel.z);
            // Below this squared speed the direction is too uncertain to turn the model.
            if (vel.lengthSqr() > 1.0E-6) faceDir(vel.normalize());
            clientFx(vel);
            return;
        }
        // A resolved projectile may still tick once before its removal takes effect, and this
        // return stops it from acting again.
        if (resolved || isRemoved()) return;

        ServerLevel s = (ServerLevel) level();
        if (pendingLoad) {
            pendingLoad = false;
            // Pending load is cleared before the decision, so the check runs exactly once per
            // load.
            if (!resumeLoaded(s)) { quiet(); return; }   // дубль, лимит, снимок устарел или повреждён
        }
        // носитель ищется по UUID, пока не найден
        if (craftId < 0 && craftUuid != null) {
            Entity c = s.getEntity(craftUuid);
            if (c != null) craftId = c.getId();
        }
        if (!registered) {
            ACTIVE.add(this); registered = true;
            // мёртвую запись с тем же id заменяем
            PhysProjectile live = LIVE.get(pid());
            // An existing live entry with the same id is left in place, so a duplicate never
            // replaces the original here.
            if (live == null || live.isRemoved() || live.resolved) LIVE.put(pid(), this);
        }
        // Covers entities that got neither setup nor a saved Hp.
        if (!hpInit) { this.hp = props().hp(); this.hpInit = true; }

        life++;
        // life is raised before the check. With maxLife 100, expiry happens on the tick where life
        // becomes 101, so there are 100 full flight ticks.
        if (life > props().maxLife()) { expire(); return; }
        // Sixteen blocks below the world floor the projectile is removed without a blast.
        if (getY() < s.getMinBuildHeight() - 16) { quiet(); return; }  // ушёл в бездну - тихо

        serverMove(s);
    }

    /** Истекло время полёта: взрыв или тихое исчезновение по
     *  {@link ProjProps#explodeOnExpire()}. */
    protected void expire() {
        if (props().explodeOnExpire()) detonate(position(), null);
        else quiet();
    }

    /** Исчезнуть без взрыва. */
    protected final void quiet() {
        // resolved is set before discard, so purge and all guards treat it as finished at once.
        resolved = true;
        discard();
    }

    /** Сдвинуть снаряд на {@code pos} со скоростью {@code vel} и развернуть
     *  по направлению {@code look}. */
    protected final void advance(Vec3 pos, Vec3 vel, Vec3 look) {
        setPos(pos);
        setDeltaMovement(vel);
        // Marks the new motion for sending to clients, which extrapolate the position from it.
        this.hasImpulse = true;
        faceDir(look);
    }

    /** Повернуть снаряд по направлению {@code dir}. */
    protected final void faceDir(Vec3 dir) {
        if (dir.lengthSqr() < 1.0E-9) return;   // нулевой вектор не задаёт направления
        // Converts radians to degrees. Example: dir (0,0,1) gives yaw 0, and dir (-1,0,0) gives
        // yaw 90.
        this.setYRot((float) (Math.atan2(-dir.x, dir.z) * 57.29578));
        // The clamp keeps rounding error from pushing the argument of asin past ±1, which would
        // return NaN.
        this.setXRot((float) (Math.asin(Math.max(-1, Math.min(1, dir.y / dir.length()))) * 57.29578));
    }

    /** Своя ли сущность: другие снаряды, носитель, владелец, сидящие в
     *  носителе и союзники владельца. */
    protected boolean friendly(Entity e) {
        // Projectiles never hit each other through this sweep. Interception goes through hurt
        // instead.
        if (e instanceof PhysProjectile) return true;
        if (e.getId() == craftId) return true;
        if (owner != null && e.getUUID().equals(owner)) return true;
        Entity vehicle = e.getVehicle();
        // Passengers riding the carrier are friendly too.
        if (vehicle != null && vehicle.getId() == craftId) return true;
        Entity owner2 = ownerEntity();
        // Without a loaded owner, allies cannot be determined, so any remaining entity counts as
        // hostile.
        if (owner2 == null) return false;
        return RadarScan.isFriend(e, owner, RadarApi.countryOf(owner2));
    }

    /** Проверяет путь до {@code to} на блоки и сущности; true - снаряд
     *  разрешён попаданием. */
    protected final boolean sweep(ServerLevel s, Vec3 to) {
        Vec3 from = position();
        BlockHitResult bh = s.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // Entities are searched only up to the block impact point, so nothing behind a wall can be
        // hit.
        Vec3 limit = bh.getType() == HitResult.Type.MISS ? to : bh.getLocation();

        // сущности проверяются после взведения и только до точки удара о блок
        EntityHitResult hit = life > armDelay() ? ProjectileUtil.getEntityHitResult(
                s, this, from, limit, new AABB(from, limit).inflate(1.0),
                e -> e.isAlive() && e.isPickable() && !friendly(e)) : null;

        // An entity hit takes priority over the block, because its search already stops at the
        // block impact point.
        if (hit != null) { hitEntity(hit.getEntity(), hit.getLocation()); return true; }
        if (bh.getType() != HitResult.Type.MISS) { detonate(bh.getLocation(), null); return true; }
        return false;
    }

    /** Прямое попадание: урон по цели и взрыв в точке {@code at}. */
    protected final void hitEntity(Entity target, Vec3 at) {
        if (resolved) return;
        float direct = props().directDamage();
        // Direct damage is applied only when it is positive and the target is alive. The
        // detonation happens either way.
        if (direct > 0 && target.isAlive()) {
            ShotLog.noteHit(target, owner, shotCountry(), weaponId());
            // Damage is an explosion caused by this projectile and attributed to the owner, who
            // may be null.
            target.hurt(((ServerLevel) level()).damageSources().explosion(this, ownerEntity()), direct);
        }
        detonate(at, target);
    }

    /** Взрыв в точке {@code at}; {@code nearby} - задетая сущность или null. */
    protected final void detonate(Vec3 at, Entity nearby) {
        if (resolved) return;
        // Set before Blast.detonate, so any re-entry during the blast returns early.
        resolved = true;
        Blast.detonate((ServerLevel) level(), at, props(), this,
                ownerEntity(), getUUID(), nearby);
        discard();
    }

    // --- ПЕРЕХВАТ ---

    /** Урон по перехватываемому снаряду. Владелец его не сбивает,
     *  попадания слабее {@link ProjConfig#interceptMinDamage()} не
     *  считаются. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || resolved || isRemoved()
                || !props().interceptable()) return false;
        Entity who = source.getEntity();
        // The owner cannot shoot down their own projectile, and the hit is reported as not taken.
        if (owner != null && who != null && owner.equals(who.getUUID())) return false;
        // Hits below the threshold neither reduce hp nor count as taken.
        if (amount < ProjConfig.interceptMinDamage()) return false;
        hp -= amount;
        // Example: with hp 10, two hits of 6 leave hp at 4 and then -2, and the second hit
        // triggers the interception.
        if (hp <= 0) interceptedBy(source);
        return true;
    }

    /** Снаряд сбит: эффект без урона, сообщения владельцу и стрелку,
     *  запись в лог. */
    private void interceptedBy(DamageSource source) {
        if (resolved) return;
        resolved = true;
        ServerLevel s = (ServerLevel) level();
        Vec3 at = position();
        // The blast effect, the particles, the messages and the log happen before discard, while
        // the position is still valid.
        Blast.effectOnly(s, at, 2.5f);
        s.sendParticles(ParticleTypes.FIREWORK,
                at.x, at.y, at.z, 24, 0.5, 0.5, 0.5, 0.15);
        Entity attacker = source.getEntity();
        Component type = getType().getDescription();
        // Messages go to the action bar because the overlay flag is true.
        if (ownerEntity() instanceof ServerPlayer sp)
            sp.displayClientMessage(Component.translatable("servearms.proj.lost_intercepted", type), true);
        if (attacker instanceof ServerPlayer pp)
            pp.displayClientMessage(Component.translatable("servearms.proj.you_intercepted", type), true);
        if (ProjConfig.logIntercepts())
            ArmsMod.LOGGER.info("[intercept] {} владельца {} сбита в ({}, {}, {}) источником {}",
                    BuiltInRegistries.ENTITY_TYPE.getKey(getType()), owner,
                    (int) at.x, (int) at.y, (int) at.z,
                    attacker == null ? source.getMsgId() : attacker.getName().getString());
        discard();
    }
}
