/* Stand-in for the voice chat API's OpusDecoder (stubs/): bytes back to 16-bit PCM samples (pass-through, little-endian). */
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    short[] decode(byte[] encoded);

    void close();
}
