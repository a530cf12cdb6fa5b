/*
 * Keeps one ground radar station's server state: owner and owner's country, operators, missile and
 * ammo stock, the on/off flag, recent launch detections and per-target tracks. Every server-side
 * instance adds itself to a static per-dimension set on load and leaves it on removal, and all()
 * reads that set. Callers ask hostileAir or contacts, and both go through refresh, which rescans
 * at most once per 10 ticks and updates the tracks map from the hostile list. Persistent fields go
 * to NBT in saveAdditional, while the client update tag carries only model and online.
 */
package com.example.serveradar;

import com.example.serveadmin.AdminSettings;
import com.example.serveradar.link.RadarTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Наземная радар-станция. Хранит владельца и его страну, операторов, склад ракет и патронов,
 * состояние вкл/выкл; по запросу сканирует воздушные цели в своём радиусе.
 */
public class RadarStationBE extends BlockEntity {

    /** Серверные станции по мирам. */
    private static final Map<ResourceKey<Level>, Set<RadarStationBE>> ALL = new ConcurrentHashMap<>();

    /** Базовые радиусы по модели: [0]=RU, [1]=USA, [2]=EU. */
    static final float[] RADIUS = {220f, 260f, 240f};

    /** Меши станции по модели: [0]=RU, [1]=USA, [2]=EU. */
    static final String[] MESH = {"station_ru", "station_usa", "station_eu"};
    /**
     * Index into MESH, set from the owner's country in setOwner and also passed to
     * RadarConfig.stationBase in radius().
     */
    public int model;

    // Склад станции: ракеты (макс. 64) и патроны (макс. 4000).
    int missiles, ammo;
    /**
     * takeMissiles and takeAmmo never go below zero because they take at most the current stock.
     */
    static final int MAX_MISSILES = 64, MAX_AMMO = 4000;

    /**
     * Null until setOwner runs; with no owner, no player is friendly by UUID, and
     * RadarStationBlock lets anyone toggle the station.
     */
    UUID owner;
    /** Операторы станции (лимит — настройка radar.maxOps, по умолчанию 8). */
    private final Set<UUID> operators = new LinkedHashSet<>();
    /**
     * Only the fallback passed to AdminSettings.ovrI in addOperator; the effective limit is
     * whatever that call returns.
     */
    public static final int MAX_OPERATORS = 8;

    String ownerCountry = ""; // страна владельца; игроки этой страны считаются своими

    /**
     * -100 makes the first refresh scan at once, because any game time from -90 up passes the
     * 10-tick throttle.
     */
    private long lastScan = -100;
    /**
     * Replaced as a whole by each scan and reset to an empty list when the station is turned off.
     */
    private List<Entity> hostileAir = List.of();
    /** Радиолокационные контакты последнего скана. */
    private List<Contact> contacts = List.of();
    // Выключенная станция не сканирует и не отдаёт целей.
    private boolean online = true;

    /** Сопровождение целей по id сущности. */
    private final Map<Integer, RadarTrack> tracks = new HashMap<>();

    /** Недавние обнаруженные пуски {x, z, gameTime}: не больше 6, не старше 1200 тиков. */
    private final List<long[]> launches = new ArrayList<>();

    /**
     * Entries older than 1200 ticks and any earlier entry at the same qx, qz are dropped before
     * appending, so a repeated launch from one spot moves to the end with the new time. The oldest
     * entries are then cut from index 0 until six remain. Example: six fresh entries plus a new
     * spot leave only the last six.
     */
    public void addLaunchDetect(int qx, int qz, long gameTime) {
        launches.removeIf(d -> gameTime - d[2] > 1200 || (d[0] == qx && d[1] == qz));
        launches.add(new long[]{qx, qz, gameTime});
        while (launches.size() > 6) launches.remove(0);
    }

    public List<String> launchLines(long gameTime) {
        List<String> out = new ArrayList<>();
        // Walks from newest to oldest. The age check is repeated because the list is pruned only
        // when a detection is added.
        for (int i = launches.size() - 1; i >= 0; i--) {
            long[] d = launches.get(i);
            if (gameTime - d[2] > 1200) continue;
            // Distance runs from the point 8 blocks past qx and qz to the station's X and Z,
            // ignoring height. Example: entry (100, 200) with the station at (108, 206) gives
            // hypot(0, 2) = 2, and an age of 450 ticks prints 22 s by integer division.
            int dist = (int) Math.hypot(d[0] + 8 - worldPosition.getX(), d[1] + 8 - worldPosition.getZ());
            out.add("!ПУСК орудия ≈ (" + d[0] + ", " + d[1] + ") · " + dist + " м · " +
                    (gameTime - d[2]) / 20 + " с назад");
        }
        return out;
    }

    // --- склад станции ---
    public int missiles() { return missiles; }

    public int ammo() { return ammo; }

    /** Берёт до n ракет со склада; возвращает сколько выдано. */
    int takeMissiles(int n) {
        // Hands out the smaller of n and the stock, and skips setChanged when nothing moves. An n
        // of 0 or less changes nothing.
        int m = Math.min(n, missiles);
        if (m > 0) {
            missiles -= m;
            setChanged();
        }
        return m;
    }

    /** Берёт до n патронов со склада; возвращает сколько выдано. */
    int takeAmmo(int n) {
        // Same clamping as takeMissiles, applied to the ammo stock.
        int m = Math.min(n, ammo);
        if (m > 0) {
            ammo -= m;
            setChanged();
        }
        return m;
    }

    /** Добавляет до n ракет в пределах склада; возвращает сколько влезло. */
    int addMissiles(int n) {
        // Free space is MAX_MISSILES minus the stock. Example: 60 stored and n = 10 adds 4 and
        // returns 4. A full store returns 0, which the block's loading loop treats as full.
        int m = Math.min(n, MAX_MISSILES - missiles);
        if (m > 0) {
            missiles += m;
            setChanged();
        }
        return m;
    }

    /**
     * Fills up to MAX_AMMO in the same way: at 3950 rounds, n = 100 adds 50 and returns 50.
     */
    int addAmmo(int n) {
        int m = Math.min(n, MAX_AMMO - ammo);
        if (m > 0) {
            ammo += m;
            setChanged();
        }
        return m;
    }

    public boolean isOperator(UUID u) {
        return operators.contains(u);
    }

    /** Добавить оператора; false — достигнут лимит операторов. */
    boolean addOperator(UUID u) {
        // An existing operator counts as success even at the limit, so re-adding never fails; only
        // new UUIDs are checked against the limit.
        if (operators.contains(u)) return true;
        if (operators.size() >= AdminSettings.ovrI("radar.maxOps", MAX_OPERATORS)) return false;
        operators.add(u);
        setChanged();
        return true;
    }

    void removeOperator(UUID u) {
        if (operators.remove(u)) setChanged();
    }

    int operatorCount() {
        return operators.size();
    }

    /** Включена ли станция: выключенная не отдаёт целей. */
    public boolean online() {
        return online;
    }

    void setOnline(boolean on) {
        this.online = on;
        // Turning off drops all tracks and cached results and resets lastScan, so after turning
        // back on the next query forces a fresh scan instead of serving old targets.
        if (!on) {
            tracks.clear();
            hostileAir = List.of();
            contacts = List.of();
            lastScan = -100;
        }
        setChanged();
        // Flag 3 notifies neighbours and sends the block update to clients; that update carries
        // the online flag the renderer uses to stop the antenna.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    public RadarTrack.Phase trackPhase(int entityId) {
        // Returns null when the entity has no track, for example after the station was turned off
        // or its track expired.
        var t = tracks.get(entityId);
        return t == null ? null : t.phase();
    }

    public RadarStationBE(BlockPos pos, BlockState state) {
        super(Reg.STATION_BE.get(), pos, state);
    }

    /** Радиус обзора: база модели × множитель станций, но не больше дальности ПВО. */
    public float radius() {
        // Example: a base of 220 times a multiplier of 1.5 gives 330, unless aaRange is smaller.
        return (float) Math.min(RadarConfig.stationBase(model) * RadarConfig.station(), RadarConfig.aaRange());
    }

    public Vec3 center() {
        return Vec3.atCenterOf(worldPosition);
    }

    public UUID owner() {
        return owner;
    }

    public String ownerCountry() {
        return ownerCountry;
    }

    void setOwner(ServerPlayer p) {
        this.owner = p.getUUID();
        this.ownerCountry = Countries.of(p);
        // Модель по стране владельца.
        this.model = switch (ownerCountry) {
            case "usa" -> 1;
            case "eu" -> 2;
            default -> 0;
        };
        setChanged();
        // Pushes the new model to clients so the renderer picks the matching mesh.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    // --- сохранение / сетевое состояние ---

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        // Owner is written only when set, matching the hasUUID check in loadAdditional.
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putBoolean("Online", online);
        tag.putString("Country", ownerCountry);
        tag.putInt("Model", model);
        tag.putInt("Msl", missiles);
        tag.putInt("Ammo", ammo);
        // Operators are stored as one comma-joined string of UUIDs.
        tag.putString("Ops", String.join(",",
                operators.stream().map(UUID::toString).toList()));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        if (tag.hasUUID("Owner")) owner = tag.getUUID("Owner");
        // A missing Online key loads as on.
        online = !tag.contains("Online") || tag.getBoolean("Online");
        ownerCountry = tag.getString("Country");
        model = tag.getInt("Model");
        missiles = tag.getInt("Msl");
        ammo = tag.getInt("Ammo");
        operators.clear();
        // An empty Ops string splits into a single blank item, which is skipped; malformed UUIDs
        // are dropped rather than failing the load.
        for (String s : tag.getString("Ops").split(",")) {
            try {
                if (!s.isBlank()) operators.add(UUID.fromString(s.trim()));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        CompoundTag tag = super.getUpdateTag(reg);
        tag.putInt("Model", model);
        tag.putBoolean("Online", online); // клиенту — чтобы остановить антенну выключенной станции
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider reg) {
        // Goes through loadAdditional, so on the client every field missing from the update tag
        // reads as its default: empty country, zero stock and no operators. Owner keeps its
        // previous value because it is set only when present.
        loadAdditional(tag, reg);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // --- реестр миров ---

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server-side instances are registered, so all() never returns client copies.
        if (level != null && !level.isClientSide)
            ALL.computeIfAbsent(level.dimension(), k -> ConcurrentHashMap.newKeySet()).add(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && !level.isClientSide) {
            var set = ALL.get(level.dimension());
            // Pairs with the add in onLoad; all() still filters by isRemoved as well.
            if (set != null) set.remove(this);
        }
    }

    /** Все станции мира (живые). */
    public static List<RadarStationBE> all(ServerLevel level) {
        var set = ALL.get(level.dimension());
        // Builds a new list, so callers can change the result without touching the shared
        // registry.
        List<RadarStationBE> out = new ArrayList<>();
        if (set != null)
            for (RadarStationBE s : set) if (!s.isRemoved()) out.add(s);
        return out;
    }

    /** Свой = владелец или игрок той же страны (страна "*" или пустая — свой только владелец). */
    boolean friendlyTo(UUID player, String playerCountry) {
        // Example: with owner country "ru", any player whose country is "ru" is friendly; with "*"
        // or an empty country, only the owner's UUID matches.
        if (owner != null && owner.equals(player)) return true;
        return !ownerCountry.isEmpty() && !ownerCountry.equals("*") && ownerCountry.equals(playerCountry);
    }

    /** Вражеские воздушные цели в радиусе станции; пусто, если она выключена. */
    public List<Entity> hostileAir(ServerLevel level) {
        // The online check comes before refresh, so a switched-off station never scans.
        if (!online) return List.of();
        refresh(level);
        return hostileAir;
    }

    /** Радиолокационные контакты в радиусе станции; пусто, если она выключена. */
    List<Contact> contacts(ServerLevel level) {
        if (!online) return List.of();
        refresh(level);
        return contacts;
    }

    private void refresh(ServerLevel level) {
        long gameTime = level.getGameTime();
        // Throttle: at most one scan per 10 game ticks, and calls in between get the cached lists.
        // Example: after a scan at tick 500, a call at 505 reuses it and a call at 510 rescans.
        if (gameTime - lastScan < 10) return;
        lastScan = gameTime;

        var res = RadarScan.scan(level, center(), radius(), owner, ownerCountry, true, true, null, 64);
        hostileAir = res.hostileAir();
        contacts = res.contacts();

        // Треки: замеченные цели подтверждаются, пропавшие теряются и со временем удаляются.
        Set<Integer> seen = new HashSet<>();
        // Every hostile entity seen gets a track, created with the current time if it is new, and
        // receives an update marked as seen.
        for (var e : hostileAir) {
            seen.add(e.getId());
            tracks.computeIfAbsent(e.getId(), k -> new RadarTrack(gameTime))
                    .update(true, gameTime, RadarConfig.confirmScans(), RadarConfig.coastTicks(), RadarConfig.holdTicks());
        }
        // Tracks not seen in this scan get an unseen update. Any track that reports expired for
        // 200 is removed through the iterator, which avoids a ConcurrentModificationException.
        for (var it = tracks.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            if (!seen.contains(en.getKey())) en.getValue().update(false, gameTime,
                    RadarConfig.confirmScans(), RadarConfig.coastTicks(), RadarConfig.holdTicks());
            if (en.getValue().expired(gameTime, 200)) it.remove();
        }
    }
}
