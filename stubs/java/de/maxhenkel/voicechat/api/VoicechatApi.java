/* Stand-in for the voice chat API's VoicechatApi (stubs/): codec factories; the codecs pass 16-bit PCM through as bytes. */
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public interface VoicechatApi {
    OpusEncoder createEncoder();

    OpusDecoder createDecoder();
}
