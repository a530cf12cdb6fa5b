/* Stand-in for Minecraft 1.21.1's DimensionDataStorage (stubs/): SavedData by name, kept in memory. */
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    /**
     * The factory is ignored, so an uncached name gives null here, while Minecraft would load that
     * name's file.
     */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) { return (T) cache.get(name); }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T d = get(factory, name);
        if (d == null) {
            d = factory.constructor().get();
            set(name, d);
        }
        return d;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }
}
