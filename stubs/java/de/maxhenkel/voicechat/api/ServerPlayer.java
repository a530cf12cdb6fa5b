/* Stand-in for the voice chat API's ServerPlayer (stubs/): the player behind a voice connection, by uuid. */
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();
}
