/* Stand-in for NeoForge's PacketDistributor (stubs/): sends payloads through NetworkRegistry's in-process link. */
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload p : payloads) {
            NetworkRegistry.sendToServer(p);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload p : payloads) {
            NetworkRegistry.sendToClient(player, p);
        }
    }

    /** The one client sees every entity of its level, so it tracks the entity when it is in the same level. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        Player client = NetworkRegistry.connectedServerPlayer();
        if (client == null || !(entity.level() instanceof ServerLevel) || client.level() != entity.level()) {
            return;
        }
        NetworkRegistry.sendToClient(client, payload);
        for (CustomPacketPayload p : payloads) {
            NetworkRegistry.sendToClient(client, p);
        }
    }
}
