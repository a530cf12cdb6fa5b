/*
 * Writes one payload body into a netty ByteBuf. Never throws on oversize data: counts are clamped
 * to their max and strings to their char cap, so a send cannot drop the connection. Every method
 * except count returns the writer for chaining.
 */
package com.dralevio.tnnet.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public final class TnWriter {
    private final ByteBuf buf;

    TnWriter(ByteBuf buf) { this.buf = buf; }

    public TnWriter varInt(int v) {
        while ((v & ~0x7F) != 0) { buf.writeByte((v & 0x7F) | 0x80); v >>>= 7; }
        buf.writeByte(v);
        return this;
    }

    public TnWriter varLong(long v) {
        while ((v & ~0x7FL) != 0) { buf.writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        buf.writeByte((int) v);
        return this;
    }

    /** Zigzag, then varint: small negatives stay short (-1 is one byte). */
    public TnWriter zigInt(int v) { return varInt((v << 1) ^ (v >> 31)); }

    public TnWriter zigLong(long v) { return varLong((v << 1) ^ (v >> 63)); }

    /** Raw IEEE value; NaN passes. */
    public TnWriter f32(float v) { buf.writeFloat(v); return this; }

    public TnWriter f64(double v) { buf.writeDouble(v); return this; }

    /** One byte; callers pass 0..255. */
    public TnWriter u8(int v) { buf.writeByte(v); return this; }

    public TnWriter bool(boolean v) { buf.writeByte(v ? 1 : 0); return this; }

    /** UTF-8 with a varint byte length. Null is written as ""; a longer string is cut to maxChars,
     *  one char shorter when the cut would split a surrogate pair. */
    public TnWriter str(String s, int maxChars) {
        if (s == null) s = "";
        int cap = Math.max(0, maxChars);
        if (s.length() > cap) {
            int end = cap;
            if (end > 0 && Character.isHighSurrogate(s.charAt(end - 1))) end--;
            s = s.substring(0, end);
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        varInt(b.length);
        buf.writeBytes(b);
        return this;
    }

    /** Writes min(size, max) and returns it; the caller writes exactly that many items. */
    public int count(int size, int max) {
        int n = Math.max(0, Math.min(size, max));
        varInt(n);
        return n;
    }
}
