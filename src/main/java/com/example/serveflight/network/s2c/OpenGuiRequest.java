/*
 * Server-sent request to open the inventory view of a vehicle on the client
 * (MessageHandler.handleOpenGuiRequest).
 */
package com.example.serveflight.network.s2c;

import com.example.serveflight.cobalt.network.Message;
import com.example.serveflight.cobalt.network.NetworkHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public class OpenGuiRequest extends Message {
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenGuiRequest> STREAM_CODEC =
            StreamCodec.ofMember((m, b) -> m.encode(b), OpenGuiRequest::new);
    public static final CustomPacketPayload.Type<OpenGuiRequest> TYPE = Message.createType("open_gui");

    /**
     * Only the entity id is sent. The client handler must resolve it to its own loaded copy of the
     * vehicle before it can open the view.
     */
    private final int vehicleId;

    public OpenGuiRequest(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public OpenGuiRequest(RegistryFriendlyByteBuf buf) {
        // The id is read as a varint, matching encode.
        this.vehicleId = buf.readVarInt();
    }

    /**
     * MessageHandler.handleOpenGuiRequest uses this id to find the vehicle.
     */
    public int getVehicleId() { return vehicleId; }

    @Override
    public CustomPacketPayload.Type<OpenGuiRequest> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(vehicleId);
    }

    @Override
    public void receiveClient(Player player) {
        // With no client handler set, the request has no effect and no inventory view opens.
        if (NetworkHandler.clientHandler != null) NetworkHandler.clientHandler.handleOpenGuiRequest(this);
    }
}
