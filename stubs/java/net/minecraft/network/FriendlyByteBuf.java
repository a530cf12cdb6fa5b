/* Stand-in for Minecraft 1.21.1's FriendlyByteBuf (stubs/): a netty ByteBuf over the source buffer's memory
   (its own indexes) with Minecraft's var-int, string and NBT formats. */
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public FriendlyByteBuf writeVarInt(int v) { VarInt.write(this, v); return this; }
    public int readVarInt() { return VarInt.read(this); }

    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int max) { VarInt.writeUtf(this, s, max); return this; }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int max) { return VarInt.readUtf(this, max); }





    public FriendlyByteBuf writeNbt(Tag tag) { writeNbt(this, tag); return this; }
    /**
     * A tag that is not a compound fails here with a ClassCastException, whereas Minecraft's
     * readNbt throws a DecoderException.
     */
    public CompoundTag readNbt() { return (CompoundTag) readNbt(this); }

    /** Writes a tag as its type byte and body; null is written as the end type. */
    public static void writeNbt(ByteBuf buf, Tag tag) {
        if (tag == null) { buf.writeByte(Tag.TAG_END); return; }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(tag.getId());
            tag.write(out);
            buf.writeBytes(bytes.toByteArray());
        } catch (IOException e) {
            throw new EncoderException(e);
        }
    }

    /**
     * No byte quota applies here; Minecraft limits network NBT to 2097152 bytes.
     */
    public static Tag readNbt(ByteBuf buf) {
        byte type = buf.getByte(buf.readerIndex());
        if (type == Tag.TAG_END) { buf.skipBytes(1); return null; }
        byte[] rest = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), rest);
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(rest);
            DataInputStream in = new DataInputStream(bytes);
            in.readByte();
            Tag t = Tag.read(type, in, 0);
            buf.skipBytes(rest.length - bytes.available());
            return t;
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }
}
