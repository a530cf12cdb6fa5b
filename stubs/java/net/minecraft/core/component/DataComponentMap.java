/* Stand-in for Minecraft 1.21.1's DataComponentMap (stubs/): a read-only view of a stack's components, comparable by value. */
package net.minecraft.core.component;

import java.util.Map;

public final class DataComponentMap {
    private final Map<DataComponentType<?>, Object> map;

    public DataComponentMap(Map<DataComponentType<?>, Object> map) {
        this.map = Map.copyOf(map);
    }

    @Override public boolean equals(Object o) { return o instanceof DataComponentMap m && m.map.equals(map); }
    @Override public int hashCode() { return map.hashCode(); }
    @Override public String toString() { return map.toString(); }
}
