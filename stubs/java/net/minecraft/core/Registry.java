/* Stand-in for Minecraft 1.21.1's Registry (stubs/): id <-> value lookups both ways, tags, holders. */
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();
    ResourceLocation getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    T get(ResourceLocation id);
    T get(ResourceKey<T> key);
    Optional<T> getOptional(ResourceLocation id);
    boolean containsKey(ResourceLocation id);
    Set<ResourceLocation> keySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    Stream<T> stream();
    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);
    Holder<T> wrapAsHolder(T value);
    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    /** Adds an entry under a new id; the host and DeferredRegister call this. */
    <V extends T> V registerEntry(ResourceLocation id, V value);

    /**
     * Each of these overloads goes straight to registerEntry, which the real interface lacks;
     * vanilla instead casts to WritableRegistry and registers under a ResourceKey built from
     * registry.key().
     */
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return registry.registerEntry(id, value);
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return registry.registerEntry(ResourceLocation.parse(id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return registry.registerEntry(key.location(), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        registry.registerEntry(id, value);
        return registry.getHolder(id).orElseThrow();
    }
}
