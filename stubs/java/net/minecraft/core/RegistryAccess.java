/* Stand-in for Minecraft 1.21.1's RegistryAccess (stubs/): the registries of a level/server; all built-in here. */
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
