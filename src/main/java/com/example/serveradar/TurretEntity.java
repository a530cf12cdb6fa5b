/*
 * Runs an anti-air turret entity: the server drives it under an operator's input, picks airborne
 * targets, slews the turret and fires guns and missiles, and clients smooth its motion and turret
 * angles for rendering. Each server tick runs driveTick, then serverTick. serverTick resupplies
 * from a linked station, re-picks a target every few ticks, and, when the turret is
 * radar-dependent, passes the target through the BatteryCue chain. It then slews toward a lead
 * point and calls fire once aim is within tolerance. Health, ammo, missiles, angles and chain bits
 * live in synced entity data, so the server is the only writer and clients read them. Player
 * interaction, panel actions, item snapshots and ballistic-defense hooks all work on that same
 * state.
 */
package com.example.serveradar;

import com.example.serveadmin.AdminSettings;
import com.example.servearmor.ArmorConfig;
import com.example.servearms.FarTracked;
import com.example.servearms.FarView;
import com.example.servearms.MissileLaunch;
import com.example.servearms.Snd;
import com.example.servearms.proj.ProjConfig;
import com.example.servearms.proj.Shells;
import com.example.servearms.safety.DismountSafety;
import com.example.servearms.seat.SeatConfig;
import com.example.servearms.seat.SeatMath;
import com.example.servearms.seat.SeatTable;
import com.example.servearty.ArtyShellEntity;
import com.example.servecruise.CruiseMissileEntity;
import com.example.serveradar.link.BatteryCue;
import com.example.serveradar.link.ChainView;
import com.example.serveradar.link.LinkCheck;
import com.example.serveradar.link.LinkCheck.Reason;
import com.example.serveradar.link.RadarTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Зенитная установка: сущность-корпус с башней. Сама ищет воздушные цели (своими средствами или
 * через привязанную станцию РЛС), наводится и ведёт огонь из пушек и ракетами; игрок может сесть
 * оператором и водить её.
 */
public class TurretEntity extends Entity implements FarTracked {
    /**
     * Synced state written only on the server; TYPE is the index handed to TSpec.of, and every
     * size, range and seat lookup goes through it.
     */
    static final EntityDataAccessor<Integer> TYPE = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Float> HP = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Turret yaw and elevation in degrees; yaw uses the same convention as plane(), where 0 faces
     * +Z.
     */
    static final EntityDataAccessor<Float> TYAW = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Float> ELEV = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Integer> MISSILES = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Integer> AMMO = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.INT);
    /**
     * True while a target survives validation and chain gating at the end of serverTick; clients
     * can read it for display.
     */
    static final EntityDataAccessor<Boolean> TRACK = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.BOOLEAN);
    /** Индикаторы цепочки для подсветки у корпуса (см. {@link ChainView#pack}). */
    static final EntityDataAccessor<Integer> CHAIN = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.INT);

    /** Клиентское сглаживание поворота башни. */
    public float tyawO, tyawC, elevO, elevC;

    /**
     * owner and ownerCountry feed every friend check and are handed to missiles and stations;
     * linked is the bound station position, or null when the turret is autonomous.
     */
    UUID owner;
    String ownerCountry = "";
    BlockPos linked;

    /**
     * Counts down to the next resupply attempt, which runs every 20 ticks.
     */
    private int supplyCd;
    /**
     * Entity id of the current target, re-picked every 5 ticks and set to −1 when lost, invalid or
     * cut off by the chain.
     */
    private int targetId = -1;
    /** Вручную назначенная цель (−1 — нет) и тик, до которого назначение действует. */
    private int manualId = -1;
    /**
     * Compared against tickCount, so an assignment lapses without any other cleanup.
     */
    private int manualUntil;
    /**
     * Cooldowns count down once per server tick; tubeIdx and muzzleIdx only grow and are reduced
     * modulo the tube or muzzle list size to rotate barrels.
     */
    private int cdGun, cdMissile, tubeIdx, muzzleIdx;
    /**
     * Ticks until the next pickTarget call; designate and assignTarget set it to 0 to force a
     * search on the next tick.
     */
    private int searchCd;

    // === Ввод оператора (серверно). ====================================================================
    /** Кнопки оператора. */
    private byte inBtn;
    /** Ход: −1 назад, +1 вперёд, 0 стоп. */
    private byte inF;
    /** Руль: −1/0/+1. */
    private byte inS;
    /** Тик последнего ввода оператора. */
    private int inT = -100;

    /** Текущая скорость хода (блоков за тик). */
    private double speed;
    /** Оставшийся подъём на уступ, блоков. */
    private double climb;

    /**
     * Chain state machine; only updated while radarDependent is true, and its phase and reason
     * also drive status text and chain bits.
     */
    private final BatteryCue cue = new BatteryCue();
    /** Была ли башня наведена на цель в прошлом тике. */
    private boolean lastAimed;

    /** Цели интерполяции положения/ориентации на клиенте. */
    private double lx, ly, lz;
    /**
     * Client-only interpolation target set by lerpTo; lsteps is the number of ticks left to reach
     * it.
     */
    private float lyr;
    private int lsteps;

    public TurretEntity(EntityType<? extends TurretEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // HP 100 is only a placeholder until init or readAdditionalSaveData writes the per-kind
        // values.
        b.define(TYPE, 0).define(HP, 100f).define(TYAW, 0f).define(ELEV, 0f)
                .define(MISSILES, 0).define(AMMO, 0).define(TRACK, false).define(CHAIN, 0);
    }

    /** Битовые индикаторы цепочки; читатель — клиентский рендер корпуса ({@link ChainView#pack}). */
    public int chainBits() {
        // Read by the client renderer; the server writes it through setChain.
        return entityData.get(CHAIN);
    }

    /**
     * Writes only on change, so an unchanged value does not mark the data dirty every tick.
     */
    private void setChain(int bits) {
        if (entityData.get(CHAIN) != bits) {
            entityData.set(CHAIN, bits);
        }
    }

    public TSpec.Unit unit() {
        // Resolves the synced type index on every call; nothing caches it, so a TYPE change takes
        // effect immediately.
        return TSpec.of(entityData.get(TYPE));
    }

    public float tyaw() {
        return entityData.get(TYAW);
    }

    public float elev() {
        return entityData.get(ELEV);
    }

    public float hp() {
        return entityData.get(HP);
    }

    public int missiles() {
        return entityData.get(MISSILES);
    }

    public int ammo() {
        return entityData.get(AMMO);
    }

    public boolean tracking() {
        return entityData.get(TRACK);
    }

    /** Постановка: тип, полный боекомплект и принадлежность. */
    void init(int type, ServerPlayer placer) {
        // TYPE must be set first, because the kind, rest elevation and dimensions below are all
        // looked up from it.
        entityData.set(TYPE, type);
        TSpec.Kind k = TSpec.of(type).kind();
        entityData.set(HP, k.hp);
        entityData.set(MISSILES, k.missiles);
        entityData.set(AMMO, k.gunAmmo);
        entityData.set(ELEV, TSpec.of(type).rest());
        // With no placer, owner stays null and ownerCountry stays empty, so mine() then holds only
        // for creative players.
        if (placer != null) {
            owner = placer.getUUID();
            ownerCountry = Countries.of(placer);
        }
        // Needed after the type changes, because getDimensions derives width and height from the
        // unit.
        refreshDimensions();
    }

    /** Восстановление состояния из NBT предмета (подбор/постановка). */
    void restore(CompoundTag tag) {
        // A tag without "hp" means the item holds no snapshot, so the full loadout from init is
        // kept; restored HP is at least 1, so a turret is never placed already destroyed.
        if (!tag.contains("hp")) return;
        entityData.set(HP, Math.max(1f, tag.getFloat("hp")));
        entityData.set(MISSILES, tag.getInt("missiles"));
        entityData.set(AMMO, tag.getInt("ammo"));
    }

    /**
     * Uses the same three keys that restore reads, so a picked-up item round-trips health and
     * ammunition.
     */
    CompoundTag snapshot() {
        CompoundTag t = new CompoundTag();
        t.putFloat("hp", hp());
        t.putInt("missiles", missiles());
        t.putInt("ammo", ammo());
        return t;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Saves the unit's string id rather than the index, and the snapshot keys are merged into
        // the same tag, so restore can read them back.
        tag.putString("Unit", unit().id());
        tag.merge(snapshot());
        tag.putFloat("TYaw", tyaw());
        tag.putFloat("Elev", elev());
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("Country", ownerCountry);
        if (linked != null) tag.putLong("Link", linked.asLong());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // An unknown or missing id falls back to type index 0.
        TSpec.Unit u = TSpec.BY_ID.get(tag.getString("Unit"));
        entityData.set(TYPE, u == null ? 0 : u.index());
        restore(tag);
        entityData.set(TYAW, tag.getFloat("TYaw"));
        // без поля Elev — поза стоянки
        entityData.set(ELEV, tag.contains("Elev") ? tag.getFloat("Elev") : unit().rest());
        if (tag.hasUUID("Owner")) owner = tag.getUUID("Owner");
        ownerCountry = tag.getString("Country");
        linked = tag.contains("Link") ? BlockPos.of(tag.getLong("Link")) : null;
        refreshDimensions();
    }

    // === Габариты от типа. =======
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // entityData can still be null when the base Entity constructor asks for dimensions before
        // the synced data exists.
        if (entityData == null) return super.getDimensions(pose);
        TSpec.Unit u = unit();
        return EntityDimensions.scalable(u.w(), u.h());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        // Clients learn the type only through sync, so their bounding box is recomputed here when
        // TYPE arrives.
        if (key == TYPE) refreshDimensions();
        super.onSyncedDataUpdated(key);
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

    /** Дальность отрисовки — общая для дальних объектов. */
    @Override
    public boolean shouldRenderAtSqrDistance(double d2) {
        // Shares FarView's render distance, so the turret stays visible as far as the other
        // long-range objects.
        return d2 < FarView.renderSqr();
    }

    @Override
    public boolean isOnFire() {
        return false;
    }

    // === Геометрия башни (yaw 0 → +Z, 16 единиц модели на блок). =
    /** Вектор в плоскости (вперёд, вбок) → мир, через рысканье. */
    private static Vec3 plane(double yawDeg, double fwd, double side) {
        // Rotates a (forward, side) pair by yaw. At yaw 0, forward 1 gives (0,0,1) and side 1
        // gives (−1,0,0); at yaw 90, forward 1 gives (−1,0,0) and side 1 gives (0,0,−1).
        double rad = Math.toRadians(yawDeg);
        return new Vec3(-Math.sin(rad) * fwd - Math.cos(rad) * side, 0,
                Math.cos(rad) * fwd - Math.sin(rad) * side);
    }

    /** Точка в системе орудийной части → мировая точка при заданных возвышении и повороте башни. */
    Vec3 gunPoint(float[] p, float elev, float tyaw) {
        // Applies the elevation rotation to the point first, then adds the unit's gp offset, then
        // rotates by turret yaw and adds the tp offset rotated by hull yaw, and finally scales
        // from model units to blocks.
        TSpec.Unit u = unit();
        double r = Math.toRadians(elev);
        double mx = p[0] * Math.cos(r) - p[1] * Math.sin(r);     // поворот по возвышению
        double my = p[0] * Math.sin(r) + p[1] * Math.cos(r);
        double mz = p[2];
        mx += u.gp()[0];                                          // смещение орудийной части
        my += u.gp()[1];
        mz += u.gp()[2];
        // 16 model units equal one block at scale 16, so with scale 16 a point 8 units out lands
        // 0.5 blocks away.
        double s = u.scale() / 16.0;
        Vec3 tp = plane(getYRot(), u.tp()[0], u.tp()[2]);
        Vec3 gunOffset = plane(tyaw, mx, mz);
        // Subtracting ymin makes the model's lowest point sit at the entity's Y.
        return new Vec3(getX() + (tp.x + gunOffset.x) * s,
                getY() + (u.tp()[1] + my - u.ymin()) * s,
                getZ() + (tp.z + gunOffset.z) * s);
    }

    /** Точка оси вращения башни в мире. */
    Vec3 pivotWorld() {
        // The pivot is the origin for all range checks, target selection and aim angles; passing
        // elevation 0 with the zero point leaves only the hull and turret offsets.
        return gunPoint(new float[]{0, 0, 0}, 0, tyaw());
    }

    boolean mine(Player p) {
        // && binds tighter than ||, so a creative-mode player counts as owner of any turret.
        return owner != null && owner.equals(p.getUUID()) || p.getAbilities().instabuild;
    }

    // === ПКМ: боеприпас/ракета/ремонт предметом в руке, Shift+ПКМ — свернуть в предмет, иначе панель. =====
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // The client reports success only so the hand swings; all effects happen on the server.
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;

        ItemStack held = player.getItemInHand(hand);
        TSpec.Kind kind = unit().kind();
        if (!held.isEmpty()) {
            // A linker item is handled before anything else and decides the result itself.
            if (held.getItem() instanceof LinkerItem linker) return linker.onTurret(sp, held, this);
            // Adds 100 rounds capped at the kind's maximum: with 950 of 1000, one powder fills to
            // 1000. When already full, nothing is consumed but the status line still shows.
            if (held.is(Items.GUNPOWDER) && kind.hasGun()) { // 100 патронов одной пачкой
                if (ammo() < kind.gunAmmo) {
                    entityData.set(AMMO, Math.min(kind.gunAmmo, ammo() + 100));
                    use(sp, held);
                }
                status(sp);
                return InteractionResult.CONSUME;
            }
            // One missile per click, and only for kinds that carry missiles.
            if (held.is(RadarFactory.itemOf("ammo_aa_missile")) && kind.missiles > 0) {
                if (missiles() < kind.missiles) {
                    entityData.set(MISSILES, missiles() + 1);
                    use(sp, held);
                }
                status(sp);
                return InteractionResult.CONSUME;
            }
            // Iron repairs 20 and aluminum 45, capped at the kind's full HP; held items matching
            // none of the branches fall through to the shift and panel handling below.
            if (held.is(Items.IRON_INGOT) || held.is(RadarFactory.itemOf("aluminum_ingot"))) {
                if (hp() < kind.hp) {
                    float heal = held.is(Items.IRON_INGOT) ? 20f : 45f;
                    entityData.set(HP, Math.min(kind.hp, hp() + heal));
                    use(sp, held);
                }
                status(sp);
                return InteractionResult.CONSUME;
            }
        }

        // Shift with an empty hand or an unrecognized item packs the turret; pickup itself checks
        // ownership.
        if (player.isSecondaryUseActive()) { // Shift+ПКМ — свернуть в предмет
            pickup(sp);
            return InteractionResult.CONSUME;
        }
        // оператор уже внутри
        if (player.getVehicle() == this) return InteractionResult.PASS;

        // A seated operator already returned PASS, so the panel opens only for players outside.
        Net.openTurret(sp, this); // обычный ПКМ — панель установки
        return InteractionResult.CONSUME;
    }

    /**
     * The item carries the snapshot as custom data for restore on the next placement; with a full
     * inventory it is dropped at the player instead of lost, then the entity is removed.
     */
    void pickup(ServerPlayer sp) {
        if (!mine(sp)) {
            sp.displayClientMessage(Component.literal("§cЭто не ваша установка."), true);
            return;
        }
        ItemStack stack = new ItemStack(Reg.TURRET_ITEMS.get(unit().id()).get());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(snapshot()));
        if (!sp.getInventory().add(stack)) sp.drop(stack, false);
        discard();
    }

    /** Владелец или союзник. */
    boolean mineOrFriend(Player p) {
        return mine(p) || RadarScan.isFriend(p, owner, ownerCountry);
    }

    /** Действие из панели установки (клиент → сервер). */
    static void act(ServerPlayer sp, Net.TurretAct a) {
        // The target is found by id in the sender's own level, so packets naming entities
        // elsewhere do nothing.
        if (!(sp.level() instanceof ServerLevel sl)
                || !(sl.getEntity(a.entity()) instanceof TurretEntity t)) return;
        // 400 is 20 squared, so the player must be within 20 blocks.
        if (t.distanceToSqr(sp) > 400) return; // 20 блоков
        switch (a.action()) {
            case 0 -> { // привязка к станции — только владелец
                if (!t.mine(sp)) {
                    sp.displayClientMessage(Component.literal("§cЭто не ваша установка."), true);
                    return;
                }
                // link() rejects stations farther than 200 blocks, so one failure message covers a
                // missing, hostile or distant station.
                if (sl.isLoaded(a.pos()) && sl.getBlockEntity(a.pos()) instanceof RadarStationBE st
                        && st.friendlyTo(sp.getUUID(), Countries.of(sp))
                        && t.link(a.pos())) {
                    sp.displayClientMessage(Component.literal(
                            "§aПривязано к станции: установка берёт цели и боезапас с неё."), true);
                } else {
                    sp.displayClientMessage(Component.literal(
                            "§cСтанция недоступна (чужая или дальше 200 м)."), true);
                }
            }
            case 1 -> { // отвязать (владелец)
                if (t.mine(sp)) {
                    t.unlink();
                    sp.displayClientMessage(Component.literal("§eУстановка отвязана."), true);
                }
            }
            case 2 -> { // сесть в установку оператором
                t.unit().kind();
                if (!RadarConfig.manual()) {
                    sp.displayClientMessage(Component.literal(
                            "§eРучное управление отключено на сервере."), true);
                    return;
                }
                if (!t.mineOrFriend(sp)) {
                    sp.displayClientMessage(Component.literal("§cЧужая установка."), true);
                    return;
                }
                // The turret holds one operator; canAddPassenger enforces the same rule.
                if (!t.getPassengers().isEmpty()) {
                    sp.displayClientMessage(Component.literal("§cМесто оператора занято."), true);
                    return;
                }
                if (sp.startRiding(t)) {
                    sp.displayClientMessage(Component.literal(
                            "§aВы в установке: стрельба автоматическая, W/S/A/D — ехать, Shift — выйти."), true);
                }
                return;
            }
            case 3 -> t.pickup(sp); // свернуть в предмет — только владелец (проверено в pickup)
            default -> {
            }
        }
    }

    // === Езда оператора: W/S — ход, A/D — руль (вкл. на месте), Shift — выйти. =======================
    /** Ввод оператора; принимается только от сидящего в установке. */
    void setInput(ServerPlayer sender, byte btn, byte f, byte s) {
        // Input is accepted only from the current first passenger; the axes are clamped to −1..1
        // so larger values cannot raise speed or turn rate.
        if (getFirstPassenger() != sender) return;
        this.inBtn = btn;
        this.inF = (byte) Math.max(-1, Math.min(1, f));
        this.inS = (byte) Math.max(-1, Math.min(1, s));
        // Timestamp checked by driveTick: input older than 8 ticks counts as none and the turret
        // brakes.
        this.inT = tickCount;
    }

    @Override
    protected boolean canAddPassenger(Entity p) {
        return getPassengers().isEmpty();
    }

    @Override
    protected void removePassenger(Entity passenger) {
        // The base removal runs first so the passenger is already detached when DismountSafety
        // sees it.
        super.removePassenger(passenger);
        // общая страховка при спешивании
        DismountSafety.onDismount(passenger);
    }

    @Override
    protected void checkFallDamage(double dy, boolean onGround, BlockState s, BlockPos pos) {
        // Fall distance is reset every check so it never builds up.
        resetFallDistance(); // урона от падения нет
    }

    @Override
    public boolean causeFallDamage(float dist, float mult, DamageSource src) {
        return false;
    }

    /**
     * Точка спешивания: перебирает кандидатов {@link SeatMath#dismountOrder} вокруг места оператора
     * и берёт первую безопасную точку, не пересекающую корпус; иначе — запасная точка сбоку и выше корпуса.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // bx,bz is the hull's sideways axis and rx,rz its forward axis, both derived from hull
        // yaw.
        double rad = Math.toRadians(getYRot());
        double bx = -Math.cos(rad), bz = -Math.sin(rad);        // поперечная ось
        double rx = -Math.sin(rad), rz = Math.cos(rad);         // продольная ось (вперёд)
        // Used only by the last fallback, when every candidate fails.
        double legacyOutset = getBbWidth() / 2.0 + 1.4;

        TSpec.Unit unit = unit();
        double s = unit.scale() / 16.0;
        SeatTable.Turret t = SeatConfig.turret(unit.id());
        // The eye offset is scaled to blocks; when the seat entry is on the hull the eye offset is
        // used alone, otherwise the unit's tp offset is added. With no seat entry the search
        // starts from the hull centre.
        double exR = t == null ? 0 : (t.hull() ? t.eye()[0] : unit.tp()[0] + t.eye()[0]) * s;
        double ezR = t == null ? 0 : (t.hull() ? t.eye()[2] : unit.tp()[2] + t.eye()[2]) * s;
        boolean floorOn = SeatConfig.enabled();
        // With SeatConfig enabled, the floor keeps candidates half a hull width out and needs 0.9
        // clearance; otherwise there is no floor, 1.4 clearance, and the half width is added below
        // instead.
        double floor = floorOn ? getBbWidth() / 2.0 : 0.0, minClear = floorOn ? 0.9 : 1.4;
        for (double[] p : SeatMath.dismountOrder(exR, ezR, floor, minClear)) {
            double off = floorOn ? 0 : getBbWidth() / 2.0;
            // Math.signum keeps the extra half-width on whichever side the candidate already lies;
            // a candidate at side 0 gets none.
            double px = getX() + rx * p[0] + bx * (p[1] + Math.signum(p[1]) * off);
            double pz = getZ() + rz * p[0] + bz * (p[1] + Math.signum(p[1]) * off);
            // Each candidate column is tried from one block above down to four below, so slopes
            // and ledges near the hull still yield a spot.
            for (int dy = 1; dy >= -4; dy--) {
                BlockPos bp = BlockPos.containing(px, getY() + dy, pz);
                Vec3 cand = DismountHelper.findSafeDismountLocation(passenger.getType(), level(), bp, false);
                if (cand != null) {
                    AABB box = passenger.getLocalBoundsForPose(passenger.getPose()).move(cand);
                    // A spot is taken only if the passenger's box neither overlaps the hull nor
                    // collides with the world; the first match wins.
                    if (!box.intersects(getBoundingBox()) && level().noCollision(passenger, box)) return cand;
                }
            }
        }
        // ничего не нашли — сбоку, выше корпуса
        return new Vec3(getX() + bx * legacyOutset, getY() + getBbHeight() + 0.5, getZ() + bz * legacyOutset);
    }

    /** Максимальная скорость хода вперёд (блоков за тик). */
    private double maxSpeed() {
        // The switch covers all three kinds with no default, so a new Kind value will not compile
        // until it is given a speed.
        return switch (unit().kind()) {
            case GUN -> 0.26;
            case SHORT -> 0.3;
            case LONG -> 0.22;
        };
    }

    /** Ход: W/S (без ввода дольше 8 тиков — торможение), A/D — руль. */
    private void driveTick() {
        // Driving needs a player operator, input no older than 8 ticks and manual control enabled;
        // otherwise the target speed is zero.
        boolean driving = getFirstPassenger() instanceof ServerPlayer && tickCount - inT <= 8
                && RadarConfig.manual();
        // Reverse runs at 40% of forward: for GUN, 0.26 forward and 0.104 back.
        double v = driving ? inF * (inF > 0 ? maxSpeed() : maxSpeed() * 0.4) : 0; // назад медленнее
        // Speed eases toward the target by 10% of the gap per tick under input and by 25% when
        // braking; from rest toward 0.26 the first tick gives 0.026.
        speed += (v - speed) * (driving ? 0.1 : 0.25);
        // Snapping tiny speeds to zero stops the hull creeping forever on the easing tail.
        if (Math.abs(speed) < 0.004) speed = 0;
        // на ходу поворот зависит от скорости, на месте — медленный разворот
        if (driving && inS != 0 && Math.abs(speed) > 0.01) {
            // The turn rate grows with speed and peaks at 2.6° per tick from half of max speed up;
            // for GUN at 0.065 the factor is 0.5, so 1.3°. In reverse the steering flips, as on a
            // vehicle.
            setYRot(getYRot() + inS * 2.6f * (speed >= 0 ? 1 : -1) * (float)
                    Math.min(1.0, Math.abs(speed) / (maxSpeed() * 0.5)));
        } else if (driving && inS != 0) {
            // At a standstill a held A/D key pivots the hull at a fixed 1.2° per tick.
            setYRot(getYRot() + inS * 1.2f);
        }
        double rad = Math.toRadians(getYRot());
        double dx = -Math.sin(rad) * speed, dz = Math.cos(rad) * speed;
        // While climbing, vertical motion is zero so the lift is not cancelled; on the ground a
        // small downward push keeps onGround true; in the air gravity adds 0.08 per tick, capped
        // at 1 block per tick.
        double dy = climb > 0 ? 0.0                      // подъём на уступ — не падаем
                : onGround() ? -0.05                   // прижим к земле
                             : Math.max(getDeltaMovement().y - 0.08, -1.0);
        if (climb > 0) {
            // A 1-block climb is spread over five ticks of 0.2.
            double step = Math.min(0.2, climb);        // плавный подъём
            move(MoverType.SELF, new Vec3(0, step, 0));
            climb -= step;
        }
        setDeltaMovement(dx, dy, dz);
        move(MoverType.SELF, getDeltaMovement());
        // упёрлись на ходу, а выше есть место ⇒ это уступ: поднимаемся на него (≤1 блок)
        if (horizontalCollision && climb <= 0 && Math.abs(speed) > 0.02
                && level().noCollision(this, getBoundingBox().move(dx * 3, 1.05, dz * 3))) {
            climb = 1.0;
        }
        // Vertical speed is cleared on the ground so the next tick's gravity starts from zero.
        if (onGround()) setDeltaMovement(dx, 0, dz);   // на земле вертикальную скорость сбрасываем
    }

    /** Посадка оператора: по таблице мест, иначе по точке сиденья из типа установки. */
    @Override
    protected void positionRider(Entity e, Entity.MoveFunction callback) {
        if (!hasPassenger(e)) return;
        TSpec.Unit u = unit();
        SeatTable.Turret tt = SeatConfig.turret(u.id());
        // The seat table has priority; the rider's eye height is subtracted so the eye, not the
        // feet, lands at the computed point.
        if (tt != null) {
            double[] eye = SeatMath.turretEye(tt.hull(), tt.eye(), u.tp(), u.ymin(), u.scale(),
                    tt.d(), getYRot(), tyaw());
            callback.accept(e, getX() + eye[0], getY() + eye[1] - e.getEyeHeight(), getZ() + eye[2]);
            return;
        }
        float[] sq = u.seat();
        // Without any seat data the rider is placed half a block behind the turret, following
        // turret yaw, 1.3 below the unit's height.
        if (sq == null) { // сиденье не задано — за башней
            Vec3 p = plane(tyaw(), -0.5, 0);
            callback.accept(e, getX() + p.x, getY() + u.h() - 1.3, getZ() + p.z);
            return;
        }
        double s = u.scale() / 16.0;
        // LONG units and seat arrays with more than three values sit on the hull and turn only
        // with the hull yaw.
        if (u.kind() == TSpec.Kind.LONG || sq.length > 3) { // сиденье на корпусе
            Vec3 p = plane(getYRot(), sq[0], sq[2]);
            callback.accept(e, getX() + p.x * s, getY() + (sq[1] - u.ymin()) * s - 0.45,
                    getZ() + p.z * s);
            return;
        }
        // Turret seats combine the hull-rotated tp offset with the seat rotated by turret yaw, so
        // the rider swings with the turret.
        Vec3 tp = plane(getYRot(), u.tp()[0], u.tp()[2]);  // сиденье на башне: пивот + поворот башни
        Vec3 seatOffset = plane(tyaw(), sq[0], sq[2]);
        callback.accept(e, getX() + (tp.x + seatOffset.x) * s,
                getY() + (u.tp()[1] + sq[1] - u.ymin()) * s - 0.45,
                getZ() + (tp.z + seatOffset.z) * s);
    }

    // === Цепочка радар → установка. =====
    /** Дальность вооружения с учётом множителя и общего потолка ПВО. */
    private static double weaponRange(TSpec.Kind k) {
        // For example, a base range of 100 with multiplier 1.5 gives 150, then the global AA
        // ceiling caps it.
        return Math.min(k.range * RadarConfig.range(), RadarConfig.aaRange());
    }

    /** Привязка к станции в пределах 200 блоков. */
    boolean link(BlockPos pos) {
        // 200² = 40000 compared against the squared block distance; immutable() keeps a mutable
        // position passed in from changing the link later.
        if (pos.distSqr(blockPosition()) > 200.0 * 200.0) return false;
        linked = pos.immutable();
        return true;
    }

    void unlink() {
        linked = null;
    }

    /** Привязанная станция, если она загружена и дружественна; иначе null. */
    private RadarStationBE station(ServerLevel sl) {
        // Returns null for an unloaded chunk, a missing block entity or an unfriendly station, so
        // supply, targeting and status all treat these alike.
        if (linked == null || !sl.isLoaded(linked)) return null;
        if (!(sl.getBlockEntity(linked) instanceof RadarStationBE st) || !st.friendlyTo(owner, ownerCountry)) return null;
        return st;
    }

    /** Привязанная станция без проверки принадлежности и состояния. */
    private RadarStationBE rawStation(ServerLevel sl) {
        // Used where the reason matters, so LinkCheck can tell a hostile station from a destroyed
        // one.
        if (linked == null || !sl.isLoaded(linked)) return null;
        return sl.getBlockEntity(linked) instanceof RadarStationBE st ? st : null;
    }

    // Установка зависит от радара, если привязана или если дальний ЗРК по настройке обязан работать от радара.
    private boolean radarDependent(TSpec.Kind kind) {
        // An unlinked LONG unit is also radar-dependent when the config demands radar for LONG
        // units and the legacy fallback is off; such a unit then sees nothing by itself, because
        // its direct sight range is 0.
        return linked != null || (kind == TSpec.Kind.LONG && RadarConfig.requireRadarLong()
                && !RadarConfig.legacyFallback());
    }

    private Reason linkReason(ServerLevel sl) {
        RadarStationBE st = rawStation(sl);
        boolean own = st != null && st.friendlyTo(owner, ownerCountry);
        // The distance is measured from the station centre to the turret pivot, not to the entity
        // position.
        return LinkCheck.evaluate(linked != null, st != null, st != null && st.online(),
                st == null ? 0 : st.center().distanceTo(pivotWorld()),
                RadarConfig.linkRange(), own);
    }

    private static String reasonRu(Reason r) {
        return switch (r) {
            case NO_RADAR -> "радар не назначен";
            case NO_PERMISSION -> "нет прав на этот радар";
            case RADAR_DESTROYED -> "радар уничтожен";
            case RADAR_OFFLINE -> "радар выключен";
            case OUT_OF_RANGE -> "вне дальности связи";
            case TARGET_LOST -> "цель потеряна";
            // NONE and any other reason map to an empty string.
            default -> "";
        };
    }

    private String chainStatus() {
        return switch (cue.phase()) {
            case NONE -> cue.reason() == Reason.NONE
                    ? "ожидание цели"
                    : "канала нет: " + reasonRu(cue.reason());
            case TRANSFER -> "радар передаёт цель";
            case RECEIVED -> "цель получена";
            case GUIDING -> "наведение";
            case LOST -> "потеря: " + reasonRu(cue.reason());
        };
    }

    /** Расход предмета из руки (кроме творческого режима) со звуком. */
    private void use(ServerPlayer sp, ItemStack stack) {
        // Creative players keep the item, but the sound plays either way.
        if (!sp.getAbilities().instabuild) stack.shrink(1);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.NEUTRAL, 1f, 1.2f);
    }

    /** Сводка состояния установки в строке действия. */
    private void status(ServerPlayer sp) {
        TSpec.Kind kind = unit().kind();
        StringBuilder sb = new StringBuilder("§7").append(kind.ru)
                .append(" · прочность §f").append((int) hp())
                .append("/").append((int) kind.hp);
        if (kind.hasGun()) sb.append(" §7боекомплект §f").append(ammo());
        if (kind.missiles > 0) sb.append(" §7ракеты §f").append(missiles()).append("/").append(kind.missiles);
        if (linked == null) {
            sb.append(" §7· автономна");
        } else {
            // Marks the linked station unavailable when station() rejects it for any reason:
            // unloaded, missing or unfriendly.
            String off = level() instanceof ServerLevel sl && station(sl) == null ? " §c(недоступна)" : "";
            sb.append(" §7· станция §f").append(linked.getX())
                    .append(" ").append(linked.getY()).append(" ").append(linked.getZ()).append(off);
        }
        // The chain text is shown only when the chain actually gates firing.
        if (radarDependent(kind)) sb.append(" §7· цепочка: §f").append(chainStatus());
        sp.displayClientMessage(Component.literal(sb.toString()), true);
    }

    @Override
    public boolean hurt(DamageSource src, float amount) {
        // Client calls, removed entities and damage types the entity is invulnerable to are
        // rejected before any armor math.
        if (level().isClientSide || isRemoved() || isInvulnerableTo(src)) return false;
        // огонь, утопление и падение установке не вредят
        if (src.is(DamageTypeTags.IS_FIRE) || src.is(DamageTypeTags.IS_DROWNING)
                || src.is(DamageTypeTags.IS_FALL)) return false;
        // Explosions and all other damage use separate armor multipliers from ArmorConfig.
        float dmg = src.is(DamageTypeTags.IS_EXPLOSION) ? amount * ArmorConfig.turretBlast()
                : amount * ArmorConfig.turretBullet();
        float left = hp() - dmg;
        // Stored HP never goes below 0; the hit sound plays only if the turret survives.
        entityData.set(HP, Math.max(0f, left));
        if (left > 0f) {
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 0.6f, 1.4f);
        }
        if (left <= 0f) {
            ServerLevel sl = (ServerLevel) level();
            // The destruction blast uses ExplosionInteraction.NONE, so it breaks no blocks, then
            // three iron ingots drop and the entity is removed.
            sl.explode(this, sl.damageSources().explosion(this, null), null, getX(), getY() + 1.0, getZ(),
                    3f, false, Level.ExplosionInteraction.NONE, ParticleTypes.EXPLOSION,
                    ParticleTypes.EXPLOSION_EMITTER, Reg.sndHolder("turret_boom"));
            for (int i = 0; i < 3; i++) spawnAtLocation(new ItemStack(Items.IRON_INGOT));
            discard();
        }
        return true;
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Steps are at least 2, so even an immediate server update is eased over two ticks.
        this.lx = x;
        this.ly = y;
        this.lz = z;
        this.lyr = yRot;
        this.lsteps = Math.max(2, steps);
    }

    // === Тик: клиент — сглаживание; сервер — ход, поиск цели, наведение, огонь. ==========
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // плавное движение корпуса к позиции от сервера
            if (lsteps > 0) {
                // q = 1/lsteps shrinks the remaining gap evenly: with 3 steps the hull moves 1/3,
                // then 1/2, then the rest.
                double q = 1.0 / lsteps;
                setPos(Mth.lerp(q, getX(), lx), Mth.lerp(q, getY(), ly), Mth.lerp(q, getZ(), lz));
                // wrapDegrees makes the hull turn the short way across the ±180° seam.
                setYRot(getYRot() + (float) (Mth.wrapDegrees(lyr - getYRot()) * q));
                lsteps--;
            }
            // сглаживание поворота башни
            tyawO = tyawC; elevO = elevC;
            float ty = tyaw(), el = elev();
            if (tickCount <= 2) { tyawO = tyawC = ty; elevO = elevC = el; }
            else { tyawC += Mth.wrapDegrees(ty - tyawC) * 0.6f; elevC += (el - elevC) * 0.6f; }
            return;
        }
        // Driving runs before targeting, so aim and range use this tick's position.
        driveTick();
        serverTick((ServerLevel) level());
    }

    private boolean friendly(Entity e) {
        return RadarScan.isFriend(e, owner, ownerCountry);
    }

    private boolean valid(Entity e, TSpec.Kind k) {
        // Rejects null, dead, removed and friendly entities before any range work.
        if (e == null || !e.isAlive() || e.isRemoved() || friendly(e)) return false;
        // артснаряд — только при включённом C-RAM и наличии патронов, свои не трогаем
        if (e instanceof ArtyShellEntity) {
            // Artillery shells count only with C-RAM on, a kind that can engage shells, and gun
            // ammo left; shells fired by this turret's own owner are skipped.
            if (!RadarScan.cramOn() || !k.canShell() || ammo() <= 0) return false;
            if (e instanceof ArtyShellEntity sh && sh.ownerUuid() != null && sh.ownerUuid().equals(owner)) return false;
        } else if (e.getPassengers().isEmpty() && e.getDeltaMovement().lengthSqr() < 0.02) return false; // пустое и почти неподвижное — не цель
        double d = e.getBoundingBox().getCenter().distanceTo(pivotWorld());
        // The target must fall between the kind's minimum range and weaponRange(), both measured from the
        // pivot.
        return d <= weaponRange(k) && d >= k.minRange;
    }

    private Entity pickTarget(ServerLevel sl, TSpec.Kind k) {
        Entity best = null; double bd = Double.MAX_VALUE; Vec3 pv = pivotWorld();
        List<Entity> pool = new ArrayList<>();
        // 1) ручное назначение — в приоритете
        if (manualId >= 0 && tickCount < manualUntil) {
            Entity m = sl.getEntity(manualId);
            if (valid(m, k)) return m;
        }
        RadarStationBE st = station(sl);
        // 2) прямое зрение пушек — независимо от радара
        double see = k == TSpec.Kind.GUN ? 55 : k == TSpec.Kind.SHORT ? 90 : 0;
        if (see > 0) {
            for (Entity e : sl.getEntities(this, new AABB(pv, pv).inflate(see), RadarApi::isAir))
                // стелс сокращает дальность обнаружения
                if (e.getBoundingBox().getCenter().distanceTo(pv) <= see * RadarScan.stealthOf(e)
                        && RadarScan.losClear(sl, pv, e)) pool.add(e);
        }
        // 3) цели привязанной станции при исправном канале
        boolean dependent = radarDependent(k);
        // The linked station's contacts are used only when it is friendly, online and LinkCheck
        // reports no problem.
        if (st != null && st.online() && linkReason(sl) == Reason.NONE) {
            pool.addAll(st.hostileAir(sl));
        } else if (!dependent) {
            // свои радары, в зону которых попадает установка
            for (RadarBlockEntity m : RadarBlockEntity.masters(sl))
                if ((owner != null && owner.equals(m.owner()))
                        || (!ownerCountry.isEmpty() && !ownerCountry.equals("*")
                            && ownerCountry.equals(m.ownerCountry())))
                    if (m.center().distanceTo(pv) <= m.radius()) pool.addAll(m.hostileAir(sl));
        }
        // Any friendly station covering the pivot also contributes, but only when no friendly
        // linked station exists and the turret is not radar-dependent.
        if (st == null && !dependent)
            for (RadarStationBE s2 : RadarStationBE.all(sl)) // 4) любая своя станция в зоне
                if (s2.friendlyTo(owner, ownerCountry) && s2.center().distanceTo(pv) <= s2.radius())
                    pool.addAll(s2.hostileAir(sl));
        // цель под действием ловушек пропускается с вероятностью 50 %
        for (Entity e : pool) if (valid(e, k)) {
            // A target under chaff is skipped on half of the searches.
            if (e.getPersistentData().getLong("tn_chaff") > sl.getGameTime()
                    && random.nextFloat() < 0.5f) continue;
            double d = e.distanceToSqr(pv);
            // The current target's squared distance is halved: one at 40 blocks scores 800, so a
            // new one must be closer than about 28.3 blocks to take over.
            if (e.getId() == targetId) d *= 0.5; // гистерезис — не дёргать цель
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    private void serverTick(ServerLevel sl) {
        TSpec.Kind k = unit().kind(); TSpec.Unit u = unit();
        if (cdGun > 0) cdGun--;
        if (cdMissile > 0) cdMissile--;
        long gt = sl.getGameTime();
        // пополнение — только от привязанной станции
        if (--supplyCd <= 0) {
            supplyCd = 20;
            RadarStationBE st = station(sl);
            if (st != null) {
                if (k.missiles > 0 && missiles() < k.missiles)
                    entityData.set(MISSILES, missiles() + st.takeMissiles(k.missiles - missiles()));
                if (k.hasGun() && ammo() < k.gunAmmo)
                    entityData.set(AMMO, ammo() + st.takeAmmo(Math.min(200, k.gunAmmo - ammo())));
            }
        }
        // Between searches the previous targetId is kept and re-checked every tick below.
        if (--searchCd <= 0) { searchCd = 5; Entity t = pickTarget(sl, k); targetId = t == null ? -1 : t.getId(); }
        Entity target = targetId < 0 ? null : sl.getEntity(targetId);
        if (target != null && !valid(target, k)) { target = null; targetId = -1; }
        // ловушки могут сорвать захват
        if (target != null && target.getPersistentData().getLong("tn_chaff") > gt
                && random.nextFloat() < 0.04f) { target = null; targetId = -1; searchCd = 25; }

        // цепочка радар → установка
        if (radarDependent(k)) {
            Reason r = linkReason(sl);
            RadarStationBE radar = rawStation(sl);
            // The track phase is asked only when both a raw station and a target exist; otherwise
            // null is passed to the cue.
            RadarTrack.Phase trackPhase = radar == null || target == null
                    ? null : radar.trackPhase(target.getId());
            BatteryCue.Phase beforeChain = cue.phase();
            cue.update(gt, r, target == null ? -1 : target.getId(), trackPhase,
                    lastAimed, RadarConfig.transferTicks());
            // The owner is told once, on the transition into LOST, and only if online.
            if (beforeChain != cue.phase() && cue.phase() == BatteryCue.Phase.LOST && owner != null) {
                ServerPlayer lp = sl.getServer().getPlayerList().getPlayer(owner);
                if (lp != null)
                    lp.displayClientMessage(Component.literal("§e" + unit().kind().ru
                            + ": " + reasonRu(cue.reason())), true);
            }
            // индикаторы цепочки для клиента
            setChain(ChainView.pack(true, ChainView.Track.from(trackPhase),
                    cue.phase(), r != Reason.NONE ? r : cue.reason()));
            // Until the cue reports data ready, the target is held back from aiming and firing.
            // targetId survives a handover in progress so the chain can advance, and is dropped
            // only when the link itself is broken.
            if (!cue.dataReady()) {
                target = null; // канал не позволяет наводиться и стрелять
                if (r != Reason.NONE) targetId = -1; // обрыв канала = потеря цели
            }
        } else setChain(0);

        float ty = tyaw(), el = elev();
        boolean locked = false;
        if (target != null) {
            Vec3 pv = pivotWorld(); Vec3 tc = target.getBoundingBox().getCenter();
            double dist = tc.distanceTo(pv);
            // упреждение по скорости цели, не более 25 тиков
            double lead = k == TSpec.Kind.LONG ? 3.0 : k == TSpec.Kind.SHORT ? 2.5 : 3.2;
            // Lead time is distance divided by a per-kind factor and capped at 25 ticks; for SHORT
            // at 50 blocks that is 20 ticks of the target's current velocity.
            Vec3 aimAt = tc.add(target.getDeltaMovement().scale(Math.min(25.0, dist / lead)));
            Vec3 d = aimAt.subtract(pv);
            // atan2(−x, z) matches plane()'s convention of yaw 0 facing +Z; 57.29578 converts
            // radians to degrees.
            float tyawT = (float) (Math.atan2(-d.x, d.z) * 57.29578);
            // Elevation is clamped to −3..88 degrees.
            float elevT = Mth.clamp((float) (Math.atan2(d.y, Math.hypot(d.x, d.z)) * 57.29578), -3, 88);
            float dy = Mth.wrapDegrees(tyawT - ty);
            float de = elevT - el;
            // Each tick the turret slews at most yawRate and pitchRate degrees toward the aim
            // point; yaw is wrapped so it turns the short way.
            ty += Mth.clamp(dy, -k.yawRate, k.yawRate);
            el += Mth.clamp(de, -k.pitchRate, k.pitchRate);
            // Firing is allowed once the remaining error is under 6° in yaw and 5° in elevation.
            locked = Math.abs(dy) < 6 && Math.abs(de) < 5;
            // метки захвата и подсветки цели
            target.getPersistentData().putLong("tn_rlock", gt);
            target.getPersistentData().putLong("tn_illum", gt);
            if (locked) fire(sl, k, target, aimAt, dist, gt);
        } else el += Mth.clamp(u.rest() - el, -1.5f, 1.5f); // без цели — возврат в положение стоянки
        // fire ran before these writes, so its muzzle positions use the previous tick's synced
        // angles; the 0.01° threshold avoids resyncing unchanged values.
        if (Math.abs(ty - tyaw()) > 0.01f) entityData.set(TYAW, ty);
        if (Math.abs(el - elev()) > 0.01f) entityData.set(ELEV, el);
        // Becomes the lastAimed input to the next tick's cue.update.
        lastAimed = locked;
        boolean hasTarget = target != null;
        if (hasTarget != tracking()) entityData.set(TRACK, hasTarget);
    }

    /** Вероятность поражения снаряда/крылатой ракеты очередью C-RAM; быстрые цели поражаются реже. */
    private double cramChance(Entity target) {
        boolean shell = target instanceof ArtyShellEntity;
        // The base chance can be overridden through AdminSettings.
        double base = AdminSettings.ovr(shell ? "cram.pShell" : "cram.pCruise", shell ? 0.35 : 0.6);
        double spd = target.getDeltaMovement().length();
        double ref = shell ? 2.5 : 1.5; // опорная скорость, блоков за тик
        // Faster targets are hit less often: a shell at 5 blocks per tick gets 0.35 × 2.5/5 =
        // 0.175. The result is clamped to 0.02..0.95.
        return Mth.clamp(base * (ref / Math.max(ref, spd)), 0.02, 0.95);
    }

    private void fire(ServerLevel sl, TSpec.Kind k, Entity target, Vec3 aimAt, double dist, long gt) {
        TSpec.Unit u = unit();
        // C-RAM: пушка по артснаряду или крылатой ракете, поражение — по вероятности
        boolean curtain = RadarScan.cramOn()
                && (target instanceof ArtyShellEntity || target instanceof CruiseMissileEntity);
        // C-RAM path: GUN units engage out to full weaponRange() and other kinds only to 56 blocks; each
        // burst resets the gun cooldown to 2 ticks.
        if (curtain && k.hasGun() && ammo() > 0 && cdGun <= 0
                && dist <= (k == TSpec.Kind.GUN ? weaponRange(k) : 56) && !u.muzzles().isEmpty()) {
            cdGun = 2;
            Vec3 muz = gunPoint(u.muzzles().get(muzzleIdx++ % u.muzzles().size()), elev(), tyaw());
            int pack = Math.min(2, ammo());
            entityData.set(AMMO, ammo() - pack);
            // C-RAM rounds carry 0 damage and are only visual; whether the target is hit is
            // decided by the roll below.
            bullet(sl, muz, aimAt.subtract(muz).normalize(), 0, tickCount % 4 == 0);
            if (tickCount % 4 == 0)
                Snd.at(sl, muz, "flak_burst", SoundSource.NEUTRAL, 5f, 0.95f + random.nextFloat() * 0.1f);
            // The chance scales with rounds fired: a single remaining round halves it.
            if (random.nextDouble() < cramChance(target) * pack / 2) {
                // A hit shell detonates where it is; a cruise missile takes four times the scaled
                // gun damage.
                if (target instanceof ArtyShellEntity a) a.detonateAt(sl);
                else target.hurt(sl.damageSources().generic(), (float) (k.gunDmg
                        * RadarConfig.damage() * 4));
            }
            return;
        }
        // Shells are never engaged by missiles, and without the C-RAM conditions they are not
        // engaged at all.
        if (target instanceof ArtyShellEntity) return; // по снаряду — только C-RAM
        if (k.hasGun() && ammo() > 0 && cdGun <= 0 && dist <= (k == TSpec.Kind.GUN ? weaponRange(k) : 56)
                && !u.muzzles().isEmpty()) {
            cdGun = 2;
            Vec3 muz = gunPoint(u.muzzles().get(muzzleIdx++ % u.muzzles().size()), elev(), tyaw());
            Vec3 base = aimAt.subtract(muz).normalize();
            int pack = Math.min(2, ammo());
            entityData.set(AMMO, ammo() - pack);
            // Each round gets up to ±0.01 per axis of scatter before normalizing.
            for (int i = 0; i < pack; i++) { // небольшой разброс
                Vec3 dir = base.add((random.nextDouble() - 0.5) * 0.02,
                        (random.nextDouble() - 0.5) * 0.02,
                        (random.nextDouble() - 0.5) * 0.02).normalize();
                // Only the first round on every fourth tick requests muzzle effects, limiting
                // particles.
                bullet(sl, muz, dir, (float) (k.gunDmg * RadarConfig.damage()), i == 0 && tickCount % 4 == 0);
            }
            if (tickCount % 4 == 0)
                Snd.at(sl, muz, "flak_burst", SoundSource.NEUTRAL, 5f, 0.95f + random.nextFloat() * 0.1f);
        }
        // Missiles respect the kind's minimum range, which the gun branch does not.
        if (k.missiles > 0 && missiles() > 0 && cdMissile <= 0 && dist >= k.minRange && dist <= weaponRange(k)
                && !u.tubes().isEmpty()) {
            // дальний ЗРК пускает только при возвышении от 25°
            if (k == TSpec.Kind.LONG && elev() < 25) return;
            if (!MissileLaunch.available()) return;
            // The cooldown is set before launching, so a failed launch still waits a full reload;
            // it is at least 1 tick.
            cdMissile = (int) Math.max(1, k.reload * RadarConfig.reload());
            float[] tube = u.tubes().get(tubeIdx++ % u.tubes().size());
            Vec3 mz = gunPoint(tube, elev(), tyaw());
            // направление пуска — по оси трубы: вторая точка на 10 единиц дальше
            Vec3 tubeAhead = gunPoint(new float[]{tube[0] + 10, tube[1], tube[2]}, elev(), tyaw());
            Vec3 dir = tubeAhead.subtract(mz).normalize();
            // The missile count and the sound change only when the launch returns an entity.
            if (MissileLaunch.launch(sl, this, owner, ownerCountry, "turret_missile", mz, dir.scale(1.3), target,
                    (float) (k.dmgMissile * RadarConfig.damage())) != null) {
                entityData.set(MISSILES, missiles() - 1);
                sl.playSound(null, mz.x, mz.y, mz.z, Reg.snd("sam_launch"), SoundSource.NEUTRAL, 6f,
                        k == TSpec.Kind.LONG ? 0.8f : 1f);
            }
        }
    }

    /** Сведения об установке для противоракетной обороны; null — не участвует. */
    BallisticDefense.Site ballisticSite(ServerLevel sl, Vec3 apex, String country) {
        return ballisticSite(sl, apex, country, false);
    }

    /** То же; при {@code weaponsSafe} установка не участвует. */
    BallisticDefense.Site ballisticSite(ServerLevel sl, Vec3 apex, String country, boolean weaponsSafe) {
        // A site whose country equals the attacker's country (not "*" and not empty) is excluded,
        // as are dead or removed turrets.
        TSpec.Kind k = unit().kind();
        boolean friendly = !ownerCountry.isEmpty() && !ownerCountry.equals("*")
                && ownerCountry.equals(country);
        if (weaponsSafe || friendly || !isAlive() || isRemoved()) return null;
        Vec3 pv = pivotWorld();
        // A radar-dependent turret counts as covering the
        // apex only if its linked station is working, the link is clean and the apex lies inside
        // the station radius; otherwise the apex must lie within weaponRange() of the pivot.
        boolean detects = radarDependent(k)
                ? (station(sl) != null && station(sl).online()
                    && linkReason(sl) == Reason.NONE
                    && station(sl).center().distanceTo(apex) <= station(sl).radius())
                : pv.distanceTo(apex) <= weaponRange(k);
        // Horizontal distance only, ignoring height.
        double groundDist = Math.hypot(apex.x - pv.x, apex.z - pv.z);
        return new BallisticDefense.Site(getUUID(), pv, true, k == TSpec.Kind.LONG, detects,
                missiles(), cdMissile <= 0, groundDist, weaponRange(k), ownerCountry, owner);
    }

    /** Пуск по баллистической цели по назначению координатора. */
    boolean ballisticFire(ServerLevel sl, Entity target, Vec3 apex, boolean crosshair) {
        return ballisticFire(sl, target, apex, crosshair, false);
    }

    boolean ballisticFire(ServerLevel sl, Entity target, Vec3 apex, boolean crosshair, boolean weaponsSafe) {
        TSpec.Kind k = unit().kind(); TSpec.Unit u = unit();
        // weaponsSafe set refuses the launch outright, like having no missiles, a cooldown or no tubes.
        if (weaponsSafe || k.missiles <= 0 || missiles() <= 0 || cdMissile > 0
                || u.tubes().isEmpty() || !MissileLaunch.available()) return false;
        Vec3 pv = pivotWorld(); Vec3 d = apex.subtract(pv);
        float tyawT = (float) (Math.atan2(-d.x, d.z) * 57.29578);
        // Elevation is clamped to 25..88 degrees, the same lower bound that the LONG launch rule
        // in fire uses.
        float elevT = Mth.clamp((float) (Math.atan2(d.y, Math.hypot(d.x, d.z)) * 57.29578), 25, 88);
        // Unlike tracking, the angles are written immediately with no slew, and the tube point
        // below uses these new angles.
        entityData.set(TYAW, tyawT); entityData.set(ELEV, elevT); // башня разворачивается сразу
        cdMissile = (int) Math.max(1, k.reload * RadarConfig.reload());
        float[] tube = u.tubes().get(tubeIdx++ % u.tubes().size());
        Vec3 mz = gunPoint(tube, elevT, tyawT);
        Vec3 tubeAhead = gunPoint(new float[]{tube[0] + 10, tube[1], tube[2]}, elevT, tyawT);
        Vec3 dir = tubeAhead.subtract(mz).normalize();
        // Without a crosshair lock the direction gets up to ±0.25 horizontal and ±0.1 vertical
        // scatter, and the missile is launched with no target.
        if (!crosshair) // без захвата — пуск с разбросом и без цели
            dir = dir.add((random.nextDouble() - 0.5) * 0.5, (random.nextDouble() - 0.5) * 0.2,
                    (random.nextDouble() - 0.5) * 0.5).normalize();
        // Launched with 0 damage here; the missile count changes only on a successful launch.
        if (MissileLaunch.launch(sl, this, owner, ownerCountry, "turret_missile", mz,
                dir.scale(1.3), crosshair ? target : null, 0f) == null) return false;
        entityData.set(MISSILES, missiles() - 1);
        sl.playSound(null, mz.x, mz.y, mz.z, Reg.snd("sam_launch"), SoundSource.NEUTRAL, 6f, 0.8f);
        return true;
    }

    /** Ручное назначение цели на 10 с; true, если по ней можно пустить ракету. */
    boolean designate(Entity e) {
        TSpec.Kind k = unit().kind();
        // 200 ticks is 10 seconds; the assignment is stored even when invalid, and the return
        // value only reports whether a missile could be used against it.
        manualId = e.getId(); manualUntil = tickCount + 200; searchCd = 0;
        return k.missiles > 0 && missiles() > 0 && valid(e, k);
    }

    /** Назначение цели на {@code dur} тиков, если она допустима. */
    boolean assignTarget(Entity e, int dur) {
        if (!valid(e, unit().kind())) return false;
        // Unlike designate, nothing is stored when the entity is invalid.
        manualId = e.getId(); manualUntil = tickCount + dur; searchCd = 0;
        return true;
    }

    /** ID назначенной вручную цели или −1, если назначения сейчас нет. */
    int assignedId() { return manualId >= 0 && tickCount < manualUntil ? manualId : -1; }

    /** Управляется ли установка игроком. */
    boolean manned() { return getFirstPassenger() instanceof ServerPlayer; }

    private void bullet(ServerLevel sl, Vec3 muz, Vec3 dir, float dmg, boolean vfx) {
        // Hits are credited to a seated player if present, otherwise to the owner; the country is
        // null while manned, so the log then ties the hit to the player.
        UUID rel = getFirstPassenger() instanceof ServerPlayer sp ? sp.getUUID() : owner;
        boolean byP = getFirstPassenger() instanceof ServerPlayer;
        String country = getFirstPassenger() instanceof ServerPlayer
                ? null
                : ownerCountry;
        // The filter lets rounds pass through friendly entities; muzzle flame and smoke appear
        // only when Shells.fire reports success and effects were requested.
        if (Shells.fire(sl, this, rel, byP, muz, dir, ProjConfig.turretShellSpeed(), Vec3.ZERO, 30, dmg, 0.004, 0, vfx,
                e -> !friendly(e), (e, rl) ->
                    ShotLog.noteHit(e, rel, country, "turret_gun")) && vfx) {
            // дульная вспышка и дым
            sl.sendParticles(ParticleTypes.FLAME, muz.x, muz.y, muz.z, 3, 0.05, 0.05, 0.05, 0.02);
            sl.sendParticles(ParticleTypes.SMOKE, muz.x, muz.y, muz.z, 1, 0.1, 0.1, 0.1, 0.01);
        }
    }
}
