/*
 * Declares the mod's network payloads and registers their handlers. Each payload pairs a
 * serveradar type id with a codec built from a TnCodecs channel, which carries a byte limit and a
 * default instance. register first initialises TnNetLimits. It then routes client-bound payloads
 * to ClientRadar or SettingsSync. Server-bound payloads go to gameplay code only when the sender
 * is a ServerPlayer that ServerActionGate allows. Contact lists can travel as keyed delta frames:
 * the server diffs per player and stream key, and the client keeps one Receiver per key in RCV to
 * rebuild the full list.
 */
package com.example.serveradar;

import com.example.servearms.ServerActionGate;
import com.example.servearms.TnNetLimits;
import com.dralevio.tnnet.codec.Lists;
import com.dralevio.tnnet.codec.Mc;
import com.dralevio.tnnet.codec.TnChannel;
import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnCodecs;
import com.dralevio.tnnet.codec.TnReject;
import com.dralevio.tnnet.delta.KeyedDelta;
import com.dralevio.tnnet.proto.TnDeltaConfig;
import com.dralevio.tnnet.proto.TnGuardedRegistrar;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Subscribing on the MOD bus is what delivers RegisterPayloadHandlersEvent to register.
 */
@EventBusSubscriber(modid = "serveradar", bus = EventBusSubscriber.Bus.MOD)
public final class Net {
    private Net() {}

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        // Every id is placed in the serveradar namespace, e.g. "contacts" becomes
        // serveradar:contacts.
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("serveradar", path));
    }

    // ---- contacts: tracked air contacts, relative to the radar ---------------------------------

    /** {@code contacts}. Rows may be delta-coded with {@link KeyedDelta}: when {@code frame} is set it is written
     *  instead of the full list; decoded payloads always carry the resolved full {@code list}. */
    public record Contacts(long key, float radius, List<Contact> list, KeyedDelta.Frame<Q> frame) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Contacts> TYPE = typeOf("contacts");
        /**
         * Caps contact rows in full lists, in delta frames and in the server-side map built by
         * to().
         */
        static final int MAX = 256;
        /** Sentinel no-op for a delta frame that could not be applied: the client handler drops it without clobbering the cache. */
        static final Contacts SKIP = new Contacts(0, 0f, List.of());

        /**
         * Client-side delta receivers, one per stream key, each holding the last resolved contact
         * set so the next frame can be applied to it.
         */
        static final Map<Long, KeyedDelta.Receiver<Q>> RCV = new ConcurrentHashMap<>();
        /**
         * Unlike the other payloads, this channel is named by a literal string and has a 65536
         * limit.
         */
        public static final TnChannel<Contacts> CH = TnCodecs.channel("serveradar:contacts", 65536,
                TnCodec.of(
                (w, p) -> {
                    // Wire layout is the zigzag key, the radius as f32, then a mode byte: 1 means
                    // a delta frame follows and 0 means a full row list follows.
                    w.zigLong(p.key()).f32(p.radius());
                    if (p.frame() != null) { w.u8(1); p.frame().write(w, Q.CODEC, MAX); }
                    else {
                        w.u8(0);
                        // Writes a row count bounded by MAX and loops only over the returned n, so
                        // rows past that count are not sent.
                        int n = w.count(p.list().size(), MAX);
                        // Full-list rows are quantized through Q as well, so they decode with the
                        // same rounding as delta rows.
                        for (int i = 0; i < n; i++) Q.CODEC.write(w, Q.of(p.list().get(i)));
                    }
                },
                r -> {
                    long key = r.zigLong();
                    // Rejects radii outside 0 to 1e6.
                    float radius = r.f32(0, 1e6f);
                    int mode = r.u8();
                    List<Contact> list = new ArrayList<>();
                    if (mode == 0) {
                        // Reads a row count bounded by MAX before allocating the rows.
                        int n = r.count(MAX, 6);
                        for (int i = 0; i < n; i++) list.add(Q.CODEC.read(r).contact());
                    } else if (mode == 1) {
                        // Bounds the receiver map: past 1024 keys every stream's delta state is
                        // discarded at once, and each stream starts again from a fresh receiver.
                        if (RCV.size() > 1024) RCV.clear();
                        // Applies the frame to this key's receiver and yields the resolved full
                        // map, or null when the frame cannot be applied.
                        var full = RCV.computeIfAbsent(key, k -> new KeyedDelta.Receiver<Q>()).read(r, Q.CODEC, MAX);
                        // The client handler checks identity against SKIP, so this exact instance
                        // must be returned for the frame to be ignored.
                        if (full == null) return Contacts.SKIP;
                        for (Q q : full.values()) list.add(q.contact());
                    } else throw new TnReject("mode");
                    // Decoded payloads never carry a frame, only the resolved list.
                    return new Contacts(key, radius, list);
                }), new Contacts(0, 0, List.of()))
        .sample(new Contacts(123_456_789L, 400f, List.of(
                new Contact(42, 10.5f, 80.25f, -300f, 1.5f, -0.25f, (byte) 1, (byte) 3))));
        public static final StreamCodec<ByteBuf, Contacts> CODEC = CH.stream();

        /** Non-delta form: no frame, so the full list is sent. */
        public Contacts(long key, float radius, List<Contact> list) { this(key, radius, list, null); }

        /** Server-side factory: diff {@code list} against what {@code player} last received on this stream. */
        public static Contacts to(ServerPlayer player, long key, float radius, List<Contact> list) {
            // A LinkedHashMap keeps the list order. On a duplicate id the later contact replaces
            // the earlier value but keeps its first position, and duplicates still use up MAX
            // slots.
            var full = new LinkedHashMap<Long, Q>();
            int i = 0;
            for (Contact c : list) {
                // Stops after MAX list entries.
                if (i++ >= MAX) break;
                full.put((long) c.id(), Q.of(c));
            }
            // Delta state is kept per player and per stream name, e.g. key 7 uses
            // "serveradar:contacts:7". If next returns null, the writer falls back to sending the
            // full list, which it clips to MAX.
            var frame = TnDeltaConfig.keyed(player, "serveradar:contacts:" + key)
                    .next(full, TnDeltaConfig.ENABLED.on());
            return new Contacts(key, radius, list, frame);
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Fixed-point quantized wire form of a contact: 1/8-block positions and 0.01 velocity steps, so
     *  unchanged contacts compare equal in the delta. */
    public record Q(int id, int x, int y, int z, int vx, int vz, int cls, int flags) {
        /**
         * Six zigzag ints followed by cls and flags as unsigned bytes.
         */
        static final TnCodec<Q> CODEC = TnCodec.of(
                (w, q) -> w.zigInt(q.id).zigInt(q.x).zigInt(q.y).zigInt(q.z).zigInt(q.vx).zigInt(q.vz).u8(q.cls).u8(q.flags),
                r -> new Q(r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt(), r.u8(), r.u8()));

        private static int q(float v, float scale) {
            // NaN and infinite values encode as 0.
            if (!Float.isFinite(v)) return 0;
            // Rounds and clamps to ±1e9. For example, dx 80.25 at scale 8 gives 642, and vx -0.25
            // at scale 100 gives -25.
            return (int) Math.max(-1e9f, Math.min(1e9f, Math.round(v * scale)));
        }

        static Q of(Contact c) {
            // Masking with 0xFF maps negative bytes into the u8 range, e.g. (byte) -1 becomes 255
            // and contact() turns it back into -1.
            return new Q(c.id(), q(c.dx(), 8f), q(c.dy(), 8f), q(c.dz(), 8f),
                    q(c.vx(), 100f), q(c.vz(), 100f), c.cls() & 0xFF, c.flags() & 0xFF);
        }

        Contact contact() {
            // Reverses of(): x 642 gives 80.25. Precision is lost on the way, e.g. 10.56 encodes
            // as round(84.48) = 84 and decodes as 10.5.
            return new Contact(id, x / 8f, y / 8f, z / 8f, vx / 100f, vz / 100f, (byte) cls, (byte) flags);
        }
    }

    // ---- factory ---------------------------------------------------------------------------

    /** {@code craft}: asks the server to craft {@code id}. */
    public record Craft(String id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Craft> TYPE = typeOf("craft");
        /**
         * The id is limited to 4096 characters on both write and read.
         */
        public static final StreamCodec<ByteBuf, Craft> CODEC = TnCodecs.channel(TYPE.id().toString(), 1048576,
                TnCodec.of((w, p) -> w.str(p.id, 4096), r -> new Craft(r.str(4096))), new Craft(""))
                .stream();
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Sends the turret screen to the player. It lists friendly radar stations within 200 blocks,
     * nearest first, and keeps at most six.
     */
    static void openTurret(ServerPlayer player, TurretEntity t) {
        // The cast assumes the turret is in a server level, which holds on the server path that
        // calls this.
        ServerLevel level = (ServerLevel) t.level();
        List<St> stations = new ArrayList<>();
        for (RadarStationBE s : RadarStationBE.all(level)) {
            // Skips stations that are not friendly to the player's UUID and country.
            if (!s.friendlyTo(player.getUUID(), Countries.of(player))) continue;
            // The distance is truncated to an int, so sqrt(40000.9) ≈ 200.002 becomes 200 and
            // still passes the 200 limit.
            int dist = (int) Math.sqrt(s.getBlockPos().distSqr(t.blockPosition()));
            if (dist > 200) continue;
            stations.add(new St(s.getBlockPos(), dist, s.missiles(), s.ammo()));
        }
        stations.sort(Comparator.comparingInt(St::dist));
        // Copies the first six entries so the list does not stay a view over the larger sorted
        // list.
        if (stations.size() > 6) stations = new ArrayList<>(stations.subList(0, 6));
        var u = t.unit();
        // drive is always true here, and an unlinked turret sends BlockPos.ZERO as its link.
        PacketDistributor.sendToPlayer(player, new OpenTurret(t.getId(), u.id(), u.kind().ordinal(), t.hp(), u.kind().hp,
                t.ammo(), t.missiles(), u.kind().missiles, t.mine(player), true, t.linked != null,
                t.linked == null ? BlockPos.ZERO : t.linked, stations));
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent e) {
        // TnNetLimits is initialised before any channel is registered.
        TnNetLimits.init();
        // Protocol version "1"; registration goes through TnGuardedRegistrar's wrapper.
        PayloadRegistrar r = TnGuardedRegistrar.of(e.registrar("1"));
        // Undecodable delta frames decode to the SKIP instance, and it is dropped here so the
        // client's cached contacts stay unchanged.
        r.playToClient(Contacts.TYPE, Contacts.CODEC, (p, ctx) -> { if (p != Contacts.SKIP) ClientRadar.put(p); });
        r.playToClient(SettingsSync.Payload.TYPE, SettingsSync.Payload.CODEC, (p, ctx) -> SettingsSync.onClient(p));
        r.playToClient(OpenConsole.TYPE, OpenConsole.CODEC, (p, ctx) -> ClientRadar.openConsole(p));
        r.playToClient(OpenFactory.TYPE, OpenFactory.CODEC, (p, ctx) -> ClientRadar.openFactory(p.country()));
        r.playToServer(Designate.TYPE, Designate.CODEC, (p, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp && ServerActionGate.allowed(sp)) AaConsole.designate(sp, p);
        });

        r.playToClient(OpState.TYPE, OpState.CODEC, (p, ctx) -> ClientRadar.onOpState(p));
        // Only this handler defers its work through ctx.enqueueWork, so the player check and
        // RadarOps.handle both run inside the queued task.
        r.playToServer(OpAct.TYPE, OpAct.CODEC, (p, ctx) -> { ctx.enqueueWork(() -> { if (ctx.player() instanceof ServerPlayer sp && ServerActionGate.allowed(sp)) RadarOps.handle(sp, p.index(), p.act()); }); });

        r.playToClient(OpenTurret.TYPE, OpenTurret.CODEC, (p, ctx) -> ClientRadar.openTurret(p));
        r.playToServer(TurretAct.TYPE, TurretAct.CODEC, (p, ctx) -> { if (ctx.player() instanceof ServerPlayer sp && ServerActionGate.allowed(sp)) TurretEntity.act(sp, p); });

        // Input applies only to the turret the sender is riding, not to any entity chosen by the
        // packet, and it is ignored when the sender is not riding a TurretEntity.
        r.playToServer(TurretInput.TYPE, TurretInput.CODEC, (p, ctx) -> { if (ctx.player() instanceof ServerPlayer sp && ServerActionGate.allowed(sp) && sp.getVehicle() instanceof TurretEntity t) t.setInput(sp, p.btn(), p.f(), p.s()); });

        // The requested id goes to RadarFactory.craft unchanged; the only check here is the
        // ServerActionGate check on the sender.
        r.playToServer(Craft.TYPE, Craft.CODEC, (p, ctx) -> { if (ctx.player() instanceof ServerPlayer sp && ServerActionGate.allowed(sp)) RadarFactory.craft(sp, p.id()); });
    }

    // ---- turret ----------------------------------------------------------------------------

    /** {@code open_turret}: open the control screen for a turret. */
    public record OpenTurret(int entity, String name, int kind, float hp, float maxHp, int ammo, int missiles,
            int maxMissiles, boolean mine, boolean drive, boolean linked, BlockPos link, List<St> stations) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenTurret> TYPE = typeOf("open_turret");
        /**
         * The read order must mirror the write order field by field. The name is at most 4096
         * characters and the station list is capped at 256, although openTurret sends no more than
         * six.
         */
        public static final StreamCodec<ByteBuf, OpenTurret> CODEC = TnCodecs.channel(TYPE.id().toString(), 1048576,
                TnCodec.of((w, p) -> { w.zigInt(p.entity()); w.str(p.name(), 4096); w.zigInt(p.kind()).f32(p.hp()).f32(p.maxHp()).zigInt(p.ammo()).zigInt(p.missiles()).zigInt(p.maxMissiles()); w.bool(p.mine()); w.bool(p.drive()); w.bool(p.linked()); Mc.pos(w, p.link()); Mc.list(w, p.stations(), 256, St.CODEC); },
                r -> new OpenTurret(r.zigInt(), r.str(4096), r.zigInt(), r.f32(), r.f32(), r.zigInt(), r.zigInt(), r.zigInt(), r.bool(), r.bool(), r.bool(), Mc.pos(r), Mc.list(r, 256, St.CODEC))), new OpenTurret(0, "", 0, 0, 0, 0, 0, 0, false, false, false, BlockPos.ZERO, List.of())).stream();
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A friendly radar station near the turret, with its distance and stock. */
    public record St(BlockPos pos, int dist, int missiles, int ammo) {
        /**
         * Position, then distance, missiles and ammo as zigzag ints.
         */
        static final TnCodec<St> CODEC = TnCodec.of(
                (w, s) -> { Mc.pos(w, s.pos()); w.zigInt(s.dist()).zigInt(s.missiles()).zigInt(s.ammo()); },
                r -> new St(Mc.pos(r), r.zigInt(), r.zigInt(), r.zigInt()));
    }

    /** {@code turret_act}: an action chosen on the turret screen. */
    public record TurretAct(int entity, int action, BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<TurretAct> TYPE = typeOf("turret_act");
        /**
         * Entity id and action as zigzag ints, then the block position.
         */
        public static final StreamCodec<ByteBuf, TurretAct> CODEC = TnCodecs.channel(TYPE.id().toString(), 1048576,
                TnCodec.of((w, p) -> { w.zigInt(p.entity()).zigInt(p.action()); Mc.pos(w, p.pos()); },
                r -> new TurretAct(r.zigInt(), r.zigInt(), Mc.pos(r))), new TurretAct(0, 0, BlockPos.ZERO)).stream();
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** {@code turret_input}: control input from the player riding a turret. */
    public record TurretInput(byte btn, byte f, byte s) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<TurretInput> TYPE = typeOf("turret_input");
        /**
         * Three raw bytes in button, f, s order.
         */
        public static final StreamCodec<ByteBuf, TurretInput> CODEC = TnCodecs.channel(TYPE.id().toString(), 1048576,
                TnCodec.of((w, p) -> { Mc.b(w, p.btn()); Mc.b(w, p.f()); Mc.b(w, p.s()); }, r -> new TurretInput(Mc.b(r), Mc.b(r), Mc.b(r))), new TurretInput((byte)0, (byte)0, (byte)0)).stream();
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** {@code open_console}: open the console screen for the console at {@code console}. */
    public record OpenConsole(BlockPos console, long radarKey) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenConsole> TYPE = typeOf("open_console");
        /**
         * Console position, then the radar key as a zigzag long.
         */
        public static final StreamCodec<ByteBuf, OpenConsole> CODEC = TnCodecs.channel(TYPE.id().toString(), 1048576,
                TnCodec.of((w, p) -> { Mc.pos(w, p.console()); w.zigLong(p.radarKey()); },
                r -> new OpenConsole(Mc.pos(r), r.zigLong())), new OpenConsole(BlockPos.ZERO, 0))
                .stream();
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** {@code open_factory}: open the factory screen for {@code country}. */
    public record OpenFactory(String country) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenFactory> TYPE = typeOf("open_factory");
        /**
         * The country string is limited to 4096 characters.
         */
        public static final StreamCodec<ByteBuf, OpenFactory> CODEC = TnCodecs.channel(TYPE.id().toString(), 1048576,
                TnCodec.of((w, p) -> w.str(p.country(), 4096), r -> new OpenFactory(r.str(4096))), new OpenFactory(""))
                .stream();
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Unlike contact rows, positions and velocities are sent as raw f32 without quantizing, and
     * the row carries an extra phase byte.
     */
    public record OpRow(int id, float dx, float dy, float dz, float vx, float vz,
            byte cls, byte flags, byte phase) {
        static final TnCodec<OpRow> CODEC = TnCodec.of(
                (w, p) -> { w.zigInt(p.id()).f32(p.dx()).f32(p.dy()).f32(p.dz()).f32(p.vx()).f32(p.vz()); Mc.b(w, p.cls()); Mc.b(w, p.flags()); Mc.b(w, p.phase()); },
                r -> new OpRow(r.zigInt(), r.f32(), r.f32(), r.f32(), r.f32(), r.f32(), Mc.b(r), Mc.b(r), Mc.b(r)));
    }

    /** Push: this operator's radar state and contact rows. */
    public record OpState(int status, int index, int total, BlockPos pos, int model, boolean online, boolean canToggle,
            String country, int radius, int missiles, int ammo, int operators, List<OpRow> rows,
            List<String> links) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpState> TYPE = typeOf("op_state");
        /**
         * Fields are written in declaration order. Rows are capped at 256, and links at 1024
         * strings of up to 4096 characters each.
         */
        public static final StreamCodec<ByteBuf, OpState> CODEC = TnCodecs.channel(TYPE.id().toString(), 1048576,
                TnCodec.of((w, p) -> { w.zigInt(p.status()).zigInt(p.index()).zigInt(p.total()); Mc.pos(w, p.pos()); w.zigInt(p.model()); w.bool(p.online()); w.bool(p.canToggle()); w.str(p.country(), 4096); w.zigInt(p.radius()).zigInt(p.missiles()).zigInt(p.ammo()).zigInt(p.operators()); Mc.list(w, p.rows(), 256, OpRow.CODEC); Lists.writeStrs(w, p.links(), 1024, 4096); },
                r -> new OpState(r.zigInt(), r.zigInt(), r.zigInt(), Mc.pos(r), r.zigInt(), r.bool(), r.bool(), r.str(4096), r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt(), Mc.list(r, 256, OpRow.CODEC), Lists.readStrs(r, 1024, 4096))), new OpState(0, 0, 0, BlockPos.ZERO, 0, false, false, "", 0, 0, 0, 0, List.of(), List.of()))
                .stream();
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** {@code op_act}: an operator action {@code act} on the radar at {@code index}. */
    public record OpAct(int index, int act) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpAct> TYPE = typeOf("op_act");
        /**
         * Index and act as zigzag ints.
         */
        public static final StreamCodec<ByteBuf, OpAct> CODEC = TnCodecs.channel(TYPE.id().toString(), 1048576,
                TnCodec.of((w, p) -> { w.zigInt(p.index()).zigInt(p.act()); }, r -> new OpAct(r.zigInt(), r.zigInt())), new OpAct(0, 0))
                .stream();
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** {@code designate}: the operator picked contact {@code target} at the console {@code console};
     *  {@code fire} marks a fire request. */
    public record Designate(BlockPos console, int target, boolean fire) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Designate> TYPE = typeOf("designate");
        /**
         * Console position, the target contact id as a zigzag int, then the fire flag.
         */
        public static final StreamCodec<ByteBuf, Designate> CODEC = TnCodecs.channel(TYPE.id().toString(), 1048576,
                TnCodec.of((w, p) -> { Mc.pos(w, p.console()); w.zigInt(p.target()); w.bool(p.fire()); },
                r -> new Designate(Mc.pos(r), r.zigInt(), r.bool())), new Designate(BlockPos.ZERO, 0, false)).stream();
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

}
