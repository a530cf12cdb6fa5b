/* Stand-in for Minecraft 1.21.1's StreamMemberEncoder (stubs/): a value's own write method, value first. */
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
