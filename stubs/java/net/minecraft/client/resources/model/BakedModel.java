/* Stand-in for Minecraft 1.21.1's BakedModel (stubs/): a loaded model; here only its name. */
package net.minecraft.client.resources.model;

public interface BakedModel {
}
