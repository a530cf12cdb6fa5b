/* Stand-in for Minecraft 1.21.1's tag loading (stubs/): reads data/<ns>/tags/<kind>/<path>.json from every
   classpath root, follows #nested tags, and caches the member ids. */
package net.minecraft.tags;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;

public final class TagLoader {
    private TagLoader() {}

    /**
     * Filled once per tag file path and never cleared in this stub, so tags stay as first read,
     * unlike Minecraft, which rebuilds tags on each data reload.
     */
    private static final Map<String, Set<ResourceLocation>> CACHE = new ConcurrentHashMap<>();

    /** True if the id is listed in the tag (directly or through nested tags). */
    public static boolean contains(TagKey<?> tag, ResourceLocation id) {
        return tag != null && id != null && members(tag).contains(id);
    }

    /** True if at least one file declares the tag. */
    public static boolean exists(TagKey<?> tag) {
        try {
            return TagLoader.class.getClassLoader().getResources(path(tag.registry().location().getPath(), tag.location())).hasMoreElements();
        } catch (java.io.IOException e) {
            return false;
        }
    }

    public static Set<ResourceLocation> members(TagKey<?> tag) {
        String kind = tag.registry().location().getPath();
        return load(kind, tag.location(), new HashSet<>());
    }

    private static String path(String kind, ResourceLocation id) {
        return "data/" + id.getNamespace() + "/tags/" + kind + "/" + id.getPath() + ".json";
    }

    private static Set<ResourceLocation> load(String kind, ResourceLocation id, Set<String> seen) {
        String p = path(kind, id);
        Set<ResourceLocation> cached = CACHE.get(p);
        if (cached != null) return cached;
        if (!seen.add(p)) return Collections.emptySet();
        Set<ResourceLocation> out = new LinkedHashSet<>();
        try {
            Enumeration<URL> urls = TagLoader.class.getClassLoader().getResources(p);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (InputStream in = url.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                    if (o.has("replace") && o.get("replace").getAsBoolean()) out.clear();
                    if (!o.has("values")) continue;
                    for (JsonElement e : o.getAsJsonArray("values")) {
                        // The object form's "required" flag is ignored here, so its id is added
                        // like any other, whereas Minecraft skips an optional entry that does not
                        // resolve.
                        String v = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                        if (v.startsWith("#")) out.addAll(load(kind, ResourceLocation.parse(v.substring(1)), seen));
                        else out.add(ResourceLocation.parse(v));
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[stand-in] bad tag file " + p + ": " + e);
        }
        Set<ResourceLocation> result = Collections.unmodifiableSet(out);
        CACHE.put(p, result);
        return result;
    }
}
