/*
 * Keeps clients in line with two server values, render.far and aa.range. The server sends the full
 * list on login, then checks once a second and pushes to every online player only when the list
 * differs from the last push. Clients merge the entries they receive into a concurrent map and
 * read them through client with a local fallback. The map is cleared on logout, so one server's
 * values never carry over to the next.
 */
package com.example.serveradar;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Pushes server-side settings to every client; clients read them through a
 * client-side map with their local value as the fallback. */
public final class SettingsSync {

    public static final String CHANNEL = "settings_sync";

    /**
     * A concurrent map, so writes and reads on different threads need no external locking.
     */
    private static final java.util.Map<String, Double> CLIENT = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Starts empty, so the first one-second check after start pushes to all online players even if
     * login already sent the same list.
     */
    private static java.util.List<Entry> lastSent = java.util.List.of();

    private SettingsSync() {}

    // --- payload ---

    public record Entry(String key, double value) {}

    public record Payload(java.util.List<Entry> entries) implements CustomPacketPayload {
        public static final Type<Payload> TYPE =
                new Type<>(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("serveradar", "settings_sync"));
        /**
         * The wire format is a VarInt count followed, for each entry, by a UTF-8 key and an 8-byte
         * double.
         */
        public static final StreamCodec<io.netty.buffer.ByteBuf, Payload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    ByteBufCodecs.VAR_INT.encode(buf, p.entries.size());
                    for (Entry e : p.entries) {
                        ByteBufCodecs.STRING_UTF8.encode(buf, e.key());
                        buf.writeDouble(e.value());
                    }
                },
                buf -> {
                    int n = ByteBufCodecs.VAR_INT.decode(buf);
                    // Rejects negative counts and counts over 256 before allocating, so a bad
                    // count can't size a huge list.
                    if (n < 0 || n > 256) throw new IllegalArgumentException("settings_sync: bad count " + n);
                    java.util.List<Entry> out = new java.util.ArrayList<>(n);
                    for (int i = 0; i < n; i++)
                        out.add(new Entry(ByteBufCodecs.STRING_UTF8.decode(buf), buf.readDouble()));
                    return new Payload(out);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The settings sent to clients. */
    static java.util.List<Entry> current() {
        java.util.List<Entry> out = new java.util.ArrayList<>(2);
        // Order matters for the equality check in tick: the same values in another order would
        // count as a change.
        out.add(new Entry("render.far", com.example.servearms.FarView.blocks()));
        out.add(new Entry("aa.range", RadarConfig.aaRange()));
        return out;
    }

    // --- client mirror ---

    /** The server's value if synced this session, else the given fallback. */
    public static double client(String key, double localFallback) {
        Double v = CLIENT.get(key);
        // For example, client("aa.range", 64) returns 64 before any sync and 128 once a payload
        // carrying aa.range 128 arrives.
        return v != null ? v : localFallback;
    }
    public static boolean hasClient(String key) { return CLIENT.containsKey(key); }

    static void onClient(Payload payload) {
        // Merges rather than replaces, so keys absent from the payload keep their earlier value
        // until logout clears them.
        for (Entry e : payload.entries()) CLIENT.put(e.key(), e.value());
    }

    // --- server push ---

    private static void send(ServerPlayer sp, java.util.List<Entry> entries) {
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, new Payload(entries));
    }

    @EventBusSubscriber(modid = "serveradar")
    public static final class Server {
        private Server() {}

        @SubscribeEvent
        public static void login(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer sp) send(sp, current());
        }

        /** Poll once a second; push only on change. */
        @SubscribeEvent
        public static void tick(ServerTickEvent.Post event) {
            MinecraftServer srv = event.getServer();
            // Runs on ticks 0, 20, 40 and so on, which is once a second at the normal 20 ticks per
            // second.
            if (srv.getTickCount() % 20 != 0) return;
            java.util.List<Entry> now = current();
            // Entry is a record, so equality compares the key and value of each element in order.
            if (now.equals(lastSent)) return;
            lastSent = now;
            for (ServerPlayer sp : srv.getPlayerList().getPlayers()) send(sp, now);
        }
    }

    @EventBusSubscriber(modid = "serveradar", value = Dist.CLIENT)
    public static final class ClientEvents {
        private ClientEvents() {}

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            CLIENT.clear();
        }
    }
}
