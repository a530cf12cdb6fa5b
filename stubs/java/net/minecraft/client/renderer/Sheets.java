/* Stand-in for Minecraft 1.21.1's Sheets (stubs/): render types over the block atlas. */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

public final class Sheets {
    private Sheets() {}

    public static RenderType cutoutBlockSheet() {
        return RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS);
    }
}
