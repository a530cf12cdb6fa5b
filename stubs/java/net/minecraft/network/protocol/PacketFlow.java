/* Stand-in for Minecraft 1.21.1's PacketFlow (stubs/): which way a packet travels. */
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND
}
