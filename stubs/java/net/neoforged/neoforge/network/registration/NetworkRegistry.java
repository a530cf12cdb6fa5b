/* Stand-in for NeoForge's NetworkRegistry (stubs/): the global payload table, and the in-process link between the
   integrated server and its one client. Sent payloads are encoded at once and queued; the host delivers each queue
   (decode, then run the handler on the receiving side) when it flushes it. */
package net.neoforged.neoforge.network.registration;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Logger LOG = LoggerFactory.getLogger("network");

    enum Protocol { PLAY, CONFIGURATION, COMMON }

    /**
     * The stub stores protocol, version, optional and thread but never reads them, so every
     * payload is accepted in any phase and handled on whichever thread flushes the queue. NeoForge
     * checks version and optional when it negotiates channels, checks the protocol phase, and uses
     * thread to choose where the handler runs.
     */
    private record Entry(CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec, IPayloadHandler<?> handler,
            Protocol protocol, boolean toClient, boolean toServer, String version, boolean optional,
            HandlerThread thread) {
    }

    private record Pending(Entry entry, byte[] body) {
    }

    private static final Map<ResourceLocation, Entry> PAYLOADS = new LinkedHashMap<>();
    private static final Deque<Pending> TO_SERVER = new ArrayDeque<>();
    private static final Deque<Pending> TO_CLIENT = new ArrayDeque<>();
    private static boolean setup;
    private static Supplier<? extends Player> serverPlayer = () -> null;
    private static Supplier<? extends Player> clientPlayer = () -> null;
    private static Supplier<RegistryAccess> registries = () -> null;
    private static boolean connected;

    private NetworkRegistry() {
    }

    static synchronized void register(CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec,
            IPayloadHandler<?> handler, Protocol protocol, boolean toClient, boolean toServer, String version,
            boolean optional, HandlerThread thread) {
        ResourceLocation id = type.id();
        if (setup) {
            throw new IllegalStateException("Cannot register payload " + id + " after registration phase");
        }
        if (version == null || version.isBlank()) {
            throw new IllegalArgumentException("Payload " + id + " has a blank version");
        }
        if (id.getNamespace().equals("minecraft")) {
            throw new IllegalArgumentException("Cannot register payload " + id + " in the minecraft namespace");
        }
        if (PAYLOADS.containsKey(id)) {
            throw new IllegalArgumentException("Payload " + id + " is already registered");
        }
        PAYLOADS.put(id, new Entry(type, codec, handler, protocol, toClient, toServer, version, optional, thread));
    }

    /** Ends the registration phase (the host calls it after RegisterPayloadHandlersEvent). */
    public static synchronized void setup() {
        setup = true;
    }

    /** Links the one client to the integrated server: the player each side's handlers see, and the registries. */
    public static synchronized void connect(Supplier<? extends Player> server, Supplier<? extends Player> client,
            Supplier<RegistryAccess> access) {
        serverPlayer = server;
        clientPlayer = client;
        registries = access;
        connected = true;
        TO_SERVER.clear();
        TO_CLIENT.clear();
    }

    public static synchronized void disconnect(String reason) {
        if (connected) {
            LOG.info("Connection closed: {}", reason);
        }
        connected = false;
        TO_SERVER.clear();
        TO_CLIENT.clear();
    }

    public static synchronized boolean isConnected() {
        return connected;
    }

    /** Whether the connection knows this payload id (both sides share the one table here). */
    public static synchronized boolean hasChannel(ResourceLocation id) {
        return connected && PAYLOADS.containsKey(id);
    }

    /** The server player the client's payloads arrive as (null when no client is connected). */
    public static synchronized Player connectedServerPlayer() {
        return connected ? serverPlayer.get() : null;
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Pending p = encode(payload, true);
        synchronized (NetworkRegistry.class) {
            if (connected) {
                TO_SERVER.addLast(p);
            }
        }
    }

    /** Client-bound: delivered only when the target is the connected client's server player. */
    public static void sendToClient(Player target, CustomPacketPayload payload) {
        Pending p = encode(payload, false);
        synchronized (NetworkRegistry.class) {
            if (connected && target != null && target == serverPlayer.get()) {
                TO_CLIENT.addLast(p);
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Pending encode(CustomPacketPayload payload, boolean toServer) {
        ResourceLocation id = payload.type().id();
        Entry e;
        synchronized (NetworkRegistry.class) {
            e = PAYLOADS.get(id);
        }
        if (e == null) {
            throw new IllegalArgumentException("Payload " + id + " is not registered");
        }
        if (toServer ? !e.toServer() : !e.toClient()) {
            throw new IllegalArgumentException("Payload " + id + " is not registered to be sent "
                    + (toServer ? "to the server" : "to the client"));
        }
        ByteBuf raw = Unpooled.buffer();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, registries.get());
        ((StreamCodec) e.codec()).encode(buf, payload);
        byte[] body = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), body);
        return new Pending(e, body);
    }

    /** Delivers the queued server-bound payloads; returns how many ran. */
    public static int flushToServer() {
        return flush(true);
    }

    /** Delivers the queued client-bound payloads; returns how many ran. */
    public static int flushToClient() {
        return flush(false);
    }

    /**
     * Unlike NeoForge, which handles packets as the connection receives them, the stub delivers
     * nothing until the host calls flushToServer or flushToClient. If a handler sends a payload
     * the same way during a flush, the payload joins the queue being drained and this loop
     * delivers it too. If it sends the other way, the payload waits for the other flush.
     */
    private static int flush(boolean toServer) {
        int n = 0;
        while (true) {
            Pending p;
            Player receiver;
            synchronized (NetworkRegistry.class) {
                Deque<Pending> q = toServer ? TO_SERVER : TO_CLIENT;
                if (!connected || q.isEmpty()) {
                    return n;
                }
                p = q.pollFirst();
                receiver = toServer ? serverPlayer.get() : clientPlayer.get();
            }
            deliver(p, receiver, toServer);
            n++;
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void deliver(Pending p, Player receiver, boolean toServer) {
        ResourceLocation id = p.entry().type().id();
        CustomPacketPayload payload;
        try {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(p.body()), registries.get());
            payload = (CustomPacketPayload) ((StreamCodec) p.entry().codec()).decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + id + " was larger than expected, found "
                        + buf.readableBytes() + " bytes extra");
            }
        } catch (RuntimeException ex) {
            LOG.error("Failed to decode payload {} on the {} side", id, toServer ? "server" : "client", ex);
            disconnect("Failed to decode payload " + id + ": " + ex);
            return;
        }
        LOG.debug("Payload {} ({} bytes) to the {}", id, p.body().length, toServer ? "server" : "client");
        Context ctx = new Context(receiver, toServer ? PacketFlow.SERVERBOUND : PacketFlow.CLIENTBOUND);
        try {
            ((IPayloadHandler) p.entry().handler()).handle(payload, ctx);
        } catch (RuntimeException ex) {
            LOG.error("Failed to handle payload {} on the {} side", id, toServer ? "server" : "client", ex);
            disconnect("Failed to handle payload " + id + ": " + ex);
        }
    }

    /**
     * This context only carries the player and the flow, while NeoForge's IPayloadContext also has
     * the connection, listener, reply and disconnect.
     */
    private record Context(Player player, PacketFlow flow) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (Throwable t) {
                LOG.error("Enqueued payload work failed", t);
                return CompletableFuture.failedFuture(t);
            }
        }
    }
}
