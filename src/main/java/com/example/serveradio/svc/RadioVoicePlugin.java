/*
 * Forwards a speaking player's microphone audio, as static sound on a per-sender channel, to the
 * listeners that RadioServer.voiceCache returns for that player. Listeners mapped to true get a
 * distorted copy; it is made once per packet by decoding, degrading and re-encoding the audio with
 * an Opus codec pair kept per sender in codecs. Everyone else gets the packet's own audio. The
 * server API is captured when voice chat starts, so packets that arrive earlier are dropped. After
 * each forwarded packet, prune closes and removes codec pairs idle for longer than IDLE_MS,
 * checking at most once every ten seconds.
 */
package com.example.serveradio.svc;

import com.example.serveradio.RadioServer;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@ForgeVoicechatPlugin
public class RadioVoicePlugin implements VoicechatPlugin {

    /**
     * A name-based UUID built from a fixed string; onMic combines it with the sender's id, so each
     * sender's packets carry their own channel id, the same on every run.
     */
    private static final UUID CH = UUID.nameUUIDFromBytes("servearms_radio".getBytes());
    private static final Random RND = new Random();
    private static final long IDLE_MS = 30_000;

    /**
     * One sender's decoder and encoder; last holds the wall-clock millis of their latest use, and
     * prune compares it with IDLE_MS.
     */
    private static final class Codec {
        OpusDecoder dec;
        OpusEncoder enc;
        long last;
    }

    private final Map<UUID, Codec> codecs = new ConcurrentHashMap<>();
    private volatile VoicechatServerApi api;
    private long lastPrune;

    @Override
    public String getPluginId() {
        return "servearms_radio";
    }

    @Override
    public void initialize(VoicechatApi voicechatApi) {
    }

    @Override
    public void registerEvents(EventRegistration reg) {
        reg.registerEvent(VoicechatServerStartedEvent.class, e -> api = e.getVoicechat());
        reg.registerEvent(MicrophonePacketEvent.class, this::onMic);
    }

    private void onMic(MicrophonePacketEvent e) {
        VoicechatServerApi sapi = api;
        VoicechatConnection sender = e.getSenderConnection();
        if (sapi == null || sender == null || sender.getPlayer() == null) return;
        UUID id = sender.getPlayer().getUuid();
        Map<UUID, Boolean> targets = RadioServer.voiceCache(id);
        // A null or empty target map ends the packet here, before any codec is created for the
        // sender.
        if (targets == null || targets.isEmpty()) return;

        MicrophonePacket pk = e.getPacket();
        byte[] data = pk.getOpusEncodedData();
        if (data == null || data.length == 0) return;

        UUID ch = new UUID(CH.getMostSignificantBits() ^ id.getMostSignificantBits(),
                CH.getLeastSignificantBits() ^ id.getLeastSignificantBits());
        byte[] noisy = null;
        for (Map.Entry<UUID, Boolean> t : targets.entrySet()) {
            VoicechatConnection c = sapi.getConnectionOf(t.getKey());
            if (c == null) continue;
            if (t.getValue()) {
                // The noisy copy is built lazily, so a packet with only clean listeners never
                // touches a codec; if distortion fails, noisy stays null, each later flagged
                // listener retries it, and that listener is skipped on another failure.
                if (noisy == null) {
                    noisy = distort(sapi, id, data);
                }
                if (noisy == null) continue;
                sapi.sendStaticSoundPacketTo(c,
                        pk.staticSoundPacketBuilder().channelId(ch).opusEncodedData(noisy).build());
            } else {
                // Unflagged listeners get a packet built from the incoming one with only the
                // channel set, so its encoded audio is not replaced.
                sapi.sendStaticSoundPacketTo(c, pk.staticSoundPacketBuilder().channelId(ch).build());
            }
        }
        prune();
    }

    /**
     * Decoded samples are coarsened, noised and randomly dropped out, then re-encoded; the lock on
     * the codec pairs with prune, which closes the codec under the same lock.
     */
    private byte[] distort(VoicechatServerApi sapi, UUID id, byte[] data) {
        try {
            Codec c = codecs.computeIfAbsent(id, k -> {
                Codec n = new Codec();
                n.dec = sapi.createDecoder();
                n.enc = sapi.createEncoder();
                return n;
            });
            c.last = System.currentTimeMillis();
            synchronized (c) {
                short[] pcm = c.dec.decode(data);
                for (int i = 0; i < pcm.length; i++) {
                    // The shift pair clears the low ten bits and rounds toward negative infinity:
                    // 1500 becomes 1024 and -1500 becomes -2048. Gaussian noise with a spread of
                    // 1800 is then added, one sample in forty on average is zeroed, and the sum is
                    // clamped to the short range.
                    int v = (pcm[i] >> 10) << 10;
                    v += (int) (RND.nextGaussian() * 1800);
                    if (RND.nextInt(40) == 0) {
                        v = 0;
                    }
                    pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
                }
                return c.enc.encode(pcm);
            }
        } catch (Throwable t) {
            // Any failure, including codec creation inside computeIfAbsent, returns null, which
            // onMic treats as a reason to skip that listener.
            return null;
        }
    }

    private void prune() {
        long now = System.currentTimeMillis();
        if (now - lastPrune < 10_000) {
            return;
        }
        lastPrune = now;
        // Codecs unused for over 30 seconds are closed and removed; the entry is removed even when
        // close throws.
        Iterator<Map.Entry<UUID, Codec>> it = codecs.entrySet().iterator();
        while (it.hasNext()) {
            Codec c = it.next().getValue();
            if (now - c.last > IDLE_MS) {
                synchronized (c) {
                    try {
                        c.dec.close();
                        c.enc.close();
                    } catch (Throwable ignored) {
                    }
                }
                it.remove();
            }
        }
    }
}
