/* Stand-in for Minecraft 1.21.1's ReceivingLevelScreen (stubs/): the "loading terrain" screen shown while joining. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen() {
        super(Component.translatable("multiplayer.downloadingTerrain"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
