/* Stand-in for Minecraft 1.21.1's MultiPlayerGameMode (stubs/): container clicks and menu-button clicks of the local
   player: applied to the client's menu (as the client predicts) and, like the packet would, to the server player's menu;
   and, as the set-carried-item packet does, a changed hotbar choice sent to the server player. */
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private int carriedIndex;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The client tick's part: the hotbar choice goes to the server when it changed. */
    public void tick() {
        ensureHasSentCarriedItem();
    }

    /** Sends the hotbar choice to the server player when it changed (before each action, and each tick). */
    public void ensureHasSentCarriedItem() {
        int i = minecraft.player.getInventory().selected;
        if (i == carriedIndex) return;
        carriedIndex = i;
        if (minecraft.level != null) minecraft.level.sentSelected = i; // the server never echoes the client's own choice
        if (NetworkRegistry.connectedServerPlayer() instanceof ServerPlayer sp)
            sp.connection.handleSetCarriedItem(i);
    }

    /** The server side of the connection, when it is a different player object. */
    private static Player serverSide(Player client, int containerId) {
        Player sp = NetworkRegistry.connectedServerPlayer();
        return sp != null && sp != client && sp.containerMenu.containerId == containerId ? sp : null;
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        if (player.containerMenu.containerId != containerId) return;
        player.containerMenu.clicked(slotId, button, type, player);
        Player sp = serverSide(player, containerId);
        if (sp != null) sp.containerMenu.clicked(slotId, button, type, sp);
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        Player player = minecraft.player;
        if (player == null) return;
        Player sp = serverSide(player, containerId);
        if (sp != null) sp.containerMenu.clickMenuButton(sp, buttonId);
        else if (player.containerMenu.containerId == containerId) player.containerMenu.clickMenuButton(player, buttonId);
    }
}
