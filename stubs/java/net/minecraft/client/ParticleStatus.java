/* Stand-in for Minecraft 1.21.1's ParticleStatus (stubs/): the particle setting's values. */
package net.minecraft.client;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
