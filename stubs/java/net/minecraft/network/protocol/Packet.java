/* Stand-in for Minecraft 1.21.1's Packet (stubs/): a vanilla packet sent through a connection. */
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
