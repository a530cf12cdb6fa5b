/* Stand-in for the voice chat API's StaticSoundPacket (stubs/): audio played to a listener without position, on a channel. */
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

/**
 * Here StaticSoundPacket and its Builder are concrete final classes; in the voice chat API both
 * are interfaces.
 */
public final class StaticSoundPacket {
    private final UUID channelId;
    private final byte[] data;

    private StaticSoundPacket(UUID channelId, byte[] data) {
        this.channelId = channelId;
        this.data = data;
    }

    public UUID getChannelId() {
        return channelId;
    }

    public byte[] getOpusEncodedData() {
        return data;
    }

    public static final class Builder {
        private UUID channelId;
        private byte[] data;

        Builder(byte[] data) {
            this.data = data;
        }

        public Builder channelId(UUID channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder opusEncodedData(byte[] data) {
            this.data = data;
            return this;
        }

        public StaticSoundPacket build() {
            return new StaticSoundPacket(channelId == null ? UUID.randomUUID() : channelId, data);
        }
    }
}
