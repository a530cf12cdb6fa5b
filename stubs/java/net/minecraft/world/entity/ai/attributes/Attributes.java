/* Stand-in for Minecraft 1.21.1's Attributes (stubs/): the vanilla attributes the code and the host use, as plain holders. */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Declares six attributes, where Minecraft's Attributes declares many more, such as gravity and
 * scale.
 */
public final class Attributes {
    private Attributes() {}

    public static final Holder<Attribute> ARMOR = register("generic.armor", 0, 0, 30);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("generic.armor_toughness", 0, 0, 20);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("generic.attack_damage", 2, 0, 2048);
    public static final Holder<Attribute> JUMP_STRENGTH = register("generic.jump_strength", 0.42, 0, 32);
    public static final Holder<Attribute> MAX_HEALTH = register("generic.max_health", 20, 1, 1024);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("generic.movement_speed", 0.7, 0, 1024);

    private static Holder<Attribute> register(String id, double def, double min, double max) {
        ResourceLocation rl = ResourceLocation.withDefaultNamespace(id);
        BuiltInRegistries.ATTRIBUTE.registerEntry(rl, new Attribute(def, min, max));
        return BuiltInRegistries.ATTRIBUTE.getHolder(rl).orElseThrow();
    }
}
