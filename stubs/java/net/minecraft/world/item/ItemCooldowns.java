/* Stand-in for Minecraft 1.21.1's ItemCooldowns (stubs/): per-item use cooldowns counted in the owner's ticks. */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> endTick = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        Integer end = endTick.get(item);
        return end != null && end > tickCount;
    }

    public void addCooldown(Item item, int ticks) {
        endTick.put(item, tickCount + ticks);
    }

    /** One tick of the owner: expired cooldowns are dropped. */
    public void tick() {
        tickCount++;
        endTick.values().removeIf(end -> end <= tickCount);
    }
}
