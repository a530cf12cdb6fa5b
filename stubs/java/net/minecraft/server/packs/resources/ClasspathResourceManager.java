/* Stand-in for the client's resource packs (stubs/): looks files up on the classpath under
   <root>/<namespace>/<path>, e.g. assets/servearms/anims/rifle.json. */
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ClasspathResourceManager implements ResourceManager {
    private final String root;

    public ClasspathResourceManager(String root) { this.root = root; }

    @Override public Optional<Resource> getResource(ResourceLocation id) {
        URL url = ClasspathResourceManager.class.getClassLoader().getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
