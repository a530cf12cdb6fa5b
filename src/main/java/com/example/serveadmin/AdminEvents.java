/*
 * Forwards each player logout, through the servearms event-bus subscription, to
 * AntiCheat.onLogout, keyed by the departing player's UUID.
 */
package com.example.serveadmin;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Очищает данные античита при выходе игрока. */
@EventBusSubscriber(modid = "servearms")
public final class AdminEvents {

    private AdminEvents() {}

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        AntiCheat.onLogout(e.getEntity().getUUID());
    }
}
