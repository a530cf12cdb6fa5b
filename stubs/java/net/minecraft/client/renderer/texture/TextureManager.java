/* Stand-in for Minecraft 1.21.1's TextureManager (stubs/): textures by id; dynamic ones get generated ids. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixes = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = byPath.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public ResourceLocation register(String prefix, DynamicTexture texture) {
        int n = prefixes.merge(prefix, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.withDefaultNamespace(String.format("dynamic/%s_%d", prefix, n));
        register(id, texture);
        return id;
    }

    public AbstractTexture getTexture(ResourceLocation id) {
        // Unknown ids get an unloaded SimpleTexture; vanilla also loads its image from resources.
        return byPath.computeIfAbsent(id, SimpleTexture::new);
    }

    public void release(ResourceLocation id) {
        AbstractTexture t = byPath.remove(id);
        if (t != null) t.close();
    }
}
