/* Stand-in for Minecraft 1.21.1's MobEffect (stubs/): an effect kind with its category; an effect that acts on
   ticks (instant health) says when and does it. */
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;

    protected MobEffect(MobEffectCategory category) { this.category = category; }

    /** Whether applyEffectTick runs this tick; plain effects only modify, they never act on ticks. */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    /** Acts on the entity; false removes the effect. */
    public boolean applyEffectTick(net.minecraft.world.entity.LivingEntity entity, int amplifier) { return true; }

    @Override public String toString() { return "MobEffect[" + category + "]"; }
}
