/* Stand-in for Minecraft 1.21.1's StreamDecoder (stubs/): reads a value from a buffer. */
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
