/*
 * Defines the mod's four custom payloads in the servearmor namespace and wires them to handlers.
 * GearClick, GearQuick and OpenPack go from client to server, each encoded through a TnCodecs
 * channel named after its type id, and their handlers pass the fields to Gear for the sending
 * ServerPlayer. GearSync goes from server to client with an entity id and one stack per GearSlot,
 * and its handler stores them in GearView. register must run on a PayloadRegistrar before any of
 * these packets are sent.
 */
package com.example.servearmor.gear;

import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnCodecs;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** ServeArmor сеть (свой канал, canonical codec через ядро DralevioNet). */
public final class GearNet {

    private GearNet() {}

    /**
     * Every payload id shares the servearmor namespace, so each path passed here has to be unique
     * among these records.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("servearmor", path));
    }

    public record GearClick(int slot, boolean right) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<GearClick> TYPE = typeOf("gear_click");
        /**
         * The writer and reader lambdas must keep the same field order, slot as a zigInt and then
         * the bool; changing only one side would misread every click.
         */
        public static final StreamCodec<ByteBuf, GearClick> CODEC = TnCodecs.channel(
                TYPE.id().toString(),
                1 << 20,
                TnCodec.of(
                        (w, p) -> { w.zigInt(p.slot()); w.bool(p.right()); },
                        r -> new GearClick(r.zigInt(), r.bool())
                ),
                new GearClick(0, false)
        ).stream();
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record GearQuick(int menuSlot, int slot) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<GearQuick> TYPE = typeOf("gear_quick");
        /**
         * Both ints go out as zigInt, menuSlot first, and the reader takes them back in that same
         * order.
         */
        public static final StreamCodec<ByteBuf, GearQuick> CODEC = TnCodecs.channel(
                TYPE.id().toString(),
                1 << 20,
                TnCodec.of(
                        (w, p) -> { w.zigInt(p.menuSlot()); w.zigInt(p.slot()); },
                        r -> new GearQuick(r.zigInt(), r.zigInt())
                ),
                new GearQuick(0, 0)
        ).stream();
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record OpenPack() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenPack> TYPE = typeOf("open_pack");
        /**
         * With no fields, the writer emits nothing and the reader builds a fresh instance each
         * time.
         */
        public static final StreamCodec<ByteBuf, OpenPack> CODEC = TnCodecs.channel(
                TYPE.id().toString(),
                1 << 20,
                TnCodec.of((w, p) -> {}, r -> new OpenPack()),
                new OpenPack()
        ).stream();
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record GearSync(int entityId, List<ItemStack> items) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<GearSync> TYPE = typeOf("gear_sync");
        /**
         * Uses the vanilla StreamCodec over RegistryFriendlyByteBuf rather than a TnCodecs
         * channel, because ItemStack's stream codec needs registry access.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, GearSync> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.entityId);
                    // Always writes exactly one stack per GearSlot, six in all: a two-item list is
                    // padded with four EMPTY stacks and entries past the sixth are dropped, so the
                    // reader can rely on a fixed count.
                    for (int i = 0; i < GearSlot.values().length; i++) {
                        ItemStack st = i < p.items.size() ? p.items.get(i) : ItemStack.EMPTY;
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, st);
                    }
                },
                buf -> {
                    // Reads back the same fixed count, so sender and receiver must agree on
                    // GearSlot; OPTIONAL_STREAM_CODEC is what lets empty slots round-trip.
                    int id = buf.readVarInt();
                    List<ItemStack> list = new ArrayList<>();
                    for (int i = 0; i < GearSlot.values().length; i++) {
                        list.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                    }
                    return new GearSync(id, list);
                }
        );
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register(PayloadRegistrar r) {
        // Server handlers only act when the context player is a ServerPlayer; otherwise the packet
        // is ignored.
        r.playToServer(GearClick.TYPE, GearClick.CODEC, (p, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp) Gear.click(sp, p.slot(), p.right());
        });
        r.playToServer(GearQuick.TYPE, GearQuick.CODEC, (p, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp) Gear.quick(sp, p.menuSlot(), p.slot());
        });
        r.playToServer(OpenPack.TYPE, OpenPack.CODEC, (p, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp) Gear.openPack(sp);
        });
        r.playToClient(GearSync.TYPE, GearSync.CODEC, (p, ctx) -> {
            GearView.apply(p.entityId(), p.items());
        });
    }
}
