/* Stand-in for Minecraft 1.21.1's AbstractTexture (stubs/): a texture with no GPU side. */
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {}
}
