/*
 * Per-player delta streams: one KeyedDelta.Sender per player UUID and stream name, on the server
 * thread. At most MAX_STREAMS per player (least recently used dropped, which restarts that stream
 * with a keyframe); dropped on logout and on server stop.
 */
package com.dralevio.tnnet.proto;

import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.delta.KeyedDelta;
import net.minecraft.server.level.ServerPlayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TnDeltaConfig {
    public static final TnSetting ENABLED = TnSettings.flag("proto.delta.keyed",
            "Списки по ключу (контакты радара) передаются разностями к прошлому кадру", true);
    static final int MAX_STREAMS = 64;
    private static final Map<UUID, Map<String, KeyedDelta.Sender>> STATE = new ConcurrentHashMap<>();

    private TnDeltaConfig() {}

    public static KeyedDelta.Sender keyed(ServerPlayer player, String stream) {
        return STATE.computeIfAbsent(player.getUUID(), k -> new LinkedHashMap<String, KeyedDelta.Sender>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, KeyedDelta.Sender> eldest) { return size() > MAX_STREAMS; }
        }).computeIfAbsent(stream, k -> new KeyedDelta.Sender());
    }

    static void forget(UUID player) { STATE.remove(player); }

    static void clear() { STATE.clear(); }
}
