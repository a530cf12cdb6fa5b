/* Stand-in for Minecraft 1.21.1's MenuProvider (stubs/): names and builds a container menu for ServerPlayer.openMenu. */
package net.minecraft.world;

import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    net.minecraft.network.chat.Component getDisplayName();
}
