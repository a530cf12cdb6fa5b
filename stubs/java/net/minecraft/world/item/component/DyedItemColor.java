/* Stand-in for Minecraft 1.21.1's DyedItemColor (stubs/): the dyed_color component (an RGB value). */
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    public static final Codec<DyedItemColor> CODEC = new Codec<>() {
        @Override public Tag encodeTag(DyedItemColor value) {
            CompoundTag t = new CompoundTag();
            t.putInt("rgb", value.rgb);
            t.putBoolean("show_in_tooltip", value.showInTooltip);
            return t;
        }
        @Override public DyedItemColor decodeTag(Tag tag) {
            if (tag instanceof NumericTag n) return new DyedItemColor(n.getAsInt(), true);
            if (!(tag instanceof CompoundTag c)) throw new IllegalArgumentException("Not a colour: " + tag);
            return new DyedItemColor(c.getInt("rgb"), !c.contains("show_in_tooltip") || c.getBoolean("show_in_tooltip"));
        }
    };

    public static final StreamCodec<ByteBuf, DyedItemColor> STREAM_CODEC = StreamCodec.of(
            (buf, c) -> { buf.writeInt(c.rgb); buf.writeBoolean(c.showInTooltip); },
            buf -> new DyedItemColor(buf.readInt(), buf.readBoolean()));

    /** The stack's dye colour with full alpha, or the given default. */
    public static int getOrDefault(ItemStack stack, int defaultColor) {
        DyedItemColor c = stack.get(DataComponents.DYED_COLOR);
        return c != null ? (0xFF000000 | c.rgb) : defaultColor;
    }
}
