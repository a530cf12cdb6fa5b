/* Stand-in for Minecraft 1.21.1's ServerGamePacketListenerImpl (stubs/): a server player's connection; packets
   sent to it are recorded (nothing goes over a network), teleport moves the player, latency is a plain value,
   disconnect logs the player out; the client's hotbar choice arrives here. */
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements ServerPlayerConnection {
    public ServerPlayer player;
    public final List<Packet<?>> sent = new ArrayList<>();
    private int latency;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    @Override public ServerPlayer getPlayer() { return player; }
    @Override public void send(Packet<?> packet) { sent.add(packet); }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }

    public int latency() { return latency; }

    /** The set-carried-item packet: the hotbar slot the client chose; a main-hand use stops when it changes. */
    public void handleSetCarriedItem(int slot) {
        if (slot < 0 || slot >= 9) return;
        if (player.getInventory().selected != slot && player.getUsedItemHand() == net.minecraft.world.InteractionHand.MAIN_HAND)
            player.stopUsingItem();
        player.getInventory().selected = slot;
    }

    /** Drops the connection: the player logs out (PlayerLoggedOutEvent) and leaves the player list. */
    public void disconnect(net.minecraft.network.chat.Component reason) {
        System.out.println("[Server] " + player.getGameProfile().getName() + " lost connection: " + reason.getString());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
        player.getServer().getPlayerList().remove(player);
    }
}
