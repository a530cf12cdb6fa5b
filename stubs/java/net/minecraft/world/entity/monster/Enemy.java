/* Stand-in for Minecraft 1.21.1's Enemy (stubs/): marker for hostile mobs. */
package net.minecraft.world.entity.monster;

public interface Enemy {
}
