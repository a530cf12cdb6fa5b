/* Stand-in for Minecraft 1.21.1's StringRepresentable (stubs/): a value with a serialized lower-case name. */
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
