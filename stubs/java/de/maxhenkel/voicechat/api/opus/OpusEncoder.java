/* Stand-in for the voice chat API's OpusEncoder (stubs/): 16-bit PCM samples to bytes (pass-through, little-endian). */
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {
    byte[] encode(short[] rawAudio);

    void close();
}
