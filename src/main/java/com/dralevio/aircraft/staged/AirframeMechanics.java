/*
 * Models retractable landing gear and related flight-control plumbing as pure functions over
 * immutable records. A Snapshot stores where travel began and in which direction, and extension is
 * derived from the tick, so no per-tick update is needed. command changes gear direction under an
 * optimistic revision check; rig turns extension into door, leg and steering poses; and
 * encode/decode and Saved carry state across the wire and across saves. Controls are clamped,
 * quantized and packed into one int, with ControlGate limiting how often changes go out. support
 * computes wheel ground reaction only while the gear is locked down.
 */
package com.dralevio.aircraft.staged;

import java.nio.ByteBuffer;
import java.util.List;

public final class AirframeMechanics {
  /**
   * Full travel between 0 and 1 extension takes 60 ticks.
   */
  public static final int TRAVEL_TICKS = 60;

  private AirframeMechanics() {}

  public enum Result { ACCEPTED, ALREADY_SET, UNAUTHORIZED, STALE, GROUND_LOCK }

  public record Snapshot(int version, long revision, boolean targetDown,
      double startExtension, long startTick) {
    public Snapshot {
      if (version != 1 || revision < 0 || !Double.isFinite(startExtension)
          || startExtension < 0 || startExtension > 1 || startTick < 0) {
        throw new IllegalArgumentException("invalid gear snapshot");
      }
    }

    /**
     * Ticks before startTick count as zero elapsed. Example: retracting from 1.0 with startTick
     * 100 gives 0.5 at tick 130 and 0 from tick 160 on.
     */
    public double extension(long tick) {
      double elapsed = Math.max(0, tick - startTick) / (double) TRAVEL_TICKS;
      return clamp(startExtension + (targetDown ? elapsed : -elapsed), 0, 1);
    }

    /**
     * Bakes the current extension into the saved value, so restore resumes travel from there with
     * startTick reset to the restore tick.
     */
    public Saved save(long tick) {
      return new Saved(revision, targetDown, extension(tick));
    }

    public boolean lockedDown(long tick) { return targetDown && extension(tick) >= 1; }
    public boolean lockedUp(long tick) { return !targetDown && extension(tick) <= 0; }
  }

  public record Saved(long revision, boolean targetDown, double extension) {
    /**
     * Validates by building a throwaway Snapshot with tick 0, so Saved enforces the same ranges.
     */
    public Saved {
      new Snapshot(1, revision, targetDown, extension, 0);
    }
    public Snapshot restore(long tick) {
      return new Snapshot(1, revision, targetDown, extension, tick);
    }
  }

  public record CommandResult(Result result, Snapshot state) {}

  public static Snapshot initial(long tick) { return new Snapshot(1, 0, true, 1, tick); }

  /**
   * Checks run in order: authorization, revision match, no-op, then the retraction-only ground
   * lock. An accepted command starts from the current extension, so reversing mid-travel continues
   * smoothly: retracting from 1 at tick 0 and commanding down at tick 30 starts at 0.5 and locks
   * down at tick 60.
   */
  public static CommandResult command(Snapshot current, boolean requested,
      long baseRevision, boolean authorized, boolean homeCeilingBlocked,
      boolean streamingBoundaryBlocked, long tick) {
    if (!authorized) return new CommandResult(Result.UNAUTHORIZED, current);
    if (current.revision != baseRevision) return new CommandResult(Result.STALE, current);
    if (current.targetDown == requested) {
      return new CommandResult(Result.ALREADY_SET, current);
    }
    if (!requested && (homeCeilingBlocked || streamingBoundaryBlocked)) {
      return new CommandResult(Result.GROUND_LOCK, current);
    }
    if (current.revision == Long.MAX_VALUE) throw new IllegalStateException("revision exhausted");
    return new CommandResult(Result.ACCEPTED, new Snapshot(1, current.revision + 1,
        requested, current.extension(tick), tick));
  }

  public record RigPose(double doorsOpen, double legsDown, double wheelSteer) {}

  /**
   * Doors are fully open from 0.15 to 0.85 extension and closed at both ends. Legs stay up until
   * 0.15, then follow a smoothstep to fully down at 0.85; at 0.5 extension the legs read 0.5.
   * Steering is scaled by legs, so stowed wheels do not steer.
   */
  public static RigPose rig(Snapshot state, long tick, double commandedSteer) {
    double extension = state.extension(tick);
    double doors = Math.min(clamp(extension / 0.15, 0, 1),
        clamp((1 - extension) / 0.15, 0, 1));
    double legs = smooth(clamp((extension - 0.15) / 0.70, 0, 1));
    return new RigPose(doors, legs, clamp(commandedSteer, -1, 1) * legs);
  }

  public record Controls(double pitch, double roll, double yaw) {
    /**
     * Non-finite inputs are rejected before clamping, because clamp would otherwise pass NaN
     * through.
     */
    public Controls {
      if (!Double.isFinite(pitch) || !Double.isFinite(roll) || !Double.isFinite(yaw)) {
        throw new IllegalArgumentException("nonfinite controls");
      }
      pitch = clamp(pitch, -1, 1);
      roll = clamp(roll, -1, 1);
      yaw = clamp(yaw, -1, 1);
    }

    /**
     * Each axis is rounded to -127..127 and stored as one byte: pitch in bits 0-7, roll in 8-15
     * and yaw in 16-23, with the top byte zero. Example: pitch 0.5 gives 63.5, which rounds to 64
     * (0x40), and roll -1 gives -127 (0x81).
     */
    public int packed() {
      return (quant(pitch) & 0xFF) | ((quant(roll) & 0xFF) << 8)
          | ((quant(yaw) & 0xFF) << 16);
    }

    /**
     * Rejects a nonzero top byte and any -128 byte, since packed never produces either; decoded
     * values are quantized, so 0.5 comes back as 64/127, about 0.504.
     */
    public static Controls unpack(int v) {
      if ((v & 0xFF000000) != 0 || (byte) v == Byte.MIN_VALUE
          || (byte) (v >> 8) == Byte.MIN_VALUE || (byte) (v >> 16) == Byte.MIN_VALUE) {
        throw new IllegalArgumentException("invalid controls");
      }
      return new Controls((byte) v / 127.0, (byte) (v >> 8) / 127.0,
          (byte) (v >> 16) / 127.0);
    }
  }

  public record Deflections(double leftRoll, double rightRoll, double elevator,
      double rudder, double leftElevon, double rightElevon, double canard) {}

  /**
   * Elevons mix pitch and roll with clamping: pitch 0.8 and roll 0.5 give a left elevon of 1 (1.3
   * clamped) and a right elevon of 0.3.
   */
  public static Deflections surfaces(Controls c) {
    return new Deflections(c.roll, -c.roll, c.pitch, c.yaw,
        clamp(c.pitch + c.roll, -1, 1), clamp(c.pitch - c.roll, -1, 1), c.pitch);
  }

  public static final class ControlGate {
    private long lastTick = -4;
    private int lastPacked = Integer.MIN_VALUE;

    /**
     * Reports a change only when at least four ticks have passed and the packed value differs. The
     * initial fields let the first call at tick 0 or later pass, because packed never equals
     * Integer.MIN_VALUE. A change rejected inside the four-tick window is not recorded, so it is
     * reported only on a later call.
     */
    public boolean changed(long tick, Controls controls) {
      int p = controls.packed();
      if (tick - lastTick < 4 || p == lastPacked) return false;
      lastTick = tick;
      lastPacked = p;
      return true;
    }
  }

  /**
   * The 26-byte layout, big-endian by ByteBuffer default, is a version byte of 1, revision (8),
   * direction flag (1), start extension (8) and start tick (8).
   */
  public static byte[] encode(Snapshot s) {
    return ByteBuffer.allocate(26).put((byte) 1).putLong(s.revision)
        .put((byte) (s.targetDown ? 1 : 0)).putDouble(s.startExtension)
        .putLong(s.startTick).array();
  }

  public static Snapshot decode(byte[] bytes) {
    if (bytes.length != 26) throw new IllegalArgumentException("gear payload length");
    ByteBuffer b = ByteBuffer.wrap(bytes);
    int version = Byte.toUnsignedInt(b.get());
    long revision = b.getLong();
    byte targetByte = b.get();
    if (targetByte != 0 && targetByte != 1) throw new IllegalArgumentException("gear flag");
    // A version other than 1, or an out-of-range extension, revision or tick, is rejected by the
    // Snapshot constructor.
    return new Snapshot(version, revision, targetByte == 1, b.getDouble(), b.getLong());
  }

  public record Vec(double x, double y, double z) {
    public Vec { if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) throw new IllegalArgumentException("vector"); }
    public Vec add(Vec o) { return new Vec(x + o.x, y + o.y, z + o.z); }
    public Vec sub(Vec o) { return new Vec(x - o.x, y - o.y, z - o.z); }
    public Vec mul(double s) { return new Vec(x * s, y * s, z * s); }
    public double dot(Vec o) { return x * o.x + y * o.y + z * o.z; }
    public Vec cross(Vec o) { return new Vec(y * o.z - z * o.y, z * o.x - x * o.z,
      x * o.y - y * o.x); }
    public double length() { return Math.sqrt(dot(this)); }
    /**
     * Directions shorter than 1e-9 throw rather than yield a non-finite unit vector.
     */
    public Vec unit() { double l = length(); if (l < 1e-9) throw new IllegalArgumentException("zero direction"); return mul(1 / l); }
  }

  public record Wheel(Vec centerWorld, Vec armFromCenter, double radius, double travel) {
    public Wheel { if (!Double.isFinite(radius) || !Double.isFinite(travel) || radius <= 0 || travel <= 0) throw new IllegalArgumentException("wheel"); }
  }

  public record Surface(boolean loaded, boolean hit, double heightY, Vec normal) {
    public Surface { if (!Double.isFinite(heightY)) throw new IllegalArgumentException("surface"); }
  }

  public interface Probe { Surface sample(Wheel wheel); }

  public record Support(Vec velocityDelta, Vec torque, double positionLift,
      boolean weightOnWheels, double[] compression, boolean deepPenetration) {}

  /**
   * Returns zero forces unless the gear is locked down. Each wheel on a loaded hit whose normal
   * has y of at least 0.35 counts as a contact, including a gap of up to 0.015. Its impulse along
   * the normal is 0.18 per unit of penetration plus 0.22 per unit of approaching speed, capped at
   * 0.12; for example, penetration 0.1 and normal speed -0.2 give 0.018 + 0.044 = 0.062.
   * Penetration beyond travel sets the reset flag and adds up to 0.2 of lift.
   */
  public static Support support(Snapshot state, long tick, List<Wheel> wheels,
      Probe probe, Vec velocity, Vec forward, double brake) {
    double[] compression = new double[wheels.size()];
    Vec dv = new Vec(0, 0, 0);
    Vec dw = new Vec(0, 0, 0);
    double lift = 0;
    int contacts = 0;
    boolean reset = false;
    if (!state.lockedDown(tick)) {
      return new Support(dv, dw, 0, false, compression, false);
    }
    for (int i = 0; i < wheels.size(); i++) {
      Wheel wheel = wheels.get(i);
      Surface s = probe.sample(wheel);
      if (!s.loaded || !s.hit) continue;
      Vec normal = s.normal.unit();
      if (normal.y < 0.35) continue;
      double penetration = s.heightY + wheel.radius - wheel.centerWorld.y;
      if (penetration < -0.015) continue;
      contacts++;
      compression[i] = clamp(penetration / wheel.travel, 0, 1);
      reset |= penetration > wheel.travel;
      double normalSpeed = velocity.dot(normal);
      double impulse = clamp(Math.max(0, penetration) * 0.18
          - Math.min(0, normalSpeed) * 0.22, 0, 0.12);
      Vec push = normal.mul(impulse);
      dv = dv.add(push);
      dw = dw.add(wheel.armFromCenter.cross(push));
      lift = Math.max(lift, clamp(penetration - wheel.travel, 0, 0.2));
    }
    if (contacts > 0) {
      // Friction is applied once for all contacts. Forward must have a horizontal part, or unit
      // throws. Each call removes 1.5% of along-track speed plus up to 22% more at full brake
      // (0.235 in total), and 25% of sideways speed.
      Vec along = new Vec(forward.x, 0, forward.z).unit();
      Vec side = new Vec(-along.z, 0, along.x);
      double remove = clamp(0.015 + 0.22 * clamp(brake, 0, 1), 0, 1);
      dv = dv.add(along.mul(-velocity.dot(along) * remove)
          .add(side.mul(-velocity.dot(side) * 0.25)));
    }
    return new Support(dv, dw, lift, contacts > 0, compression, reset);
  }

  private static int quant(double v) {
    return (int) Math.round(v * 127);
  }

  private static double clamp(double v, double lo, double hi) {
    return Math.max(lo, Math.min(hi, v));
  }

  /**
   * Smoothstep 3t² - 2t³, flat at both ends so the legs ease in and out.
   */
  private static double smooth(double t) { return t * t * (3 - 2 * t); }
}
