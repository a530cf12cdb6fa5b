/* Stand-in for Minecraft 1.21.1's DataFixTypes (stubs/): the data kind named when saved data is declared. */
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}
