/* Stand-in for Minecraft 1.21.1's DataComponents (stubs/): the vanilla component types the code names, registered by id,
   each with its save codec and network codec. */
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemContainerContents;

public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<CustomData> CUSTOM_DATA =
            register("custom_data", CustomData.CODEC, CustomData.STREAM_CODEC);
    /**
     * This saves with plain Codec.INT, so a negative damage value loads here; vanilla uses a
     * non-negative int codec.
     */
    public static final DataComponentType<Integer> DAMAGE =
            register("damage", Codec.INT, ByteBufCodecs.VAR_INT);
    public static final DataComponentType<DyedItemColor> DYED_COLOR =
            register("dyed_color", DyedItemColor.CODEC, DyedItemColor.STREAM_CODEC);
    public static final DataComponentType<ItemContainerContents> CONTAINER =
            register("container", ItemContainerContents.CODEC, ItemContainerContents.STREAM_CODEC);

    private static <T> DataComponentType<T> register(String id, Codec<T> codec,
                                                     StreamCodec<? super RegistryFriendlyByteBuf, T> stream) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(id),
                DataComponentType.<T>builder().persistent(codec).networkSynchronized(stream).build());
    }
}
