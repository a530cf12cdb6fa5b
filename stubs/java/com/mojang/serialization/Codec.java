/* Stand-in for Mojang's DataFixerUpper Codec (stubs/): here a value <-> NBT tag converter; only the
   primitives and record builders the code uses. */
package com.mojang.serialization;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    Tag encodeTag(A value);

    /** Throws IllegalArgumentException when the tag does not hold this codec's kind of value. */
    A decodeTag(Tag tag);

    Codec<Integer> INT = new Codec<>() {
        @Override public Tag encodeTag(Integer value) { return IntTag.valueOf(value); }
        @Override public Integer decodeTag(Tag tag) {
            if (tag instanceof NumericTag n) return n.getAsInt();
            throw new IllegalArgumentException("Not a number: " + tag);
        }
    };

    Codec<String> STRING = new Codec<>() {
        @Override public Tag encodeTag(String value) { return StringTag.valueOf(value); }
        @Override public String decodeTag(Tag tag) {
            if (tag instanceof StringTag) return tag.getAsString();
            throw new IllegalArgumentException("Not a string: " + tag);
        }
    };

    /** A named field in a compound; a missing or unreadable entry gives the default. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public void encode(A value, CompoundTag into) { into.put(name, self.encodeTag(value)); }
            @Override public A decode(CompoundTag from) {
                Tag t = from.get(name);
                if (t == null) return defaultValue;
                try { return self.decodeTag(t); } catch (IllegalArgumentException e) { return defaultValue; }
            }
        };
    }
}
