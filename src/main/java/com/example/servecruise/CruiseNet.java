/*
 * Declares the two custom payloads for the silo screen. SAct carries a player's action on the silo
 * at a block position from client to server. The server resolves the sending player through the
 * supplied function and passes the action to SiloBE.handle. SState carries a full snapshot of silo
 * state back to the client, where it goes to CruiseClient.state. Both use a TnCodecs channel keyed
 * by the payload id with a 1 << 20 (1,048,576) limit and a default instance. Their writer and
 * reader lambdas must list fields in exactly the same order.
 */
package com.example.servecruise;

import com.example.servecruise.client.CruiseClient;
import com.dralevio.tnnet.codec.Mc;
import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnCodecs;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class CruiseNet {
    private CruiseNet() {}

    /**
     * Every payload id goes under the "servearms" namespace, so p must be a valid resource path.
     * Otherwise ResourceLocation construction throws.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String p) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("servearms", p));
    }

    /**
     * A null string is written as an empty string, so decoding never yields null.
     */
    private static void str(ByteBuf b, String s) { ByteBufCodecs.STRING_UTF8.encode(b, s == null ? "" : s); }
    private static String str(ByteBuf b) { return ByteBufCodecs.STRING_UTF8.decode(b); }
    /**
     * VAR_INT writes small non-negative values in fewer bytes, and a negative value always takes
     * five bytes.
     */
    private static void vi(ByteBuf b, int v) { ByteBufCodecs.VAR_INT.encode(b, v); }
    private static int vi(ByteBuf b) { return ByteBufCodecs.VAR_INT.decode(b); }

    /**
     * The srv function maps a context to the sending server player. When it returns null, the
     * action is dropped without reaching SiloBE.
     */
    public static void register(PayloadRegistrar reg, Function<IPayloadContext, ServerPlayer> srv) {
        reg.playToServer(SAct.TYPE, SAct.CODEC, (p, ctx) -> {
            var pl = srv.apply(ctx);
            // p already has the type this handler is registered under, SAct.TYPE.
            if (pl != null) SiloBE.handle(pl, p);
        });
        reg.playToClient(SState.TYPE, SState.CODEC, (p, ctx) -> CruiseClient.state(p));
    }

    public record SAct(BlockPos pos, int op, int a, int x, int z) implements CustomPacketPayload {
        public static final Type<SAct> TYPE = typeOf("silo_act");
        /**
         * Fields are written as pos, op, a, x, z and read back in the same order. The final
         * argument is the default SAct at BlockPos.ZERO with all zeros.
         */
        public static final StreamCodec<ByteBuf, SAct> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                TnCodec.of((w, p) -> { Mc.pos(w, p.pos()); w.zigInt(p.op()); w.zigInt(p.a()); w.zigInt(p.x()); w.zigInt(p.z()); },
                        r -> new SAct(Mc.pos(r), r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt())), new SAct(BlockPos.ZERO, 0, 0, 0, 0)).stream();
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * wps and have are int arrays and pass through the codec with a bound of 1024. The two strings
     * pass through with a bound of 4096.
     */
    public record SState(BlockPos pos, boolean open, boolean rights, String country, int tier,
                          boolean hatchOpen, boolean pending, int cdSec, int[] wps, int n, int route,
                          int maxRange, int used, int max, int[] have, int keyIdx, int keyCount, String msg,
                          boolean sky) implements CustomPacketPayload {
        public static final Type<SState> TYPE = typeOf("silo_state");
        /**
         * The read order is pos, open, rights, country, tier, hatchOpen, pending, cdSec, wps, n,
         * route, maxRange, used, max, have, keyIdx, keyCount, msg, sky. A new field must go into
         * the writer, the reader and the default instance at the same position, or every later
         * field is misread.
         */
        public static final StreamCodec<ByteBuf, SState> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                TnCodec.of((w, p) -> { Mc.pos(w, p.pos()); w.bool(p.open()); w.bool(p.rights()); w.str(p.country(), 4096); w.zigInt(p.tier());
                        w.bool(p.hatchOpen()); w.bool(p.pending()); w.zigInt(p.cdSec()); Mc.ints(w, p.wps(), 1024); w.zigInt(p.n());
                        w.zigInt(p.route()); w.zigInt(p.maxRange()); w.zigInt(p.used()); w.zigInt(p.max()); Mc.ints(w, p.have(), 1024);
                        w.zigInt(p.keyIdx()); w.zigInt(p.keyCount()); w.str(p.msg(), 4096); w.bool(p.sky()); },
                        r -> new SState(Mc.pos(r), r.bool(), r.bool(), r.str(4096), r.zigInt(), r.bool(), r.bool(), r.zigInt(),
                                Mc.ints(r, 1024), r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt(), r.zigInt(), Mc.ints(r, 1024),
                                r.zigInt(), r.zigInt(), r.str(4096), r.bool())),
                new SState(BlockPos.ZERO, false, false, "", 0, false, false, 0, new int[0], 0, 0, 0, 0, 0, new int[0], 0, 0, "", false)).stream();
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
