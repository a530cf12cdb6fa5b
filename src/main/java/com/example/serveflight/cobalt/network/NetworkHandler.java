/*
 * Collects serveflight payload types with their codecs and registers them all, both ways, when
 * the mod bus posts RegisterPayloadHandlersEvent. Registration goes through TnGuardedRegistrar, so
 * the per-id limits from servearms TnNetLimits apply to what clients send. A payload received on
 * the server runs its receiveServer with the sender, one received on the client its
 * receiveClient. The client sets clientHandler for the server-to-client callbacks.
 */
package com.example.serveflight.cobalt.network;

import com.dralevio.tnnet.proto.TnGuardedRegistrar;
import com.example.servearms.TnNetLimits;
import com.example.serveflight.network.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NetworkHandler {
    private NetworkHandler() {}

    private record Entry<T extends Message>(CustomPacketPayload.Type<T> type,
                                            StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        void register(PayloadRegistrar registrar) {
            registrar.playBidirectional(type, codec, NetworkHandler::handle);
        }
    }

    private static final List<Entry<?>> ENTRIES = new ArrayList<>();

    /** Client callbacks for server-to-client messages; set by the client setup, null on a server. */
    public static MessageHandler clientHandler;

    public static <T extends Message> void registerMessage(String namespace, CustomPacketPayload.Type<T> type,
                                                           StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        // The namespace is already part of the type's id (Message.createType).
        ENTRIES.add(new Entry<>(type, codec));
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        TnNetLimits.init();
        PayloadRegistrar registrar = TnGuardedRegistrar.of(event.registrar("1"));
        for (Entry<?> e : ENTRIES) {
            e.register(registrar);
        }
    }

    private static void handle(Message msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                msg.receiveServer(sp);
            } else if (ctx.player() != null) {
                msg.receiveClient(ctx.player());
            }
        });
    }

    public static void sendToServer(Message msg) {
        PacketDistributor.sendToServer(msg);
    }

    public static void sendToPlayer(Message msg, ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, msg);
    }
}
