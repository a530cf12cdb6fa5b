/* Stand-in for Minecraft 1.21.1's Level (stubs/): entities by id/uuid/class/box, block states and block
   entities by position in maps (air by default), game/day time, game rules, a ray clip against the set
   blocks' shapes, and explode() posting NeoForge's ExplosionEvent; rain and thunder are plain flags (set on the
   server level). No chunks, light, weather simulation or physics. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = dim("overworld");

    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected long gameTime;
    protected long dayTime;
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final ChunkSource chunkSource = new ChunkSource();
    private DamageSources damageSources;

    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** y values of the set (non-air) blocks per column, for heights. */
    private final Map<Long, NavigableSet<Integer>> columns = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    /** The level whose blocks and entities reads see: this one, or the one a client level mirrors. */
    protected Level readLevel() { return this; }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> dim(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    // ---- identity, time, rules ----

    @Override public boolean isClientSide() { return isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override public MinecraftServer getServer() { return null; }

    public RandomSource getRandom() { return random; }

    public long getGameTime() { return readLevel().gameTime; }

    public long getDayTime() { return readLevel().dayTime; }

    /** Day while the sun is up (day time 0..12999 of each 24000). */
    public boolean isDay() { return Math.floorMod(getDayTime(), 24000L) < 13000L; }

    protected boolean raining, thundering;

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return thundering; }

    public GameRules getGameRules() { return gameRules; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    public ChunkSource getChunkSource() { return chunkSource; }

    public BlockPos getSharedSpawnPos() { return new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0); }

    /**
     * Fixed at 63 for every dimension, whereas Minecraft takes it from the level's generator, so
     * the Nether reports a different value there.
     */
    public int getSeaLevel() { return 63; }

    /** No lighting: the sky is open everywhere, no block light. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) return 0;
        return isDay() ? 15 : 4;
    }

    /** Advances game and day time (the server's tick calls this). */
    protected void advanceTime() {
        gameTime++;
        dayTime++;
    }

    // ---- build height, chunks (all "loaded") ----

    public int getMinBuildHeight() { return MIN_Y; }

    public int getMaxBuildHeight() { return MIN_Y + HEIGHT; }

    public int getHeight() { return HEIGHT; }

    public boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    public boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    /**
     * Both ends of ±30000000 count as inside here; Minecraft's horizontal bound excludes 30000000
     * itself, so an x or z of exactly 30000000 is outside there.
     */
    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) <= 30000000 && Math.abs(pos.getZ()) <= 30000000;
    }

    public boolean hasChunkAt(BlockPos pos) { return true; }

    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    public boolean isLoaded(BlockPos pos) { return isInWorldBounds(pos); }

    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = readLevel().blocks.get(pos);
        return s != null ? s : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Only the piston-move bit of flags is read and recursionLeft goes unused; unlike Minecraft,
     * no neighbour or shape updates follow a change, whatever the flags ask for.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long col = columnKey(pos.getX(), pos.getZ());
        if (state.isAir()) {
            blocks.remove(pos);
            NavigableSet<Integer> ys = columns.get(col);
            if (ys != null) {
                ys.remove(pos.getY());
                if (ys.isEmpty()) columns.remove(col);
            }
        } else {
            blocks.put(pos, state);
            columns.computeIfAbsent(col, k -> new TreeSet<>()).add(pos.getY());
        }
        boolean moving = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!old.is(state.getBlock())) {
            if (!isClientSide && !moving) old.onRemove(this, pos, state, false);
            if (old.hasBlockEntity()) removeBlockEntity(pos);
        }
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null || be.getType() != null && !be.getType().isValid(state)) {
                BlockEntity created = eb.newBlockEntity(pos, state);
                if (created != null) setBlockEntity(created);
            } else {
                be.setBlockState(state);
            }
        }
        if (!isClientSide && !moving) state.onPlace(this, pos, old, false);
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (moving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    /** Removes the block; with dropBlock its drops are spawned as item entities (server side). */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && !isClientSide && this instanceof net.minecraft.server.level.ServerLevel sl) {
            BlockEntity be = getBlockEntity(pos);
            net.minecraft.world.level.storage.loot.LootParams.Builder params =
                    new net.minecraft.world.level.storage.loot.LootParams.Builder(sl)
                            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, state)
                            .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY, be)
                            .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, breaker);
            for (net.minecraft.world.item.ItemStack st : state.getDrops(params)) {
                if (st.isEmpty()) continue;
                addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(this,
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, st));
            }
        }
        // Where the state carries a fluid it is written back unchanged, which setBlock refuses as
        // no change, so the block stays; Minecraft writes the fluid's own block there. Drops here
        // are only the loot items, with no break effects or experience.
        return setBlock(pos, getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState() : state, Block.UPDATE_ALL);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = readLevel().blockEntities.get(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    public <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
        return Optional.ofNullable(type.getBlockEntity(this, pos));
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** All block entities in the level, or in the level it reads through to (a copy). */
    public List<BlockEntity> blockEntityList() { return new ArrayList<>(readLevel().blockEntities.values()); }

    /** Plain: clients are in the same process; nothing to send. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /** Redstone only as a redstone block on one of the six sides. */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) if (getBlockState(pos.relative(d)).is(Blocks.REDSTONE_BLOCK)) return true;
        return false;
    }

    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    public int getHeight(Heightmap.Types type, int x, int z) {
        NavigableSet<Integer> ys = readLevel().columns.get(columnKey(x, z));
        if (ys != null) {
            for (int y : ys.descendingSet()) {
                if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    /** Nothing set above the position in its column. */
    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()); }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    private static long columnKey(int x, int z) { return ChunkPos.asLong(x, z); }

    // ---- collisions and the ray clip ----

    /** Boxes of the set blocks' shapes (the clip's kind) that touch the area, in world coordinates. */
    private List<AABB> blockBoxes(AABB area, CollisionContext ctx) {
        List<AABB> out = new ArrayList<>();
        int x0 = (int) Math.floor(area.minX) - 1, x1 = (int) Math.floor(area.maxX) + 1;
        int y0 = (int) Math.floor(area.minY) - 1, y1 = (int) Math.floor(area.maxY) + 1;
        int z0 = (int) Math.floor(area.minZ) - 1, z1 = (int) Math.floor(area.maxZ) + 1;
        long cells = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        if (cells > readLevel().blocks.size()) {
            for (Map.Entry<BlockPos, BlockState> e : readLevel().blocks.entrySet()) {
                BlockPos p = e.getKey();
                if (p.getX() < x0 || p.getX() > x1 || p.getY() < y0 || p.getY() > y1 || p.getZ() < z0 || p.getZ() > z1) continue;
                addBoxes(out, e.getValue().getCollisionShape(this, p, ctx), p, area);
            }
        } else {
            for (int x = x0; x <= x1; x++)
                for (int y = y0; y <= y1; y++)
                    for (int z = z0; z <= z1; z++) {
                        BlockPos p = new BlockPos(x, y, z);
                        BlockState s = readLevel().blocks.get(p);
                        if (s != null) addBoxes(out, s.getCollisionShape(this, p, ctx), p, area);
                    }
        }
        return out;
    }

    private static void addBoxes(List<AABB> out, VoxelShape shape, BlockPos p, AABB area) {
        for (AABB b : shape.toAabbs()) {
            AABB w = b.move(p.getX(), p.getY(), p.getZ());
            if (w.intersects(area)) out.add(w);
        }
    }

    /** True when no set block's collision shape and no solid entity overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        // Minecraft also treats the world border as a wall for a given entity; the border is not
        // consulted here.
        if (!blockBoxes(box, entity == null ? CollisionContext.empty() : CollisionContext.of(entity)).isEmpty()) return false;
        for (Entity e : entityList()) {
            if (e == entity || e.isRemoved() || !e.canBeCollidedWith()) continue;
            if (entity != null && (e.getVehicle() == entity || entity.getVehicle() == e)) continue;
            if (e.getBoundingBox().intersects(box)) return false;
        }
        return true;
    }

    public boolean noCollision(AABB box) { return noCollision(null, box); }

    /** True when the state's collision shape at pos overlaps no living entity except the context's one. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext ctx) {
        // Every live, non-spectator entity other than the context's own blocks here, dropped items
        // included; Minecraft passes no entity to skip and counts only entities that block
        // building, so items never obstruct there.
        VoxelShape shape = state.getCollisionShape(this, pos, ctx);
        if (shape.isEmpty()) return true;
        Entity self = ctx.getEntity();
        for (Entity e : entityList()) {
            if (e == self || e.isRemoved() || e.isSpectator()) continue;
            for (AABB b : shape.toAabbs()) {
                if (b.move(pos.getX(), pos.getY(), pos.getZ()).intersects(e.getBoundingBox())) return false;
            }
        }
        return true;
    }

    /** Ray from ctx.getFrom() to ctx.getTo() against the set blocks' shapes (and fluids when asked). */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom();
        Vec3 to = ctx.getTo();
        BlockHitResult best = null;
        double bestD = Double.MAX_VALUE;
        if (!readLevel().blocks.isEmpty() && !from.equals(to)) {
            double len = Math.abs(to.x - from.x) + Math.abs(to.y - from.y) + Math.abs(to.z - from.z);
            Iterable<BlockPos> cells = len + 3 > readLevel().blocks.size() ? new ArrayList<>(readLevel().blocks.keySet()) : rayCells(from, to);
            for (BlockPos p : cells) {
                BlockState s = readLevel().blocks.get(p);
                if (s == null) continue;
                List<AABB> boxes = new ArrayList<>(ctx.getBlockShape(s, this, p).toAabbs());
                FluidState fs = s.getFluidState();
                if (ctx.hitsFluid(fs)) boxes.add(new AABB(0, 0, 0, 1, fs.getHeight(this, p), 1));
                for (AABB b : boxes) {
                    AABB w = b.move(p.getX(), p.getY(), p.getZ());
                    Vec3 at;
                    boolean inside = w.contains(from);
                    if (inside) {
                        at = from;
                    } else {
                        Optional<Vec3> o = w.clip(from, to);
                        if (o.isEmpty()) continue;
                        at = o.get();
                    }
                    double d = at.distanceToSqr(from);
                    if (d < bestD) {
                        bestD = d;
                        Direction face = inside ? nearest(from.x - to.x, from.y - to.y, from.z - to.z) : face(w, at, from, to);
                        best = new BlockHitResult(at, face, p, inside);
                    }
                }
            }
        }
        if (best != null) return best;
        return BlockHitResult.miss(to, nearest(from.x - to.x, from.y - to.y, from.z - to.z), BlockPos.containing(to.x, to.y, to.z));
    }

    /** Cells a ray passes through, in order (3D DDA). */
    private static List<BlockPos> rayCells(Vec3 from, Vec3 to) {
        List<BlockPos> out = new ArrayList<>();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int ex = (int) Math.floor(to.x), ey = (int) Math.floor(to.y), ez = (int) Math.floor(to.z);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tmx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? (x + 1 - from.x) : (from.x - x)) * tdx;
        double tmy = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? (y + 1 - from.y) : (from.y - y)) * tdy;
        double tmz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? (z + 1 - from.z) : (from.z - z)) * tdz;
        int guard = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z) + 2;
        out.add(new BlockPos(x, y, z));
        for (int i = 0; i < guard && !(x == ex && y == ey && z == ez); i++) {
            if (tmx <= tmy && tmx <= tmz) { x += sx; tmx += tdx; }
            else if (tmy <= tmz) { y += sy; tmy += tdy; }
            else { z += sz; tmz += tdz; }
            out.add(new BlockPos(x, y, z));
        }
        return out;
    }

    private static Direction face(AABB b, Vec3 at, Vec3 from, Vec3 to) {
        double e = 1.0E-7;
        if (Math.abs(at.x - b.minX) < e && to.x > from.x) return Direction.WEST;
        if (Math.abs(at.x - b.maxX) < e && to.x < from.x) return Direction.EAST;
        if (Math.abs(at.y - b.minY) < e && to.y > from.y) return Direction.DOWN;
        if (Math.abs(at.y - b.maxY) < e && to.y < from.y) return Direction.UP;
        if (Math.abs(at.z - b.minZ) < e && to.z > from.z) return Direction.NORTH;
        if (Math.abs(at.z - b.maxZ) < e && to.z < from.z) return Direction.SOUTH;
        return nearest(from.x - to.x, from.y - to.y, from.z - to.z);
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ay >= ax && ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ---- entities ----

    /** Adds the entity unless EntityJoinLevelEvent is cancelled. */
    public boolean addFreshEntity(Entity entity) {
        // Duplicates are caught by id only; an entity with a UUID already present replaces the
        // earlier one in the UUID map, where Minecraft's server level refuses it.
        if (entity == null || entity.isRemoved() || entitiesById.containsKey(entity.getId())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        if (entity.level() != this) entity.setLevel(this);
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Takes the entity out of the level (it keeps its removal reason), posting EntityLeaveLevelEvent. */
    protected void removeEntityFromLevel(Entity entity) {
        if (entitiesById.remove(entity.getId()) == null) return;
        entitiesByUuid.remove(entity.getUUID(), entity);
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        entity.onRemovedFromLevel();
    }

    /** Drops entities whose removal was asked for (removed ones are already invisible to lookups). */
    protected void sweepRemovedEntities() {
        for (Entity e : new ArrayList<>(entitiesById.values())) {
            if (e.isRemoved()) removeEntityFromLevel(e);
        }
    }

    /** Live entities in insertion order (a copy). */
    public List<Entity> entityList() {
        List<Entity> out = new ArrayList<>(readLevel().entitiesById.size());
        for (Entity e : readLevel().entitiesById.values()) if (!e.isRemoved()) out.add(e);
        return out;
    }

    public Entity getEntity(int id) {
        Entity e = readLevel().entitiesById.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    public Entity getEntity(UUID uuid) {
        Entity e = readLevel().entitiesByUuid.get(uuid);
        return e == null || e.isRemoved() ? null : e;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entityList()) {
            if (e != except && e.getBoundingBox().intersects(box) && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> !e.isSpectator()); }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entityList()) {
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && (filter == null || filter.test(t))) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(clazz), box, filter);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) {
        return getEntitiesOfClass(clazz, box, e -> !e.isSpectator());
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, true);
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean ignoreSpectators) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            // The flag here only skips spectators, and false lets them in; in Minecraft spectators
            // are always left out and the flag also skips creative players.
            if (ignoreSpectators && p.isSpectator()) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** Ticks an entity that rides nothing, posting EntityTickEvent.Pre/Post, then its passengers. */
    public void tickNonPassenger(Entity e) {
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) {
            e.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        }
        for (Entity p : e.getPassengers()) tickPassenger(e, p);
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        // A passenger that is removed or now rides something else is just skipped here;
        // Minecraft's server level makes it stop riding.
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            return;
        }
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(passenger)).isCanceled()) {
            passenger.rideTick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(passenger));
        }
        for (Entity p : passenger.getPassengers()) tickPassenger(passenger, p);
    }

    // ---- scheduled block ticks (run by ServerLevel.tick) ----

    public record ScheduledTick(BlockPos pos, Block block, long time) {}

    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();

    /** The block's tick(...) runs after delay game ticks (on the server). */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Each call adds an entry, even for a position and block already scheduled; Minecraft
        // keeps at most one pending tick per position and block.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    /** Removes and returns the scheduled ticks that are due now. */
    protected List<ScheduledTick> takeDueTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        for (java.util.Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext();) {
            ScheduledTick t = it.next();
            if (t.time() <= gameTime) {
                due.add(t);
                it.remove();
            }
        }
        return due;
    }

    // ---- explosions ----

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction, null, null, null);
    }

    /** Posts ExplosionEvent.Start (cancellable), gathers the blocks and entities in reach, posts
     *  ExplosionEvent.Detonate, then damages the entities left and removes the blocks left. */
    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calc,
                             double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction,
                             ParticleOptions smallParticles, ParticleOptions largeParticles, Holder<SoundEvent> sound) {
        // BLOCK, MOB and TNT all destroy here, reading no game rule; in Minecraft MOB keeps blocks
        // when mobGriefing is off and the decay rules decide how blown blocks drop.
        Explosion.BlockInteraction bi = interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP
                : interaction == ExplosionInteraction.TRIGGER ? Explosion.BlockInteraction.TRIGGER_BLOCK
                : Explosion.BlockInteraction.DESTROY;
        Explosion ex = new Explosion(this, source, x, y, z, radius, fire, bi, List.of());
        ex.setDamageSource(damageSource != null ? damageSource : damageSources().explosion(source, ex.getIndirectSourceEntity()));
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(this, ex)).isCanceled()) return ex;
        if (bi == Explosion.BlockInteraction.DESTROY) {
            ExplosionDamageCalculator c = calc != null ? calc : new ExplosionDamageCalculator();
            int r = (int) Math.ceil(radius);
            AABB area = new AABB(x - r, y - r, z - r, x + r, y + r, z + r);
            for (BlockPos p : new ArrayList<>(blocks.keySet())) {
                if (!area.contains(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5)) continue;
                double d = Math.sqrt((p.getX() + 0.5 - x) * (p.getX() + 0.5 - x) + (p.getY() + 0.5 - y) * (p.getY() + 0.5 - y) + (p.getZ() + 0.5 - z) * (p.getZ() + 0.5 - z));
                if (d > radius) continue;
                // One power per block from its distance replaces Minecraft's rays, whose power
                // falls with each resistant block crossed, so blocks behind others get no shelter
                // here.
                float power = (float) (radius * (1.0 - d / radius) * 1.3);
                if (c.shouldBlockExplode(ex, this, p, getBlockState(p), power)) ex.getToBlow().add(p);
            }
        }
        double reach = radius * 2.0;
        List<Entity> hit = getEntities(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach),
                e -> !e.isSpectator());
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, ex, hit));
        for (Entity e : hit) {
            double d = Math.sqrt(e.distanceToSqr(x, y, z)) / reach;
            if (d > 1.0) continue;
            double impact = 1.0 - d;
            // Minecraft also scales impact by how much of the entity the blast can see, so walls
            // give no cover here. Example: radius 4 gives reach 8; at 2 blocks d is 0.25, impact
            // 0.75, damage (0.5625 + 0.75) / 2 × 7 × 8 + 1 = 37.75.
            float dmg = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
            e.hurt(ex.getDamageSource(), dmg);
            Vec3 push = e.position().subtract(x, y, z);
            if (push.lengthSqr() > 1.0E-8) e.setDeltaMovement(e.getDeltaMovement().add(push.normalize().scale(impact)));
        }
        // Blown blocks never drop items, a fiery blast lights nothing and TRIGGER sets off no
        // blocks here, unlike Minecraft, where blown blocks can drop their loot, fire is placed
        // and triggered blocks react.
        for (BlockPos p : ex.getToBlow()) destroyBlock(p, false, source);
        return ex;
    }

    // ---- sounds and particles: accepted and dropped ----

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player except, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}
}
