/* Stand-in for Minecraft 1.21.1's ModelLayerLocation (stubs/): a model id plus a layer name. */
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {
}
