/* Stand-in for Minecraft 1.21.1's MobEffect (stubs/): an effect kind with its category. */
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;

    protected MobEffect(MobEffectCategory category) { this.category = category; }

    @Override public String toString() { return "MobEffect[" + category + "]"; }
}
