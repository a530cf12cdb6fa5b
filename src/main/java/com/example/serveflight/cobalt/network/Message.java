/*
 * Base of every serveflight payload. A subclass writes itself in encode and reads itself in a
 * buffer constructor; receiveServer runs on the server for client-sent messages and receiveClient
 * on the client for server-sent ones. Ids are serveflight:<path>.
 */
package com.example.serveflight.cobalt.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public abstract class Message implements CustomPacketPayload {
    protected Message() {
    }

    public static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> createType(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("serveflight", path));
    }

    public abstract void encode(RegistryFriendlyByteBuf buffer);

    /** Handles the message on the server; the sender is given. */
    public void receiveServer(ServerPlayer player) {
    }

    /** Handles the message on the client; the local player is given. */
    public void receiveClient(Player player) {
    }
}
