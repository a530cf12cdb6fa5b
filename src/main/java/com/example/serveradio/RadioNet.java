/*
 * Declares the radio's network payloads and wires them to handlers. Client-to-server packets carry
 * settings, quick phrases, push-to-talk state, slot clicks and support requests into RadioServer,
 * RadioSlot and RadioSupply. Server-to-client packets update the slot flag and the feed in
 * RadioClient. Every payload type sits under the servearms namespace, and each codec is a
 * writer/reader pair that must keep the same field order on both sides.
 */
package com.example.serveradio;

import com.example.serveradio.client.RadioClient;
import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnCodecs;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Пакеты рации. */
public final class RadioNet {
    private RadioNet() {}

    /**
     * Builds a payload type whose id is servearms:<path>.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("servearms", path));
    }

    private static void str(ByteBuf buf, String s) {
        ByteBufCodecs.STRING_UTF8.encode(buf, s == null ? "" : s);
    }

    private static String str(ByteBuf buf) {
        return ByteBufCodecs.STRING_UTF8.decode(buf);
    }

    /**
     * The srv function turns a packet context into the sending ServerPlayer. Every server-bound
     * handler drops the packet when it yields null, so no server logic runs without a resolved
     * player.
     */
    public static void register(PayloadRegistrar r, Function<IPayloadContext, ServerPlayer> srv) {
        r.playToServer(RSet.TYPE, RSet.CODEC, (p, ctx) -> {
            ServerPlayer sp = srv.apply(ctx);
            if (sp != null) RadioServer.set(sp, p);
        });
        r.playToServer(RCmd.TYPE, RCmd.CODEC, (p, ctx) -> {
            ServerPlayer sp = srv.apply(ctx);
            if (sp != null) RadioServer.cmd(sp, p.phrase());
        });
        r.playToServer(RPtt.TYPE, RPtt.CODEC, (p, ctx) -> {
            ServerPlayer sp = srv.apply(ctx);
            if (sp != null) RadioServer.setPtt(sp, p.down());
        });
        // The click payload's contents are never read; only the sender matters.
        r.playToServer(RadioSlot.SlotClick.TYPE, RadioSlot.SlotClick.CODEC, (p, ctx) -> {
            ServerPlayer sp = srv.apply(ctx);
            if (sp != null) RadioSlot.click(sp);
        });
        r.playToServer(RSupply.TYPE, RSupply.CODEC, (p, ctx) -> {
            ServerPlayer sp = srv.apply(ctx);
            if (sp != null) RadioSupply.request(sp, p.kit(), p.mode());
        });
        // Client-bound handlers write straight into RadioClient's static state.
        r.playToClient(RadioSlot.SlotState.TYPE, RadioSlot.SlotState.CODEC, (p, ctx) -> {
            RadioClient.slotFilled = p.filled();
        });
        r.playToClient(RFeed.TYPE, RFeed.CODEC, (p, ctx) -> RadioClient.feed(p));
    }

    /** Настройки рации: вкл/выкл, канал 1-12 (12 = командный), громкость, отделение. */
    public record RSet(boolean on, int ch, int vol, int squad)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RSet> TYPE = typeOf("radio_set");
        /**
         * The channel is named after the payload id and given an all-off, all-zero RSet as its
         * default. Writer and reader both use the order on, ch, vol, squad. No range check happens
         * here, because RadioServer.set clamps the values.
         */
        public static final StreamCodec<ByteBuf, RSet> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20, TnCodec.of(
                        (w, p) -> { w.bool(p.on()); w.zigInt(p.ch()); w.zigInt(p.vol()); w.zigInt(p.squad()); },
                        r -> new RSet(r.bool(), r.zigInt(), r.zigInt(), r.zigInt())
                ), new RSet(false, 0, 0, 0)).stream();
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Быстрая реплика. */
    public record RCmd(int phrase) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RCmd> TYPE = typeOf("radio_cmd");
        /**
         * The phrase index travels unchecked, and RadioServer.cmd rejects indices outside PHRASES.
         */
        public static final StreamCodec<ByteBuf, RCmd> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of((w, p) -> w.zigInt(p.phrase()), r -> new RCmd(r.zigInt())),
                        new RCmd(0)).stream();
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Запрос вызова поддержки: набор и режим. */
    public record RSupply(int kit, int mode) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RSupply> TYPE = typeOf("radio_supply");
        /**
         * Kit and mode reach RadioSupply.request exactly as sent.
         */
        public static final StreamCodec<ByteBuf, RSupply> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20, TnCodec.of(
                        (w, p) -> { w.zigInt(p.kit()); w.zigInt(p.mode()); },
                        r -> new RSupply(r.zigInt(), r.zigInt())
                ), new RSupply(0, 0)).stream();
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Сообщение в ленту рации: кто, текст, квадрат.
     *  kind: 0=своя страна, 1=перехват врага (искажён), 2=командный канал, 3=системное.
     *  vol — громкость 0..100. */
    public record RFeed(String who, String text, String square, int kind, int vol)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RFeed> TYPE = typeOf("radio_feed");
        /**
         * Each string is capped at 4096 on both encode and decode, so who, text and square must
         * stay within that when feeds are built.
         */
        public static final StreamCodec<ByteBuf, RFeed> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20, TnCodec.of(
                        (w, p) -> { w.str(p.who(), 4096); w.str(p.text(), 4096); w.str(p.square(), 4096);
                            // kind and vol follow the three strings, and a reader using any other
                            // order would misparse every feed.
                            w.zigInt(p.kind()); w.zigInt(p.vol()); },
                        r -> new RFeed(r.str(4096), r.str(4096), r.str(4096), r.zigInt(), r.zigInt())
                ), new RFeed("", "", "", 0, 0)).stream();
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** PTT: клиент сообщает что зажал/отпустил радио-кнопку. */
    public record RPtt(boolean down) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RPtt> TYPE = typeOf("radio_ptt");
        /**
         * A single boolean: true when the talk key is pressed and false when it is released.
         * RadioServer builds its set of pressed players from these.
         */
        public static final StreamCodec<ByteBuf, RPtt> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of((w, p) -> w.bool(p.down()), r -> new RPtt(r.bool())),
                        new RPtt(false)).stream();
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
