/* Stand-in for Minecraft 1.21.1's CustomData (stubs/): an immutable wrapper over a CompoundTag, the custom_data component. */
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import com.mojang.serialization.Codec;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    public static final Codec<CustomData> CODEC = new Codec<>() {
        @Override public Tag encodeTag(CustomData value) { return value.tag.copy(); }
        @Override public CustomData decodeTag(Tag tag) {
            // Only a compound decodes here; Minecraft's codec also accepts one written as an SNBT
            // string.
            if (!(tag instanceof CompoundTag c)) throw new IllegalArgumentException("Not a compound: " + tag);
            return of(c);
        }
    };

    public static final StreamCodec<FriendlyByteBuf, CustomData> STREAM_CODEC =
            StreamCodec.of((buf, d) -> buf.writeNbt(d.tag), buf -> of(buf.readNbt()));

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    /** Runs the edit on a copy of the stack's tag and stores the result (an empty tag removes the component). */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> edit) {
        CompoundTag t = stack.getOrDefault(type, EMPTY).copyTag();
        edit.accept(t);
        if (t.isEmpty()) stack.remove(type);
        else stack.set(type, new CustomData(t));
    }

    public CompoundTag copyTag() { return tag.copy(); }

    @Override public boolean equals(Object o) { return o instanceof CustomData c && c.tag.equals(tag); }
    @Override public int hashCode() { return tag.hashCode(); }
    @Override public String toString() { return tag.toString(); }
}
