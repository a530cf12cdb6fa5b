/* Stand-in for Minecraft 1.21.1's BuiltInRegistries (stubs/): one MappedRegistry per key; vanilla entries come
   from the static init of the class that declares them (Items, Blocks, EntityType, SoundEvents, ...). */
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final Map<ResourceLocation, MappedRegistry<?>> ALL = new ConcurrentHashMap<>();

    public static final MappedRegistry<net.minecraft.world.item.Item> ITEM =
            make(Registries.ITEM, "minecraft:air", "net.minecraft.world.item.Items");
    public static final MappedRegistry<net.minecraft.world.level.block.Block> BLOCK =
            make(Registries.BLOCK, "minecraft:air", "net.minecraft.world.level.block.Blocks");
    public static final MappedRegistry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE =
            make(Registries.ENTITY_TYPE, "minecraft:pig", "net.minecraft.world.entity.EntityType");
    public static final MappedRegistry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE =
            make(Registries.BLOCK_ENTITY_TYPE, null, "net.minecraft.world.level.block.entity.BlockEntityType");
    public static final MappedRegistry<net.minecraft.sounds.SoundEvent> SOUND_EVENT =
            make(Registries.SOUND_EVENT, null, "net.minecraft.sounds.SoundEvents");
    public static final MappedRegistry<net.minecraft.world.effect.MobEffect> MOB_EFFECT =
            make(Registries.MOB_EFFECT, null, "net.minecraft.world.effect.MobEffects");
    public static final MappedRegistry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE =
            make(Registries.ATTRIBUTE, null, "net.minecraft.world.entity.ai.attributes.Attributes");
    public static final MappedRegistry<net.minecraft.world.inventory.MenuType<?>> MENU =
            make(Registries.MENU, null, "net.minecraft.world.inventory.MenuType");
    public static final MappedRegistry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB =
            make(Registries.CREATIVE_MODE_TAB, null, null);
    public static final MappedRegistry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE =
            make(Registries.DATA_COMPONENT_TYPE, null, "net.minecraft.core.component.DataComponents");
    public static final MappedRegistry<net.minecraft.world.item.ArmorMaterial> ARMOR_MATERIAL =
            make(Registries.ARMOR_MATERIAL, null, "net.minecraft.world.item.ArmorMaterials");
    public static final MappedRegistry<net.minecraft.world.level.material.Fluid> FLUID =
            make(Registries.FLUID, "minecraft:empty", "net.minecraft.world.level.material.Fluids");

    private static <T> MappedRegistry<T> make(ResourceKey<? extends Registry<T>> key, String def, String boot) {
        MappedRegistry<T> r = new MappedRegistry<>(key, def, boot);
        ALL.put(key.location(), r);
        return r;
    }

    /** The registry for a key (DeferredRegister and RegisterEvent use this); unknown keys get a new empty one. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        // Vanilla has no registry() helper, and its root registry gives null for an unknown key;
        // here a new empty registry is created and kept under that key instead.
        return (Registry<T>) ALL.computeIfAbsent(key.location(), k -> new MappedRegistry<>(key));
    }
}
