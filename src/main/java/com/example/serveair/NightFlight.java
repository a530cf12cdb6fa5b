/*
 * Runs an aircraft's landing gear and wheel contact. The gear's motion is kept in synced entity
 * data as a start extension, start tick, target direction and revision, so both sides work out the
 * same extension from game time. Server requests pass owner and rate checks and go through
 * AirframeMechanics.command before a new snapshot is written. On each physics tick, beforeMove
 * ray-casts under every wheel to lift and damp the movement, and afterMove publishes
 * weight-on-wheels and adds up the distance rolled. The client smooths that distance and the
 * synced control inputs for rendering, and write/read persist the snapshot, distance and owner.
 */
package com.example.serveair;

import com.dralevio.aircraft.staged.AirframeMechanics;
import com.dralevio.aircraft.staged.RigMath;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class NightFlight {
  private final AircraftEntity aircraft;
  /**
   * Starts at -100 so that the first request is not throttled by the 4-tick gap check in request.
   */
  private long lastCommand = -100L;
  /**
   * Set by beforeMove and read by afterMove and prepareGroundSupport: true when at least one wheel
   * found ground and the movement is not rising faster than 0.05.
   */
  private boolean contact;
  /**
   * 1.0 while the brake input is negative, otherwise 0.0; beforeMove turns this into extra
   * horizontal damping.
   */
  private double brake;
  /**
   * Client-side eased control values, with the previous tick's copies kept for partial-tick
   * interpolation.
   */
  private float pitch, roll, yaw, pitchOld, rollOld, yawOld;
  private double distance, distanceOld;
  /**
   * Server-side running total of forward distance rolled on the wheels; serverDistanceReady marks
   * that it has been seeded, from a save or from the synced value, before anything is added to it.
   */
  private double serverDistance;
  private boolean serverDistanceReady;

  public NightFlight(AircraftEntity aircraft) { this.aircraft = aircraft; }

  /**
   * Defaults: gear targeting down from a full extension of 1 at tick 0, revision 0, input 0,
   * distance bits 0L (which decode to 0.0), and no weight on wheels.
   */
  public static void define(SynchedEntityData.Builder builder) {
    builder.define(AircraftEntity.NIGHT_DOWN, true).define(AircraftEntity.NIGHT_FROM, 1f)
        .define(AircraftEntity.NIGHT_TICK, 0L).define(AircraftEntity.NIGHT_REV, 0L)
        .define(AircraftEntity.NIGHT_INPUT, 0).define(AircraftEntity.NIGHT_DISTANCE, 0L)
        .define(AircraftEntity.NIGHT_WEIGHT, false);
  }

  /**
   * Every public entry point first checks this, so an aircraft without a NightProfiles entry
   * ignores all gear logic.
   */
  public boolean enabled() { return profile() != null; }
  public NightProfiles.Profile profile() { return NightProfiles.get(aircraft.craft().id()); }

  public AirframeMechanics.Snapshot state() {
    var data = aircraft.getEntityData();
    return new AirframeMechanics.Snapshot(1, data.get(AircraftEntity.NIGHT_REV),
        data.get(AircraftEntity.NIGHT_DOWN), data.get(AircraftEntity.NIGHT_FROM).floatValue(),
        data.get(AircraftEntity.NIGHT_TICK));
  }

  /**
   * Elapsed ticks are divided by TRAVEL_TICKS, so a full travel takes 60 ticks. Example: lowering from 0.0,
   * 30 ticks later gives 0.5; retracting from 1.0, 15 ticks later gives 0.75. Elapsed is floored
   * at 0 when the start tick lies ahead, and the result is clamped to [0, 1].
   */
  public double extension(float partialTick) {
    var currentState = state();
    double elapsed = Math.max(0.0, (aircraft.level().getGameTime() - currentState.startTick()) + (double) partialTick) / AirframeMechanics.TRAVEL_TICKS;
    return Math.max(0.0, Math.min(1.0, currentState.startExtension() + (currentState.targetDown() ? elapsed : -elapsed)));
  }

  private void set(AirframeMechanics.Snapshot state) {
    var data = aircraft.getEntityData();
    data.set(AircraftEntity.NIGHT_FROM, (float) state.startExtension());
    data.set(AircraftEntity.NIGHT_TICK, state.startTick());
    data.set(AircraftEntity.NIGHT_DOWN, state.targetDown());
    data.set(AircraftEntity.NIGHT_REV, state.revision());
  }

  /**
   * Overwrites any owner already stored; nothing happens when there is no profile or no player.
   */
  public void bindOwner(Player player) {
    if (enabled() && player != null) {
      aircraft.getPersistentData().putUUID("night_owner", player.getUUID());
    }
  }

  /**
   * The player must be the first passenger and must be riding this aircraft, and the gear must be
   * enabled with the aircraft not crashing. After that, control is allowed when no owner is
   * recorded, when the player is the owner, or when the player has permission level 2.
   */
  public boolean authorized(ServerPlayer player) {
    if (aircraft.getFirstPassenger() != player || player.getVehicle() != aircraft
        || !enabled() || aircraft.crashing()) {
      return false;
    }
    var tag = aircraft.getPersistentData();
    return !tag.hasUUID("night_owner")
        || tag.getUUID("night_owner").equals(player.getUUID())
        || player.hasPermissions(2);
  }

  public void request(ServerPlayer player, boolean down, long revision) {
    if (!authorized(player)) {
      player.displayClientMessage(Component.literal("Управлять шасси может пилот-владелец."), true);
      return;
    }
    long now = aircraft.level().getGameTime();
    // lastCommand is updated even when the command is then rejected, so any request within 4 ticks
    // of the previous one is dropped silently.
    if (now - lastCommand < 4L) {
      return;
    }
    lastCommand = now;
    // The weight-on-wheels flag and onGround are passed so that a retract can come back as
    // GROUND_LOCK; only an ACCEPTED result writes the new snapshot.
    var command = AirframeMechanics.command(state(), down, revision, true,
        aircraft.getEntityData().get(AircraftEntity.NIGHT_WEIGHT), aircraft.onGround(), now);
    if (command.result() == AirframeMechanics.Result.ACCEPTED) {
      set(command.state());
    }
    // Every outcome is reported on the action bar; any result not listed gets the access-denied
    // text.
    String message = switch (command.result()) {
      case ACCEPTED -> down ? "Шасси: выпуск" : "Шасси: уборка";
      case GROUND_LOCK -> "Уборка шасси заблокирована: самолёт опирается на землю.";
      case STALE -> "Состояние шасси обновилось; повторите команду.";
      case ALREADY_SET -> "Шасси уже движутся в выбранное положение.";
      default -> "Нет доступа к управлению шасси.";
    };
    player.displayClientMessage(Component.literal(message), true);
  }

  public void controls(int pitchInput, int rollInput, int yawInput, int brakeInput) {
    if (!enabled()) {
      return;
    }
    brake = brakeInput < 0 ? 1.0 : 0.0;
    // Only ticks divisible by 4 write the packed inputs, so input changes on other ticks are
    // synced at the next multiple of 4.
    if (aircraft.tickCount % 4 == 0) {
      aircraft.getEntityData().set(AircraftEntity.NIGHT_INPUT,
          new AirframeMechanics.Controls(pitchInput, rollInput, yawInput).packed());
    }
  }

  public void clientTick() {
    if (!enabled()) {
      return;
    }
    pitchOld = pitch;
    rollOld = roll;
    yawOld = yaw;
    distanceOld = distance;
    var target = AirframeMechanics.Controls.unpack(aircraft.getEntityData().get(AircraftEntity.NIGHT_INPUT));
    // Each axis moves 45% of the way to the synced target per tick; with a target of 1 from 0,
    // that gives 0.45, then 0.6975.
    pitch += (target.pitch() - pitch) * 0.45;
    roll += (target.roll() - roll) * 0.45;
    yaw += (target.yaw() - yaw) * 0.45;
    double targetDistance = Double.longBitsToDouble(aircraft.getEntityData().get(AircraftEntity.NIGHT_DISTANCE));
    // A non-finite decoded distance is skipped, so the smoothed value keeps its last good number.
    if (Double.isFinite(targetDistance)) {
      distance += (targetDistance - distance) * 0.5;
    }
  }

  /**
   * Linear interpolation between the previous and current tick for each axis.
   */
  public AirframeMechanics.Controls visualControls(float partialTick) {
    return new AirframeMechanics.Controls(pitchOld + (pitch - pitchOld) * partialTick,
        rollOld + (roll - rollOld) * partialTick, yawOld + (yaw - yawOld) * partialTick);
  }

  public double visualDistance(float partialTick) {
    return distanceOld + (distance - distanceOld) * partialTick;
  }

  public void write(CompoundTag root) {
    if (!enabled()) {
      return;
    }
    // save(now) turns a gear that is still moving into a fixed extension for the time of saving.
    var saved = state().save(aircraft.level().getGameTime());
    var tag = new CompoundTag();
    tag.putLong("revision", saved.revision());
    tag.putBoolean("down", saved.targetDown());
    tag.putDouble("extension", saved.extension());
    // On the server, a seeded accumulator is saved; otherwise the synced bits are decoded.
    tag.putDouble("distance", !aircraft.level().isClientSide && serverDistanceReady
        ? serverDistance
        : Double.longBitsToDouble(aircraft.getEntityData().get(AircraftEntity.NIGHT_DISTANCE)));
    if (aircraft.getPersistentData().hasUUID("night_owner")) {
      tag.putUUID("owner", aircraft.getPersistentData().getUUID("night_owner"));
    }
    root.put("NightGear", tag);
  }

  public void read(CompoundTag root) {
    if (!enabled()) {
      return;
    }
    long now = aircraft.level().getGameTime();
    // With no saved compound, the gear starts from AirframeMechanics.initial at the current tick.
    if (!root.contains("NightGear", Tag.TAG_COMPOUND)) {
      set(AirframeMechanics.initial(now));
      return;
    }
    var tag = root.getCompound("NightGear");
    try {
      set(new AirframeMechanics.Saved(tag.getLong("revision"),
          tag.getBoolean("down"), tag.getDouble("extension")).restore(now));
    } catch (IllegalArgumentException ignored) {
      set(AirframeMechanics.initial(now));
    }
    double restoredDistance = tag.getDouble("distance");
    // A missing key reads as 0.0, and a non-finite value is replaced by 0.0; the accumulator is
    // then marked as seeded and pushed to synced data.
    serverDistance = Double.isFinite(restoredDistance) ? restoredDistance : 0.0;
    serverDistanceReady = true;
    aircraft.getEntityData().set(AircraftEntity.NIGHT_DISTANCE, Double.doubleToLongBits(serverDistance));
    if (tag.hasUUID("owner")) {
      aircraft.getPersistentData().putUUID("night_owner", tag.getUUID("owner"));
    }
  }

  private Vec3 world(AirframeMechanics.Vec point) {
    var craft = aircraft.craft();
    // Model units are scaled by scale/16, rotated by the cabin rotation, and then raised by
    // -ymin*model without rotation. Example: with scale 16, identity rotation, point y 2 and ymin
    // -1, the result is position.y + 3.
    float model = craft.scale() / 16.0f;
    var offset = new Vector3f((float) point.x() * model, (float) point.y() * model,
        (float) point.z() * model);
    aircraft.cabinRot(1.0f).transform(offset);
    return aircraft.position().add(offset.x, offset.y - craft.ymin() * model, offset.z);
  }

  public AABB bodyBox() {
    var profile = profile();
    var min = profile.bodyMin();
    var max = profile.bodyMax();
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double minZ = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    double maxZ = Double.NEGATIVE_INFINITY;
    // The bits of index pick min or max per axis (5 = binary 101 gives max x, min y, max z), so
    // all 8 corners are transformed; because of rotation, the box can be larger than the profile
    // box.
    for (int index = 0; index < 8; index++) {
      var corner = world(new AirframeMechanics.Vec(
          (index & 1) == 0 ? min.x() : max.x(),
          (index & 2) == 0 ? min.y() : max.y(),
          (index & 4) == 0 ? min.z() : max.z()));
      minX = Math.min(minX, corner.x); minY = Math.min(minY, corner.y); minZ = Math.min(minZ, corner.z);
      maxX = Math.max(maxX, corner.x); maxY = Math.max(maxY, corner.y); maxZ = Math.max(maxZ, corner.z);
    }
    return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
  }

  public void prepareGroundSupport() {
    // This only runs on the server, with the gear fully out (at least 0.999) and a vertical speed
    // no greater than 0.05. A zero-movement probe then decides onGround, and onGround is cleared
    // only when weight had been on the wheels and there is no vertical collision.
    if (!enabled() || aircraft.level().isClientSide || aircraft.crashing()
        || extension(0f) < 0.999 || aircraft.getDeltaMovement().y > 0.05) {
      return;
    }
    beforeMove(Vec3.ZERO);
    if (contact) {
      aircraft.setOnGround(true);
    } else if (aircraft.getEntityData().get(AircraftEntity.NIGHT_WEIGHT) && !aircraft.verticalCollision) {
      aircraft.setOnGround(false);
    }
  }

  public Vec3 beforeMove(Vec3 movement) {
    contact = false;
    if (!enabled() || aircraft.crashing() || extension(0f) < 0.999) {
      return movement;
    }
    var profile = profile();
    // Wheel positions come from the neutral-control transforms at full extension, so control
    // deflection does not move the contact points.
    Map<String, RigMath.Transform> transforms = profile.transforms(new AirframeMechanics.Controls(0.0, 0.0, 0.0), 1.0);
    double correction = Double.NEGATIVE_INFINITY;
    int supported = 0;
    for (var wheel : profile.wheels()) {
      var origin = world(transforms.get(wheel.node())
          .point(new AirframeMechanics.Vec(0.0, 0.0, 0.0)));
      var predicted = origin.add(movement);
      var pos = BlockPos.containing(predicted);
      if (!aircraft.level().hasChunkAt(pos)) {
        continue;
      }
      // The ray starts 0.25 above the higher of the current and predicted wheel heights and ends
      // radius+0.12 below the predicted point; only hits on the upward face of a block count.
      Vec3 top = new Vec3(predicted.x, Math.max(origin.y, predicted.y) + 0.25, predicted.z);
      Vec3 bottom = new Vec3(predicted.x, predicted.y - wheel.radius() - 0.12, predicted.z);
      BlockHitResult hit = aircraft.level().clip(new ClipContext(top, bottom,
          ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, aircraft));
      if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) {
        continue;
      }
      // delta is how far the wheel must be raised to rest on the surface. The allowed range is
      // -0.035 up to max(0.4, 0.15 - movement.y): 0.4 at rest, and 1.15 when falling at 1.0 per
      // tick.
      double delta = hit.getLocation().y + wheel.radius() - predicted.y;
      if (delta < -0.035 || delta > Math.max(0.4, -movement.y + 0.15)) {
        continue;
      }
      supported++;
      // The largest delta wins, so the wheel over the highest ground sets the lift. correction
      // stays at -infinity only when no wheel is supported, and it is not used in that case.
      correction = Math.max(correction, delta);
    }
    contact = supported > 0 && movement.y <= 0.05;
    if (!contact) {
      return movement;
    }
    // Per-tick horizontal speed is multiplied by 0.994 without the brake and by 0.874 with it.
    double horizontalDamping = 1.0 - (0.006 + brake * 0.12);
    return new Vec3(movement.x * horizontalDamping, movement.y + correction,
        movement.z * horizontalDamping);
  }

  public void afterMove(Vec3 before) {
    if (!enabled() || aircraft.level().isClientSide) {
      return;
    }
    // contact is the value beforeMove left for this tick.
    boolean wasContact = aircraft.getEntityData().get(AircraftEntity.NIGHT_WEIGHT);
    if (contact) {
      aircraft.setOnGround(true);
    } else if (wasContact && !aircraft.verticalCollision) {
      aircraft.setOnGround(false);
    }
    aircraft.getEntityData().set(AircraftEntity.NIGHT_WEIGHT, contact);
    if (contact) {
      // The displacement is projected onto the horizontal heading from yaw, so rolling backward
      // makes the distance smaller.
      double forward = aircraft.position().subtract(before)
          .dot(Vec3.directionFromRotation(0f, aircraft.getYRot()));
      if (!serverDistanceReady) {
        serverDistance = Double.longBitsToDouble(aircraft.getEntityData().get(AircraftEntity.NIGHT_DISTANCE));
        serverDistanceReady = true;
      }
      serverDistance += forward;
    }
    // Reads as (every 4th tick while in contact) or (the first tick after losing contact), so the
    // final distance is synced on liftoff.
    if (aircraft.tickCount % 4 == 0 && contact || !contact && wasContact) {
      aircraft.getEntityData().set(AircraftEntity.NIGHT_DISTANCE, Double.doubleToLongBits(serverDistance));
    }
  }
}
