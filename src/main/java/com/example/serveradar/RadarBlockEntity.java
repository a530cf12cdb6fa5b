/*
 * Tracks radar blocks on the server and merges adjacent same-facing radar blocks into rectangular
 * groups, with the block at gx=0, gy=0 acting as the group's master. Each loaded server-side
 * instance joins a per-dimension static set in onLoad and leaves it in setRemoved, so masters()
 * can list the current group origins. serverTick drives the rest: it regroups when dirty or every
 * 200 ticks, and relinks to the nearest friendly station every 40 ticks for a radius bonus. Every
 * 10 ticks each master scans and sends contacts to players within 80 blocks. Group geometry and
 * bonus reach clients through the update tag, while owner and country are only saved to disk.
 */
package com.example.serveradar;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.neoforged.neoforge.network.PacketDistributor;

public class RadarBlockEntity extends BlockEntity {
    /**
     * Holds every loaded server-side radar, including non-masters;
     * masters() filters them. Concurrent key sets let onLoad and setRemoved add and remove entries
     * while the set is being read.
     */
    private static final Map<ResourceKey<Level>, Set<RadarBlockEntity>> LOADED = new ConcurrentHashMap<>();

    /** Позиция в сетке соседей (по перпендикуляру взгляда, от -gx). Мастер = группа с gx=0,gy=0. Origin — мировая позиция блока gx=0,gy=0. */
    public int gx, gy;
    /**
     * Width along the perpendicular axis and height in blocks; a lone block is a 1x1 group, and
     * readGroup clamps loaded values to at least 1.
     */
    public int gw = 1, gh = 1;
    /**
     * Starts as the block's own position so key() and geoCenter() work before the first regroup or
     * readGroup.
     */
    public BlockPos origin;
    /** Группу нужно пересчитать на ближайшем тике. */
    boolean dirty = true;

    /**
     * Stays null until setOwner runs or a saved "Owner" tag is loaded; saveAdditional then skips
     * writing it.
     */
    UUID owner;
    String ownerCountry = "";

    /**
     * Starting at -100 means hostileAir() at game time 0 or later sees a gap of at least 10 ticks
     * and scans immediately.
     */
    private long lastScan = -100;
    /**
     * Replaced as a whole by scanNow, never mutated in place; empty until the first scan.
     */
    private List<Contact> contacts = List.of();
    private List<Entity> hostileAir = List.of();

    /** Бонус к радиусу от базы управления союзника поблизости (обновляется в serverTick). */
    public int bonus;
    /** Центр привязанной базы (мировая); не сериализуется -> на клиенте центр по геометрии. */
    private Vec3 linkCenter;

    public RadarBlockEntity(BlockPos pos, BlockState state) {
        // origin + gw/gh + bonus синкаются на клиент через getUpdateTag
        super(Reg.RADAR_BE.get(), pos, state);
        this.origin = pos;
    }

    /**
     * For example, a 3x2 group gives 6.
     */
    public int groupSize() { return gw * gh; }
    /** Клиенту берём радиус из серверного конфига, который он получил по синку (иначе на выделенном сервере
     *  клиент рисовал бы радиус по дефолтному AA_RANGE, не совпадающий с фактическим на сервере). */
    public float radius() {
        double aa = level != null && level.isClientSide ? SettingsSync.client("aa.range", RadarConfig.aaRange()) : RadarConfig.aaRange();
        // Per-block range times group size plus bonus, capped at aa; for example, with perBlock
        // 10, a 3x2 group and bonus 20 gives 80 before the cap.
        return (float) Math.min(RadarConfig.perBlock() * groupSize() + bonus, aa);
    }

    public boolean isMaster() { return gx == 0 && gy == 0; }

    /** Уникальный ключ: origin группы. */
    public long key() { return origin.asLong(); }

    /**
     * setChanged makes the new owner part of the next save.
     */
    void setOwner(ServerPlayer p) { owner = p.getUUID(); ownerCountry = Countries.of(p); setChanged(); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("Country", ownerCountry);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        if (tag.hasUUID("Owner")) owner = tag.getUUID("Owner");
        ownerCountry = tag.getString("Country");
        dirty = true; // соседей ещё нет при загрузке чанка
        // saveAdditional never writes "gw", so this branch runs only for tags that carry the
        // update-tag fields.
        if (tag.contains("gw")) readGroup(tag); // origin для пер-тикового расчёта длины (сервер); на клиенте перезапишет getUpdateTag
    }

    private void readGroup(CompoundTag tag) {
        gx = tag.getInt("gx"); gy = tag.getInt("gy");
        // A missing key reads as 0, and the clamp keeps groupSize() from becoming 0.
        gw = Math.max(1, tag.getInt("gw")); gh = Math.max(1, tag.getInt("gh"));
        origin = BlockPos.of(tag.getLong("origin"));
        bonus = tag.getInt("bonus");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Only group geometry and bonus are added; owner and country are not sent to clients.
        CompoundTag tag = super.getUpdateTag(lookup);
        tag.putInt("gx", gx); tag.putInt("gy", gy); tag.putInt("gw", gw); tag.putInt("gh", gh);
        tag.putLong("origin", origin.asLong());
        tag.putInt("bonus", bonus);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider lookup) { readGroup(tag); }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server copies are registered, so masters() never returns client-side entities.
        if (level != null && !level.isClientSide)
            LOADED.computeIfAbsent(level.dimension(), d -> ConcurrentHashMap.newKeySet()).add(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && !level.isClientSide) {
            Set<RadarBlockEntity> s = LOADED.get(level.dimension());
            // The set is absent if no radar has ever loaded in this dimension.
            if (s != null) s.remove(this);
        }
    }

    /** Только мастер-блоки (originы групп). */
    public static List<RadarBlockEntity> masters(ServerLevel level) {
        Set<RadarBlockEntity> s = LOADED.get(level.dimension());
        List<RadarBlockEntity> out = new ArrayList<>();
        // Returns a fresh list, so callers can modify it without touching the shared set.
        if (s != null) for (RadarBlockEntity r : s) if (!r.isRemoved() && r.isMaster()) out.add(r);
        return out;
    }

    /** Пересобирает связную группу блоков (по перпендикуляру взгляда и вверх-вниз) вокруг себя. */
    private void regroup() {
        // Cleared first, so an early return (wrong block or null level) does not retry on every
        // tick.
        dirty = false;
        BlockState st0 = getBlockState();
        if (!(st0.getBlock() instanceof RadarBlock) || level == null) return;
        Direction facing = st0.getValue(RadarBlock.FACING);
        // A horizontal axis perpendicular to facing; facing north gives west.
        Direction a = facing.getCounterClockWise(); // перпендикуляр взгляда в плоскости
        Set<BlockPos> grp = new HashSet<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        q.add(worldPosition); grp.add(worldPosition);
        // Expansion stops once the set exceeds 26. The inner loop can still push it to at most 30,
        // which is enough to tell that the group is over the 25-block limit.
        while (!q.isEmpty() && grp.size() <= 26) {
            BlockPos p = q.poll();
            for (Direction d : new Direction[]{a, a.getOpposite(), Direction.UP, Direction.DOWN}) {
                BlockPos n = p.relative(d);
                BlockState ns = level.getBlockState(n);
                // grp.add is false for positions already seen, so each block is queued at most
                // once; only radar blocks with the same facing join.
                if (ns.getBlock() instanceof RadarBlock && ns.getValue(RadarBlock.FACING) == facing && grp.add(n)) q.add(n);
            }
        }
        // Сохраняем сетку только если блоков ≤ 25 и они образуют сплошной прямоугольник lenXheight.
        // Иначе (>25 блоков или бессвязное размещение) — каждый блок самостоятельный радар.
        int minA = Integer.MAX_VALUE, maxA = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (BlockPos p : grp) {
            // Projection onto the axis a; all members share one vertical plane because the search
            // moves only along a and up or down.
            int av = projection(p, a);
            minA = Math.min(minA, av); maxA = Math.max(maxA, av);
            minY = Math.min(minY, p.getY()); maxY = Math.max(maxY, p.getY());
        }
        int lenA = maxA - minA + 1, lenY = maxY - minY + 1;
        int gx, gy, gw, gh; BlockPos origin;
        // In a single plane, a set is a full rectangle exactly when its count equals its
        // bounding-box area. For example, an L of 3 blocks has a 2x2 box of area 4, so each of
        // those blocks stands alone.
        if (grp.size() <= RadarApi.MAX_GROUP && grp.size() == lenA * lenY) {
            // Example: projection 5, minA 3, y 64, minY 63 gives gx=2, gy=1, so origin is 2 steps
            // against a and 1 block down.
            gx = projection(worldPosition, a) - minA; gy = worldPosition.getY() - minY;
            gw = lenA; gh = lenY;
            origin = worldPosition.relative(a.getOpposite(), gx).below(gy);
        } else {
            gx = 0; gy = 0; gw = 1; gh = 1; origin = worldPosition; // каждый сам за себя
        }
        // Saving and resyncing happen only on a change, so a periodic regroup of a stable group
        // sends no packet.
        if (gx != this.gx || gy != this.gy || gw != this.gw || gh != this.gh || !origin.equals(this.origin)) {
            this.gx = gx; this.gy = gy; this.gw = gw; this.gh = gh; this.origin = origin;
            setChanged(); level.sendBlockUpdated(worldPosition, st0, st0, Block.UPDATE_ALL);
        }
    }

    /**
     * Dot product of x and z with the unit step of a: for a east this is x, for a north it is -z,
     * and one step along a adds 1.
     */
    private static int projection(BlockPos p, Direction a) { return p.getX() * a.getStepX() + p.getZ() * a.getStepZ(); }

    /** Центр привязанной базы, а если не привязан — центр сетки. */
    public Vec3 center() { return linkCenter != null ? linkCenter : geoCenter(); }

    /** Привязка к базе: ближайшая дружественная станция в радиусе < 40 блоков (бонус даётся только с базы).
     *    При появлении/удалении базы рядом радар автоматически подтягивает/теряет бонус. */
    private void relink(ServerLevel level) {
        // Starting at 40*40 admits only stations strictly closer than 40 blocks; squared distances
        // avoid square roots.
        Vec3 mine = geoCenter(); RadarStationBE best = null; double bd = 40 * 40;
        for (RadarStationBE s : RadarStationBE.all(level)) {
            if (!s.friendlyTo(owner, ownerCountry)) continue;
            double d = s.center().distanceToSqr(mine);
            if (d < bd) { bd = d; best = s; }
        }
        // The bonus is the station's radius truncated to int. With no station it drops to 0, and
        // linkCenter clears so center() falls back to geoCenter().
        int b = best == null ? 0 : (int) best.radius();
        linkCenter = best == null ? null : best.center();
        // linkCenter updates on every call, but only a bonus change is saved and synced, because
        // linkCenter is never sent to clients.
        if (b != bonus) {
            bonus = b; setChanged();
            BlockState st = getBlockState(); level.sendBlockUpdated(worldPosition, st, st, Block.UPDATE_ALL);
        }
    }

    public Vec3 geoCenter() {
        // Built from origin, so every block of a group yields the same group center.
        Direction a = getBlockState().getValue(RadarBlock.FACING).getCounterClockWise();
        // центр ряда блоков по длине = origin + (gw-1)/2 вдоль a; по высоте — origin.y + (gh-1)/2 вверх.
        double x = origin.getX() + 0.5 + a.getStepX() * (gw - 1) / 2.0;
        double z = origin.getZ() + 0.5 + a.getStepZ() * (gw - 1) / 2.0;
        double y = origin.getY() + 0.5 + (gh - 1) / 2.0;
        return new Vec3(x, y, z);
    }

    /** Серверный тик: пересборка при необходимости, привязка к базе; мастер сканирует и шлёт контакты. */
    void serverTick() {
        if (!(level instanceof ServerLevel sl)) return;
        // пересборка группы, если помечена, и редко — контрольно (кап поиска 26 блоков, так что дёшево)
        if (dirty || (sl.getGameTime() + worldPosition.hashCode()) % 200 == 0) regroup();
        // Runs on every block, not just masters, so bonus and linkCenter stay current group-wide.
        if ((sl.getGameTime() + worldPosition.hashCode()) % 40 == 0) relink(sl);
        // Only the master scans, giving one scan per group.
        if (!isMaster()) return;
        if ((sl.getGameTime() + worldPosition.hashCode()) % 10 != 0) return;
        Vec3 c = geoCenter();
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer p : sl.players()) if (p.distanceToSqr(c) < 80 * 80) near.add(p);
        // With nobody near, no scan runs; contacts may go stale, and hostileAir() rescans on
        // demand.
        if (near.isEmpty()) return;
        scanNow(sl);
        // Each player gets a packet built for them, with key() identifying the group.
        for (ServerPlayer p : near) PacketDistributor.sendToPlayer(p, Net.Contacts.to(p, key(), radius(), contacts));
    }

    private void scanNow(ServerLevel level) {
        lastScan = level.getGameTime();
        // Scans around center(), which is the linked base's center when one is linked, not the
        // block grid.
        RadarScan.Result r = RadarScan.scan(level, center(), radius(), owner, ownerCountry, true, true, null, 64);
        contacts = r.contacts();
        hostileAir = r.hostileAir();
    }

    /** Враждебные воздушные цели; пересканирует, если кэш старше 10 тиков. */
    public List<Entity> hostileAir(ServerLevel level) {
        // Example: with lastScan 100, a call at 109 returns the cache and a call at 110 rescans,
        // which also refreshes contacts.
        if (level.getGameTime() - lastScan >= 10) scanNow(level);
        return hostileAir;
    }

    public UUID owner() { return owner; }
    public String ownerCountry() { return ownerCountry; }
}
