/* Stand-in for Minecraft 1.21.1's MoverType (stubs/). */
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER
}
