/*
 * A stateless pair of a write lambda and a read lambda over TnWriter/TnReader. Used whole as a
 * payload body (TnCodecs.channel) or as a row codec (Mc.list, KeyedDelta). Read lambdas refuse bad
 * input by throwing TnReject; neither side declares checked exceptions.
 */
package com.dralevio.tnnet.codec;

public interface TnCodec<T> {
    void write(TnWriter w, T value);

    T read(TnReader r);

    static <T> TnCodec<T> of(Writer<T> writer, Reader<T> reader) {
        if (writer == null || reader == null) throw new NullPointerException("TnCodec.of");
        return new TnCodec<T>() {
            @Override public void write(TnWriter w, T value) { writer.write(w, value); }
            @Override public T read(TnReader r) { return reader.read(r); }
        };
    }

    /** Writes one value; must return void so that expression lambdas returning the writer fit. */
    @FunctionalInterface
    interface Writer<T> { void write(TnWriter w, T value); }

    /** Reads one value; its parameter does not mention T, so T is inferred from the result. */
    @FunctionalInterface
    interface Reader<T> { T read(TnReader r); }
}
