/* Stand-in for the voice chat API's VoicechatServerApi (stubs/): connections by player and sending sound packets. */
package de.maxhenkel.voicechat.api;

import java.util.UUID;

import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

public interface VoicechatServerApi extends VoicechatApi {
    VoicechatConnection getConnectionOf(UUID playerUuid);

    void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet);
}
