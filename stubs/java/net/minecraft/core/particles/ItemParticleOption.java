/* Stand-in for Minecraft 1.21.1's ItemParticleOption (stubs/): a particle showing an item stack. */
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
        this.type = type;
        this.stack = stack;
    }

    @Override public ParticleType<ItemParticleOption> getType() { return type; }
}
