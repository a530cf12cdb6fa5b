/*
 * Defines the drone network packets and the server-side link from a player to the drone they are
 * viewing. openView records the link and tells the client to open the view. After that, DCtl
 * packets steer the drone, and DAct packets run land, mark, artillery, poll or close through act,
 * each answered with a DStat status. Every incoming packet is resolved through session, which
 * rejects the link if the drone is gone or now has another operator. SESSIONS is package-visible
 * so DroneSpots can clear it on server stop.
 */
package com.example.servedrone;

import com.example.servearms.Countries;
import com.example.servearty.ArtyDesignate;
import com.example.servecruise.CruiseConfig;
import com.example.servedrone.client.DroneClient;
import com.dralevio.tnnet.codec.Mc;
import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnCodecs;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Drone protocol and sessions. */
public final class DroneNet {
  private DroneNet() {}

  /**
   * Every payload id uses the "servearms" namespace, with the given path.
   */
  private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
    return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("servearms", path));
  }

  private static void str(ByteBuf b, String s) {
    ByteBufCodecs.STRING_UTF8.encode(b, s == null ? "" : s);
  }

  private static String str(ByteBuf b) {
    return ByteBufCodecs.STRING_UTF8.decode(b);
  }

  /**
   * Maps a player UUID to a drone UUID; a player holds at most one session, and a later openView
   * replaces it.
   */
  static final Map<UUID, UUID> SESSIONS = new HashMap<>();
  /**
   * Server tick of each player's last action that passed the rate limit.
   */
  private static final Map<UUID, Long> LAST_ACT = new HashMap<>();
  /**
   * Operation codes carried by DAct; any other value reaches act's default branch and only gets a
   * status reply.
   */
  public static final int CLOSE = 0;
  public static final int LAND = 1;
  public static final int MARK = 2;
  public static final int ARTY = 3;
  public static final int POLL = 4;

  /**
   * attach runs before the session is stored, so session()'s operator check passes at once. DOpen
   * carries the entity's network id rather than its UUID. An initial status with an empty message
   * follows.
   */
  static void openView(ServerPlayer p, DroneEntity d) {
    d.attach(p.getUUID());
    SESSIONS.put(p.getUUID(), d.getUUID());
    PacketDistributor.sendToPlayer(p, new DOpen(d.getId()));
    status(p, d, "");
  }

  /**
   * Returns null when there is no session, the player's level is not a ServerLevel, the drone
   * isn't found in the player's current level, the drone is dead, or its operator is now someone
   * else.
   */
  private static DroneEntity session(ServerPlayer p) {
    UUID id = SESSIONS.get(p.getUUID());
    if (id == null || !(p.level() instanceof ServerLevel level)) return null;
    if (!(level.getEntity(id) instanceof DroneEntity d) || !d.isAlive()) return null;
    return p.getUUID().equals(d.operator()) ? d : null;
  }

  /**
   * dist is the drone-to-player distance truncated to whole blocks, and alt is the drone's Y. The
   * marks count also purges expired spots as a side effect.
   */
  private static void status(ServerPlayer p, DroneEntity d, String msg) {
    PacketDistributor.sendToPlayer(p, new DStat(
        d.battery(), CruiseConfig.droneBattery(), d.state(),
        (int) d.position().distanceTo(p.position()), (int) d.getY(),
        CruiseConfig.droneRange(), DroneSpots.count(p.server, Countries.of(p)), msg));
  }

  /**
   * A session that no longer resolves is removed, so later packets from that player return early.
   */
  private static void act(ServerPlayer p, int op) {
    DroneEntity d = session(p);
    if (d == null) {
      SESSIONS.remove(p.getUUID());
      return;
    }
    long tick = p.server.getTickCount();
    // Actions other than POLL and CLOSE are dropped within 5 ticks of the last recorded one; the
    // -100 default lets a first action through. A dropped action isn't recorded. For example, LAND
    // at tick 100 followed by MARK at 103 is ignored, while MARK at 105 passes.
    if (op != POLL && op != CLOSE) {
      if (tick - LAST_ACT.getOrDefault(p.getUUID(), -100L) < 5) return;
      LAST_ACT.put(p.getUUID(), tick);
    }
    String msg = "";
    switch (op) {
      // Closing releases the drone and sends no status reply.
      case CLOSE -> {
        d.release();
        SESSIONS.remove(p.getUUID());
        return;
      }
      case LAND -> {
        d.land();
        msg = "Посадка.";
      }
      case MARK, ARTY -> msg = scan(p, d, op == ARTY);
      default -> {}
    }
    status(p, d, msg);
  }

  /**
   * Raycast from the drone camera against living entities and blocks. The point
   * goes to the country's DroneSpots (for ARTY only block points); ARTY also
   * passes it to ArtyDesignate.
   */
  private static String scan(ServerPlayer p, DroneEntity d, boolean arty) {
    // Scanning is refused while the drone is in state LANDED or CRASH.
    if (d.state() == DroneEntity.LANDED || d.state() == DroneEntity.CRASH) {
      return "Нужен полёт.";
    }
    ServerLevel level = (ServerLevel) d.level();
    Vec3 eye = d.getEyePosition();
    Vec3 dir = d.lookDir();
    // The scan uses a fixed 300-block ray that does not depend on the configured drone range.
    double range = 300;
    Vec3 to = eye.add(dir.scale(range));
    // The block ray stops at the first collision shape, ignores fluids and excludes the drone
    // itself.
    HitResult tr = level.clip(new ClipContext(
        eye, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, d));
    // The block hit distance becomes the starting best distance, so an entity behind a wall is
    // never chosen.
    double blockEnd = tr.getType() == HitResult.Type.MISS
        ? range : tr.getLocation().distanceTo(eye);
    // Candidates are living, alive, non-spectator entities inside the ray's bounding box grown by
    // 2; the drone is excluded.
    var hit = level.getEntities(d, new AABB(eye, to).inflate(2),
        e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator());
    Entity best = null;
    double bd = blockEnd;
    for (Entity e : hit) {
      // Each hitbox is grown by 0.5 before the ray test, and the nearest hit closer than
      // everything found so far wins; with a block at 80 and an entity at 40, the entity is
      // chosen.
      var c = e.getBoundingBox().inflate(0.5).clip(eye, to);
      if (c.isPresent()) {
        double dd = c.get().distanceTo(eye);
        if (dd < bd) {
          bd = dd;
          best = e;
        }
      }
    }
    Vec3 point;
    boolean entityHit = false;
    if (best != null) {
      String targetCountry = best instanceof ServerPlayer sp ? Countries.of(sp) : "";
      // A player from the scanner's own country is refused by name, and nothing is recorded.
      if (best instanceof ServerPlayer sp && targetCountry.equals(Countries.of(p))) {
        return "Свой игрок: " + sp.getName().getString();
      }
      // An entity contact uses the entity's base position, and the entityHit flag is set for any
      // living entity, not only players.
      point = best.position();
      entityHit = true;
    } else if (tr.getType() == HitResult.Type.BLOCK) {
      point = tr.getLocation();
    } else {
      return "Цель не найдена (до 300 блоков).";
    }
    String country = Countries.of(p);
    // A mark is always recorded, while an artillery scan records only block points. Entity
    // contacts get class 0 and block points class 2.
    if (!arty || !entityHit) {
      DroneSpots.add(p.server, country,
          (int) Math.floor(point.x), (int) Math.floor(point.z),
          entityHit ? 0 : 2);
    }
    // The message truncates coordinates toward zero, while the spot stores the floor, so negative
    // values can differ by one; x=-3.4 shows as -3 but is stored as -4.
    String msg = entityHit
        ? "Контакт: " + best.getName().getString() + " ("
            + (int) point.x + ", " + (int) point.z + ") на карте."
        : "Точка (" + (int) point.x + ", " + (int) point.z + ") на карте.";
    // For an artillery scan, the message comes from ArtyDesignate.mark instead.
    if (arty) {
      msg = ArtyDesignate.mark(p, point.x, point.y, point.z)
          + " " + (entityHit ? "" : "");
    }
    return msg.trim();
  }

  /** Регистрация пакетов: управление и команды от клиента; вид, статус и метки — клиенту. */
  public static void register(PayloadRegistrar r, Function<IPayloadContext, ServerPlayer> sender) {
    // Packets whose sender can't be resolved to a player are dropped.
    r.playToServer(DCtl.TYPE, DCtl.CODEC, (msg, ctx) -> {
      ServerPlayer p = sender.apply(ctx);
      if (p == null) return;
      DroneEntity d = session(p);
      // NaN or infinite values are rejected before they reach the drone. The drone's own tick is
      // passed along with the inputs.
      if (d == null || !Float.isFinite(msg.f) || !Float.isFinite(msg.s)
          || !Float.isFinite(msg.u) || !Float.isFinite(msg.yaw) || !Float.isFinite(msg.pitch)) return;
      d.control(msg.f, msg.s, msg.u, msg.yaw, msg.pitch, d.tickCount);
    });
    r.playToServer(DAct.TYPE, DAct.CODEC, (msg, ctx) -> {
      ServerPlayer p = sender.apply(ctx);
      if (p != null) act(p, msg.op);
    });
    // Client-bound packets go straight to DroneClient handlers.
    r.playToClient(DOpen.TYPE, DOpen.CODEC, (m, ctx) -> DroneClient.open(m.id));
    r.playToClient(DStat.TYPE, DStat.CODEC, (m, ctx) -> DroneClient.stat(m));
    r.playToClient(DSpots.TYPE, DSpots.CODEC,
        (m, ctx) -> DroneClient.spots(m.a));
  }

  public record DCtl(float f, float s, float u, float yaw, float pitch)
      implements CustomPacketPayload {
    public static final Type<DCtl> TYPE = typeOf("drone_ctl");
    /**
     * The five floats are written and read in the same fixed order, so changing either lambda
     * alone breaks decoding.
     */
    public static final StreamCodec<ByteBuf, DCtl> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20, TnCodec.<DCtl>of(
            (w, p) -> {
              w.f32(p.f());
              w.f32(p.s());
              w.f32(p.u());
              w.f32(p.yaw());
              w.f32(p.pitch());
            },
            r -> new DCtl(r.f32(), r.f32(), r.f32(), r.f32(), r.f32())),
        new DCtl(0f, 0f, 0f, 0f, 0f)).stream();

    @Override
    public Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }

  public record DAct(int op) implements CustomPacketPayload {
    public static final Type<DAct> TYPE = typeOf("drone_act");
    /**
     * The operation is sent as a single zigInt.
     */
    public static final StreamCodec<ByteBuf, DAct> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20, TnCodec.<DAct>of(
            (w, p) -> w.zigInt(p.op()),
            r -> new DAct(r.zigInt())),
        new DAct(0)).stream();

    @Override
    public Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }

  public record DOpen(int id) implements CustomPacketPayload {
    public static final Type<DOpen> TYPE = typeOf("drone_open");
    /**
     * Carries the entity network id that openView takes from getId.
     */
    public static final StreamCodec<ByteBuf, DOpen> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20, TnCodec.<DOpen>of(
            (w, p) -> w.zigInt(p.id()),
            r -> new DOpen(r.zigInt())),
        new DOpen(0)).stream();

    @Override
    public Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }

  public record DStat(int batt, int maxBatt, int state, int dist, int alt, int range,
      int marks, String msg) implements CustomPacketPayload {
    public static final Type<DStat> TYPE = typeOf("drone_stat");
    /**
     * Seven ints in field order, then the message; both sides pass the same 4096 limit to str.
     */
    public static final StreamCodec<ByteBuf, DStat> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20, TnCodec.<DStat>of(
            (w, p) -> {
              w.zigInt(p.batt());
              w.zigInt(p.maxBatt());
              w.zigInt(p.state());
              w.zigInt(p.dist());
              w.zigInt(p.alt());
              w.zigInt(p.range());
              w.zigInt(p.marks());
              w.str(p.msg(), 1 << 12);
            },
            r -> new DStat(r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt(),
                r.zigInt(), r.str(1 << 12))),
        new DStat(0, 0, 0, 0, 0, 0, 0, "")).stream();

    @Override
    public Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }

  /** Метки страны тройками (x, z, класс) для клиента. */
  public record DSpots(int[] a) implements CustomPacketPayload {
    public static final Type<DSpots> TYPE = typeOf("drone_spots");
    /**
     * The array is flat triples; push sends at most MAX × 3 = 72 ints, because add caps each
     * country at 24 spots.
     */
    public static final StreamCodec<ByteBuf, DSpots> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20, TnCodec.<DSpots>of(
            (w, p) -> Mc.ints(w, p.a(), 96),
            r -> new DSpots(Mc.ints(r, 96))),
        new DSpots(new int[0])).stream();

    @Override
    public Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }
}
