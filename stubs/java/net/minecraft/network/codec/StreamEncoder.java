/* Stand-in for Minecraft 1.21.1's StreamEncoder (stubs/): writes a value into a buffer. */
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
