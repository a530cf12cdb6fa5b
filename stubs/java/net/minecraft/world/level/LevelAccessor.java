/* Stand-in for Minecraft 1.21.1's LevelAccessor (stubs/): what level events hand out. */
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;

public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();

    MinecraftServer getServer();
}
