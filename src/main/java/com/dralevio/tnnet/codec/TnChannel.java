/*
 * One payload channel: a TnCodec body framed with a varint length and capped at maxBytes, exposed
 * as a vanilla StreamCodec. Decoding refuses, with a TnReject naming the channel, a body over the
 * cap, a read past its end, leftover bytes and anything the read lambda throws (records' compact
 * constructors included). On first use the default and every sample are round-tripped once
 * (encode, decode, re-encode, same bytes); a channel that fails this refuses all traffic.
 */
package com.dralevio.tnnet.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.EncoderException;
import net.minecraft.network.codec.StreamCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TnChannel<T> {
    private final String name;
    private final int maxBytes;
    private final TnCodec<T> codec;
    private final List<T> samples = new ArrayList<>();
    private StreamCodec<ByteBuf, T> stream;
    private volatile boolean checked;
    private volatile IllegalStateException broken;

    TnChannel(String name, int maxBytes, TnCodec<T> codec, T defaultValue) {
        this.name = name;
        this.maxBytes = maxBytes;
        this.codec = codec;
        samples.add(defaultValue);
    }

    /** Adds a self-check sample. */
    public synchronized TnChannel<T> sample(T value) {
        samples.add(value);
        checked = false;
        return this;
    }

    public synchronized StreamCodec<ByteBuf, T> stream() {
        if (stream == null) stream = new StreamCodec<ByteBuf, T>() {
            @Override public T decode(ByteBuf buf) { return TnChannel.this.decode(buf); }
            @Override public void encode(ByteBuf buf, T value) { TnChannel.this.encode(buf, value); }
        };
        return stream;
    }

    private void encode(ByteBuf out, T value) {
        check();
        byte[] body = encodeBody(value);
        new TnWriter(out).varInt(body.length);
        out.writeBytes(body);
    }

    private T decode(ByteBuf in) {
        check();
        try {
            int len = new TnReader(in).varInt(0, Integer.MAX_VALUE);
            if (len > maxBytes) throw new TnReject("body of " + len + " bytes over " + maxBytes);
            if (len > in.readableBytes()) throw new TnReject("body of " + len + " bytes, " + in.readableBytes() + " left");
            return decodeBody(in.readSlice(len));
        } catch (TnReject e) {
            throw new TnReject(name + ": " + e.getMessage(), e);
        }
    }

    private byte[] encodeBody(T value) {
        ByteBuf tmp = Unpooled.buffer();
        codec.write(new TnWriter(tmp), value);
        if (tmp.readableBytes() > maxBytes)
            throw new EncoderException(name + ": body of " + tmp.readableBytes() + " bytes over " + maxBytes);
        byte[] b = new byte[tmp.readableBytes()];
        tmp.readBytes(b);
        return b;
    }

    private T decodeBody(ByteBuf body) {
        TnReader r = new TnReader(body);
        T v;
        try {
            v = codec.read(r);
        } catch (TnReject e) {
            throw e;
        } catch (RuntimeException e) {
            throw new TnReject("refused: " + e, e);
        }
        if (r.remaining() > 0) throw new TnReject(r.remaining() + " bytes left over");
        return v;
    }

    private void check() {
        if (broken != null) throw broken;
        if (checked) return;
        synchronized (this) {
            if (checked) return;
            for (T s : samples) {
                try {
                    byte[] a = encodeBody(s);
                    byte[] b = encodeBody(decodeBody(Unpooled.wrappedBuffer(a)));
                    if (!Arrays.equals(a, b)) throw new IllegalStateException("re-encoded bytes differ");
                } catch (RuntimeException e) {
                    broken = new IllegalStateException("tnnet channel " + name + " failed its self-check on " + s + ": " + e.getMessage(), e);
                    throw broken;
                }
            }
            checked = true;
        }
    }
}
