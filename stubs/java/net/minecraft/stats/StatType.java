/* Stand-in for Minecraft 1.21.1's StatType (stubs/): a kind of statistic, handing out one Stat per value. */
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> map = new HashMap<>();

    StatType(String name) { this.name = name; }

    public String getName() { return name; }
    public synchronized Stat<T> get(T value) { return map.computeIfAbsent(value, v -> new Stat<>(this, v)); }
}
