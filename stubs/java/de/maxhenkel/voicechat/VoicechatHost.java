/* Stand-in for the voice chat mod itself (stubs/): loads the plugins, starts the voice server with the game
   server, gives each logged-in player a connection, turns a player's PCM frame into a microphone packet
   event, and records the static sound packets plugins send (for runs and tests to read). */
package de.maxhenkel.voicechat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

/**
 * Keeps listeners by event class, connections by player uuid and sent packets in static tables;
 * speak reaches plugins only between serverStarted and serverStopped, and only for a uuid passed
 * to connect.
 */
public final class VoicechatHost {
    private static final Logger LOG = LoggerFactory.getLogger("voicechat");

    /** One packet a plugin sent: to whom and what. */
    public record Sent(UUID receiver, StaticSoundPacket packet) {
    }

    private static final Map<Class<?>, List<Consumer<Object>>> LISTENERS = new LinkedHashMap<>();
    private static final Map<UUID, VoicechatConnection> CONNECTIONS = new LinkedHashMap<>();
    private static final List<Sent> SENT = new ArrayList<>();
    private static boolean started;

    private static final VoicechatServerApi API = new VoicechatServerApi() {
        @Override
        public OpusEncoder createEncoder() {
            return new OpusEncoder() {
                @Override
                public byte[] encode(short[] raw) {
                    byte[] out = new byte[raw.length * 2];
                    for (int i = 0; i < raw.length; i++) {
                        out[2 * i] = (byte) raw[i];
                        out[2 * i + 1] = (byte) (raw[i] >> 8);
                    }
                    return out;
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public OpusDecoder createDecoder() {
            return new OpusDecoder() {
                @Override
                public short[] decode(byte[] data) {
                    short[] out = new short[data.length / 2];
                    for (int i = 0; i < out.length; i++) {
                        out[i] = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
                    }
                    return out;
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public VoicechatConnection getConnectionOf(UUID playerUuid) {
            synchronized (VoicechatHost.class) {
                return CONNECTIONS.get(playerUuid);
            }
        }

        @Override
        public void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet) {
            synchronized (VoicechatHost.class) {
                SENT.add(new Sent(connection.getPlayer().getUuid(), packet));
            }
        }
    };

    private VoicechatHost() {
    }

    /** Loads one plugin: initialize, then its event registrations. */
    public static synchronized void load(VoicechatPlugin plugin) {
        plugin.initialize(API);
        plugin.registerEvents(new EventRegistration() {
            @SuppressWarnings("unchecked")
            @Override
            public <T extends Event> void registerEvent(Class<T> type, Consumer<T> listener) {
                LISTENERS.computeIfAbsent(type, k -> new ArrayList<>()).add(e -> listener.accept((T) e));
            }
        });
        LOG.info("Loaded voice chat plugin {}", plugin.getPluginId());
    }

    /** The voice server starts with the game server. */
    public static void serverStarted() {
        synchronized (VoicechatHost.class) {
            started = true;
        }
        fire(new VoicechatServerStartedEvent(API));
    }

    public static synchronized void serverStopped() {
        started = false;
        CONNECTIONS.clear();
    }

    public static synchronized void connect(UUID player) {
        ServerPlayer p = () -> player;
        CONNECTIONS.put(player, () -> p);
    }

    public static synchronized void disconnect(UUID player) {
        CONNECTIONS.remove(player);
    }

    /** The player speaks one frame of 16-bit PCM; plugins see it as a microphone packet. */
    public static void speak(UUID player, short[] pcm) {
        VoicechatConnection sender;
        synchronized (VoicechatHost.class) {
            if (!started) {
                return;
            }
            sender = CONNECTIONS.get(player);
        }
        if (sender == null) {
            return;
        }
        fire(new MicrophonePacketEvent(sender, new MicrophonePacket(API.createEncoder().encode(pcm))));
    }

    /** Takes the packets sent since the last call. */
    public static synchronized List<Sent> drainSent() {
        List<Sent> out = Collections.unmodifiableList(new ArrayList<>(SENT));
        SENT.clear();
        return out;
    }

    private static void fire(Event event) {
        List<Consumer<Object>> list;
        synchronized (VoicechatHost.class) {
            list = new ArrayList<>(LISTENERS.getOrDefault(event.getClass(), List.of()));
        }
        for (Consumer<Object> l : list) {
            l.accept(event);
        }
    }
}
