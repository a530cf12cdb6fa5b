/* Stand-in for Minecraft 1.21.1's Connection (stubs/): only named as a parameter of onDataPacket. */
package net.minecraft.network;

public class Connection {
}
