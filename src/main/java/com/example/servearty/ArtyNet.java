/*
 * Defines the two custom payloads the howitzer uses on the network and registers their handlers. A
 * client sends an AAct with a block position, an opcode from the constants below, two int
 * arguments and three doubles. The server resolves the sender through the supplied function and
 * hands the action to ArtyBE.handle. The server sends AState snapshots back, and the client passes
 * them to ArtyClient.state. Both codecs are built through TnCodecs.channel, where the writer
 * lambda and the reader lambda must list fields in exactly the same order.
 */
package com.example.servearty;

import com.example.servearty.client.ArtyClient;
import com.dralevio.tnnet.codec.Lists;
import com.dralevio.tnnet.codec.Mc;
import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnCodecs;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ArtyNet {
    /**
     * Opcode values carried in AAct.op; they travel as plain zig-zag ints, so both sides must
     * agree on every number and renumbering one breaks older peers.
     */
    public static final int OPEN=0, AIM=1, LOAD=2, FIRE=3, NUDGE=4, UPGRADE=5, UNLOAD=6, MARK=7,
            CORRECT=8, REPAIR=9, LINK=10, UNLINK=11, CREW=12, CLOSE=13, JOURNAL=14, MAP_FIRE=15;

    /**
     * Maps a UUID to a block position; it is a plain HashMap with no synchronization of its own.
     */
    static final java.util.Map<java.util.UUID, net.minecraft.core.BlockPos> VIEW = new java.util.HashMap<>();

    private ArtyNet() {}

    /**
     * Every payload id lives under the "servearms" namespace; n must be a legal resource path or
     * ResourceLocation rejects it, and T is inferred from the field the result is assigned to.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String n) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("servearms", n));
    }

    /** Manual string and VarInt helpers; a null string is written as empty. */
    private static void str(ByteBuf b, String s){ ByteBufCodecs.STRING_UTF8.encode(b, s==null?"":s); }
    private static String str(ByteBuf b){ return ByteBufCodecs.STRING_UTF8.decode(b); }
    private static void vi(ByteBuf b, int v){ ByteBufCodecs.VAR_INT.encode(b, v); }
    private static int vi(ByteBuf b){ return ByteBufCodecs.VAR_INT.decode(b); }

    /**
     * Must be called with the registrar before any of these payloads are sent; if toServer yields
     * null for a context, the action is dropped without reaching ArtyBE.
     */
    public static void register(PayloadRegistrar r, Function<IPayloadContext, ServerPlayer> toServer) {
        r.playToServer(AAct.TYPE, AAct.CODEC,
                (p, c) -> { var sp = toServer.apply(c); if (sp != null) ArtyBE.handle(sp, p); });
        r.playToClient(AState.TYPE, AState.CODEC,
                (p, c) -> ArtyClient.state(p));
    }

    /** Client→server action: BE position + opcode + two int params + three doubles. */
    public record AAct(BlockPos pos, int op, int a, int b, double x, double y, double z)
            implements CustomPacketPayload {
        /**
         * Resolves to the id "servearms:arty_act", which also names the codec channel below.
         */
        public static final CustomPacketPayload.Type<AAct> TYPE = typeOf("arty_act");
        /**
         * Fields are written as pos, op, a, b, x, y, z, and the reader builds the record from
         * constructor arguments that Java evaluates left to right, so the reads consume them in
         * the same order. zigInt uses zig-zag encoding, so small negative values stay short. The
         * channel also receives a 1024 * 1024 = 1,048,576 limit argument and a zero-valued AAct
         * instance.
         */
        public static final StreamCodec<ByteBuf, AAct> CODEC = TnCodecs.channel(TYPE.id().toString(), 1024 * 1024, TnCodec.of((w,p)->{
            Mc.pos(w,p.pos()); w.zigInt(p.op()); w.zigInt(p.a()); w.zigInt(p.b()); w.f64(p.x()); w.f64(p.y()); w.f64(p.z());
        }, r->new AAct(Mc.pos(r),r.zigInt(),r.zigInt(),r.zigInt(),r.f64(),r.f64(),r.f64())), new AAct(BlockPos.ZERO,0,0,0,0,0,0)).stream();
        /**
         * Returning TYPE lets the registrar match an incoming payload with the handler registered
         * for it.
         */
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server→client state snapshot. */
    public record AState(BlockPos pos, boolean open, boolean rights, String country,
                         float yaw, float el, float tYaw, float tEl, boolean aimed, int aimCharge,
                         boolean aimHigh, int loadedShell, int loadedCharge, int pendShell, int reloadLeft,
                         int reloadTotal, int[] upg, float heat, int wear, boolean locked, boolean linked,
                         int[] cont, String gunner, String loader, boolean crewBonus, boolean obs,
                         double ox, double oy, double oz, double ax, double ay, double az,
                         List<Double> impacts, boolean hasJournal, List<String> journal, String msg)
            implements CustomPacketPayload {
        /**
         * Resolves to "servearms:arty_state".
         */
        public static final CustomPacketPayload.Type<AState> TYPE = typeOf("arty_state");
        /**
         * The writer and the reader mirror each other field by field, and the reader again relies
         * on left-to-right argument evaluation. A new record component needs a write, a read and a
         * default-instance argument, each at the same position.
         */
        public static final StreamCodec<ByteBuf, AState> CODEC = TnCodecs.channel(TYPE.id().toString(), 1024 * 1024, TnCodec.of((w,s)->{
            // Every string in this codec is written and read with a 4096 limit.
            Mc.pos(w,s.pos()); w.bool(s.open()); w.bool(s.rights()); w.str(s.country(), 4096);
            w.f32(s.yaw()); w.f32(s.el()); w.f32(s.tYaw()); w.f32(s.tEl()); w.bool(s.aimed()); w.zigInt(s.aimCharge());
            w.bool(s.aimHigh()); w.zigInt(s.loadedShell()); w.zigInt(s.loadedCharge()); w.zigInt(s.pendShell());
            // upg and cont are int arrays written through Mc.ints with a 1024 limit. Their lengths
            // travel with them, so the reader does not assume any fixed size.
            w.zigInt(s.reloadLeft()); w.zigInt(s.reloadTotal()); Mc.ints(w, s.upg(), 1024); w.f32(s.heat()); w.zigInt(s.wear());
            w.bool(s.locked()); w.bool(s.linked()); Mc.ints(w, s.cont(), 1024); w.str(s.gunner(), 4096); w.str(s.loader(), 4096);
            w.bool(s.crewBonus()); w.bool(s.obs()); w.f64(s.ox()); w.f64(s.oy()); w.f64(s.oz());
            // Impacts go through Mc.f64s with the same 1024 limit, as one list of doubles.
            w.f64(s.ax()); w.f64(s.ay()); w.f64(s.az()); Mc.f64s(w, s.impacts(), 1024);
            // The journal list is written whether or not hasJournal is set, and it is capped at
            // 1024 entries of up to 4096 each. msg comes last, so it is also read last.
            w.bool(s.hasJournal()); Lists.writeStrs(w, s.journal(), 1024, 4096); w.str(s.msg(), 4096);
        }, r->new AState(Mc.pos(r),r.bool(),r.bool(),r.str(4096),r.f32(),r.f32(),r.f32(),r.f32(),r.bool(),r.zigInt(),
                r.bool(),r.zigInt(),r.zigInt(),r.zigInt(),r.zigInt(),r.zigInt(),Mc.ints(r, 1024),r.f32(),r.zigInt(),r.bool(),r.bool(),Mc.ints(r, 1024),
                r.str(4096),r.str(4096),r.bool(),r.bool(),r.f64(),r.f64(),r.f64(),r.f64(),r.f64(),r.f64(),Mc.f64s(r, 1024),
                r.bool(),Lists.readStrs(r, 1024, 4096),r.str(4096))),
            new AState(BlockPos.ZERO,false,false,"",0,0,0,0,false,0,false,0,0,0,0,0,new int[0],0,0,false,false,new int[0],
                    "","",false,false,0,0,0,0,0,0,java.util.List.of(),false,java.util.List.of(),"")).stream();

        private static void write(ByteBuf b, AState s) {
            b.writeLong(s.pos.asLong()); b.writeBoolean(s.open); b.writeBoolean(s.rights); str(b, s.country);
            b.writeFloat(s.yaw); b.writeFloat(s.el); b.writeFloat(s.tYaw); b.writeFloat(s.tEl);
            b.writeBoolean(s.aimed); vi(b, s.aimCharge); b.writeBoolean(s.aimHigh);
            vi(b, s.loadedShell + 1); vi(b, s.loadedCharge); vi(b, s.pendShell + 1);
            vi(b, s.reloadLeft); vi(b, s.reloadTotal);
            for (int i = 0; i < 3; i++) vi(b, s.upg[i]);
            b.writeFloat(s.heat); vi(b, s.wear); b.writeBoolean(s.locked); b.writeBoolean(s.linked);
            int len = Math.max(5, Math.min(32, s.cont.length));
            vi(b, len);
            for (int i = 0; i < len; i++) vi(b, i < s.cont.length ? s.cont[i] : 0);
            str(b, s.gunner); str(b, s.loader); b.writeBoolean(s.crewBonus); b.writeBoolean(s.obs);
            b.writeDouble(s.ox); b.writeDouble(s.oy); b.writeDouble(s.oz);
            b.writeDouble(s.ax); b.writeDouble(s.ay); b.writeDouble(s.az);
            int n = Math.min(60, s.impacts.size()); vi(b, n);
            for (int i = 0; i < n; i++) b.writeDouble(s.impacts.get(i));
            b.writeBoolean(s.hasJournal);
            if (s.hasJournal) { int j = Math.min(60, s.journal.size()); vi(b, j); for (int i = 0; i < j; i++) str(b, s.journal.get(i)); }
            str(b, s.msg);
        }
        private static AState read(ByteBuf b) {
            BlockPos pos = BlockPos.of(b.readLong());
            boolean open = b.readBoolean(), rights = b.readBoolean(); String country = str(b);
            float yaw = b.readFloat(), el = b.readFloat(), tYaw = b.readFloat(), tEl = b.readFloat();
            boolean aimed = b.readBoolean(); int aimCharge = vi(b); boolean aimHigh = b.readBoolean();
            int loadedShell = vi(b) - 1; int loadedCharge = vi(b); int pendShell = vi(b) - 1;
            int reloadLeft = vi(b), reloadTotal = vi(b);
            int[] upg = {vi(b), vi(b), vi(b)};
            float heat = b.readFloat(); int wear = vi(b); boolean locked = b.readBoolean(), linked = b.readBoolean();
            int n = Math.max(5, Math.min(32, vi(b))); int[] cont = new int[n];
            for (int i = 0; i < n; i++) cont[i] = vi(b);
            String gunner = str(b), loader = str(b);
            boolean crewBonus = b.readBoolean(), obs = b.readBoolean();
            double ox = b.readDouble(), oy = b.readDouble(), oz = b.readDouble();
            double ax = b.readDouble(), ay = b.readDouble(), az = b.readDouble();
            int cnt = Math.min(60, vi(b)); List<Double> imps = new ArrayList<>();
            for (int i = 0; i < cnt; i++) imps.add(b.readDouble());
            boolean hasJ = b.readBoolean(); List<String> journal = new ArrayList<>();
            if (hasJ) { int j = Math.min(60, vi(b)); for (int i = 0; i < j; i++) journal.add(str(b)); }
            return new AState(pos, open, rights, country, yaw, el, tYaw, tEl, aimed, aimCharge, aimHigh,
                    loadedShell, loadedCharge, pendShell, reloadLeft, reloadTotal, upg, heat, wear, locked, linked,
                    cont, gunner, loader, crewBonus, obs, ox, oy, oz, ax, ay, az, imps, hasJ, journal, str(b));
        }
        /**
         * Lets the registrar route this payload to the handler registered for its type.
         */
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
