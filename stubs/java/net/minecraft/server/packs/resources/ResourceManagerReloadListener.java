/* Stand-in for Minecraft 1.21.1's ResourceManagerReloadListener (stubs/): a reload listener run with the new manager. */
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
