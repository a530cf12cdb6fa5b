/*
 * Entry point for payload codecs: binds a TnCodec to a channel name (the payload id string, also
 * the key of TnGuardedRegistrar.limit), a body size cap and a valid default value.
 */
package com.dralevio.tnnet.codec;

public final class TnCodecs {
    private TnCodecs() {}

    public static <T> TnChannel<T> channel(String name, int maxBytes, TnCodec<T> codec, T defaultValue) {
        if (name == null || codec == null) throw new NullPointerException("TnCodecs.channel");
        if (maxBytes <= 0) throw new IllegalArgumentException(name + ": maxBytes " + maxBytes);
        return new TnChannel<>(name, maxBytes, codec, defaultValue);
    }
}
