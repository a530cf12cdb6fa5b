/*
 * Reads one payload body from a netty ByteBuf, strictly: any read past the end, out-of-range value,
 * non-canonical varint, bad UTF-8 or over-cap string or count throws TnReject.
 */
package com.dralevio.tnnet.codec;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Each reader consumes its buffer from the current reader index onward, so a refused read leaves
 * the buffer partly consumed.
 */
public final class TnReader {
    private final ByteBuf buf;

    TnReader(ByteBuf buf) { this.buf = buf; }

    int remaining() { return buf.readableBytes(); }

    /**
     * This check runs before every fixed-size read, so a short body gives a TnReject rather than
     * netty's IndexOutOfBoundsException.
     */
    private void need(int n) {
        if (buf.readableBytes() < n)
            throw new TnReject("read past end: need " + n + ", have " + buf.readableBytes());
    }

    /**
     * Each byte adds its low 7 bits, least significant first, and a set high bit means another
     * byte follows; 32 bits fit in at most 5 bytes.
     */
    private int rawVarInt() {
        int v = 0;
        for (int i = 0; i < 5; i++) {
            need(1);
            int b = buf.readByte() & 0xFF;
            // The fifth byte lands at bit 28, so only its low 4 bits fit; 0x10 there would need
            // bit 32.
            if (i == 4 && (b & 0xF0) != 0) throw new TnReject("varint overflow");
            v |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                // A zero last byte after the first adds nothing (0x80 0x00 means 0), so refusing
                // it keeps one byte form per value.
                if (b == 0 && i > 0) throw new TnReject("non-canonical varint");
                return v;
            }
        }
        throw new TnReject("varint overflow");
    }

    private long rawVarLong() {
        long v = 0;
        for (int i = 0; i < 10; i++) {
            need(1);
            int b = buf.readByte() & 0xFF;
            // The tenth byte lands at bit 63, so only 0 or 1 fits.
            if (i == 9 && (b & 0xFE) != 0) throw new TnReject("varlong overflow");
            v |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                if (b == 0 && i > 0) throw new TnReject("non-canonical varlong");
                return v;
            }
        }
        throw new TnReject("varlong overflow");
    }

    /**
     * Undoes zigzag: raw 3 gives 1 ^ -1 = -2, and raw 4 gives 2.
     */
    public int zigInt() { int raw = rawVarInt(); return (raw >>> 1) ^ -(raw & 1); }

    public long zigLong() { long raw = rawVarLong(); return (raw >>> 1) ^ -(raw & 1L); }

    public int varInt(int min, int max) {
        // A full five-byte value can come out negative, which the min bound catches.
        int v = rawVarInt();
        if (v < min || v > max) throw new TnReject("varint " + v + " outside " + min + ".." + max);
        return v;
    }

    public long varLong() { return rawVarLong(); }

    /** Any IEEE value, NaN and infinities included. */
    public float f32() { need(4); return buf.readFloat(); }

    /** Refuses NaN and values outside [min, max]. */
    public float f32(float min, float max) {
        float v = f32();
        if (!(v >= min && v <= max)) throw new TnReject("f32 " + v + " outside " + min + ".." + max);
        return v;
    }

    public double f64() { need(8); return buf.readDouble(); }

    public int u8() { need(1); return buf.readUnsignedByte(); }

    public boolean bool() {
        int b = u8();
        if (b > 1) throw new TnReject("bool byte " + b);
        return b == 1;
    }

    /** Refuses a string longer than maxChars; the byte length is checked before allocating. */
    public String str(int maxChars) {
        int len = rawVarInt();
        if (len < 0) throw new TnReject("string length " + len);
        // One UTF-16 char takes at most 3 UTF-8 bytes, so a longer byte run cannot decode within
        // maxChars. The long product cannot overflow.
        if ((long) len > 3L * Math.max(0, maxChars)) throw new TnReject("string over " + maxChars + " chars");
        need(len);
        byte[] b = new byte[len];
        buf.readBytes(b);
        String s;
        try {
            s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            throw new TnReject("bad UTF-8");
        }
        // The byte bound alone lets through 6 ASCII bytes for maxChars 2.
        if (s.length() > maxChars) throw new TnReject("string over " + maxChars + " chars");
        return s;
    }

    /** Refuses n < 0, n > max, or more items than the bytes left can hold at minBytesPerItem each. */
    public int count(int max, int minBytesPerItem) {
        int n = rawVarInt();
        if (n < 0 || n > max) throw new TnReject("count " + n + " outside 0.." + max);
        // For example, 3 items at 8 bytes each with 20 bytes left is refused.
        if ((long) n * Math.max(0, minBytesPerItem) > buf.readableBytes())
            throw new TnReject("count " + n + " exceeds the " + buf.readableBytes() + " bytes left");
        return n;
    }
}
