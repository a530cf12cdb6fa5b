/* Stand-in for Minecraft 1.21.1's Entity (stubs/): position, motion, rotation, box, passengers, synched and saved data,
   and the water its box touches (fluid blocks of the level). */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();

    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private AABB bb;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;

    public int tickCount;
    protected boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public float fallDistance;
    public boolean noPhysics;
    public boolean blocksBuilding;
    public boolean noCulling;
    public boolean hasImpulse;
    protected boolean wasTouchingWater;
    private boolean noGravity, invisible, invulnerable, sprinting, shiftKeyDown;
    private int remainingFireTicks;
    private int airSupply = 300;
    private Component customName;
    private RemovalReason removalReason;

    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder b = new SynchedEntityData.Builder(this);
        defineSynchedData(b);
        this.entityData = b.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    // --- identity -----------------------------------------------------------------------------
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RandomSource getRandom() { return random; }
    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }
    public SynchedEntityData getEntityData() { return entityData; }
    public Set<String> getTags() { return tags; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    /**
     * The plain name here, whereas vanilla adds team formatting, a hover event and the UUID as
     * insertion text.
     */
    public Component getDisplayName() { return getName(); }
    public void setCustomName(Component name) { this.customName = name; }

    // --- position and rotation ----------------------------------------------------------------
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public double getEyeY() { return y + getEyeHeight(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 getEyePosition(float partialTick) {
        double px = xo + (x - xo) * partialTick, py = yo + (y - yo) * partialTick, pz = zo + (z - zo) * partialTick;
        return new Vec3(px, py + getEyeHeight(), pz);
    }
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public void setPos(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        this.bb = makeBoundingBox();
    }
    public void setPos(Vec3 p) { setPos(p.x, p.y, p.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot); setXRot(xRot);
        setOldPosAndRot();
    }
    /**
     * Same as moveTo here, whereas vanilla absMoveTo also wraps yaw within 360 and clamps pitch to
     * -90..90.
     */
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }

    public void setOldPosAndRot() {
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        yRotO = yRot; xRotO = xRot;
    }


    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { if (Float.isFinite(v)) yRot = v; }
    public void setXRot(float v) { if (Float.isFinite(v)) xRot = v; }
    public float getViewYRot(float partialTick) { return partialTick == 1f ? yRot : yRotO + (yRot - yRotO) * partialTick; }
    public float getViewXRot(float partialTick) { return partialTick == 1f ? xRot : xRotO + (xRot - xRotO) * partialTick; }
    /**
     * Head yaw here is the body yaw, whereas vanilla's base Entity ignores setYHeadRot and its
     * getYHeadRot returns 0.
     */
    public void setYHeadRot(float v) { setYRot(v); }
    public float getYHeadRot() { return yRot; }
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot); setXRot(xRot);
    }

    /** The block the view ray meets within the distance (a miss when none). */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }
    public Vec3 getViewVector(float partialTick) { return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick)); }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 p) { return distanceToSqr(p.x, p.y, p.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    // --- motion -----------------------------------------------------------------------------
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { this.deltaMovement = new Vec3(dx, dy, dz); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean v) { this.onGround = v; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean v) { this.noGravity = v; }
    public void resetFallDistance() { fallDistance = 0; }
    protected double getDefaultGravity() { return 0.0; }
    public final double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }
    /**
     * Always false, whereas vanilla reports whether the eyes and the entity are in water.
     */
    public boolean isUnderWater() { return false; }
    public float maxUpStep() { return 0f; }
    /** How far the fluid of the tag reaches above the bottom of the box (0 when none touches it). */
    public double getFluidHeight(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        if (level == null) return 0.0;
        AABB b = getBoundingBox();
        double h = 0.0;
        for (int bx = (int) Math.floor(b.minX); bx <= (int) Math.floor(b.maxX - 1e-7); bx++)
            for (int by = (int) Math.floor(b.minY); by <= (int) Math.floor(b.maxY - 1e-7); by++)
                for (int bz = (int) Math.floor(b.minZ); bz <= (int) Math.floor(b.maxZ - 1e-7); bz++) {
                    BlockPos p = new BlockPos(bx, by, bz);
                    net.minecraft.world.level.material.FluidState fs = level.getFluidState(p);
                    if (fs.is(fluid)) h = Math.max(h, by + fs.getHeight(level, p) - b.minY);
                }
        return h;
    }
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(yRot); }

    /** Adds the motion per axis (Y, then X, then Z), stopping an axis where the box would enter a set block's collision shape. */
    public void move(MoverType type, Vec3 motion) {
        if (noPhysics || level == null) {
            setPos(x + motion.x, y + motion.y, z + motion.z);
            return;
        }
        double mx = motion.x, my = motion.y, mz = motion.z;
        AABB box = getBoundingBox();
        double ay = clipAxis(box, 1, my);
        box = box.move(0, ay, 0);
        double ax = clipAxis(box, 0, mx);
        box = box.move(ax, 0, 0);
        double az = clipAxis(box, 2, mz);
        horizontalCollision = ax != mx || az != mz;
        verticalCollision = ay != my;
        onGround = verticalCollision && my < 0;
        setPos(x + ax, y + ay, z + az);
        BlockPos below = BlockPos.containing(x, y - 0.2, z);
        checkFallDamage(ay, onGround, level.getBlockState(below), below);
    }

    /** How far the box moves along the axis (0 x, 1 y, 2 z) toward d: in steps of at most a quarter block, up to
     *  contact with the first set block part it would enter. */
    private double clipAxis(AABB box, int axis, double d) {
        if (d == 0) return 0;
        int steps = (int) Math.ceil(Math.abs(d) / 0.25);
        double step = d / steps, done = 0;
        for (int i = 0; i < steps; i++) {
            double contact = contact(box, axis, done + step);
            if (!Double.isNaN(contact)) return contact;
            done += step;
        }
        return d;
    }

    /** Where the box, moved by d along the axis, would touch the nearest block part it enters that it did not already
     *  overlap by more than the game's collision margin (as the game lets a box move out, while a box that dips a hair
     *  into a block still rests on it); NaN when it enters none. */
    private double contact(AABB from, int axis, double d) {
        AABB b = axis == 0 ? from.move(d, 0, 0) : axis == 1 ? from.move(0, d, 0) : from.move(0, 0, d);
        AABB inner = from.inflate(-1.0E-6);
        double best = Double.NaN;
        int x0 = (int) Math.floor(b.minX + 1e-7), x1 = (int) Math.floor(b.maxX - 1e-7);
        int y0 = (int) Math.floor(b.minY + 1e-7), y1 = (int) Math.floor(b.maxY - 1e-7);
        int z0 = (int) Math.floor(b.minZ + 1e-7), z1 = (int) Math.floor(b.maxZ - 1e-7);
        net.minecraft.world.phys.shapes.CollisionContext ctx = net.minecraft.world.phys.shapes.CollisionContext.of(this);
        for (int bx = x0; bx <= x1; bx++)
            for (int by = y0; by <= y1; by++)
                for (int bz = z0; bz <= z1; bz++) {
                    BlockPos p = new BlockPos(bx, by, bz);
                    BlockState s = level.getBlockState(p);
                    if (s.isAir()) continue;
                    for (AABB part : s.getCollisionShape(level, p, ctx).toAabbs()) {
                        AABB w = part.move(bx, by, bz);
                        if (!w.intersects(b) || w.intersects(inner)) continue;
                        double at = d > 0 ? side(w, axis, false) - side(from, axis, true) : side(w, axis, true) - side(from, axis, false);
                        at = d > 0 ? Math.max(0, at) : Math.min(0, at);
                        if (Double.isNaN(best) || Math.abs(at) < Math.abs(best)) best = at;
                    }
                }
        return best;
    }

    private static double side(AABB b, int axis, boolean max) {
        return axis == 0 ? (max ? b.maxX : b.minX) : axis == 1 ? (max ? b.maxY : b.minY) : (max ? b.maxZ : b.minZ);
    }

    protected void checkFallDamage(double dy, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            // Calls causeFallDamage directly with multiplier 1, whereas vanilla goes through the
            // landed-on block's fallOn, so that a hay bale, for one, cuts the damage.
            if (fallDistance > 0) causeFallDamage(fallDistance, 1.0f, damageSources().fall());
            resetFallDistance();
        } else if (dy < 0) {
            fallDistance -= (float) dy;
        }
    }

    /**
     * Returns false without passing the fall on to passengers, which vanilla's base Entity does.
     */
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    public DamageSources damageSources() { return level.damageSources(); }

    // --- box and size ------------------------------------------------------------------------
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
        this.bb = makeBoundingBox();
    }
    protected AABB makeBoundingBox() {
        EntityDimensions d = dimensions == null ? type.getDimensions() : dimensions;
        return d.makeBoundingBox(x, y, z);
    }
    public AABB getBoundingBox() { return bb; }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; refreshDimensions(); }
    public float getPickRadius() { return 0f; }

    // --- flags ------------------------------------------------------------------------------
    public boolean isPickable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean isPushable() { return false; }
    public boolean isAttackable() { return true; }
    public boolean isSpectator() { return false; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean v) { invisible = v; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean v) { invulnerable = v; }
    /**
     * Lacks vanilla's other cases: the bypasses-invulnerability tag, fire damage on fire-immune
     * entities and fall damage on fall-immune types.
     */
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.isCreativePlayer();
    }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean v) { sprinting = v; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    /**
     * Checked live here, whereas vanilla returns the flag stored at the last tick's fluid update.
     */
    public boolean isInWater() { return getFluidHeight(net.minecraft.tags.FluidTags.WATER) > 0.0; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int t) { remainingFireTicks = t; }
    public void clearFire() { remainingFireTicks = 0; }
    public void setAirSupply(int v) { airSupply = v; }
    public int getMaxAirSupply() { return 300; }
    /**
     * A fixed 128-block radius, whereas vanilla scales 64 by the box size and the view scale.
     */
    public boolean shouldRenderAtSqrDistance(double d2) { return d2 < 64 * 64 * 4; }
    public boolean shouldRender(double camX, double camY, double camZ) { return shouldRenderAtSqrDistance(distanceToSqr(camX, camY, camZ)); }
    /**
     * Only the removal reason counts here, whereas vanilla also refuses passengers and a vehicle
     * carrying exactly one player.
     */
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }
    public boolean broadcastToPlayer(net.minecraft.server.level.ServerPlayer player) { return true; }
    protected MovementEmission getMovementEmission() { return MovementEmission.ALL; }
    public boolean isAlive() { return !isRemoved(); }

    // --- interaction and damage --------------------------------------------------------------
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Plain entities take no damage of their own; subclasses decide. */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /**
     * Plays nothing, whereas vanilla plays the sound unless the entity is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {}

    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.world.item.ItemStack stack) { return spawnAtLocation(stack, 0f); }

    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.world.item.ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) return null;
        var e = new net.minecraft.world.entity.item.ItemEntity(level, x, y + yOffset, z, stack);
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
        return e;
    }

    // --- ticking and removal -----------------------------------------------------------------
    public void tick() { baseTick(); }

    /**
     * Counts fire down without burn damage, whereas vanilla also hurts a burning entity every 20
     * ticks, pushes it with water currents, puts out fire in water and kills it below the world.
     */
    public void baseTick() {
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        yRotO = yRot; xRotO = xRot;
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
        wasTouchingWater = isInWater();
    }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        // Goes by the reason passed, not the stored one, and unmounts only for destroying reasons,
        // whereas vanilla unmounts passengers for every reason and also tells the level's entity
        // callback, which this stub lacks.
        if (reason.shouldDestroy()) {
            ejectPassengers();
            stopRiding();
        }
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    /** Host side, as the server's entity packets would: a client copy takes its server twin's position and rotation
     *  through lerpTo (over 3 client ticks where the entity interpolates), motion, flags, tick count and synched data
     *  (the old position stays the one its last client tick began at). */
    public void copyFrom(Entity from) {
        lerpTo(from.x, from.y, from.z, from.yRot, from.xRot, 3);
        deltaMovement = from.deltaMovement;
        onGround = from.onGround;
        tickCount = from.tickCount;
        noGravity = from.noGravity;
        invisible = from.invisible;
        sprinting = from.sprinting;
        shiftKeyDown = from.shiftKeyDown;
        remainingFireTicks = from.remainingFireTicks;
        customName = from.customName;
        if (pose != from.pose) setPose(from.pose);
        entityData.assignFrom(from.entityData);
    }
    public void onAddedToLevel() {}
    public void onRemovedFromLevel() {}

    // --- passengers and vehicle --------------------------------------------------------------
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }
    public LivingEntity getControllingPassenger() { return null; }

    public boolean startRiding(Entity v) { return startRiding(v, false); }

    public boolean startRiding(Entity v, boolean force) {
        if (v == this || v == vehicle) return false;
        for (Entity e = v; e != null; e = e.vehicle) if (e == this) return false;
        // There is no canRide check, so neither sneaking nor a boarding cooldown stops mounting,
        // as both do in vanilla.
        if (!force && !v.canAddPassenger(this)) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = v;
        v.addPassenger(this);
        // Places the rider at once, whereas vanilla's startRiding leaves that to the vehicle's
        // ride tick.
        v.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity v = vehicle;
            vehicle = null;
            v.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity p : List.copyOf(passengers)) p.stopRiding();
    }

    protected void addPassenger(Entity p) { passengers.add(p); }
    protected void removePassenger(Entity p) { passengers.remove(p); }
    protected boolean canAddPassenger(Entity p) { return passengers.isEmpty(); }

    public final void positionRider(Entity p) { positionRider(p, Entity::setPos); }

    protected void positionRider(Entity p, MoveFunction f) {
        if (!hasPassenger(p)) return;
        // Seats the rider at the top centre of the box, with none of the attachment points,
        // rotation or vehicle offsets that vanilla's positionRider applies.
        f.accept(p, x, y + dimensions.height(), z);
    }

    public void onPassengerTurned(Entity p) {}

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(x, bb.maxY, z);
    }

    // --- save and load -----------------------------------------------------------------------
    public boolean save(CompoundTag tag) {
        if (isPassenger() || isRemoved() && !removalReason.shouldSave()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    protected String getEncodeId() {
        var key = EntityType.getKey(type);
        return type.canSerialize() && key != null ? key.toString() : null;
    }

    /**
     * The key layout differs from vanilla, which writes Pos, Motion and Rotation lists and Tags as
     * a string list, and also saves the custom name and other flags this stub leaves out.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putDouble("PosX", x); tag.putDouble("PosY", y); tag.putDouble("PosZ", z);
        tag.putDouble("MotionX", deltaMovement.x); tag.putDouble("MotionY", deltaMovement.y); tag.putDouble("MotionZ", deltaMovement.z);
        tag.putFloat("Yaw", yRot); tag.putFloat("Pitch", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        if (!tags.isEmpty()) tag.putString("Tags", String.join(",", tags));
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        setDeltaMovement(tag.getDouble("MotionX"), tag.getDouble("MotionY"), tag.getDouble("MotionZ"));
        moveTo(tag.getDouble("PosX"), tag.getDouble("PosY"), tag.getDouble("PosZ"), tag.getFloat("Yaw"), tag.getFloat("Pitch"));
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) airSupply = tag.getShort("Air");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        noGravity = tag.getBoolean("NoGravity");
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        tags.clear();
        String t = tag.getString("Tags");
        if (!t.isEmpty()) tags.addAll(List.of(t.split(",")));
        readAdditionalSaveData(tag);
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", " + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    public enum MovementEmission {
        NONE, SOUNDS, EVENTS, ALL
    }
}
