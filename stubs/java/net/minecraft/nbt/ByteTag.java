/* Stand-in for Minecraft 1.21.1's ByteTag (stubs/): one byte value. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte value;
    private ByteTag(byte value) { this.value = value; }
    /**
     * This makes a new object on each call; vanilla hands out cached instances.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
}
