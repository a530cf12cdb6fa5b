/*
 * Simulates a pilotable helicopter or fixed-wing aircraft on the server and smooths its motion and
 * roll on the client. Crew input arrives per player through setInput and is kept for 8 ticks. Each
 * server tick then spins the rotor up or down and moves the body through heliMove, jetMove or
 * crashMove, fires weapons for every crew member with live input, and runs target lock and the
 * onboard radar. Ammunition lives in the arms loadout container, and loadoutChanged copies
 * per-type counts from it into synced data, except while the loading flag marks a bulk edit.
 * snapshot and restore carry health, damage bits, counters and loadout, both for world saves and
 * for packing the vehicle into an item. The night helper shares the bounding box, control input
 * and the move step.
 */
package com.example.serveair;

import com.example.serveadmin.AdminSettings;
import com.example.serveadmin.AntiCheat;
import com.example.servearmor.ArmorConfig;
import com.example.servearms.CoordsRule;
import com.example.servearms.FarTracked;
import com.example.servearms.FarView;
import com.example.servearms.MissileLaunch;
import com.example.servearms.Snd;
import com.example.servearms.proj.Flight;
import com.example.servearms.proj.PhysProjectile;
import com.example.servearms.proj.ProjConfig;
import com.example.servearms.proj.Shells;
import com.example.servearms.safety.DismountSafety;
import com.example.servearms.seat.SeatConfig;
import com.example.servearms.seat.SeatMath;
import com.example.servecruise.CruiseConfig;
import com.example.servecruise.CruiseMissileEntity;
import com.example.servecruise.CruiseMissileItem;
import com.example.servecruise.CruiseReg;
import com.example.serveradar.Contact;
import com.example.serveradar.RadarBlockEntity;
import com.example.serveradar.RadarScan;
import com.example.serveradar.RadarStationBE;
import com.example.serveradar.ShotLog;
import com.example.serveradar.TurretEntity;
import com.dralevio.tnnet.client.vehicle.TnServerVehicle;
import com.dralevio.tnnet.client.vehicle.TnVehicleInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Receives input both through its own setInput path and through the vehicle interface callbacks,
 * and is tracked at long range through FarTracked.
 */
public class AircraftEntity extends Entity implements FarTracked, TnServerVehicle
{

    // TnNet: ввод с пульта / локальной кабины идёт тем же путём, что и сетевой ввод.
    public void tnOnInput(ServerPlayer p, TnVehicleInput in)
    {
        // Float axes are rounded to bytes, and setInput then clamps each one to -1..1, so a pitch
        // of 0.6 becomes 1 and 0.4 becomes 0. Argument order maps pitch to f, roll to s, throttle
        // to v, the low 8 button bits to btn, and yaw to r. heliMove and jetMove give those slots
        // their own meaning.
        setInput(p, (byte) Math.round(in.pitch()), (byte) Math.round(in.roll()),
                (byte) Math.round(in.throttle()), (byte) (in.buttons() & 0xff),
                (byte) Math.round(in.yaw()));
    }

    // TnNet: синхронизированный крен кабины.
    public float tnRoll()
    {
        // Returns the server-smoothed roll from synced data, not the client-interpolated rollV.
        return entityData.get(ROLL);
    }

    /**
     * Only entity types in this tag are candidates for the air-to-air lock in lock().
     */
    public static final TagKey<EntityType<?>> AIR = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("servearms", "air_targets"));

    // ---- synced state ----
    static final EntityDataAccessor<Integer> CRAFT  = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    /**
     * The default of 100 is replaced by the kind's hp times AirConfig.hp() in setCraft and
     * restore.
     */
    static final EntityDataAccessor<Float>   HP     = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Throttle in 0..1. jetMove writes it every tick, and serverTick writes it again only when it
     * moved by more than 0.01 since lastThr.
     */
    static final EntityDataAccessor<Float>   THR    = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.FLOAT);
    // визуальный крен кабины, градусы: lerp на клиенте бережёт кватернион от скачков 179→-179
    static final EntityDataAccessor<Float>   ROLL   = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Cannon rounds are a plain counter, not loadout items. Gunpowder or powder in arms slot 15
     * refills it, up to the kind's cannon value.
     */
    static final EntityDataAccessor<Integer> CANNON = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    /**
     * ROCKETS through CRUISE and FLARES mirror counts that loadoutChanged recomputes from arms.
     * Clients only read them for the HUD and status.
     */
    static final EntityDataAccessor<Integer> ROCKETS= SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Integer> MISSILES= SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Integer> ATGM   = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Integer> BOMBS  = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Integer> ARM    = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Integer> CRUISE = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    /**
     * Number of x,z waypoint pairs held in cruiseWps, from 0 to 4. It is reset to 0 after a routed
     * launch.
     */
    static final EntityDataAccessor<Integer> CRUISE_WP = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Integer> FLARES = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    /** цель захвата (entity id или -1) и прогресс 0..100 — всё вычисляет сервер, HUD рисует клиент */
    static final EntityDataAccessor<Integer> LOCK_T = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    /**
     * LOCK_P rises by 5 on every second tick while the same target stays locked, so it reaches 100
     * after 40 ticks.
     */
    static final EntityDataAccessor<Integer> LOCK_P = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    /**
     * Set by the stealth item in service. radarTick turns it into a stealth mark in persistent
     * data for other radars.
     */
    static final EntityDataAccessor<Boolean> STEALTH = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Countermeasure charges, capped by chaffMax for the kind. chaffAction spends one per use.
     */
    static final EntityDataAccessor<Integer> CHAFF = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    /**
     * Helicopter-only toggle from action 4. It cuts the yaw rate factor from 0.8 to 0.55 and
     * raises piloted horizontal acceleration from 0.026 to 0.05.
     */
    static final EntityDataAccessor<Boolean> STAB   = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Bitmask of the D_* flags. Save and restore keep only the low 4 bits.
     */
    static final EntityDataAccessor<Integer> DMG    = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    /** SPO: 0 тихо, 1 облучение радаром, 2 захват */
    static final EntityDataAccessor<Integer> SPO = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    /**
     * Door starts open. It reopens whenever the pilot leaves, and the engine cannot be started
     * while it is open.
     */
    static final EntityDataAccessor<Boolean> DOOR   = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * While set and the first passenger is a living, non-crashing player, spool rises each tick.
     * Otherwise spool falls.
     */
    static final EntityDataAccessor<Boolean> ENG    = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.BOOLEAN);
    static final EntityDataAccessor<Boolean> LIGHT  = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Once set by damageHp, it is only cleared by loading a save. crashMove runs every tick until
     * explode removes the entity.
     */
    static final EntityDataAccessor<Boolean> CRASH  = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.BOOLEAN);

    // Night Flight: синхронизируемое состояние
    static final EntityDataAccessor<Boolean> NIGHT_DOWN = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.BOOLEAN);
    static final EntityDataAccessor<Float>   NIGHT_FROM = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Long>    NIGHT_TICK = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.LONG);
    static final EntityDataAccessor<Long>    NIGHT_REV  = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.LONG);
    static final EntityDataAccessor<Integer> NIGHT_INPUT= SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Long>    NIGHT_DISTANCE = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.LONG);
    static final EntityDataAccessor<Boolean> NIGHT_WEIGHT   = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Field initializers run after the Entity super constructor, so night is still null while that
     * constructor builds the first bounding box.
     */
    final NightFlight night = new NightFlight(this);

    @Override protected AABB makeBoundingBox()
    {
        // The null check covers the bounding box built during the Entity constructor, before night
        // exists.
        return night != null && night.enabled() ? night.bodyBox() : super.makeBoundingBox();
    }

    /**
     * f, s, v and r arrive already clamped to -1..1. btn holds raw bits (bit 0 is cannon, bit 1 is
     * rockets in weapons), and t is the tickCount when the input was received, which fresh uses to
     * detect stale input.
     */
    private record In(byte f, byte s, byte v, byte btn, byte r, int t){}   // v=-1|0|+1 спуск/набор
    /**
     * Keyed by player UUID so each crew member fires from their own input. removePassenger drops
     * the entry so a departed player's last input cannot linger.
     */
    private final Map<UUID, In> ins = new HashMap<>();

    /**
     * 27-slot cargo hold. It is saved under "Hold", dropped in explode, and must be empty before
     * pack.
     */
    private final net.minecraft.world.SimpleContainer hold = new net.minecraft.world.SimpleContainer(AirMenu.HOLD);
    /** Носимый боезапас по слотам подвески; сохраняется через NBT. */
    final Loadout.Box arms = new Loadout.Box(this);
    /**
     * Last loadout slot fired per Ammo ordinal. The constructor fills it with -1 and it is passed
     * to Loadout.next so launches continue from the previous station.
     */
    private final int[] lastSt = new int[Loadout.Ammo.values().length];
    /**
     * While true, loadoutChanged returns at once, so bulk edits (default fill, load from tag,
     * clearing on pack) recompute the synced counters only once at the end.
     */
    private boolean loading;
    /** Предметы, не поместившиеся в трюм при загрузке подвески: выбрасываются на следующем серверном тике. */
    private final java.util.List<ItemStack> spill = new java.util.ArrayList<>();

    /**
     * Forward speed used by jetMove, the barrel roll and crashMove. heliMove works from
     * deltaMovement instead and leaves it unchanged.
     */
    private double spd;      // текущая скорость, блок/тик
    /**
     * Extra vertical drop applied by jetMove below lift speed. It is kept in -1.5..0 and reset to
     * 0 on the ground.
     */
    private double sink;     // накопленное снижение при нехватке скорости
    /**
     * Tick countdowns decremented once per server tick. crashTicks counts upward instead and caps
     * the fall at 200 ticks.
     */
    private int cdCannon, cdRocket, cdMissile, cdFlare, crashTicks, alarmCd;

    /** биты отказов узлов */
    public static final int D_ENGINE = 1, D_CONTROL = 2, D_AVIONICS = 4, D_WEAPONS = 8;
    private static final String[] D_NAMES = {"двигатель","управление","авионика","вооружение"};
    /**
     * UUID of the last entity that damaged the aircraft, resolved again in explode to credit the
     * blast.
     */
    private UUID lastAttacker;
    static final float EYE_ABOVE_SEAT = 1.0F;
    /**
     * When set, onPassengerTurned skips head clamping on the client only. The server still clamps.
     */
    static boolean lookAbsolute;

    // ---- client render + server sim ----
    private float yawV, pitchV;      // угловые скорости рыскания и тангажа
    /**
     * Blade angle in degrees, advanced only on the client and wrapped every 20 turns together with
     * rotO so interpolation between them stays continuous.
     */
    public float rot, rotO;          // угол лопастей
    public float rollV, rollO;       // визуальный крен: сервер пишет ROLL, клиент lerp (см. ROLL)
    /**
     * Rises 0.012 per tick (about 84 ticks from 0 to 1) and falls 0.008 per tick (125 ticks). It
     * gates firing (above 0.3), the barrel roll (0.5), jet throttle input (0.5) and helicopter
     * thrust (0.85).
     */
    public float spool, spoolO;      // 0..1 раскрутка/сход несущего, общая на сервер и клиент

    /**
     * Cockpit state getters all read synced data, so they give the same answers on client and
     * server.
     */
    public boolean stab(){ return entityData.get(STAB); }
    public boolean door(){ return entityData.get(DOOR); }
    public boolean engine(){ return entityData.get(ENG); }
    public boolean lights(){ return entityData.get(LIGHT); }

    /**
     * Filling lastSt with -1 marks every ammo type as having no previously fired slot.
     * blocksBuilding stops blocks from being placed inside the aircraft.
     */
    public AircraftEntity(EntityType<? extends AircraftEntity> type, Level level)
    {
        super(type, level);
        Arrays.fill(lastSt, -1);
        blocksBuilding = true;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b)
    {
        // LOCK_T starts at -1 for no target and DOOR starts open. Every other counter starts empty
        // until setCraft or restore fills it.
        b.define(CRAFT,0).define(HP,100f).define(THR,0f).define(ROLL,0f).define(CANNON,0)
                .define(ROCKETS,0).define(MISSILES,0).define(ATGM,0).define(BOMBS,0).define(ARM,0)
                .define(CRUISE,0).define(CRUISE_WP,0).define(FLARES,0).define(STEALTH,false).define(CHAFF,0)
                .define(SPO,0).define(LOCK_T,-1).define(LOCK_P,0).define(CRASH,false).define(DMG,0)
                .define(STAB,false).define(DOOR,true).define(ENG,false).define(LIGHT,false);
        NightFlight.define(b);
    }

    /**
     * The craft is stored only as an index in synced data, so clients resolve the same Spec entry
     * through Spec.of.
     */
    public Spec.Craft craft(){ return Spec.of(entityData.get(CRAFT)); }
    public float hp(){ return entityData.get(HP); }
    public int dmg(){ return entityData.get(DMG); }
    /**
     * True if any bit of the mask is set in the damage bits, so broken(D_ENGINE|D_CONTROL) asks
     * about either one.
     */
    public boolean broken(int m){ return (dmg()&m)!=0; }
    /**
     * An engine failure keeps 55 percent of the kind's top speed, then the speed config scales it.
     * A vmax of 1.0 with config 1.0 gives 0.55 blocks per tick when broken.
     */
    private double vmax(Spec.Kind k){ return (broken(D_ENGINE)?k.vmax*0.55:k.vmax)*AirConfig.speed(); }
    public boolean crashing(){ return entityData.get(CRASH); }
    public float throttle(){ return entityData.get(THR); }
    public int cannon(){ return entityData.get(CANNON); }
    public int rockets(){ return entityData.get(ROCKETS); }
    public int missiles(){ return entityData.get(MISSILES); }
    public int flares(){ return entityData.get(FLARES); }
    public int atgm(){ return entityData.get(ATGM); }
    public int bombs(){ return entityData.get(BOMBS); }
    public int arm(){ return entityData.get(ARM); }
    public int cruise(){ return entityData.get(CRUISE); }
    public int cruiseRoutePoints(){ return entityData.get(CRUISE_WP); }
    public boolean stealth(){ return entityData.get(STEALTH); }
    public int chaff(){ return entityData.get(CHAFF); }
    public int spo(){ return entityData.get(SPO); }

    /**
     * Attack kinds carry 8 charges, cargo kinds 6 and all others 10. restore and service clamp to
     * this.
     */
    static int chaffMax(Spec.Kind k){ return switch(k){ case ATTACK -> 8; case CARGO -> 6; default -> 10; }; }

    /** ключ радарной картинки борта для клиента */
    public static long radarKey(int id){ return 2305843009213693952L + id; }

    /**
     * Lock state is computed on the server. These getters let the client HUD read target id and
     * progress.
     */
    public int lockTarget(){ return entityData.get(LOCK_T); }
    public int lockProgress(){ return entityData.get(LOCK_P); }
    /**
     * Distance moved since the previous tick times 20 ticks per second, so 0.5 blocks per tick
     * reads as 10 blocks per second.
     */
    public double speedBps(){ return position().distanceTo(new Vec3(xo, yo, zo)) * 20.0; }

    /**
     * Sets the craft index first because the hp, cannon, chaff and default loadout all depend on
     * its kind. loading brackets the default fill so counters are computed once afterwards, and
     * the size is refreshed because dimensions depend on the kind.
     */
    void setCraft(int id)
    {
        entityData.set(CRAFT, id);
        Spec.Kind k = Spec.of(id).kind();
        entityData.set(HP, (float)(k.hp*AirConfig.hp()));
        entityData.set(CANNON, k.cannon);
        entityData.set(CHAFF, chaffMax(k));
        loading = true;
        Loadout.fillDefault(arms, Spec.of(id));
        loading = false;
        loadoutChanged();
        refreshDimensions();
    }

    /** пересчёт синхронных счётчиков боезапаса по содержимому подвески */
    void loadoutChanged()
    {
        // The counters are synced data written only by the server. The loading guard defers
        // recomputation until a bulk edit ends.
        if(loading || level()==null || level().isClientSide) return;
        Spec.Craft c = craft();
        entityData.set(ROCKETS, Loadout.count(arms, c, Loadout.Ammo.NAR));
        entityData.set(MISSILES, Loadout.count(arms, c, Loadout.Ammo.AAM));
        entityData.set(ATGM, Loadout.count(arms, c, Loadout.Ammo.ATGM));
        entityData.set(BOMBS, Loadout.count(arms, c, Loadout.Ammo.BOMB));
        entityData.set(ARM, Loadout.count(arms, c, Loadout.Ammo.ARM));
        entityData.set(CRUISE, Loadout.count(arms, c, Loadout.Ammo.CRUISE));
        entityData.set(FLARES, Loadout.flares(arms, c));
    }

    /**
     * Being on the ground with the rotor below 0.3 counts as parked. pack and the cannon powder
     * refill require it.
     */
    public boolean parked(){ return onGround() && spool<0.3f && !crashing(); }

    void restore(CompoundTag tag){ restore(tag, false); }

    /**
     * The craft must already be set, because every value is clamped to the current kind's limits.
     */
    private void restore(CompoundTag tag, boolean fromSave)
    {
        // Night state is read before the empty check, so it applies even to an empty tag.
        night.read(tag);
        if(tag.isEmpty()) return;
        Spec.Craft c = craft();
        Spec.Kind k = c.kind();
        float maxHp = (float)(k.hp*AirConfig.hp());
        float h = tag.getFloat("hp");
        // A NaN or infinite stored hp becomes 0. Otherwise it is clamped to 0..max, so a save from
        // a higher hp config cannot exceed the current maximum.
        entityData.set(HP, Float.isFinite(h) ? Mth.clamp(h, 0f, maxHp) : 0f);
        entityData.set(DMG, tag.getInt("Dmg") & 0xf);
        entityData.set(CANNON, Mth.clamp(tag.getInt("cannon"), 0, k.cannon));
        entityData.set(CHAFF, Mth.clamp(tag.getInt("chaff"), 0, chaffMax(k)));
        entityData.set(STEALTH, tag.getBoolean("stealth"));
        // предметы, которые вернул Loadout, кладутся в трюм; не влезшие — в spill
        List<ItemStack> returned = fromSave ? new ArrayList<>() : null;
        loading = true;
        // Type id 10 is an NBT compound. Without a compound loadout, the per-type counts in the
        // tag are clamped to each type's capacity and rebuilt into stations through fromCounts.
        if(tag.contains("Loadout", Tag.TAG_COMPOUND))
            Loadout.load(arms, c, tag.getCompound("Loadout"), registryAccess(), returned);
        else
            Loadout.fromCounts(arms, c,
                    Mth.clamp(tag.getInt("rockets"), 0, Loadout.maxOf(c, Loadout.Ammo.NAR)),
                    Mth.clamp(tag.getInt("missiles"), 0, Loadout.maxOf(c, Loadout.Ammo.AAM)),
                    Mth.clamp(tag.getInt("atgm"), 0, Loadout.maxOf(c, Loadout.Ammo.ATGM)),
                    Mth.clamp(tag.getInt("bombs"), 0, Loadout.maxOf(c, Loadout.Ammo.BOMB)),
                    Mth.clamp(tag.getInt("arm"), 0, Loadout.maxOf(c, Loadout.Ammo.ARM)),
                    Mth.clamp(tag.getInt("flares"), 0, c.flareSlots()*c.flareCap()), returned);
        loading = false;
        loadoutChanged();
        // Items handed back go into the hold first, which is why readAdditionalSaveData loads the
        // hold before calling restore.
        for(ItemStack s : returned==null ? List.<ItemStack>of() : returned){
            ItemStack left = hold.addItem(s);
            // addItem returns the remainder that did not fit. That remainder goes to spill and
            // serverTick drops it into the world on the next tick.
            if(!left.isEmpty()) spill.add(left);
        }
    }

    /**
     * Serves both addAdditionalSaveData and pack. It writes the plain counters as well as the full
     * loadout compound, and restore prefers the compound whenever it is present.
     */
    CompoundTag snapshot()
    {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("hp", hp());
        tag.putInt("Dmg", dmg() & 0xf);
        tag.putInt("cannon", cannon());
        tag.putInt("rockets", rockets());
        tag.putInt("missiles", missiles());
        tag.putInt("atgm", atgm());
        tag.putInt("bombs", bombs());
        tag.putInt("arm", arm());
        tag.putInt("flares", flares());
        tag.putInt("chaff", chaff());
        tag.putBoolean("stealth", stealth());
        tag.put("Loadout", Loadout.save(arms, registryAccess()));
        night.write(tag);
        return tag;
    }

    /**
     * Craft id is written as a string so a save resolves through Spec.BY_ID. The flight state
     * (crash, throttle, spool, door, engine, lights) is stored only here, so a packed item does
     * not carry it.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag)
    {
        tag.putString("Craft", craft().id());
        tag.merge(snapshot());
        tag.putBoolean("Crash", crashing());
        tag.putInt("Dmg", dmg());
        tag.putFloat("Thr", throttle());
        tag.putFloat("Spool", spool);
        tag.putBoolean("Door", door());
        tag.putBoolean("Eng", engine());
        tag.putBoolean("Lt", lights());
        // The hold is copied into a fixed-size list because ContainerHelper works on a
        // NonNullList.
        NonNullList<ItemStack> items = NonNullList.withSize(hold.getContainerSize(), ItemStack.EMPTY);
        for(int i=0;i<items.size();i++) items.set(i, hold.getItem(i));
        CompoundTag holdTag = new CompoundTag();
        ContainerHelper.saveAllItems(holdTag, items, registryAccess());
        tag.put("Hold", holdTag);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag)
    {
        // An unknown craft id falls back to index 0, so later clamping in restore uses that
        // craft's limits.
        Spec.Craft c = Spec.BY_ID.get(tag.getString("Craft"));
        entityData.set(CRAFT, c==null ? 0 : c.index());
        NonNullList<ItemStack> items = NonNullList.withSize(hold.getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag.getCompound("Hold"), items, registryAccess());
        for(int i=0;i<items.size();i++) hold.setItem(i, items.get(i));
        // Runs after the hold is filled so items returned by the loadout are merged into it rather
        // than overwritten.
        restore(tag, true);
        entityData.set(CRASH, tag.getBoolean("Crash"));
        entityData.set(THR, tag.getFloat("Thr"));
        spool = spoolO = tag.getFloat("Spool");
        // An absent Door key means open, matching the synced default.
        entityData.set(DOOR, !tag.contains("Door") || tag.getBoolean("Door"));
        entityData.set(ENG, tag.getBoolean("Eng"));
        entityData.set(LIGHT, tag.getBoolean("Lt"));
        refreshDimensions();
    }

    @Override public EntityDimensions getDimensions(Pose pose)
    {
        // The Entity constructor asks for dimensions before synced data exists, so it gets the
        // default size.
        if(entityData==null) return super.getDimensions(pose);   // вызов из конструктора Entity
        Spec.Kind k = craft().kind();
        return EntityDimensions.scalable(k.width, k.height);
    }

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key)
    {
        // Dimensions depend on the craft, so clients resize whenever the synced index changes.
        if(key==CRAFT) refreshDimensions();
        super.onSyncedDataUpdated(key);
    }

    @Override public boolean isPickable()            { return !isRemoved(); }
    @Override public boolean canBeCollidedWith()     { return true; }
    @Override public boolean isPushable()            { return false; }
    @Override public boolean shouldRenderAtSqrDistance(double d){ return d < FarView.renderSqr(); }
    @Override protected MovementEmission getMovementEmission(){ return MovementEmission.NONE; }
    @Override public boolean isOnFire(){ return false; }
    /**
     * Boarding stops once every seat listed for the craft is taken.
     */
    @Override protected boolean canAddPassenger(Entity p){ return getPassengers().size() < craft().seats().size(); }
    /**
     * Fire, drowning and fall damage never reach hurt, which checks this first.
     */
    @Override public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource s){
        return s.is(net.minecraft.tags.DamageTypeTags.IS_FIRE)
                || s.is(net.minecraft.tags.DamageTypeTags.IS_DROWNING)
                || s.is(net.minecraft.tags.DamageTypeTags.IS_FALL)
                || super.isInvulnerableTo(s);
    }

    /** поворот кабины: yaw по телу, pitch/roll по локальным осям. */
    Quaternionf cabinRot(float pt)
    {
        float yr = net.minecraft.util.Mth.rotLerp(pt, yRotO, getYRot());
        float xr = net.minecraft.util.Mth.lerp(pt, xRotO, getXRot());
        // клиент сглаживает ROLL сам; сервер берёт синхронное значение
        float rl = level().isClientSide ? net.minecraft.util.Mth.lerp(pt, rollO, rollV)
                                        : entityData.get(ROLL);
        return new Quaternionf()
                .rotationY((float) Math.toRadians(-90 - yr))
                .rotateZ((float) Math.toRadians(-xr))
                .rotateX((float) Math.toRadians(rl));
    }

    /** Точка глаз сиденья пассажира в мире: локальное смещение сиденья поворачивается кватернионом кабины. */
    Vec3 seatEye(Entity passenger)
    {
        Spec.Craft c = craft();
        // A non-passenger (index -1) uses seat 0, and an index past the list uses the last seat,
        // so get() never goes out of range.
        int seat = Math.max(0, Math.min(getPassengers().indexOf(passenger), c.seats().size() - 1));
        float[] sp = c.seats().get(seat);
        // The same factor turns the craft's ymin into blocks below.
        float s = c.scale() / 16f;
        var a = SeatConfig.air(c.id());
        var eye = SeatMath.airEyeLocal(sp, c.scale(), a.eye(), a.dOf(seat));
        Vector3f delta = new Vector3f((float) eye[0], (float) eye[1], (float) eye[2]);
        cabinRot(1f).transform(delta);
        return new Vec3(getX() + delta.x,
                getY() - c.ymin() * s + delta.y,
                getZ() + delta.z);
    }

    String seatRole(Entity passenger)
    {
        // A non-passenger maps to seat 0's role.
        return SeatConfig.air(craft().id())
                .roleOf(Math.max(0, getPassengers().indexOf(passenger)));
    }

    @Override protected void positionRider(Entity p, Entity.MoveFunction mv)
    {
        if(hasPassenger(p)){
            Vec3 e = seatEye(p);
            // тело ставим так, чтобы глаза пришлись на точку сиденья
            mv.accept(p, e.x, e.y - p.getEyeHeight(), e.z);
            // The body yaw is reset on every positioning, so only the head turns relative to the
            // aircraft.
            if(p instanceof Player pl){ pl.yBodyRot=0; pl.yBodyRotO=0; }
        }
    }

    @Override public void onPassengerTurned(Entity p)
    {
        // поворот головы пассажира ограничен относительно корпуса; при свободном обзоре клиент не ограничивает
        if(!(p instanceof Player pl) || (lookAbsolute && pl.level().isClientSide)) return;
        // Head yaw is wrapped to -180..180 and then clamped, so 170 becomes 150. Pitch stays
        // within plus or minus 85.
        pl.setYRot(net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(pl.getYRot()), -150f, 150f));
        pl.setXRot(net.minecraft.util.Mth.clamp(pl.getXRot(), -85f, 85f));
        pl.setYHeadRot(pl.getYRot());
        pl.yBodyRot=0; pl.yBodyRotO=0;
    }

    @Override public Vec3 getDismountLocationForPassenger(LivingEntity p)
    {
        // Nose direction follows the game's yaw convention (-sin, cos), and the right side is that
        // vector turned a quarter turn.
        double a = Math.toRadians(getYRot());
        double rx = -Math.cos(a), rz = -Math.sin(a);   // куда направлен правый борт
        double fx = -Math.sin(a), fz = Math.cos(a);    // нос
        // Side offset for the last-resort spot: half the width plus 1.4 blocks.
        double w = getBbWidth()/2 + 1.4;

        // Сначала ищем безопасное место сбоку от занятого сиденья, постепенно расширяя поиск;
        // если не нашлось — высаживаем над машиной сбоку.
        Spec.Craft craft = craft();
        // By the time a dismount location is requested the passenger may already be gone from the
        // list. The seat recorded by removePassenger for that UUID is then used instead.
        int recorded = getPassengers().indexOf(p);
        if(recorded < 0 && p.getUUID().equals(leftUuid)) recorded = leftSeat;
        int seat = Math.max(0, Math.min(recorded, craft.seats().size() - 1));
        float[] sp = craft.seats().get(seat);
        double scaleM = craft.scale() / 16.0;
        boolean localSeat = SeatConfig.enabled();
        // Candidate offsets come from SeatMath in search order, with c[0] along the nose and c[1]
        // sideways. With seat config enabled they start at the seat's scaled offset, otherwise at
        // the centre with 1.4 spacing.
        for (double[] c : localSeat
                ? SeatMath.dismountOrder(
                sp[0] * scaleM, sp[2] * scaleM, getBbWidth() / 2.0, 0.9)
                : SeatMath.dismountOrder(0, 0, 0, 1.4)) {
            // Without seat config, each sideways offset is pushed out by half the width in its own
            // direction, so candidates start at the hull side.
            double baseSide = localSeat ? 0 : getBbWidth() / 2;
            double x = getX() + fx * c[0] + rx * (c[1] + Math.signum(c[1]) * baseSide);
            double z = getZ() + fz * c[0] + rz * (c[1] + Math.signum(c[1]) * baseSide);
            // Each column is tried from one block above the aircraft down to four below, so the
            // highest safe spot wins.
            for (int y = 1; y >= -4; y--) {
                BlockPos pos = BlockPos.containing(x, getY() + y, z);
                Vec3 safe = DismountHelper.findSafeDismountLocation(
                        p.getType(), level(), pos, false);
                if (safe == null) continue;
                AABB body = p.getLocalBoundsForPose(p.getPose()).move(safe);
                // The passenger's box in the chosen pose must miss both the aircraft's box and any
                // blocks.
                if (!body.intersects(getBoundingBox()) && level().noCollision(p, body))
                    return safe;
            }
        }
        // When nothing fits, the passenger is placed half a block above the roof, out to the right
        // side.
        return new Vec3(getX() + rx * (w), getY() + getBbHeight() + 0.5, getZ() + rz * (w));
    }

    @Override protected void checkFallDamage(double dy, boolean og, net.minecraft.world.level.block.state.BlockState s, BlockPos p){ resetFallDistance(); }
    @Override public boolean causeFallDamage(float d, float m, net.minecraft.world.damagesource.DamageSource d2){ return false; }

    private UUID leftUuid; private int leftSeat;
    @Override protected void removePassenger(Entity p)
    {
        // Whether the leaving entity was the pilot must be read before super removes it from the
        // list.
        boolean wasPilot = getFirstPassenger() == p;
        leftUuid = p.getUUID();
        leftSeat = getPassengers().indexOf(p);
        super.removePassenger(p);
        DismountSafety.onDismount(p);
        // Dropping the input entry stops the departed player's last buttons from firing weapons
        // during the remaining fresh window.
        ins.remove(p.getUUID());
        if(wasPilot && !level().isClientSide){   // ушёл пилот — двигатель глушится,
            entityData.set(ENG, false);          // дверь открывается, свет гаснет
            entityData.set(DOOR, true);
            entityData.set(LIGHT, false);
        }
    }

    /**
     * Clamps any byte to -1, 0 or 1, so client values like 5 act as full deflection.
     */
    private static byte sgn(byte b){ return (byte)Math.max(-1, Math.min(1, b)); }

    /** бочка влево (1) или вправо (2): только у самолёта, в воздухе и на скорости */
    void maneuver(ServerPlayer sp, int dir)
    {
        // A roll needs a plane (not a helicopter) with the pilot at the controls, intact and not
        // crashing, engine on with spool of at least 0.5, airborne at 0.744 blocks per tick or
        // more, and no roll or cooldown running.
        if((dir==1||dir==2)&&sp==pilot()&&!level().isClientSide&&!craft().kind().heli()&&!crashing()
                &&!(hp()<=0)&&engine()&&!(spool<0.5f)&&rollTicks<=0&&cdRoll<=0&&!onGround()&&!(spd<0.744)){
            // Direction 1 spins negative and 2 positive. cdRoll covers the 28 roll ticks plus 50,
            // so another roll is possible 78 ticks after this one starts.
            rollTicks=BARREL_TICKS; rollSpin=0; rollDirS=dir==1?-1:1; cdRoll=BARREL_TICKS+BARREL_COOLDOWN;
        }
    }

    void setInput(ServerPlayer sp, byte f, byte s, byte v, byte b, byte r)
    { ins.put(sp.getUUID(), new In(sgn(f), sgn(s), sgn(v), b, sgn(r), tickCount)); }   // f/s/v/r как бы с руля

    /** Направление взгляда пассажира в мире: поворот головы относительно корпуса;
     *  при крутом тангаже — через локальный базис корпуса. */
    Vec3 lookOf(Player pp)
    {
        Vec3 base = Vec3.directionFromRotation(getXRot(), getYRot());
        // Below 60 degrees of body pitch, head angles are simply added to body angles. Near
        // vertical that would turn about world up instead of the body, so the steep case builds a
        // local basis.
        if (Math.abs(getXRot()) < 60f)
            return Vec3.directionFromRotation(
                    net.minecraft.util.Mth.clamp(getXRot()+pp.getXRot(), -90f, 90f),
                    getYRot()+pp.getYRot());
        Vec3 right = base.cross(new Vec3(0,1,0));
        // If the nose points straight up or down the cross product vanishes, so the world X axis
        // is used as the right vector.
        if(right.lengthSqr()<1e-6) right=new Vec3(1,0,0); right=right.normalize();
        Vec3 up = right.cross(base).normalize();
        double y=Math.toRadians(pp.getYRot()), x=Math.toRadians(pp.getXRot());
        // Composes the head's yaw and pitch on the body basis: the cosines weight the nose, minus
        // sine of yaw weights right, minus sine of pitch weights up.
        Vec3 d = base.scale(Math.cos(y)*Math.cos(x))
                .add(right.scale(-Math.sin(y)*Math.cos(x)))
                .add(up.scale(-Math.sin(x)));
        return d.lengthSqr()<1e-6 ? base : d.normalize();
    }
    /**
     * Input stamped at tick 100 counts as live through tick 108 and is ignored afterwards.
     */
    private In fresh(ServerPlayer sp){ In in=ins.get(sp.getUUID()); return in!=null&&tickCount-in.t<=8?in:null; }

    /**
     * Only the first passenger steers, and only when it is a server player.
     */
    private ServerPlayer pilot(){ return getFirstPassenger() instanceof ServerPlayer sp ? sp : null; }

    // ---- interaction ----
    @Override public InteractionResult interact(Player pl, InteractionHand h)
    {
        // The client reports success so the hand swings. All checks and state changes happen on
        // the server.
        if(level().isClientSide) return InteractionResult.SUCCESS;
        if(!(pl instanceof ServerPlayer sp)) return InteractionResult.PASS;
        ItemStack is = pl.getItemInHand(h);
        Spec.Kind k = craft().kind();

        // Sneak-use opens the hold before any item is considered, unless the aircraft is crashing.
        if(pl.isSecondaryUseActive()){ if(crashing()) return InteractionResult.PASS; openHold(sp); return InteractionResult.CONSUME; }
        // Holding a service item repairs or rearms instead of boarding. If service declines the
        // item, boarding continues.
        if(!is.isEmpty() && service(sp, is, k)) return InteractionResult.CONSUME;

        // подбитая машина — без посадки
        if(crashing()) return InteractionResult.PASS;

        if(!door()){
            // A closed door can be opened from outside only when nobody is aboard and the rotor
            // has almost stopped (spool at most 0.05).
            if(getPassengers().isEmpty() && spool<=0.05f)
            {
                entityData.set(DOOR, true);
                level().playSound(null, getX(), getY(), getZ(), SoundEvents.IRON_DOOR_OPEN, SoundSource.NEUTRAL, 0.8f, 0.9f);
                sp.displayClientMessage(net.minecraft.network.chat.Component.literal("§aДверь открыта. Нажмите ПКМ ещё раз, чтобы сесть."), true);
                return InteractionResult.CONSUME;
            }
            sp.displayClientMessage(net.minecraft.network.chat.Component.literal("§cДверь закрыта, двигатель работает."), true);
            return InteractionResult.CONSUME;
        }
        if(getPassengers().size() >= craft().seats().size())
        {
            sp.displayClientMessage(net.minecraft.network.chat.Component.literal("§cВсе места заняты."), true);
            return InteractionResult.CONSUME;
        }
        if(sp.startRiding(this))
        {
            // The seat index after riding starts decides which message is shown: seat 0 is the
            // pilot, and others are named from their configured role.
            int seat=getPassengers().indexOf(sp);
            String role=seatRole(sp);
            sp.displayClientMessage(net.minecraft.network.chat.Component.literal(seat==0?"§aВы пилот. R — панель кабины (дверь, двигатель, свет), I — инвентарь техники. Мышь — только осмотр. Выход — Shift.":"§aВы "+(role.equals("gunner")?"стрелок":"copilot".equals(role)?"второй пилот":"passenger".equals(role)?"пассажир":"пилот")+", место "+(seat+1)+". Выход — Shift."), true);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Builds one action-bar line with health, the counters the craft supports, countermeasures and
     * failed modules.
     */
    private void status(ServerPlayer sp)
    {
        Spec.Kind k=craft().kind();
        var sb = new StringBuilder("§7Прочность §f").append((int)hp()).append("/").append((int)(k.hp*AirConfig.hp()));
        Spec.Craft craft = craft();
        if(k.cannon>0) sb.append(" §7пушка §f").append(cannon());
        if(Loadout.supports(craft,Loadout.Ammo.NAR)) sb.append(" §7НАР §f").append(rockets());
        if(Loadout.supports(craft,Loadout.Ammo.AAM)) sb.append(" §7В-В §f").append(missiles());
        if(Loadout.supports(craft,Loadout.Ammo.ATGM)) sb.append(" §7ПТУР §f").append(atgm());
        if(Loadout.supports(craft,Loadout.Ammo.BOMB)) sb.append(" §7бомбы §f").append(bombs());
        if(Loadout.supports(craft,Loadout.Ammo.ARM)) sb.append(" §7ПРР §f").append(arm());
        if(Loadout.supports(craft,Loadout.Ammo.CRUISE)) sb.append(" §7КР §f").append(cruise()).append(cruiseRoutePoints()>0?" (маршрут "+cruiseRoutePoints()+")":"");
        sb.append(" §7отражатели §f").append(chaff()); if(stealth()) sb.append(" §5стелс");
        // Walks the four damage bits and names each set one through D_NAMES.
        if(dmg()!=0){ sb.append(" §6неисправно:"); for(int i=0;i<4;i++) if(((dmg()>>i)&1)!=0) sb.append(" ").append(D_NAMES[i]); }
        sb.append(" §7ловушки §f").append(flares());
        sp.displayClientMessage(net.minecraft.network.chat.Component.literal(sb.toString()), true);
    }

    /** статус, только если есть кому его показать */
    private void statusOpt(ServerPlayer sp){ if(sp!=null) status(sp); }

    /** Ремонт/перезарядка предметом в руке. */
    boolean service(ServerPlayer sp, ItemStack is, Spec.Kind k)
    {
        // Repair amounts are 20, 45 or 90 hp before the repair config. served counts whether any
        // branch acted, and msg picks the sound.
        float maxHp=(float)(k.hp*com.example.serveair.AirConfig.hp()); int served=0; String msg=""; float add=0;
        if(is.is(Items.IRON_INGOT)) add=20;
        else if(is.is(com.example.serveair.AirFactory.itemOf("aluminum_ingot"))) add=45;
        else if(is.is(com.example.serveair.AirFactory.itemOf("alloy_ingot"))) add=90;
        // At full health with no failures, only the status is shown and the item is kept, though
        // true is returned so interact does not board. An alloy ingot clears every failure. An
        // aluminium ingot clears the lowest set bit, since dmg & (dmg-1) turns 0b0110 into 0b0100.
        if(add>0&&is.getItem()!=Items.AIR){ if(hp()>=maxHp&&dmg()==0){ statusOpt(sp); return true; } if(crashing()) return false; entityData.set(HP, Math.min(maxHp, hp()+(float)(add*com.example.serveair.AirConfig.repair()))); if(is.is(com.example.serveair.AirFactory.itemOf("alloy_ingot"))) entityData.set(DMG, 0); else if(is.is(com.example.serveair.AirFactory.itemOf("aluminum_ingot"))&&dmg()!=0) entityData.set(DMG, dmg()&(dmg()-1)); served++; msg="ремонт"; }
        else if(is.is(Items.GUNPOWDER)&&k.cannon>0){ if(cannon()>=k.cannon){statusOpt(sp);return true;} entityData.set(CANNON, Math.min(k.cannon, cannon()+Loadout.ROUNDS_PER_POWDER)); served++; msg="пушка"; }
        else if(is.is(Items.TNT)&&Loadout.supports(craft(),Loadout.Ammo.NAR)){ if(Loadout.insert(arms,craft(),new ItemStack(Reg.NAR_ITEM.get()),6)<=0){statusOpt(sp);return true;} served++; msg="НАР"; }
        else if(is.is(Items.GLOWSTONE_DUST)&&craft().flareSlots()>0){ if(Loadout.insert(arms,craft(),new ItemStack(Reg.FLARE_ITEM.get()),4)<=0){statusOpt(sp);return true;} served++; msg="ловушки"; }
        else if((Loadout.Ammo.of(is)!=null&&Loadout.supports(craft(),Loadout.Ammo.of(is))) || (Loadout.isFlare(is)&&craft().flareSlots()>0)){ if(Loadout.insert(arms,craft(),is,1)<=0){statusOpt(sp);return true;} served++; msg="боезапас"; }
        else if(is.is(Reg.STEALTH.get())){ if(stealth()){statusOpt(sp);return true;} entityData.set(STEALTH, true); served++; msg="обшивка"; }
        else if(is.is(Items.IRON_NUGGET)){ if(chaff()>=chaffMax(k)){statusOpt(sp);return true;} entityData.set(CHAFF, Math.min(chaffMax(k), chaff()+4)); served++; msg="отражатели"; }
        if(served==0) return false;
        // Creative players keep the item. Everyone else loses one.
        if(sp!=null&&sp.getAbilities().instabuild) {} else is.shrink(1);
        level().playSound(null, getX(), getY(), getZ(), Reg.snd(msg.equals("ремонт")?"repair":"rearm"), SoundSource.NEUTRAL, 1f, 1f);
        statusOpt(sp); return true;
    }


    void openHold(ServerPlayer sp)
    {
        // запрос может прийти пакетом издалека — дистанцию проверяем сами
        if(isRemoved()||sp.distanceToSqr(this)>100) return;
        int craftId = entityData.get(CRAFT);
        // The menu works directly on this entity's hold and arms. The extra buffer sends the
        // entity id and craft index so the client can build the same layout.
        sp.openMenu(new SimpleMenuProvider((id,inv,pl)->new com.example.serveair.AirMenu(id,inv,hold,arms,this),
                net.minecraft.network.chat.Component.translatable("container.serveair.vehicle")),
                buf -> { buf.writeVarInt(getId()); buf.writeVarInt(craftId); });
    }

    /** Упаковать технику в предмет: на стоянке, без экипажа и с пустым трюмом;
     *  состояние и подвеска уходят в предмет. */
    void pack(ServerPlayer sp)
    {
        // Checks run in order, and each failure shows its own message: not crashing, within 10
        // blocks, no crew, parked, empty hold.
        if(isRemoved()||crashing()) return;
        if(sp.distanceToSqr(this)>100) return;    // та же проверка, что на открытии меню
        if(!getPassengers().isEmpty()){
            sp.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("serveair.msg.pack_seats"), true);
            return;
        }
        if(!parked()){
            sp.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("serveair.msg.pack_parked"), true);
            return;
        }
        if(!hold.isEmpty()){
            sp.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("serveair.msg.pack_hold"), true);
            return;
        }
        // The item for this craft id carries the snapshot as custom data, which holds health,
        // damage, counters and the full loadout.
        ItemStack stack = new ItemStack(Reg.CRAFT_ITEMS.get(craft().id()).get());
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.of(snapshot()));
        loading = true;
        // The loadout now lives only in the item's snapshot. loading stops loadoutChanged from
        // rewriting counters on an entity about to be discarded.
        arms.clearContent();   // боезапас уехал в предмет вместе с самолётом
        loading = false;
        discard();
        sp.closeContainer();
        // With a full inventory the item drops at the player's feet.
        if(!sp.getInventory().add(stack)) sp.drop(stack, false);
    }



    @Override public boolean hurt(net.minecraft.world.damagesource.DamageSource s, float raw)
    {
        // Damage is handled only on the server, and hits on a removed aircraft are ignored.
        if(level().isClientSide||isRemoved()) return false;
        if(isInvulnerableTo(s)) return false;
        Entity atk=s.getEntity();
        // Damage whose attacker rides this aircraft is ignored.
        if(atk!=null&&hasPassenger(atk)) return false;       // экипаж по своей машине не бьёт
        Spec.Kind k=craft().kind(); Entity src = s.getDirectEntity();
        String ns = src==null? "" : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(src.getType()).getNamespace();
        // Explosions whose direct source belongs to one of two entity namespaces get 2.4 or 1.8
        // times damage, other explosions 1.2, and non-explosions the kind's bulletK. A raw 10 from
        // the first namespace becomes 24 before the armor config.
        float d = ns.equals("servearms")&&s.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)? raw*2.4f : ns.equals("tacz")&&s.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)? raw*1.8f : s.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)? raw*1.2f : raw*k.bulletK;
        d *= s.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)?ArmorConfig.aircraftBlast():ArmorConfig.aircraftBullet();
        // A positive hit cap limits one hit to that fraction of max hp: a cap of 0.25 on 200 hp
        // allows at most 50.
        float hitCap=ArmorConfig.aircraftHitCap();if(hitCap>0)d=Math.min(d,(float)(hitCap*k.hp*AirConfig.hp()));
        if(atk!=null) lastAttacker=atk.getUUID();
        // Health drops before the module roll. Once health reaches zero the crash flag is set and
        // hitModule returns at once.
        damageHp(d); hitModule(d, s.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION), k);
        level().playSound(null,getX(),getY(),getZ(),Reg.snd("hit_metal"),SoundSource.NEUTRAL,1f,0.9f+random.nextFloat()*0.2f);
        return true;
    }

    /** Отказ случайного узла: шанс растёт с уроном и от взрыва; держится до ремонта. */
    private void hitModule(float dmg, boolean boom, Spec.Kind k)
    {
        if(crashing()) return;
        // Chance is 0.06 plus 2.5 times the fraction of max hp lost, plus 0.2 for explosions, kept
        // within 0.08..0.70. A 20-point bullet hit on 200 hp gives 0.31, and the same as an
        // explosion 0.51.
        float chance=Mth.clamp(0.06f + dmg/k.hp*2.5f + (boom?0.20f:0f), 0.08f, 0.70f);
        if(random.nextFloat()>chance) return;
        // One of the four modules is picked at random. If it has already failed, nothing new
        // happens and no message is sent.
        int m=1<<random.nextInt(4);
        if((dmg()&m)!=0) return;
        entityData.set(DMG, dmg()|m);
        for(Entity p:getPassengers()) if(p instanceof ServerPlayer sp) sp.displayClientMessage(Component.literal("§6Повреждено: "+D_NAMES[Integer.numberOfTrailingZeros(m)]),true);
    }

    private void damageHp(float d)
    {
        if(d<=0||crashing()) return;
        // Health is stored no lower than 0. Crossing zero sets CRASH once, and the crashing check
        // makes later hits ignored.
        float v = hp()-d; entityData.set(HP, Math.max(0, v));
        if(v<=0){ entityData.set(CRASH,true);
            for(Entity p:getPassengers()) if(p instanceof net.minecraft.server.level.ServerPlayer sp) sp.displayClientMessage(net.minecraft.network.chat.Component.literal("§c§lМашина подбита! Покиньте её (Shift)!"),true); }
    }

    private void explode()
    {
        if(isRemoved()) return;
        if(!(level() instanceof net.minecraft.server.level.ServerLevel sl)){return;}
        // Resolves the last attacker so the blast's damage source credits them when that entity is
        // still loaded.
        Entity attacker = lastAttacker==null?null:sl.getEntity(lastAttacker);
        // Power 4.5 with no fire, and interaction NONE so blocks are not destroyed.
        sl.explode(this, sl.damageSources().explosion(this, attacker), null, getX(), getY()+1, getZ(),
                4.5f, false, net.minecraft.world.level.Level.ExplosionInteraction.NONE,
                net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                Reg.sndHolder("crash"));
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER, getX(), getY()+1, getZ(), 1, 0,0,0,0);
        // обломки: несколько слитков
        int debris=3+random.nextInt(4);
        for(int i=0;i<debris;i++) spawnAtLocation(new ItemStack(i%3==0? com.example.serveair.AirFactory.itemOf("aluminum_ingot") : Items.IRON_INGOT));
        // Hold and loadout contents drop before discard so nothing is lost with the entity.
        Containers.dropContents(sl, blockPosition(), hold);
        Containers.dropContents(sl, blockPosition(), arms);
        discard();
    }

    // ---- net → client interpolation ----
    private double lx,ly,lz; private float lyr,lxr; private int lsteps;
    /**
     * Stores the network target and spreads the move over at least 2 client ticks.
     */
    @Override public void lerpTo(double x,double y,double z,float yr,float xr,int iv)
    { lx=x; ly=y; lz=z; lyr=yr; lxr=xr; lsteps=Math.max(2,iv); }
    private void lerpStep(boolean body)
    {
        // Each step covers 1/steps of the remaining gap, so 3 steps move a third, then half the
        // rest, then the rest.
        if(lsteps>0){ double a=1.0/lsteps;
            setPos(net.minecraft.util.Mth.lerp(a,getX(),lx), net.minecraft.util.Mth.lerp(a,getY(),ly), net.minecraft.util.Mth.lerp(a,getZ(),lz));
            // Angle gaps are wrapped first so yaw turns the short way across the 180 boundary.
            if(body){ setYRot(getYRot()+(float)(net.minecraft.util.Mth.wrapDegrees(lyr-getYRot())*a));
                setXRot(getXRot()+(float)(net.minecraft.util.Mth.wrapDegrees(lxr-getXRot())*a)); }
            lsteps--; }
    }


    @Override public void tick()
    {
        // Base entity tick first, then client interpolation, then spool, which both sides compute
        // so the rotor matches without syncing it.
        super.tick();
        if(level().isClientSide) lerpStep(true);
        Spec.Craft c=craft(); Spec.Kind k=c.kind();
        // Manned means a living player in the pilot seat of an intact, non-crashing aircraft.
        boolean manned=getFirstPassenger() instanceof Player&&hp()>0&&!crashing();
        spoolO=spool; rollO=rollV; rotO=rot;
        // раскрутка/сход несущего (визуал; логика — по spool)
        spool=Mth.clamp(spool+(manned&&engine()?0.012f:-0.008f),0,1);
        // The client only animates. Everything below is server logic.
        if(level().isClientSide){ clientTick(k); night.clientTick(); return; }
        serverTick(c,k,pilot());
    }

    private void clientTick(Spec.Kind k)
    {
        // крен догоняет синхронный ROLL кратчайшим путём; при большой разнице — быстрее
        float tgt = entityData.get(ROLL);
        float dd = Mth.wrapDegrees(tgt-rollV);
        // Roll catches up by 25 percent of the gap per tick, or 60 percent when more than 20
        // degrees behind. The wrapped difference takes the shortest way.
        rollV += dd*(Math.abs(dd)>20?0.6f:0.25f);
        // держим rollV в пределах, сдвигая rollV и rollO на одно и то же целое число оборотов
        if(rollV>540f||rollV<-540f) { float kf=360f*Math.round(rollV/360f); rollV-=kf; rollO-=kf; }
        // Blades turn spool times 52 degrees per tick, or a fixed 14 while crashing.
        if(k.heli()){ rot+=crashing()?14:spool*52; if(rot>20*360f){ rot-=20*360f; rotO-=20*360f; } }   // лопасти
    }

    private void serverTick(Spec.Craft c, Spec.Kind k, ServerPlayer pilot)
    {
        if(cdCannon>0)cdCannon--; if(cdRocket>0)cdRocket--; if(cdMissile>0)cdMissile--; if(cdOrd>0)cdOrd--;
        if(cdFlare>0)cdFlare--; if(alarmCd>0)alarmCd--; if(cdChaff>0)cdChaff--; if(cdRoll>0)cdRoll--;
        // A barrel roll in progress is cancelled the moment the aircraft is hit down.
        if(crashing()){ rollTicks=0; rollSpin=0; }   // подбитая машина бочку не крутит
        // ниже мира — просто удаляем
        if(getY()<level().getMinBuildHeight()-32){ discard(); return; }
        // не влезшее в трюм при загрузке выбрасывается в мир
        if(!spill.isEmpty()){
            for(ItemStack s : spill) spawnAtLocation(s); spill.clear();
        }
        // на стоянке порох из слота 15 пополняет пушку
        if(tickCount%10==0&&k.cannon>0&&cannon()<=k.cannon-Loadout.ROUNDS_PER_POWDER&&parked()&&Loadout.isPowder(arms.getItem(Loadout.GUN))){
            arms.removeItem(Loadout.GUN,1); entityData.set(CANNON, cannon()+Loadout.ROUNDS_PER_POWDER);
        }
        // A missing or stale pilot input means no control, so the night helper and movement get
        // zeros or null.
        In spI = pilot==null? null : fresh(pilot);
        night.controls(spI==null?0:spI.f, spI==null?0:spI.s, spI==null?0:spI.r, spI==null?0:spI.v);
        if(broken(D_CONTROL)&&!crashing()&&(spool>0.5f||spd>0.3))     // отказанное управление гуляет
            setYRot(getYRot()+(float)(Math.sin(tickCount*0.17)*1.1+Math.sin(tickCount*0.043)*0.6));
        // Exactly one movement routine runs per tick, and crashing overrides the craft type.
        if(crashing()) crashMove(k); else if(k.heli()) heliMove(k,pilot,spI); else jetMove(k,pilot,spI);
        // crashMove may have called explode, and nothing below may run on a removed entity.
        if(isRemoved()) return;

        if(!crashing())
        {
            // стреляет каждый член экипажа со свежим вводом
            if(spool>0.3f) for(Entity p:getPassengers()) if(p instanceof ServerPlayer sp){ In in=fresh(sp); if(in!=null) weapons(c,k,sp,in); }
            // отказ авионики отключает захват, радар и SPO
            if(!broken(D_AVIONICS)){ lock(k,pilot); radarTick(c,k,pilot); }
            else if(spo()!=0) entityData.set(SPO,0);
            // сигнал тревоги при низкой прочности
            if(hp()<k.hp*AirConfig.hp()*0.30f && alarmCd<=0 && pilot!=null){ pilot.playNotifySound(Reg.snd("alarm"),net.minecraft.sounds.SoundSource.PLAYERS,0.7f,1f); alarmCd=30; }
        } else { clearLock(); }
        // Synced throttle is rewritten only after a change of more than 0.01, to avoid an update
        // every tick.
        float t = throttle(); if(Math.abs(t-lastThr)>0.01f){ entityData.set(THR,t); lastThr=t; }
    }

    private float lastThr;
    /**
     * rollS is the server's smoothed roll. rollTicks and cdRoll drive the barrel roll started in
     * maneuver.
     */
    private float thrS, rollS; private int rollTicks, cdRoll;

    /** визуальный крен: сервер сглаживает и шлёт на клиент */
    private void setRoll(float t)
    {
        // Each call moves rollS 18 percent toward the target, and the synced value is updated only
        // when it differs by more than 0.6 degrees.
        rollS += (t-rollS)*0.18f;
        if(Math.abs(entityData.get(ROLL)-rollS)>0.6f) entityData.set(ROLL, rollS);
    }

    private double moveCollide(Vec3 want)
    {
        // The night helper may adjust the wanted motion before the move and sees the start
        // position after it.
        Vec3 moved = night.beforeMove(want);
        Vec3 before = position();
        move(MoverType.SELF, moved);
        night.afterMove(before);
        // d is the part of the wanted motion that collision prevented. Axes blocked by more than
        // 0.001, or vertically on any collision, lose their velocity.
        Vec3 d = moved.subtract(position().subtract(before));
        setDeltaMovement(new Vec3(Math.abs(d.x)>0.001?0:moved.x,
                verticalCollision?0:moved.y, Math.abs(d.z)>0.001?0:moved.z));
        double blocked = d.length();
        // Losing more than 0.65 blocks of motion in one tick hurts the hull: 1.0 blocked costs
        // (1.0 - 0.5) * 80 = 40 hp.
        if(!crashing() && blocked > 0.65) damageHp((float)((blocked-0.5)*80));
        return blocked;
    }

    // ---- движение: коптер ----
    private void heliMove(Spec.Kind k, ServerPlayer pilot, In in)
    {
        Vec3 vel = getDeltaMovement();
        // Thrust and control act only at spool 0.85 or more. Below that the helicopter falls.
        boolean live = spool>=0.85f;
        // курс: пилот задаёт скорость рыскания, без ввода она плавно гаснет
        float ty = pilot!=null&&live&&in!=null? in.s*(float)k.yawRate*(stab()?0.55f:0.8f) : 0;
        // Yaw rate moves 10 percent toward the commanded value, or 18 percent when easing back to
        // zero, and snaps to 0 under 0.01.
        yawV += (ty-yawV)*(ty==0?0.18f:0.1f);
        if(Math.abs(yawV)<0.01f) yawV=0;
        setYRot(getYRot()+yawV);
        double ry=Math.toRadians(getYRot()), fx=-Math.sin(ry), fz=Math.cos(ry), rx=-Math.cos(ry), rz=-Math.sin(ry);
        double fi = live && in!=null ? in.f : 0;                          // -1 назад … +1 вперёд
        double si = live && in!=null ? in.r : 0;                          // стрейф
        double vi = live && in!=null ? in.v : 0;                          // -1 спуск … +1 набор
        // назад — вдвое медленнее
        if(fi<0) fi*=0.5;
        // Sideways input counts for 60 percent of top speed.
        double tx = (fx*fi + rx*si*0.6) * vmax(k), tz = (fz*fi + rz*si*0.6) * vmax(k);
        // предел изменения горизонтальной скорости за тик
        double acc = live ? (pilot!=null ? (stab()?0.05:0.026) : 0.012) : 0.006;
        double bx=tx-vel.x, bz=tz-vel.z, bl=Math.hypot(bx,bz);
        // The correction vector is scaled down to acc, keeping its direction, so velocity turns
        // smoothly toward the target.
        if(bl>acc){ bx*=acc/bl; bz*=acc/bl; }
        double nx=vel.x+bx, nz=vel.z+bz;
        double vy;
        if(live){
            double tvy = vi>0? k.climb : vi<0? -k.desc : 0;
            // An unpiloted helicopter with thrust sinks at 0.25 blocks per tick until it lands,
            // then holds.
            if(pilot==null) tvy = onGround()? 0 : -0.25;
            // Vertical speed changes by at most 0.03 per tick toward the target.
            vy = vel.y + net.minecraft.util.Mth.clamp(tvy-vel.y, -0.03, 0.03);   // плавное изменение вертикальной скорости
            // On the ground with no climb a small downward push keeps each move meeting the ground.
            if(onGround()&&tvy<=0) vy=-0.03;
        } else {
            // без тяги — падение, при частичной раскрутке медленнее
            vy = Math.max(vel.y-0.035, spool>0.3f? -0.45 : -1.2);
        }
        // Within 6 blocks of the build height, upward motion is cut.
        if(getY()>level().getMaxBuildHeight()-6) vy=Math.min(vy,0);   // потолок мира — вверх уже нельзя
        // наклон корпуса по продольной и боковой скорости
        double vf = nx*fx+nz*fz, vr = nx*rx+nz*rz;
        // Pitch eases 20 percent per tick toward the tilt angle times the forward speed fraction,
        // so full forward speed pitches by k.tilt.
        setXRot(getXRot()+(float)((vf/vmax(k)*k.tilt-getXRot())*0.2));
        // Roll targets 1.4 times the tilt for full sideways speed.
        setRoll((float)(vr/vmax(k)*k.tilt*1.4));
        moveCollide(new Vec3(nx, vy, nz));
        if(!onGround()&&pilot==null&&getDeltaMovement().y<-0.9) setRoll(0);   // не летать на боку
    }

    // ---- движение: самолёт ----
    private float rollSpin, rollDirS; static final int BARREL_TICKS=28, BARREL_COOLDOWN=50;

    private void jetMove(Spec.Kind k, ServerPlayer pilot, In in)
    {
        night.prepareGroundSupport();
        float thr = throttle();
        // The v axis moves throttle 0.012 per tick, about 84 ticks from idle to full. Without a
        // pilot or with the engine off it drains 0.02 per tick.
        if(pilot!=null&&in!=null&&spool>0.5f) thr=Mth.clamp(thr+in.v*0.012f,0,1);
        else if(pilot==null||!engine()){ thr=Math.max(0,thr-0.02f); }
        entityData.set(THR,thr); lastThr=thr;
        double tvm = thr*vmax(k);
        // Speed chases throttle times top speed, gaining at most 0.012 and losing at most 0.03 per
        // tick.
        double d=tvm-spd; spd += d>0?Math.min(d,0.012):Math.max(d,-0.03);
        // On the ground with target speed below 0.05, extra braking of 0.01 per tick brings the
        // plane to rest.
        if(onGround()) if(tvm<0.05) spd=Math.max(0,spd-0.01);
        if(pilot==null) spd=Math.max(0,spd-0.012);

        // Below 0.62 blocks per tick there is no full lift. off is the fraction of lift, so 0.31
        // gives 0.5.
        double lift = 0.62;
        boolean air = spd>=lift;
        double off = air?1:net.minecraft.util.Mth.clamp(spd/lift,0,1);

        float rIn = 0;
        if(rollTicks>0){                                   // бочка: крен докручивается автоматически
            // During a barrel roll the stick is ignored, and speed bleeds 0.2 percent per tick.
            rollTicks--; rollSpin += rollDirS*(360f/BARREL_TICKS); spd*=0.998;   // лёгкое сопротивление
            if(rollTicks==0) rollSpin=0;
        }else if(pilot!=null){
            // The speed fraction is kept within 0.25..1, so the yaw and pitch rates scale from
            // 0.75 to 1.5 of base.
            double tS=net.minecraft.util.Mth.clamp(spd/vmax(k),0.25,1);
            float yRate=(float)(k.yawRate*(0.5+tS)), pRate=(float)(2.8*(0.5+tS));
            // на земле — руление носовым колесом, в воздухе — рули
            if(onGround()&&spd<=0.496){
                // Steering uses s plus r, faded in by speed up to 0.3: at 0.15 it turns half as
                // fast.
                if(spd>0.03&&in!=null) setYRot(getYRot()+(in.s+in.r)*2f*(float)net.minecraft.util.Mth.clamp(spd/0.3,0,1));
                setXRot(getXRot()*0.8f);
            }else{
                float f=in==null?0:in.f, s=in==null?0:in.s, r=in==null?0:in.r;
                pitchV += (f*pRate-pitchV)*0.14f; setXRot(net.minecraft.util.Mth.wrapDegrees(getXRot()+pitchV));
                // Stick roll input is at most plus or minus 68 degrees, since s is already within
                // -1..1.
                rIn = net.minecraft.util.Mth.clamp(s*68,-80,80);
                // разворот следует из текущего крена и руля направления, слабеет при крутом тангаже
                float roll = rollS;
                // Turning comes from the sine of the current roll plus 40 percent rudder. The
                // cosine of pitch times 3, capped at 1, weakens it only beyond about 70 degrees of
                // pitch, and the result stays within plus or minus yRate.
                float turnTgt = net.minecraft.util.Mth.clamp(
                        (float)net.minecraft.util.Mth.clamp(Math.cos(Math.toRadians(getXRot()))*3.0,-1,1)*
                        ((float)(Math.sin(Math.toRadians(roll))*yRate*0.95f)+r*yRate*0.4f), -yRate, yRate);
                yawV += (turnTgt-yawV)*0.2f;
                setYRot(getYRot()+yawV);
            }
        }
        // без скорости нос опускается
        if(!air&&!onGround()) setXRot(getXRot()+(float)((50f-getXRot())*0.04*(1-off)));
        if(onGround()&&!air) setXRot(getXRot()*0.85f);

        // вне бочки крен сглаживается к рулю; в бочке вращение пишется прямо в ROLL
        if(rollTicks<=0&&rollSpin==0) setRoll(rIn);
        else {
            float w=net.minecraft.util.Mth.wrapDegrees(rollS+rollSpin);
            if(Math.abs(net.minecraft.util.Mth.wrapDegrees(entityData.get(ROLL)-w))>0.5f) entityData.set(ROLL,w);
        }

        // Each tick sink keeps 92 percent and adds -(1-off) * 0.06, so with no lift it settles
        // near -0.75 blocks per tick; on the ground a small -0.03 keeps each move meeting the ground.
        sink = onGround()?-0.03:net.minecraft.util.Mth.clamp(sink*0.92-(1-off)*0.06,-1.5,0);
        Vec3 vel = Vec3.directionFromRotation(getXRot(), getYRot()).scale(spd).add(0,sink,0);
        if(getY()>level().getMaxBuildHeight()-6) vel = new Vec3(vel.x, Math.min(vel.y,0), vel.z);
        double blocked=moveCollide(vel);
        // A hard bump of more than 0.4 blocks blocked cuts speed by 60 percent.
        if(blocked>0.4) spd*=0.4;
    }

    // ---- горение и падение ----
    private void crashMove(Spec.Kind k)
    {
        crashTicks++;
        Vec3 vel=getDeltaMovement();
        // Gravity adds 0.045 per tick up to 1.4 blocks per tick.
        double vy=Math.max(vel.y-0.045,-1.4);
        // A crashing helicopter spins 14 degrees per tick, tips toward 25 degrees and rolls toward
        // 30.
        if(k.heli()){ setYRot(getYRot()+14); setXRot(getXRot()+(25-getXRot())*0.05f); setRoll(30); }
        else { setXRot(Math.min(75,getXRot()+1.2f)); setRoll(rollS+18); Vec3 f=Vec3.directionFromRotation(getXRot(),getYRot()); vel = new Vec3(f.x*spd,0,f.z*spd); }
        vel=new Vec3(vel.x*0.985,vy,vel.z*0.985);
        if(level() instanceof net.minecraft.server.level.ServerLevel sl){
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE, getX(),getY()+1.2,getZ(), 2,0.3,0.2,0.3,0.02);
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME, getX(),getY()+1.0,getZ(), 1,0.4,0.2,0.4,0.01);
        }
        double blocked=moveCollide(vel);
        // Ground contact, any collision, a blocked move above 0.2, or 200 ticks of falling ends in
        // explode.
        if(onGround()||blocked>0.2||horizontalCollision||verticalCollision||crashTicks>200) explode();
    }

    // ============================== вооружение ==============================
    /** ось носа */
    private Vec3 basisF(){ return Vec3.directionFromRotation(getXRot(), getYRot()); }

    /** метры по собственным осям (fwd, up, right) → мировая точка */
    Vec3 world(float[] a)
    {
        Spec.Craft c=craft(); double s=c.scale()/16.0;
        Vec3 f=basisF(); double ry=Math.toRadians(getYRot());
        Vec3 r=new Vec3(-Math.cos(ry),0,-Math.sin(ry)), u=r.cross(f);
        return position().add(0,-c.ymin()*s,0).add(f.scale(a[0]*s)).add(u.scale(a[1]*s)).add(r.scale(a[2]*s));
    }

    /** Точка прицела: первый блок или сущность на луче взгляда, не дальше cap. */
    private Vec3 aimPoint(ServerPlayer sp, double cap)
    {
        Vec3 eye = sp.getEyePosition();
        Vec3 far = eye.add(lookOf(sp).scale(cap));
        net.minecraft.world.phys.BlockHitResult wall = level().clip(
                new net.minecraft.world.level.ClipContext(eye, far,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, sp));
        Vec3 edge = wall.getType()== net.minecraft.world.phys.HitResult.Type.MISS ? far : wall.getLocation();
        net.minecraft.world.phys.EntityHitResult ee = net.minecraft.world.entity.projectile.ProjectileUtil
                .getEntityHitResult(level(), sp, eye, edge,
                        new net.minecraft.world.phys.AABB(eye, edge).inflate(1.0),
                        x -> x.isAlive() && x.isPickable() && x != this && x.getVehicle() != this);
        return ee != null ? ee.getLocation() : edge;
    }

    /** Направление выстрела: самолёт стреляет по оси носа; вертолёт — на точку прицела пилота,
     *  но только в переднем секторе (иначе null). */
    private Vec3 fireDir(Spec.Kind k,ServerPlayer pilot,Vec3 origin)
    {
        Vec3 noseAxis=basisF();
        if(!k.heli()) return noseAxis;
        Vec3 flat=aimPoint(pilot,160).subtract(origin);
        if(flat.lengthSqr()<1.0e-4) return noseAxis;
        Vec3 d=flat.normalize();
        return d.dot(noseAxis)<.25 ? null : d;
    }

    private void weapons(Spec.Craft c, Spec.Kind k, ServerPlayer pl, In in)
    {
        // With weapons failed, 65 percent of ticks fire nothing.
        if(broken(D_WEAPONS)&&random.nextFloat()<0.65f) return;   // неисправное вооружение часто не срабатывает
        // Bit 0 fires the cannon and bit 1 rockets. The other ordnance goes through action codes.
        if((in.btn&1)!=0&&k.cannon>0&&cannon()>0&&cdCannon<=0) fireCannon(c,k,pl);
        if((in.btn&2)!=0&&rockets()>0&&cdRocket<=0) fireRocket(c,k,pl);
    }

    private void fireCannon(Spec.Craft c,Spec.Kind k,ServerPlayer pl)
    {
        ServerLevel sl=(ServerLevel)level();
        Vec3 muzzle=world(c.muzzle());
        Vec3 d=fireDir(k,pl,muzzle);
        if(d==null) return;
        // Up to 2 rounds every 2 ticks, never more than remain.
        cdCannon=2; int shots=Math.min(2,cannon()); entityData.set(CANNON, cannon()-shots);
        for(int i=0;i<shots;i++)
        {
            // Each round is jittered by up to half of 0.012 on every axis and renormalized.
            double sp=0.012;   // разброс очереди
            Vec3 v=d.add((random.nextDouble()-0.5)*sp,(random.nextDouble()-0.5)*sp,(random.nextDouble()-0.5)*sp).normalize();
            // Only the first round on every fourth tick is a tracer, in step with the burst sound.
            bullet(sl, pl, muzzle, v, (float)(k.dmg*AirConfig.damage()),i==0&&tickCount%4==0);
        }
        if(tickCount%4==0) Snd.at(sl,muzzle,"cannon_burst",SoundSource.PLAYERS,5,0.95f+random.nextFloat()*0.1f);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE, muzzle.x,muzzle.y,muzzle.z, 1,0.05,0.05,0.05,0.01);
    }

    private void bullet(ServerLevel sl, ServerPlayer shooter, Vec3 m, Vec3 d, float dmg, boolean tracer)
    {
        // Rounds inherit the aircraft's velocity.
        Vec3 inherit = getDeltaMovement();
        Shells.fire(sl, this, shooter.getUUID(), m, d,
                ProjConfig.cannonShellSpeed(), inherit,
                40, dmg, 0.012,0.0,tracer,
                e -> e!=shooter && e.getVehicle()!=this && (!(e instanceof PhysProjectile a)
                        || !shooter.getUUID().equals(a.ownerId())),
                (t,n)->ShotLog.noteHit(t,shooter.getUUID(),null,"aircraft_cannon"));
    }

    // НАР: со следующего пилона с разбросом конусом, кулдаун 3 тика
    private void fireRocket(Spec.Craft c,Spec.Kind k,ServerPlayer pl)
    {
        ServerLevel sl=(ServerLevel)level();
        // The next rocket station is chosen from the last one fired, so pylons alternate.
        int slot=Loadout.next(arms,c,Loadout.Ammo.NAR,lastSt[Loadout.Ammo.NAR.ordinal()]);
        if(slot<0) return;
        Vec3 m=world(pylonOf(c,slot));
        Vec3 d=fireDir(k,pl,m);
        if(d==null) return;
        // The projectile limit is checked before anything is consumed. A refused launch only shows
        // a message.
        if(!PhysProjectile.admit(pl.getUUID())){ pl.displayClientMessage(net.minecraft.network.chat.Component.translatable("servearms.proj.limit"),true); return; }
        double[] v=Flight.cone(new double[]{d.x,d.y,d.z},
                ProjConfig.narSpreadRad(), random.nextDouble(), random.nextDouble());
        Vec3 aim=new Vec3(v[0],v[1],v[2]);
        // 3-tick cooldown, and the slot is remembered for the next search.
        cdRocket=3; lastSt[Loadout.Ammo.NAR.ordinal()]=slot;
        arms.removeItem(slot,1);
        var e=new com.example.serveair.RocketEntity(Reg.ROCKET.get(), sl);
        e.setup(pl,this);
        // Launch speed 1.2 blocks per tick along the spread vector. The angles come from that
        // vector using degrees per radian.
        e.setPos(m.x,m.y,m.z); e.setDeltaMovement(aim.scale(1.2));
        e.setYRot((float)(Math.atan2(-aim.x,aim.z)*57.29578)); e.setXRot((float)(Math.asin(aim.y)*57.29578));
        sl.addFreshEntity(e);
        Snd.at(sl,m,"launch_nar",SoundSource.PLAYERS,4,0.95f+random.nextFloat()*0.1f);
    }

    /** точка пилона для слота подвески; без пилонов — дуло */
    private float[] pylonOf(Spec.Craft c,int slot)
    {
        // Without pylons everything fires from the muzzle. Otherwise the station's pylon index
        // wraps with floorMod, so index 5 with 4 pylons uses pylon 1.
        var ps=c.pylons();
        if(ps.isEmpty()) return c.muzzle();
        return ps.get(Math.floorMod(c.stations().get(slot).pylon(),ps.size()));
    }

    /** Бортовой радар: метки для ПВО, SPO и рассылка контактов экипажу. */
    private void radarTick(Spec.Craft c,Spec.Kind k,ServerPlayer pilot)
    {
        long now=level().getGameTime();
        CompoundTag nbt=getPersistentData();
        // страна и стелс — метки для чужих радаров
        if(tickCount%20==0){
            nbt.putString("tn_country",c.country());
            if(stealth()) nbt.putFloat("tn_stealth",0.5f); else nbt.remove("tn_stealth");
        }

        // SPO по свежести меток облучения/захвата
        if(tickCount%5==0){
            // A lock mark no more than 30 ticks old gives level 2, otherwise an illumination mark
            // within 40 ticks gives level 1, else 0. Checked every 5 ticks.
            int threat = now-nbt.getLong(TAG_LOCKED_BY)<=30?RWR_LOCK
                    :now-nbt.getLong(TAG_ILLUM_BY)<=40?RWR_SCAN:0;
            if(entityData.get(SPO)!=threat) entityData.set(SPO,threat);
        }
        if(pilot!=null&&spo()>0){
            // A lock beeps every 5 ticks, illumination every 20.
            int period=spo()==RWR_LOCK?5:20;
            if(tickCount%period==0) pilot.playNotifySound(Reg.snd(spo()==RWR_LOCK?"spo_lock":"spo_beep"),SoundSource.PLAYERS,0.8f,1f);
        }
        // The scan and contact broadcast run every 10 ticks and only when someone is aboard.
        if(tickCount%10!=0||getPassengers().isEmpty()) return;       // ~2 Hz
        double range=radarRange(k);
        String mine=pilot!=null?Countries.of(pilot):"";
        var scan=RadarScan.scan((ServerLevel)level(), position().add(0,getBbHeight()*0.5,0),
                range, pilot==null?null:pilot.getUUID(), mine, false, false, this, 48);

        // world offsets rotate once into the heading frame: local.x right of nose, z behind nose
        double ry=Math.toRadians(getYRot()), fx=-Math.sin(ry), fz=Math.cos(ry), rx=-Math.cos(ry), rz=-Math.sin(ry);
        java.util.List<Contact> portable = new java.util.ArrayList<>(scan.contacts().size());
        // A contact 10 blocks straight ahead at yaw 0 has fx 0 and fz 1, so local x is 0 and z is
        // -10. Velocities turn the same way.
        for(var co:scan.contacts()) portable.add(new Contact(co.id(), (float)(co.dx()*rx+co.dz()*rz),
                co.dy(), (float)-(co.dx()*fx+co.dz()*fz), (float)(co.vx()*rx+co.vz()*rz),
                (float)-(co.vx()*fx+co.vz()*fz), co.cls(), co.flags()));
        // Every crew member gets the same picture under this aircraft's radar key.
        for(Entity p:getPassengers()) if(p instanceof ServerPlayer sp)
            PacketDistributor.sendToPlayer(sp, com.example.serveradar.Net.Contacts.to(sp, radarKey(getId()), (float)range, portable));
    }

    /** метки времени облучения/захвата, которые пишут на борт радары противника */
    private static final String TAG_LOCKED_BY="tn_rlock", TAG_ILLUM_BY="tn_illum";
    static final int RWR_SCAN=1, RWR_LOCK=2;
    /** дальность бортового радара по типу машины */
    static double radarRange(Spec.Kind k){ return k==Spec.Kind.ATTACK? 300 : k==Spec.Kind.CARGO? 160 : 520; }

    /** отражатели: момент окончания помехи пишется в persistent data, перезарядка 40 тиков */
    private static final String TAG_CHAFF_AT="tn_chaff";
    private int cdChaff;

    private void chaffAction(Spec.Craft c)
    {
        // Each use costs one charge and starts a 40-tick cooldown. The jamming end is stamped 160
        // ticks ahead in persistent data.
        if(chaff()<=0||cdChaff>0||!(level() instanceof ServerLevel sl)) return;
        cdChaff=40; entityData.set(CHAFF,chaff()-1);
        getPersistentData().putLong(TAG_CHAFF_AT,sl.getGameTime()+160L);
        Vec3 p=world(c.flare());
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.FIREWORK,p.x,p.y,p.z,40, 3,2,3, 0.02);
        sl.playSound(null,p.x,p.y,p.z,SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,SoundSource.NEUTRAL,2f,1.3f);
    }

    // ---- захват цели ----
    private void clearLock()
    {
        // Each value is written only when it differs, so clearing every tick sends no redundant
        // updates.
        if(entityData.get(LOCK_T)!=-1) entityData.set(LOCK_T,-1);
        if(entityData.get(LOCK_P)!=0) entityData.set(LOCK_P,0);
    }

    private net.minecraft.world.entity.Entity lockEntity()
    {
        int id=entityData.get(LOCK_T);
        // A stored id whose entity is no longer loaded resolves to null.
        return id<0?null:level().getEntity(id);
    }

    /** прямая видимость до центра цели по блокам */
    private boolean visible(Vec3 from, net.minecraft.world.entity.Entity e)
    {
        return level().clip(new net.minecraft.world.level.ClipContext(from, e.getBoundingBox().getCenter(),
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)
        ).getType()==net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /** Захват: в конусе выбирается цель ближе всего к оси, обнаружимая радаром и видимая;
     *  текущая цель удерживается, пока остаётся в конусе. */
    private void lock(Spec.Kind k,ServerPlayer pl)
    {
        // No missiles or no pilot drops any lock at once.
        if(missiles()<=0||pl==null){ clearLock(); return; }
        if(tickCount%2!=0) return;   // считаем через тик
        Vec3 eye=position().add(0,getBbHeight()*0.5,0);
        Vec3 h=k.heli()?lookOf(pl):basisF();
        // A helicopter searches a 24-degree cone around the pilot's gaze, a plane 17 degrees
        // around the nose.
        double coneDeg = k.heli() ? 24.0 : 17.0;
        double cone=Math.cos(Math.toRadians(coneDeg));
        Entity best=null; double bestDot=cone;
        Entity old=lockEntity();
        // перебор не уже 320 блоков, даже если радар короче
        for(Entity e:level().getEntities(this,
                getBoundingBox().inflate(Math.max(320, radarRange(k))),
                x->x.isAlive()&&x.getType().is(AIR)&&x.getVehicle()!=this)){
            Vec3 d=e.getBoundingBox().getCenter().subtract(eye);
            double len=d.length();
            // Targets closer than 15 blocks are skipped.
            if(len<15) continue;                                         // слишком близко
            double dot=d.normalize().dot(h); if(dot<cone) continue;
            if(!RadarScan.detectable(eye, e, radarRange(k), level().getGameTime(), random)) continue;
            // The current target is kept as soon as it is seen again, even if another is closer to
            // the axis.
            if(e==old){ best=e; break; }                                 // текущая цель держится без проверки видимости
            // A new target must also be in line of sight, and the candidate closest to the axis
            // wins.
            if(dot>bestDot&&visible(eye,e)){ bestDot=dot; best=e; }
        }
        if(best==null){ clearLock(); return; }
        if(best.getId()!=entityData.get(LOCK_T)){
            // Switching targets restarts progress from 0 and skips this update's increment.
            entityData.set(LOCK_T,best.getId()); entityData.set(LOCK_P,0); return;   // новая цель — прогресс с нуля
        }
        int p=Math.min(100,lockProgress()+5);   // ≈2 c до полного захвата
        entityData.set(LOCK_P,p);
        if(p<100&&tickCount%10==0) pl.playNotifySound(sound("servearms","lock_search"),SoundSource.PLAYERS,0.8f,1f); // поиск
        if(p>=100&&tickCount%12==0) pl.playNotifySound(sound("servearms","lock_ok"),SoundSource.PLAYERS,0.9f,1f);    // захват
    }

    /**
     * If the sound is not registered, the alarm sound plays instead.
     */
    static SoundEvent sound(String ns,String path)
    {
        return net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT
                .getOptional(ResourceLocation.fromNamespaceAndPath(ns,path))
                .orElse(Reg.snd("alarm"));
    }


    // ---- действия с клавиш кабины ----
    void action(ServerPlayer pl,int a)
    {
        if(crashing()) return;
        Spec.Craft c=craft(); Spec.Kind k=c.kind();
        if(a>=20){ if(spool>=0.3f) ordnance(c,k,pl,a); return; }   // подвесное вооружение
        if(a>=5){ panel(pl,a); return; }                           // панель кабины
        if(a==2){ openHold(pl); return; }                          // трюм
        if(spool<0.3f) return;
        switch(a){
            case 1 -> missile(c,k,pl);
            case 0 -> flares(c,k);
            case 4 -> { if(k.heli()){ entityData.set(STAB,!stab());
                    pl.displayClientMessage(net.minecraft.network.chat.Component.literal(stab()?"§aСтабилизация: курс и положение удерживаются":"§eСтабилизация выключена"),true);} }
            case 3 -> chaffAction(c);
            default -> {}
        }
    }

    /** панель кабины: трюм, дверь, двигатель, огни; дверь и останов двигателя — только на стоянке */
    private void panel(ServerPlayer pl,int a)
    {
        // Stricter than parked(): on the ground, jet speed under 0.05, and horizontal motion under
        // 0.02 blocks per tick.
        boolean parked=onGround()&&spd<0.05&&getDeltaMovement().horizontalDistanceSqr()<0.0004;
        switch(a){
            case 5 -> openHold(pl);
            case 6 -> {
                if(!parked){ pl.displayClientMessage(Component.literal("§cДверь можно менять только на земле."),true); return; }
                // With the engine running, the door can be opened only after shutdown.
                if(engine()&&!door()){ pl.displayClientMessage(Component.literal("§cСначала заглушите двигатель."),true); return; }
                entityData.set(DOOR,!door());
                level().playSound(null,getX(),getY(),getZ(),door()?SoundEvents.IRON_DOOR_OPEN:SoundEvents.IRON_DOOR_CLOSE,SoundSource.NEUTRAL,0.8f,1f);
                pl.displayClientMessage(Component.literal(door()?"§eДверь открыта":"§aДверь закрыта"),true);
            }
            case 7 -> {
                if(engine()){ if(!parked){ pl.displayClientMessage(Component.literal("§cВ полёте двигатель не заглушить."),true); return; }
                    entityData.set(ENG,false); pl.displayClientMessage(Component.literal("§eДвигатель остановлен"),true);
                } else { if(door()){ pl.displayClientMessage(Component.literal("§cЗакройте дверь перед запуском."),true); return; }
                    // A damaged engine fails to start 40 percent of the time, and the pilot may
                    // simply retry.
                    if(broken(D_ENGINE)&&random.nextFloat()<0.4f){
                        pl.displayClientMessage(Component.literal("§cДвигатель не запускается (повреждён) — повторите."),true); return; }
                    entityData.set(ENG,true); pl.displayClientMessage(Component.literal("§aЗапуск двигателя…"),true);
                }
            }
            case 8 -> { entityData.set(LIGHT,!lights());
                pl.displayClientMessage(Component.literal(lights()?"§aОгни включены":"§eОгни выключены"),true); }
            default -> {}
        }
    }

    private void flares(Spec.Craft c,Spec.Kind k)
    {
        // One flare item from the next flare station releases two flare entities, with a 10-tick
        // cooldown. Nothing happens if the flare entity type is not registered.
        if(cdFlare>0||flares()<=0||!(level() instanceof ServerLevel sl)) return;
        var fe=net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getOptional(ResourceLocation.fromNamespaceAndPath("servearms","flare"));
        if(fe.isEmpty()) return;
        int slot=Loadout.nextFlare(arms,c); if(slot<0) return;
        cdFlare=10; arms.removeItem(slot,1);
        Vec3 p=world(c.flare());
        Vec3 d=basisF();
        for(int i=0;i<2;i++)
        {
            var e=fe.get().create(sl); if(e==null) continue;
            // бросок вниз-назад, с частью скорости носителя
            e.setPos(p.x,p.y,p.z);
            // Flares take 40 percent of the aircraft's velocity, are pushed back along the nose
            // and down, and scatter sideways.
            e.setDeltaMovement(getDeltaMovement().scale(0.4).add(d.scale(-0.15))
                    .add((random.nextDouble()-0.5)*0.5,-0.15-random.nextDouble()*0.15,(random.nextDouble()-0.5)*0.5));
            sl.addFreshEntity(e);
        }
        sl.playSound(null,p.x,p.y,p.z,sound("servearms","flare"),SoundSource.NEUTRAL,2f,1f);
    }

    /** Ракета «воздух-воздух» по захваченной цели. */
    private void missile(Spec.Craft c,Spec.Kind k,ServerPlayer pl)
    {
        // A free station, a loaded target and full lock progress are required. Nothing is consumed
        // unless the launch returns an entity.
        if(missiles()<=0||cdMissile>0||!(level() instanceof ServerLevel sl)) return;
        int slot=Loadout.next(arms,c,Loadout.Ammo.AAM,lastSt[Loadout.Ammo.AAM.ordinal()]);
        if(slot<0) return;
        Entity t=lockEntity();
        if(t==null||lockProgress()<100){
            pl.displayClientMessage(Component.literal("§eНет захвата цели — держите её в прицеле до тона."),true); return;
        }
        if(!MissileLaunch.available()){
            pl.displayClientMessage(Component.literal("§cТребуется мод ServerArms 0.5 или новее."),true); return;
        }
        Vec3 m=world(pylonOf(c,slot));
        // Launch velocity is 1.1 along the nose plus the aircraft's own velocity.
        Vec3 fv=basisF().scale(1.1).add(getDeltaMovement());
        if(MissileLaunch.launch(sl,this,pl.getUUID(),null,"aircraft_rocket",m,fv,t,60)==null)
            return;
        cdMissile=20; lastSt[Loadout.Ammo.AAM.ordinal()]=slot; arms.removeItem(slot,1);
        // после пуска захват сбрасывается
        entityData.set(LOCK_P,0); entityData.set(LOCK_T,-1);
        sl.playSound(null,m.x,m.y,m.z,Reg.snd("missile_launch"),SoundSource.PLAYERS,5,1f);
    }

    // ============================== крылатые ракеты ==============================
    /** длина маршрута от точки через все путевые точки, блоки */
    private double cruiseRouteLen(Vec3 from)
    {
        // Horizontal length from the start through each x,z pair. From (0,0) through (30,40) and
        // then (30,100) it is 50 + 60 = 110 blocks.
        double len=0; double px=from.x, pz=from.z;
        for(int i=0;i+1<cruiseWps.length;i+=2){ len+=Math.hypot(cruiseWps[i]-px,cruiseWps[i+1]-pz); px=cruiseWps[i]; pz=cruiseWps[i+1]; }
        return len;
    }

    /** путевые точки КР: x,z парами */
    private int[] cruiseWps = new int[0];

    /** Маршрут с карты: принимает только пилот, не больше 4 точек; пустой — сброс. */
    void setCruiseRoute(ServerPlayer pl, int[] xz)
    {
        // Only the pilot may set the route, and only on the server.
        if(level().isClientSide||pl!=pilot()) return;
        if(!Loadout.supports(craft(),Loadout.Ammo.CRUISE)){
            pl.displayClientMessage(Component.literal("§eКрылатые ракеты несут только ударные вертолёты."),true); return; }
        if(!AdminSettings.flag("cruise.enabled",true)){
            pl.displayClientMessage(Component.literal("§cКрылатые ракеты отключены администрацией."),true); return; }
        // At most 4 points are kept. A trailing odd value is ignored, and no points clears the
        // route.
        int pts=Math.min(4,xz.length/2);
        if(pts==0){ cruiseWps=new int[0]; entityData.set(CRUISE_WP,0);
            pl.displayClientMessage(Component.literal("§7Маршрут крылатых ракет сброшен."),true); return; }
        double[] sc=new double[pts*2]; for(int i=0;i<pts*2;i++) sc[i]=xz[i];
        if(!AntiCheat.gate(pl,"cruise",24,sc)) return;
        int[] WP=java.util.Arrays.copyOf(xz,pts*2);
        // The new route is installed only to measure it, and the previous one comes back if it is
        // too long.
        int[] prev=cruiseWps; cruiseWps=WP;
        double len=cruiseRouteLen(position());
        if(len>CruiseConfig.maxRange()){        // слишком длинный — остаётся прежний маршрут
            cruiseWps=prev;
            pl.displayClientMessage(Component.literal("§eМаршрут слишком длинный: "+(int)len+" из "+CruiseConfig.maxRange()+" блоков."),true); return; }
        entityData.set(CRUISE_WP,pts);
        pl.displayClientMessage(Component.literal("§aМаршрут крылатых ракет: "+pts+" "+(pts==1?"точка":pts<5?"точки":"точек")+", "+(int)len+" блоков."),true);
    }

    private void cruiseLaunch(Spec.Craft c,ServerPlayer pl,ServerLevel sl)
    {
        if(!Loadout.supports(c,Loadout.Ammo.CRUISE)){
            pl.displayClientMessage(Component.literal("§eКрылатые ракеты несут только ударные вертолёты."),true); return; }
        if(!AdminSettings.flag("cruise.enabled",true)){
            pl.displayClientMessage(Component.literal("§cКрылатые ракеты отключены администратором."),true); return; }
        int slot=Loadout.next(arms,c,Loadout.Ammo.CRUISE,lastSt[Loadout.Ammo.CRUISE.ordinal()]);
        if(slot<0){
            pl.displayClientMessage(Component.literal("§cКрылатые ракеты закончились (подвеска пуста)."),true); return; }
        Vec3 m=world(pylonOf(c,slot));
        // по маршруту — до последней точки, иначе — в точку прицела
        boolean managed = cruiseWps.length>=2;
        // With a route, the target is the centre of the last waypoint at the pylon's height.
        Vec3 tgt = managed ? new Vec3(cruiseWps[cruiseWps.length-2]+0.5,m.y,cruiseWps[cruiseWps.length-1]+0.5) : aimPoint(pl,1500);
        if(!AntiCheat.gate(pl,"cruise",23,(int)tgt.x,(int)tgt.z)) return;
        // Range checks use the full route from the pylon, or the straight horizontal distance when
        // there is no route.
        double routeLen=managed?cruiseRouteLen(m):Math.hypot(tgt.x-m.x,tgt.z-m.z);
        if(routeLen<CruiseConfig.minRoute()){
            pl.displayClientMessage(Component.literal("§eЦель слишком близко (мин. "+CruiseConfig.minRoute()+" блоков): смотрите на дальнюю точку."),true); return; }
        if(routeLen>CruiseConfig.maxRange()){
            pl.displayClientMessage(Component.literal("§eЦель дальше предела ракеты ("+CruiseConfig.maxRange()+" блоков)."),true); return; }
        // Tier comes from the missile item in the chosen station, or 0 for any other item.
        int tier=arms.getItem(slot).getItem() instanceof CruiseMissileItem cmi?cmi.tier():0;
        var ml=new CruiseMissileEntity(CruiseReg.MISSILE.get(),sl);
        // старт чуть ниже пилона
        ml.setPos(m.x,m.y-0.6,m.z);
        List<int[]> WP=new ArrayList<>();
        if(managed) for(int i=0;i+1<cruiseWps.length;i+=2) WP.add(new int[]{cruiseWps[i],cruiseWps[i+1]});
        else WP.add(new int[]{(int)Math.floor(tgt.x),(int)Math.floor(tgt.z)});
        ml.setup(tier,pl.getUUID(),com.example.servearms.Countries.of(pl),WP);
        ml.setDeltaMovement(getDeltaMovement());    // наследует скорость носителя
        sl.addFreshEntity(ml);
        lastSt[Loadout.Ammo.CRUISE.ordinal()]=slot; arms.removeItem(slot,1);
        // A routed launch uses the route up, so the next missile needs a new one.
        if(managed){ cruiseWps=new int[0]; entityData.set(CRUISE_WP,0); }
        // Shares the ordnance cooldown with the other stores: 60 ticks after a cruise missile.
        cdOrd=60;
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,m.x,m.y,m.z,14,0.4,0.2,0.4,0.02);
        sl.playSound(null,m.x,m.y,m.z,SoundEvents.FIREWORK_ROCKET_BLAST,SoundSource.PLAYERS,5,0.6f);
        // When coordinates are hidden for this player, the message gives a relative direction
        // instead of numbers.
        String dst = CoordsRule.hidden(pl) ? CoordsRule.rel(m.x,m.z,tgt.x,tgt.z) : "по точке "+(int)tgt.x+" "+(int)tgt.z;
        pl.displayClientMessage(Component.literal("§aКрылатая ракета пущена "+dst+". Осталось "+cruise()),true);
    }

    /**
     * Gives other code the same ray-cast aim point the aircraft uses.
     */
    Vec3 guidePoint(ServerPlayer pl, double cap){ return aimPoint(pl,cap); }

    /** Подвесное вооружение: ПТУР, бомбы, ПРР, крылатые ракеты; общий кулдаун cdOrd. */
    private int cdOrd;
    private void ordnance(Spec.Craft c,Spec.Kind k,ServerPlayer pl,int a)
    {
        // Shared gates for all stores: cooldown, weapon failure at 65 percent, and the per-player
        // projectile limit.
        if(cdOrd>0||!(level() instanceof ServerLevel sl)) return;
        if(broken(D_WEAPONS)&&random.nextFloat()<0.65f) return;
        if(!PhysProjectile.admit(pl.getUUID())){ pl.displayClientMessage(net.minecraft.network.chat.Component.translatable("servearms.proj.limit"),true); return; }
        switch(a){
            case 23 -> { cruiseLaunch(c,pl,sl); return; }
            case 20 -> {
                if(!Loadout.supports(c,Loadout.Ammo.ATGM)){
                    pl.displayClientMessage(Component.literal("§eНа этой машине нет ПТУР."),true); return; }
                int slot=Loadout.next(arms,c,Loadout.Ammo.ATGM,lastSt[Loadout.Ammo.ATGM.ordinal()]);
                if(slot<0){ pl.displayClientMessage(Component.literal("§cПТУР закончились (подвеска пуста)."),true); return; }
                Vec3 m=world(pylonOf(c,slot));
                Vec3 d=fireDir(k,pl,m);
                // A helicopter pilot looking outside the forward sector gets a message and keeps
                // the missile.
                if(d==null){ pl.displayClientMessage(Component.literal("§eЦель вне переднего сектора."),true); return; }
                var atgm=new Ordnance.Atgm(Reg.ATGM.get(),sl); atgm.setup(pl,this);
                // The missile leaves at 0.9 along the aim plus half the aircraft's velocity.
                atgm.setPos(m.x,m.y,m.z); atgm.setDeltaMovement(d.scale(0.9).add(getDeltaMovement().scale(0.5)));
                sl.addFreshEntity(atgm); lastSt[Loadout.Ammo.ATGM.ordinal()]=slot; arms.removeItem(slot,1); cdOrd=16;
                Snd.at(sl,m,"launch_atgm",SoundSource.PLAYERS,5,1f);
                pl.displayClientMessage(Component.literal("§aПТУР пущен: держите цель в перекрестии. Осталось "+atgm()),true);
            }
            case 21 -> {
                if(!Loadout.supports(c,Loadout.Ammo.BOMB)){
                    pl.displayClientMessage(Component.literal("§eНа этой машине нет бомб."),true); return; }
                int slot=Loadout.next(arms,c,Loadout.Ammo.BOMB,lastSt[Loadout.Ammo.BOMB.ordinal()]);
                if(slot<0){ pl.displayClientMessage(Component.literal("§cБомбы закончились (подвеска пуста)."),true); return; }
                // сброс чуть ниже пилона, со скоростью носителя
                float[] st=pylonOf(c,slot);
                // Bombs are released 1.2 units below the pylon with exactly the aircraft's
                // velocity.
                Vec3 m=world(new float[]{st[0],st[1]-1.2f,st[2]});
                var bomb=new Ordnance.Bomb(Reg.BOMB.get(),sl); bomb.setup(pl,this);
                bomb.setPos(m.x,m.y,m.z); bomb.setDeltaMovement(getDeltaMovement());
                sl.addFreshEntity(bomb); lastSt[Loadout.Ammo.BOMB.ordinal()]=slot; arms.removeItem(slot,1); cdOrd=8;
                Snd.at(sl,m,"bomb_release",SoundSource.PLAYERS,2.5f,1f);
                pl.displayClientMessage(Component.literal("§aБомба сброшена. Осталось "+bombs()),true);
            }
            case 22 -> {
                if(!Loadout.supports(c,Loadout.Ammo.ARM)){
                    pl.displayClientMessage(Component.literal("§eНа этой машине нет ПРР."),true); return; }
                int slot=Loadout.next(arms,c,Loadout.Ammo.ARM,lastSt[Loadout.Ammo.ARM.ordinal()]);
                if(slot<0){ pl.displayClientMessage(Component.literal("§cПРР закончились (подвеска пуста)."),true); return; }
                // цель — излучатель ближе всего к оси в конусе: турели ПВО и радарные станции
                Vec3 m=position().add(0,getBbHeight()*0.5,0), h=k.heli()?lookOf(pl):basisF();
                // Emitters are searched within 20 degrees of a helicopter pilot's gaze or 28
                // degrees of a plane's nose.
                double cone=Math.cos(Math.toRadians(k.heli()?20:28));
                Entity best=null; Vec3 bestP=null; double bd=cone;
                // Turrets between 25 and 1000 blocks compete on how close they are to the axis.
                for(Entity e:sl.getEntities(this,getBoundingBox().inflate(1000),
                        x->x.isAlive()&&x instanceof TurretEntity)){
                    Vec3 d=e.getBoundingBox().getCenter().subtract(m); double len=d.length();
                    if(len<25||len>1000) continue;                           // от 25 до 1000 блоков
                    double dot=d.dot(h)/len; if(dot>bd){ bd=dot; best=e; bestP=e.getBoundingBox().getCenter(); }
                }
                // Radar stations and master radar blocks compete in the same ranking. A winning
                // block clears the entity, so the missile gets only a point.
                List<BlockPos> ps=new ArrayList<>();
                for(var s:RadarStationBE.all(sl)) ps.add(s.getBlockPos());
                for(var bm:RadarBlockEntity.masters(sl)) ps.add(bm.getBlockPos());
                for(BlockPos rp:ps){
                    Vec3 d=Vec3.atCenterOf(rp).subtract(m); double len=d.length();
                    if(len<25||len>1000) continue;
                    double dot=d.dot(h)/len; if(dot>bd){ bd=dot; best=null; bestP=Vec3.atCenterOf(rp); }
                }
                if(bestP==null){ pl.displayClientMessage(Component.literal("§eНет излучающей цели в секторе пуска (наведите нос на РЛС/ПВО)."),true); return; }
                Vec3 src=world(pylonOf(c,slot));
                var arm=new Ordnance.Arm(Reg.ARM.get(),sl); arm.setup(pl,this);
                arm.setPos(src.x,src.y,src.z); arm.setDeltaMovement(h.scale(1.2).add(getDeltaMovement().scale(0.5)));
                // The missile locks on the winning entity, or on a radar block's centre when no
                // entity won.
                arm.lockOn(best,bestP);
                // 24-tick cooldown, and the slot is remembered for the next launch.
                sl.addFreshEntity(arm); lastSt[Loadout.Ammo.ARM.ordinal()]=slot; arms.removeItem(slot,1); cdOrd=24;
                Snd.at(sl,src,"launch_arm",SoundSource.PLAYERS,6,1f);
                pl.displayClientMessage(Component.literal("§aПРР пущена на излучающую цель. Осталось "+arm()),true);
            }
            default -> {}
        }
    }
}
