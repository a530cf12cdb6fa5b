/* Stand-in for Minecraft 1.21.1's ClientboundSetTitleTextPacket (stubs/): the title text to show. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
}
