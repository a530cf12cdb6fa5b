/* Stand-in for the voice chat API's MicrophonePacket (stubs/): one audio frame from a player's microphone. */
package de.maxhenkel.voicechat.api.packets;

public final class MicrophonePacket {
    private final byte[] data;

    public MicrophonePacket(byte[] data) {
        this.data = data;
    }

    public byte[] getOpusEncodedData() {
        return data;
    }

    /** A builder for a static sound packet that starts with this frame's audio. */
    public StaticSoundPacket.Builder staticSoundPacketBuilder() {
        return new StaticSoundPacket.Builder(data);
    }
}
