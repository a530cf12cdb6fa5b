/* Stand-in for Minecraft 1.21.1's MappedRegistry (stubs/): the one Registry implementation, maps both ways,
   optional default entry, optional class whose static init fills it (vanilla entries). */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final String bootstrapClass;
    private boolean bootstrapped;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null, null); }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, String defaultId, String bootstrapClass) {
        this.key = key;
        this.defaultId = defaultId == null ? null : ResourceLocation.parse(defaultId);
        this.bootstrapClass = bootstrapClass;
    }

    /** Runs the static init of the class that holds the vanilla entries, once, before the first lookup. */
    private void boot() {
        if (bootstrapped || bootstrapClass == null) return;
        bootstrapped = true;
        try {
            Class.forName(bootstrapClass, true, MappedRegistry.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError ignored) {
        }
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public synchronized <V extends T> V registerEntry(ResourceLocation id, V value) {
        // Only duplicate ids are refused. Vanilla also refuses a value that is already registered,
        // and any registration once the registry is frozen, which this stub never enforces.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        values.add(value);
        return value;
    }

    private Holder.Reference<T> ref(ResourceLocation id) { boot(); return id == null ? null : byId.get(id); }

    @Override public ResourceLocation getKey(T value) {
        boot();
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key().location() : defaultId;
    }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        boot();
        Holder.Reference<T> r = byValue.get(value);
        return r == null ? Optional.empty() : Optional.of(r.key());
    }

    @Override public T get(ResourceLocation id) {
        Holder.Reference<T> r = ref(id);
        if (r != null) return r.value();
        if (defaultId != null) { r = byId.get(defaultId); return r == null ? null : r.value(); }
        return null;
    }
    @Override public T get(ResourceKey<T> key) { return key == null ? null : get(key.location()); }
    @Override public Optional<T> getOptional(ResourceLocation id) { Holder.Reference<T> r = ref(id); return r == null ? Optional.empty() : Optional.of(r.value()); }
    @Override public boolean containsKey(ResourceLocation id) { return ref(id) != null; }
    @Override public Set<ResourceLocation> keySet() { boot(); return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet())); }

    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        boot();
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (Holder.Reference<T> r : byId.values()) m.put(r.key(), r.value());
        return Collections.unmodifiableSet(m.entrySet());
    }

    @Override public Stream<T> stream() { boot(); return new ArrayList<>(values).stream(); }
    @Override public Iterator<T> iterator() { boot(); return new ArrayList<>(values).iterator(); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(ref(id)); }

    @Override public Holder<T> wrapAsHolder(T value) {
        boot();
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }

    /** The tag's members that are registered here, read from data/<ns>/tags/<kind>/<path>.json files. */
    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        boot();
        Set<ResourceLocation> ids = TagLoader.members(tag);
        if (ids.isEmpty() && !TagLoader.exists(tag)) return Optional.empty();
        List<Holder<T>> list = new ArrayList<>();
        for (ResourceLocation id : ids) {
            Holder.Reference<T> r = byId.get(id);
            // Tag entries that are not registered here are skipped silently. Vanilla's tag loading
            // instead reports them as missing references unless the entry is marked optional.
            if (r != null) list.add(r);
        }
        return Optional.of(new HolderSet.Named<>(tag, list));
    }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
