/*
 * Flying-vehicle base, also the parent of the land and water hulls. On the server each tick the
 * pilot input is smoothed into pressingInterpolatedX/Y/Z, updateController turns the hull and adds
 * engine thrust, updateVelocity applies drag, gravity and (for flying hulls) lift, then the hull
 * moves; hitting a wall fast costs health. Stats come from getProperties(); the agility module
 * raises the turn rates. Input also arrives through tnnet (TnServerVehicle).
 */
package com.example.serveflight.entity;

import com.dralevio.tnnet.client.vehicle.TnServerVehicle;
import com.dralevio.tnnet.client.vehicle.TnVehicleInput;
import com.example.serveflight.item.upgrade.VehicleStat;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class AircraftEntity extends EngineVehicle implements TnServerVehicle {
    /** Current stat values of one vehicle. */
    public static final class Stats {
        private final Map<VehicleStat, Float> values = new EnumMap<>(VehicleStat.class);

        public float get(VehicleStat stat) {
            return values.getOrDefault(stat, stat.base);
        }

        void set(VehicleStat stat, float value) {
            values.put(stat, value);
        }
    }

    /** An input axis eased toward its target a third of the way each tick. */
    public static final class Smooth {
        private float value;

        void update(float target) {
            value += (target - value) * 0.33f;
        }

        public float getSmooth() {
            return value;
        }
    }

    /** True for hulls that get lift from airspeed. */
    protected final boolean flying;
    protected final Smooth pressingInterpolatedX = new Smooth();
    protected final Smooth pressingInterpolatedY = new Smooth();
    protected final Smooth pressingInterpolatedZ = new Smooth();
    private final Stats stats = new Stats();

    public AircraftEntity(EntityType<? extends AircraftEntity> type, Level level, boolean flying) {
        super(type, level);
        this.flying = flying;
    }

    public Stats getProperties() {
        float agility = hasModule(VehicleStat.MOD_AGILITY) ? 1.25f : 1f;
        stats.set(VehicleStat.YAW_SPEED, VehicleStat.YAW_SPEED.base * agility);
        stats.set(VehicleStat.PITCH_SPEED, VehicleStat.PITCH_SPEED.base * agility);
        return stats;
    }

    /** Steering is mirrored while reversing. */
    public boolean tnInvertedControls() {
        return pressingInterpolatedZ.getSmooth() < -0.1f;
    }

    public void tnOnInput(ServerPlayer player, TnVehicleInput input) {
        receivePilotInput(player, input.yaw(), input.pitch(), input.throttle());
    }

    public float tnRoll() {
        return getRoll();
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        pressingInterpolatedX.update(inputX);
        pressingInterpolatedY.update(inputY);
        pressingInterpolatedZ.update(inputZ);
        updateController();
        updateVelocity();
        Vec3 motion = getDeltaMovement();
        move(MoverType.SELF, motion);
        if (horizontalCollision) crash((float) motion.horizontalDistance());
    }

    protected void updateController() {
        if (canTurnOnEngine(getControllingPassenger())) setEngineTarget(1f);
        float turn = pressingInterpolatedX.getSmooth();
        float climb = pressingInterpolatedY.getSmooth();
        float forward = pressingInterpolatedZ.getSmooth();
        Stats p = getProperties();
        setYRot(getYRot() - p.get(VehicleStat.YAW_SPEED) * turn);
        // Climbing raises the nose (negative pitch); the hull banks into the turn.
        setXRot(Mth.clamp(getXRot() - p.get(VehicleStat.PITCH_SPEED) * climb, -60f, 60f));
        setZRot(getRoll() * 0.9f - turn * 3f);
        float thrust = getEnginePower() * p.get(VehicleStat.ENGINE_SPEED) * Math.max(0f, forward);
        Vector3f dir = getForwardDirection();
        setDeltaMovement(getDeltaMovement().add(dir.x * thrust, dir.y * thrust, dir.z * thrust));
    }

    protected void updateVelocity() {
        Vec3 v = getDeltaMovement().scale(0.96);
        // Lift grows with airspeed and at 0.4 blocks per tick carries the whole weight.
        double lift = flying ? Math.min(getGravity(), v.horizontalDistance() * getGravity() / 0.4) : 0.0;
        double y = v.y - getGravity() + lift;
        setDeltaMovement(v.x, Math.max(-2.0, y), v.z);
    }
}
