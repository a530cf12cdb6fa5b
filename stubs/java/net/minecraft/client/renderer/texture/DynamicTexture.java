/* Stand-in for Minecraft 1.21.1's DynamicTexture (stubs/): a texture over a NativeImage the code paints; upload counts. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        if (pixels == null) throw new IllegalStateException("Trying to upload disposed texture");
        uploads++;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
