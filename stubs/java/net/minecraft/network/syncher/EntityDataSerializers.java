/* Stand-in for Minecraft 1.21.1's EntityDataSerializers (stubs/): the value kinds entities synch. */
package net.minecraft.network.syncher;

import io.netty.buffer.ByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Only these few serializer kinds exist here, and none is registered, unlike Minecraft, which adds
 * each to an id map that getSerializer reads.
 */
public final class EntityDataSerializers {
    private EntityDataSerializers() {}

    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.forValueType(
            StreamCodec.<ByteBuf, Byte>of((b, v) -> b.writeByte(v), ByteBuf::readByte));
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT);
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_LONG);
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT);
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8);
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType(ByteBufCodecs.BOOL);
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = new EntityDataSerializer<>() {
        private final StreamCodec<ByteBuf, CompoundTag> codec =
                StreamCodec.of(FriendlyByteBuf::writeNbt, b -> (CompoundTag) FriendlyByteBuf.readNbt(b));
        @Override public StreamCodec<ByteBuf, CompoundTag> codec() { return codec; }
        @Override public CompoundTag copy(CompoundTag value) { return value.copy(); }
    };
}
