/* Stand-in for Minecraft 1.21.1's IntTag (stubs/): one int value. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int value;
    private IntTag(int value) { this.value = value; }
    /**
     * This makes a new object on each call; vanilla caches the values from -128 to 1024.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_INT; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
}
