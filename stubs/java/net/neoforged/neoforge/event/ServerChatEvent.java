/* Stand-in for NeoForge's ServerChatEvent (stubs/): a player's chat line before it is broadcast; cancelling drops it. */
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ServerChatEvent extends Event implements ICancellableEvent {
    private final ServerPlayer player;

    public ServerChatEvent(ServerPlayer player, String rawText) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
