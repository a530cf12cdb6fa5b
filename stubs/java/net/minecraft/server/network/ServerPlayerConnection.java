/* Stand-in for Minecraft 1.21.1's ServerPlayerConnection (stubs/): a server player's outgoing packet channel. */
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public interface ServerPlayerConnection {
    ServerPlayer getPlayer();

    void send(Packet<?> packet);
}
