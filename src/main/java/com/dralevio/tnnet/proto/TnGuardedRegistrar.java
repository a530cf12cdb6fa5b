/*
 * Wraps a mod's PayloadRegistrar so that client-to-server payloads obey per-id limits: at most
 * perSecond packets per player (token bucket; extra packets are dropped before the handler) and a
 * body of at most maxBytes (refused while decoding); maxBytes < 0 means never accepted from a
 * client. Limits are looked up when a packet arrives, so registration order does not matter.
 * The first of(..) call also boots the library: the input packet and the game-bus listeners.
 */
package com.dralevio.tnnet.proto;

import com.dralevio.tnnet.aa.LagComp;
import com.dralevio.tnnet.client.side.TnClientVehicles;
import com.dralevio.tnnet.codec.TnReject;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TnGuardedRegistrar {
    /** Protocol version of the library's own payloads. */
    static final String PROTOCOL = "tnnet-1";
    /**
     * Limits keyed by payload id string. Ids with no entry pass both the size check and the rate
     * check without limit. sized and admit read this map for each packet, so limit(..) may come
     * before or after registration.
     */
    private static final Map<String, Limit> LIMITS = new ConcurrentHashMap<>();
    /**
     * Rate buckets, keyed first by player UUID and then by payload id. The listeners added in boot
     * empty them for one player on logout and for everyone on server stop.
     */
    private static final Map<UUID, Map<String, Bucket>> BUCKETS = new ConcurrentHashMap<>();
    /**
     * Server ticks counted by the listener in boot; Bucket reads this as a second clock next to
     * System.nanoTime.
     */
    private static volatile long ticks;
    /**
     * Read and set only inside the synchronized boot, so the one-time setup happens on the first
     * of(..) call only.
     */
    private static boolean booted;

    private TnGuardedRegistrar() {}

    private record Limit(int perSecond, int maxBytes) {}

    /**
     * Each call wraps the registrar it is given. boot does its work only once, so the input packet
     * is registered on the first registrar passed here.
     */
    public static PayloadRegistrar of(PayloadRegistrar raw) {
        boot(raw);
        return new Guarded(raw);
    }

    /**
     * A later call for the same id replaces the earlier limit. perSecond caps packets per player
     * for this id. maxBytes caps the body, and a negative maxBytes refuses the id both in decode
     * and in the handler guard.
     */
    public static void limit(String payloadId, int perSecond, int maxBytes) {
        LIMITS.put(payloadId, new Limit(perSecond, maxBytes));
    }

    private static synchronized void boot(PayloadRegistrar raw) {
        if (booted) return;
        booted = true;
        // The input packet's own limit: 40 packets a second per player, and bodies of up to 64
        // bytes.
        limit(TnInputPacket.TYPE.id().toString(), 40, 64);
        // Registered through a Guarded wrapper, so the input packet gets the same size and rate
        // checks as any mod payload.
        new Guarded(raw.versioned(PROTOCOL)).playToServer(TnInputPacket.TYPE, TnInputPacket.CODEC, TnInputPacket::handle);
        LagComp.listen();
        // Advances the tick clock once per server tick, after the tick has run.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> ticks++);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
            // Dropping the player's buckets means a returning player starts with a full allowance;
            // the player's delta streams are dropped as well.
            BUCKETS.remove(e.getEntity().getUUID());
            TnDeltaConfig.forget(e.getEntity().getUUID());
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> {
            // Empties all per-player state, so a later server start in the same process begins
            // with nothing left over.
            BUCKETS.clear();
            TnDeltaConfig.clear();
        });
        if (FMLEnvironment.dist.isClient()) TnClientVehicles.listen();
    }

    /** Refuses, while decoding, a client body over its id's maxBytes. */
    private static <B extends ByteBuf, T> StreamCodec<B, T> sized(String id, StreamCodec<? super B, T> codec) {
        return new StreamCodec<B, T>() {
            // Checked before the wrapped codec reads anything, using the bytes still readable in
            // buf. With the input packet's limit of 64, a 70-byte body throws TnReject and the
            // payload is never built.
            @Override public T decode(B buf) {
                Limit l = LIMITS.get(id);
                if (l != null && l.maxBytes() < 0) throw new TnReject(id + ": not accepted from a client");
                if (l != null && buf.readableBytes() > l.maxBytes())
                    throw new TnReject(id + ": " + buf.readableBytes() + " bytes over " + l.maxBytes());
                return codec.decode(buf);
            }

            // Encoding is passed through unchecked, so only incoming bodies are limited.
            @Override public void encode(B buf, T value) { codec.encode(buf, value); }
        };
    }

    /** Size rule for bidirectional ids: a dedicated server decodes only client bodies; a client keeps server bodies. */
    private static <B extends ByteBuf, T> StreamCodec<? super B, T> sizedOnServer(String id, StreamCodec<? super B, T> codec) {
        // On any other dist, such as a client running an integrated server, the codec is returned
        // unwrapped. Bidirectional ids then get no size check there, though admit still applies
        // the rate and refusal rules.
        return FMLEnvironment.dist.isDedicatedServer() ? TnGuardedRegistrar.<B, T>sized(id, codec) : codec;
    }

    /** Drops a server-bound packet over its id's rate, or whose id is never accepted from clients.
     *  For bidirectional registrations the context's flow tells the direction. */
    private static <T extends CustomPacketPayload> IPayloadHandler<T> guard(CustomPacketPayload.Type<T> type,
            IPayloadHandler<T> handler, boolean serverBound) {
        // The id string is built once per registration and reused for every packet.
        String id = type.id().toString();
        return (payload, ctx) -> { if (admit(id, ctx, serverBound)) handler.handle(payload, ctx); };
    }

    private static boolean admit(String id, IPayloadContext ctx, boolean serverBound) {
        // For bidirectional registrations, client-bound packets pass with no checks.
        // Server-bound-only registrations skip this test, because everything they receive comes
        // from a client.
        if (!serverBound && ctx.flow() != PacketFlow.SERVERBOUND) return true;
        Limit l = LIMITS.get(id);
        if (l == null) return true;
        // Refused ids are dropped here as well as in decode, which covers the path where
        // sizedOnServer left the codec unwrapped.
        if (l.maxBytes() < 0) return false;
        Player p;
        try {
            p = ctx.player();
        } catch (RuntimeException e) {
            p = null; // the configuration phase has no player yet: size rules only
        }
        // With no player there is no bucket to charge, so the packet passes on the size rule
        // alone.
        if (p == null) return true;
        // Buckets are created lazily, one per player and id, so each id has its own allowance.
        return BUCKETS.computeIfAbsent(p.getUUID(), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(id, k -> new Bucket()).take(l.perSecond());
    }

    /** Token bucket of perSecond tokens, refilled by wall time or by server ticks (20 a second),
     *  whichever has run further, so neither a slow server nor a fast test clock drops fair input. */
    private static final class Bucket {
        /**
         * A value of -1 marks a bucket that has never been used; the first take fills it to
         * perSecond.
         */
        private double tokens = -1;
        /**
         * Wall time and tick count as of the previous take.
         */
        private long nanos, tick;

        /**
         * Synchronized so that concurrent takes on one bucket read and update tokens, nanos and
         * tick together.
         */
        synchronized boolean take(int perSecond) {
            long now = System.nanoTime(), t = ticks;
            if (tokens < 0) tokens = perSecond;
            else tokens = Math.min(perSecond, tokens + perSecond * Math.max((now - nanos) * 1e-9, (t - tick) / 20.0));
            nanos = now;
            tick = t;
            // Each packet costs one whole token. A full bucket of 40 lets a burst of 40 through,
            // and the 41st in the same instant fails. With perSecond 0 the bucket starts at 0 and
            // never refills, so every packet of that id is dropped.
            if (tokens < 1) return false;
            tokens -= 1;
            return true;
        }
    }

    /** The wrapper: delegates to raw, which keeps the real version, optional flag and thread. */
    private static final class Guarded extends PayloadRegistrar {
        private final PayloadRegistrar raw;

        Guarded(PayloadRegistrar raw) {
            // The superclass needs a version string, but every registration is forwarded to raw.
            // raw's version, optional flag and handler thread are therefore the ones that apply.
            super(PROTOCOL);
            this.raw = raw;
        }

        @Override
        public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            // Client-bound registrations pass the codec and handler on unchanged, so nothing is
            // checked on this path. Returning this keeps chained calls inside the wrapper.
            raw.playToClient(type, codec, handler);
            return this;
        }

        @Override
        public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            // Server-bound: the body is size-checked during decode, and the handler sits behind
            // the rate guard.
            raw.playToServer(type, TnGuardedRegistrar.<RegistryFriendlyByteBuf, T>sized(type.id().toString(), codec),
                    guard(type, handler, true));
            return this;
        }

        @Override
        public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            // Bidirectional: the size check applies only on a dedicated server, and the rate guard
            // only to packets flowing to the server.
            raw.playBidirectional(type, TnGuardedRegistrar.<RegistryFriendlyByteBuf, T>sizedOnServer(type.id().toString(), codec),
                    guard(type, handler, false));
            return this;
        }

        @Override
        public <T extends CustomPacketPayload> PayloadRegistrar configurationToClient(CustomPacketPayload.Type<T> type,
                StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            raw.configurationToClient(type, codec, handler);
            return this;
        }

        @Override
        public <T extends CustomPacketPayload> PayloadRegistrar configurationToServer(CustomPacketPayload.Type<T> type,
                StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            // Same guards as playToServer. If ctx.player() throws in this phase, admit applies no
            // rate check.
            raw.configurationToServer(type, TnGuardedRegistrar.<FriendlyByteBuf, T>sized(type.id().toString(), codec),
                    guard(type, handler, true));
            return this;
        }

        @Override
        public <T extends CustomPacketPayload> PayloadRegistrar configurationBidirectional(CustomPacketPayload.Type<T> type,
                StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            raw.configurationBidirectional(type, TnGuardedRegistrar.<FriendlyByteBuf, T>sizedOnServer(type.id().toString(), codec),
                    guard(type, handler, false));
            return this;
        }

        @Override
        public <T extends CustomPacketPayload> PayloadRegistrar commonToClient(CustomPacketPayload.Type<T> type,
                StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            raw.commonToClient(type, codec, handler);
            return this;
        }

        @Override
        public <T extends CustomPacketPayload> PayloadRegistrar commonToServer(CustomPacketPayload.Type<T> type,
                StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            raw.commonToServer(type, TnGuardedRegistrar.<FriendlyByteBuf, T>sized(type.id().toString(), codec),
                    guard(type, handler, true));
            return this;
        }

        @Override
        public <T extends CustomPacketPayload> PayloadRegistrar commonBidirectional(CustomPacketPayload.Type<T> type,
                StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            raw.commonBidirectional(type, TnGuardedRegistrar.<FriendlyByteBuf, T>sizedOnServer(type.id().toString(), codec),
                    guard(type, handler, false));
            return this;
        }

        @Override
        public PayloadRegistrar versioned(String version) { return new Guarded(raw.versioned(version)); }

        @Override
        public PayloadRegistrar optional() { return new Guarded(raw.optional()); }

        @Override
        public PayloadRegistrar executesOn(HandlerThread thread) { return new Guarded(raw.executesOn(thread)); }
    }
}
