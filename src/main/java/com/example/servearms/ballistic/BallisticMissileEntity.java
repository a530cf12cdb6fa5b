/*
 * Drives a missile entity whose position comes from a flight record rather than physics. On the
 * server each tick it finds its flight by id through BalFlights, computes position and heading
 * from elapsed ticks with SiloPath, and pushes the path parameters and the elapsed count as synced
 * data. The client rebuilds the same parameters from the synced tag, keeps its own tick clock
 * eased toward the synced count, places itself and spawns exhaust particles. Only the flight id is
 * saved, and the rest is recovered from the flight on the next server tick.
 */
package com.example.servearms.ballistic;

import com.example.servearms.FarTracked;
import com.example.servearms.FarView;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class BallisticMissileEntity extends Entity implements FarTracked {

    /**
     * PARAMS carries the whole path description so clients evaluate the same curve as the server;
     * ELAPSED is the server's elapsed tick count and is sent only now and then.
     */
    private static final EntityDataAccessor<CompoundTag> PARAMS =
            SynchedEntityData.defineId(BallisticMissileEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Integer> ELAPSED =
            SynchedEntityData.defineId(BallisticMissileEntity.class, EntityDataSerializers.INT);

    /**
     * attached becomes true once BalFlights.attach has succeeded, so attaching is tried only once
     * per entity instance.
     */
    private UUID flightId;
    private boolean attached;

    /**
     * Path fields are copied from PARAMS. Before any params arrive, total = 1 keeps elapsed /
     * total from dividing by zero, and exp holds a usable exponent.
     */
    private double sx, sy, sz, tx, ty, tz, apex, exp = 1.5;
    private int total = 1, exitTicks;
    private String country = "";
    private boolean ready;
    /**
     * clientT is the client's own elapsed-tick clock; synced stays false until the first ELAPSED
     * update, which is then taken as is.
     */
    private double clientT;
    private boolean synced;

    /**
     * With noPhysics and no gravity the entity never moves by itself, and its position is set
     * directly every tick.
     */
    public BallisticMissileEntity(EntityType<? extends BallisticMissileEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(PARAMS, new CompoundTag()).define(ELAPSED, 0);
    }

    public UUID flightId() { return flightId; }

    /**
     * Writes the synced elapsed count and params and also loads them locally, so at() gives the
     * right position at once; the exponent comes from the current BalConfig value, not from the
     * flight.
     */
    void setFlight(BalData.Fl f, int elapsed) {
        this.flightId = f.id;
        this.entityData.set(ELAPSED, elapsed);
        CompoundTag params = new CompoundTag();
        params.putUUID("id", f.id);
        params.putDouble("sx", f.sx);
        params.putDouble("sy", f.sy);
        params.putDouble("sz", f.sz);
        params.putDouble("tx", f.tx);
        params.putDouble("ty", f.ty);
        params.putDouble("tz", f.tz);
        params.putDouble("ap", f.apex);
        params.putInt("n", f.total);
        params.putInt("exitTicks", f.exitTicks);
        params.putDouble("e", BalConfig.accelExp());
        params.putString("c", f.country);
        this.entityData.set(PARAMS, params);
        this.loadParams(params);
    }

    /**
     * The default synced tag has no id, so the first empty sync is ignored and ready stays false.
     * Clamps keep total at least 1, exp at least 1, and exitTicks within 0 to total / 4; for
     * example total 100 with exitTicks 40 becomes 25.
     */
    private void loadParams(CompoundTag params) {
        if (!params.hasUUID("id")) return;
        this.flightId = params.getUUID("id");
        this.sx = params.getDouble("sx");
        this.sy = params.getDouble("sy");
        this.sz = params.getDouble("sz");
        this.tx = params.getDouble("tx");
        this.ty = params.getDouble("ty");
        this.tz = params.getDouble("tz");
        this.apex = params.getDouble("ap");
        this.total = Math.max(1, params.getInt("n"));
        this.exitTicks = Math.max(0, Math.min(total / 4, params.getInt("exitTicks")));
        this.exp = Math.max(1, params.getDouble("e"));
        this.country = params.getString("c");
        this.ready = true;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (!level().isClientSide) return;
        if (key == PARAMS) loadParams(this.entityData.get(PARAMS));
        if (key == ELAPSED) {
            double target = this.entityData.get(ELAPSED) + 1.0;
            if (!synced || Math.abs(target - clientT) > 20) clientT = target;
            else clientT += (target - clientT) * 0.3;
            synced = true;
        }
    }

    /**
     * Clamps to [0, total], so rendering past the end holds the missile at the final point.
     */
    public double clientElapsed(float pt) {
        return Math.max(0, Math.min(total, clientT + pt));
    }

    /**
     * at and dir pass progress as elapsed / total, together with the raw tick values, to SiloPath.
     */
    public double[] at(double elapsed) {
        return SiloPath.position(sx, sy, sz, tx, ty, tz, apex, elapsed / total, exp, exitTicks, total);
    }

    public double[] dir(double elapsed) {
        return SiloPath.direction(sx, sy, sz, tx, ty, tz, apex, elapsed / total, exp, exitTicks, total);
    }

    public boolean ready() { return ready; }
    public String country() { return country; }
    /**
     * Flight progress fraction, capped at 1 but not floored at 0.
     */
    public double tau(double elapsed) { return Math.min(1, elapsed / total); }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel sl) {
            serverTick(sl);
            return;
        }
        clientT += 1.0;
        if (!ready) return;
        double el = clientElapsed(0f);
        double[] p = at(el);
        double[] dir = dir(el);
        setPos(p[0], p[1], p[2]);
        // Yaw comes from the horizontal heading and pitch from the asin of the vertical component,
        // clamped to [-1, 1] so rounding cannot give NaN; 57.29578 converts radians to degrees.
        setYRot((float) (Math.atan2(-dir[0], dir[2]) * 57.29578));
        setXRot((float) (Math.asin(Math.max(-1, Math.min(1, dir[1]))) * 57.29578));
        double tau = tau(el);
        // Exhaust shows only during the first 80% of the flight and is offset backwards along the
        // heading; the extra lingering smoke appears only in the first 30%.
        if (tau < 0.8) {
            for (int i = 0; i < 2; i++)
                level().addParticle(ParticleTypes.LARGE_SMOKE,
                        p[0] - dir[0] * 2,
                        p[1] - dir[1] * 2,
                        p[2] - dir[2] * 2,
                        -dir[0] * 0.1, -dir[1] * 0.1, -dir[2] * 0.1);
            level().addParticle(ParticleTypes.FLAME,
                    p[0] - dir[0] * 1.5, p[1] - dir[1] * 1.5, p[2] - dir[2] * 1.5,
                    -dir[0] * 0.2, -dir[1] * 0.2, -dir[2] * 0.2);
            if (tau < 0.3)
                level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        p[0], p[1], p[2], 0, 0.01, 0);
        }
    }

    /**
     * The entity removes itself if it has no flight id, if attaching fails, or if the flight can
     * no longer be found, for example after a load without a "Flight" tag.
     */
    private void serverTick(ServerLevel sl) {
        if (flightId == null) {
            discard();
            return;
        }
        if (!attached) {
            if (!BalFlights.attach(this)) {
                discard();
                return;
            }
            attached = true;
        }
        BalData.Fl f = BalFlights.flight(sl.getServer(), flightId);
        if (f == null) {
            discard();
            return;
        }
        // After a reload only the id is restored, so the synced params are rebuilt here from the
        // flight record.
        if (!ready) {
            CompoundTag params = new CompoundTag();
            params.putUUID("id", f.id);
            params.putDouble("sx", f.sx);
            params.putDouble("sy", f.sy);
            params.putDouble("sz", f.sz);
            params.putDouble("tx", f.tx);
            params.putDouble("ty", f.ty);
            params.putDouble("tz", f.tz);
            params.putDouble("ap", f.apex);
            params.putInt("n", f.total);
            params.putInt("exitTicks", f.exitTicks);
            params.putDouble("e", BalConfig.accelExp());
            params.putString("c", f.country);
            this.entityData.set(PARAMS, params);
            loadParams(params);
        }
        // Elapsed time comes from BalFlights rather than tickCount, so position follows the flight
        // even across reloads or missed ticks.
        int elapsed = BalFlights.elapsed(sl.getServer(), f);
        double[] p = at(elapsed);
        double[] dir = dir(elapsed);
        setPos(p[0], p[1], p[2]);
        setYRot((float) (Math.atan2(-dir[0], dir[2]) * 57.29578));
        setXRot((float) (Math.asin(Math.max(-1, Math.min(1, dir[1]))) * 57.29578));
        // Sent on the first three ticks and on every tenth tick after that; the client's own clock
        // fills the gaps.
        if (tickCount % 10 == 0 || tickCount < 3) {
            this.entityData.set(ELAPSED, elapsed);
        }
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {}

    /**
     * The entity cannot be damaged, picked, collided with, pushed or attacked.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean isAttackable() { return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        return dist < FarView.renderSqr();
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(24);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Flight")) this.flightId = tag.getUUID("Flight");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (flightId != null) tag.putUUID("Flight", flightId);
    }
}
