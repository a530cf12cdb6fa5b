/* Stand-in for Minecraft 1.21.1's DataComponentType (stubs/): a typed key for item stack data, with its save codec and network codec. */
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class DataComponentType<T> {
    private final Codec<T> codec;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

    private DataComponentType(Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public static <T> Builder<T> builder() { return new Builder<>(); }

    /** The saved form of a value, or null when this type is not saved. */
    public Tag saveValue(T value) {
        return codec == null ? null : codec.encodeTag(value);
    }

    /** The value read back from its saved form, or null. */
    public T loadValue(Tag tag) {
        if (codec == null) return null;
        try {
            return codec.decodeTag(tag);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The network codec, or null for a component that is not synchronised. */
    public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }

    @Override
    public String toString() {
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return id == null ? "DataComponentType@" + Integer.toHexString(hashCode()) : id.toString();
    }

    public static final class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public DataComponentType<T> build() { return new DataComponentType<>(codec, streamCodec); }
    }
}
