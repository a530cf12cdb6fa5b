/* Stand-in for Minecraft 1.21.1's HolderLookup (stubs/): Provider is the registry context passed to save/load. */
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
