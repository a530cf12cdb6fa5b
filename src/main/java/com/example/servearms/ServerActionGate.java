/*
 * Blocks a player's server-side actions while the pending-login flag is set in their persistent
 * data, and shows one action-bar reminder for each locked stretch. Callers ask allowed before
 * acting.
 */
package com.example.servearms;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Серверный гейт действий: пока у игрока стоит флаг ожидания входа в аккаунт, действия запрещены,
 *  а игрок один раз получает напоминание. */
@EventBusSubscriber(modid = "servearms")
public final class ServerActionGate {
    private ServerActionGate() {}

    /**
     * UUIDs of players already reminded in the current locked stretch; a concurrent set.
     */
    private static final Set<UUID> NOTIFIED = ConcurrentHashMap.newKeySet();

    /** True while the pending-login flag is set for this player. */
    public static boolean locked(ServerPlayer player) {
        // A missing key reads as false, so players without the tag are never locked.
        return player != null && player.getPersistentData().getBoolean("serveauth_pending");
    }

    /** Server-side action gate; notifies the player once while locked. */
    public static boolean allowed(ServerPlayer player) {
        if (player == null) return false;
        if (!locked(player)) {
            // Clearing on unlock means a player who is locked again later gets reminded again.
            NOTIFIED.remove(player.getUUID());
            return true;
        }
        // add returns true only on the first call for this UUID, so repeated blocked actions show
        // the message once.
        if (NOTIFIED.add(player.getUUID())) {
            player.displayClientMessage(Component.literal("Сначала войдите в аккаунт."), true);
        }
        return false;
    }

    /**
     * Also cleared on logout so the set does not keep departed players.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { NOTIFIED.remove(event.getEntity().getUUID()); }
}
