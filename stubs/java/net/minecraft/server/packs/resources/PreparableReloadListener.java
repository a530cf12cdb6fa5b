/* Stand-in for Minecraft 1.21.1's PreparableReloadListener (stubs/): something told when resources reload. */
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
