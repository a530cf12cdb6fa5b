/*
 * Defines the custom payloads exchanged between client and server for ballistics and registers
 * their handlers. LAct, WProduce and LClose travel to the server, where the sender is resolved
 * through the supplied function and the work is passed to LauncherBE or WorksBlock. LState, WState
 * and FlightsView travel to the client and are handed to BClient. Each codec is built through
 * TnCodecs.channel from a writer lambda and a reader lambda, which must visit the fields in the
 * same order with the same limits. VIEW, VIEW_DIM and MAPVIEW hold the per-player viewing sessions
 * that an LClose clears.
 */
package com.example.servearms.ballistic;

import com.example.serveadmin.AntiCheat;
import com.example.servearms.ballistic.client.BClient;
import com.dralevio.tnnet.codec.Lists;
import com.dralevio.tnnet.codec.Mc;
import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnCodecs;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Network payloads + registration for ballistics: launcher/works views, operator actions
 * (launcher actions, production) and flight telemetry.
 */
public final class BNet {

    private BNet() {
    }

    /**
     * All payload types share the servearms namespace, so each path passed here must be distinct
     * within this class.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("servearms", path));
    }

    // ---- helpers ----
    private static void str(ByteBuf b, String s) {
        // A null string is written as empty, so the matching reader returns "" rather than null.
        ByteBufCodecs.STRING_UTF8.encode(b, s == null ? "" : s);
    }

    private static String str(ByteBuf b) {
        return ByteBufCodecs.STRING_UTF8.decode(b);
    }

    // ---- payloads ----
    /** Typed view of a live flight; crosses the network inside a FlightsView list. */
    public record FV(String id, String country, int sx, int sz, int tx, int tz, int px, int py,
            int pz, int etaSec, int apex, double exp, int total, int el, boolean own,
            String warhead) {

        /**
         * Writes FV with ByteBuf's fixed-width ints and a double. read must consume the same
         * fields in the same order and width.
         */
        static void write(ByteBuf b, FV v) {
            str(b, v.id); str(b, v.country);
            b.writeInt(v.sx); b.writeInt(v.sz); b.writeInt(v.tx); b.writeInt(v.tz);
            b.writeInt(v.px); b.writeInt(v.py); b.writeInt(v.pz);
            b.writeInt(v.etaSec); b.writeInt(v.apex); b.writeDouble(v.exp); b.writeInt(v.total);
            b.writeInt(v.el);
            b.writeBoolean(v.own); str(b, v.warhead);
        }

        static FV read(ByteBuf b) {
            // Java evaluates constructor arguments left to right, so the reads run in the record's
            // field order and line up with write.
            return new FV(str(b), str(b), b.readInt(), b.readInt(), b.readInt(), b.readInt(),
                    b.readInt(), b.readInt(), b.readInt(), b.readInt(), b.readInt(), b.readDouble(),
                    b.readInt(), b.readInt(), b.readBoolean(), str(b));
        }
    }

    /** Client closed the launcher panel; carries no fields. */
    public record LClose() implements CustomPacketPayload {
        public static final Type<LClose> TYPE = typeOf("bal_close");
        public static final StreamCodec<ByteBuf, LClose> CODEC;
        static {
            // The writer emits nothing and the reader builds a fresh LClose, so the payload
            // carries only its type id, which also keys the channel.
            CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                    TnCodec.of((w, p) -> {}, r -> new LClose()), new LClose()).stream();
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Operator action against a launcher at {@code pos}, with target coordinates. */
    public record LAct(BlockPos pos, int act, int x, int z) implements CustomPacketPayload {
        public static final Type<LAct> TYPE = typeOf("bal_act");
        public static final StreamCodec<ByteBuf, LAct> CODEC;
        static {
            // act, x and z are carried as plain ints; their meaning is settled on the server by
            // AntiCheat.gate and LauncherBE.handle.
            CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                    TnCodec.of((w, v) -> { Mc.pos(w, v.pos); w.zigInt(v.act); w.zigInt(v.x); w.zigInt(v.z); },
                            r -> new LAct(Mc.pos(r), r.zigInt(), r.zigInt(), r.zigInt())),
                    new LAct(BlockPos.ZERO, 0, 0, 0)).stream();
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // Launcher panel data push.
    public record LState(BlockPos pos, boolean open, int state, int progress, int total,
            int remaining, int fault, int block, int tx, int tz, boolean hasTarget, boolean hasMissile,
            int hp, int cooldown, int check, boolean powered, boolean clear, boolean rights,
            boolean near, int minR, int maxR, int flightLeft, String country, int warhead,
            int site) implements CustomPacketPayload {
        public static final Type<LState> TYPE = typeOf("bal_state");
        public static final StreamCodec<ByteBuf, LState> CODEC;
        static {
            // The reader pulls values from the stream by position, so adding or reordering an
            // LState field means changing the writer, the reader and the default instance
            // together.
            CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                    TnCodec.of((w, v) -> {
                        Mc.pos(w, v.pos);
                        w.bool(v.open); w.zigInt(v.state); w.zigInt(v.progress); w.zigInt(v.total);
                        w.zigInt(v.remaining); w.zigInt(v.fault); w.zigInt(v.block);
                        w.zigInt(v.tx); w.zigInt(v.tz); w.bool(v.hasTarget); w.bool(v.hasMissile);
                        w.zigInt(v.hp); w.zigInt(v.cooldown); w.zigInt(v.check); w.bool(v.powered);
                        w.bool(v.clear); w.bool(v.rights); w.bool(v.near); w.zigInt(v.minR);
                        w.zigInt(v.maxR); w.zigInt(v.flightLeft);
                        // The reader passes the same 4096 bound as the writer, and every string
                        // and list call in these codecs pairs its limits the same way.
                        w.str(v.country, 4096); w.zigInt(v.warhead); w.zigInt(v.site);
                    }, r -> new LState(Mc.pos(r), r.bool(), r.zigInt(), r.zigInt(), r.zigInt(),
                            r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt(), r.bool(), r.bool(),
                            r.zigInt(), r.zigInt(), r.zigInt(), r.bool(), r.bool(), r.bool(), r.bool(),
                            r.zigInt(), r.zigInt(), r.zigInt(), r.str(4096),
                            r.zigInt(), r.zigInt())),
                    new LState(BlockPos.ZERO, false, 0, 0, 0, 0, 0, 0, 0, 0, false, false, 0, 0, 0,
                            false, false, false, false, 0, 0, 0, "", 0, 0)).stream();
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Works operator: start production of the given kind at a Works block. */
    public record WProduce(BlockPos pos, int kind) implements CustomPacketPayload {
        public static final Type<WProduce> TYPE = typeOf("bal_produce");
        public static final StreamCodec<ByteBuf, WProduce> CODEC;
        static {
            CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                    TnCodec.of((w, v) -> { Mc.pos(w, v.pos); w.zigInt(v.kind); },
                            r -> new WProduce(Mc.pos(r), r.zigInt())), new WProduce(BlockPos.ZERO, 0)).stream();
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Works panel data push: queue state + production cost lines. */
    public record WState(BlockPos pos, String country, int gate, int mUsed, int mMax, int mWaitSec,
            int lUsed, int lMax, int lWaitSec, List<String> mCost, List<String> lCost)
            implements CustomPacketPayload {
        public static final Type<WState> TYPE = typeOf("bal_works");
        public static final StreamCodec<ByteBuf, WState> CODEC;
        static {
            CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                    TnCodec.of((w, v) -> {
                        Mc.pos(w, v.pos); w.str(v.country, 4096);
                        w.zigInt(v.gate); w.zigInt(v.mUsed); w.zigInt(v.mMax); w.zigInt(v.mWaitSec);
                        w.zigInt(v.lUsed); w.zigInt(v.lMax); w.zigInt(v.lWaitSec);
                        // Each cost list is written with the same 1024 and 4096 bounds the reader
                        // uses, mCost before lCost.
                        Lists.writeStrs(w, v.mCost, 1024, 4096);
                        Lists.writeStrs(w, v.lCost, 1024, 4096);
                    }, r -> new WState(Mc.pos(r), r.str(4096), r.zigInt(), r.zigInt(),
                            r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt(),
                            Lists.readStrs(r, 1024, 4096),
                            Lists.readStrs(r, 1024, 4096))),
                    new WState(BlockPos.ZERO, "", 0, 0, 0, 0, 0, 0, 0, List.of(), List.of())).stream();
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Flight telemetry push: the viewer's flights, at most 256 rows. */
    public record FlightsView(boolean open, List<FV> flights)
            implements CustomPacketPayload {
        public static final Type<FlightsView> TYPE = typeOf("bal_flights");
        public static final StreamCodec<ByteBuf, FlightsView> CODEC;
        static {
            // TN_FV is read inside the lambdas, only when a payload is encoded or decoded, so
            // declaring it after this record causes no initialization-order problem. The list is
            // bounded at 256 entries on both sides.
            CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                    TnCodec.of((w, v) -> { w.bool(v.open); Mc.list(w, v.flights, 256, TN_FV); },
                            r -> new FlightsView(r.bool(), Mc.list(r, 256, TN_FV))),
                    new FlightsView(false, List.of())).stream();
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** tn-net FV codec — field order matches FV.write/read. */
    private static final TnCodec<FV> TN_FV = TnCodec.of(
            (w, v) -> {
                // FV.write uses ByteBuf's own writes, while this codec goes through the tn-net
                // writer, and FlightsView uses this one. A field added to FV must therefore be
                // added here as well as in write and read.
                w.str(v.id, 4096);
                w.str(v.country, 4096);
                w.zigInt(v.sx); w.zigInt(v.sz); w.zigInt(v.tx); w.zigInt(v.tz);
                w.zigInt(v.px); w.zigInt(v.py); w.zigInt(v.pz);
                w.zigInt(v.etaSec); w.zigInt(v.apex); w.f64(v.exp); w.zigInt(v.total);
                w.zigInt(v.el);
                w.bool(v.own); w.str(v.warhead, 4096);
            },
            r -> new FV(r.str(4096), r.str(4096),
                    r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt(),
                    r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt(), r.f64(),
                    r.zigInt(), r.zigInt(), r.bool(), r.str(4096)));

    /**
     * senderOf maps a payload context to the sending ServerPlayer or to null; a null ends each
     * server-bound action handler without effect.
     */
    public static void register(PayloadRegistrar reg, Function<IPayloadContext, ServerPlayer> senderOf) {
        reg.playToServer(LAct.TYPE, LAct.CODEC, (p, c) -> {
            // A null player stops here, before the gate is consulted.
            ServerPlayer sp = senderOf.apply(c);
            // Every ballistic operator action must pass the AntiCheat gate first.
            if (sp != null && AntiCheat.gate(sp, "ballistic", p.act(), p.x(), p.z()))
                LauncherBE.handle(sp, p.pos(), p.act(), p.x(), p.z());
        });
        // Client-bound payloads are handed straight to BClient, one method per panel.
        reg.playToClient(LState.TYPE, LState.CODEC, (p, c) -> BClient.launcher(p));
        // Unlike LAct, this path calls WorksBlock.produce directly once a player resolves.
        reg.playToServer(WProduce.TYPE, WProduce.CODEC, (p, c) -> {
            ServerPlayer sp = senderOf.apply(c);
            if (sp != null) WorksBlock.produce(sp, p.pos(), p.kind());
        });
        reg.playToClient(WState.TYPE, WState.CODEC, (p, c) -> BClient.works(p));
        reg.playToClient(FlightsView.TYPE, FlightsView.CODEC, (p, c) -> BClient.flights(p));
        // Panel closed: forget the player's viewing session.
        reg.playToServer(LClose.TYPE, LClose.CODEC, (p, c) -> {
            // This handler takes the player from the context itself rather than through senderOf. It
            // clears all three session entries, so the player drops out of viewersOf and MAPVIEW.
            if (c.player() instanceof ServerPlayer sp) {
                VIEW.remove(sp.getUUID());
                VIEW_DIM.remove(sp.getUUID());
                MAPVIEW.remove(sp.getUUID());
            }
        });
    }

    /** Which launcher each player is currently viewing, and the dimension it was opened in. */
    static final Map<UUID, BlockPos> VIEW = new HashMap<>();
    /**
     * Kept in step with VIEW; both are cleared together in the LClose handler.
     */
    static final Map<UUID, ResourceKey<Level>> VIEW_DIM = new HashMap<>();

    /** Viewers whose session already carries the world map. */
    static final Set<UUID> MAPVIEW = new HashSet<>();

    /** Copy of the viewers currently viewing the launcher at {@code pos}. */
    static List<UUID> viewersOf(BlockPos pos) {
        // A new list is returned so callers can keep iterating it while VIEW changes; it is empty
        // when nobody views pos.
        List<UUID> out = new ArrayList<>();
        // This scans every session, and positions are compared with equals, so any BlockPos with
        // the same coordinates matches.
        for (Map.Entry<UUID, BlockPos> e : VIEW.entrySet()) if (e.getValue().equals(pos)) out.add(e.getKey());
        return out;
    }
}
