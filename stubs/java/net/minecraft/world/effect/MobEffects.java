/* Stand-in for Minecraft 1.21.1's MobEffects (stubs/): the vanilla effects the code names, registered as plain holders. */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    private MobEffects() {}

    /**
     * These plain effects carry no attribute modifiers, so speed, slowness and weakness change no
     * attribute here as vanilla's do.
     */
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> CONFUSION = register("nausea", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> BLINDNESS = register("blindness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> WEAKNESS = register("weakness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> WITHER = register("wither", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> GLOWING = register("glowing", MobEffectCategory.NEUTRAL);
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", MobEffectCategory.BENEFICIAL);
    /** Instant health: on its one tick it heals 4 << amplifier. */
    public static final Holder<MobEffect> HEAL = register("instant_health", new MobEffect(MobEffectCategory.BENEFICIAL) {
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return duration >= 1; }
        @Override public boolean applyEffectTick(net.minecraft.world.entity.LivingEntity entity, int amplifier) {
            // Heals every entity, whereas vanilla hurts undead targets instead, with magic damage
            // 6 << amplifier.
            entity.heal(Math.max(4 << amplifier, 0));
            return true;
        }
    });
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", MobEffectCategory.HARMFUL);

    private static Holder<MobEffect> register(String id, MobEffectCategory category) {
        return register(id, new MobEffect(category));
    }

    private static Holder<MobEffect> register(String id, MobEffect effect) {
        ResourceLocation rl = ResourceLocation.withDefaultNamespace(id);
        BuiltInRegistries.MOB_EFFECT.registerEntry(rl, effect);
        return BuiltInRegistries.MOB_EFFECT.getHolder(rl).orElseThrow();
    }
}
