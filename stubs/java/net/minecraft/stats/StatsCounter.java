/* Stand-in for Minecraft 1.21.1's StatsCounter (stubs/): statistic values by stat, in memory. */
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public void increment(Stat<?> stat, int by) { setValue(stat, getValue(stat) + by); }
    public void setValue(Stat<?> stat, int value) { values.put(stat, value); }
    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }
}
