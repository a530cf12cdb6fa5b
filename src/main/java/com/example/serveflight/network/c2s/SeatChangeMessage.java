/*
 * Asks the server to move the sending player to another seat of a vehicle. The vehicle id and the
 * seat index travel as two VarInts: encode writes them and the buffer constructor reads them back
 * in the same order. receiveServer calls changeSeat only when the player is riding the vehicle
 * with that id, and passes the seat index on as received.
 */
package com.example.serveflight.network.c2s;

import com.example.serveflight.cobalt.network.Message;
import com.example.serveflight.entity.VehicleEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** C2S: пересесть на другое кресло. */
public class SeatChangeMessage extends Message {
    public static final StreamCodec<RegistryFriendlyByteBuf, SeatChangeMessage> STREAM_CODEC =
            StreamCodec.ofMember((m, b) -> m.encode(b), SeatChangeMessage::new);
    public static final CustomPacketPayload.Type<SeatChangeMessage> TYPE = Message.createType("change_seat");

    private final int vehicleId;
    private final int seat;

    public SeatChangeMessage(int vehicleId, int seat) {
        this.vehicleId = vehicleId;
        this.seat = seat;
    }

    public SeatChangeMessage(RegistryFriendlyByteBuf buf) {
        // Reads must follow the order in encode, id first and then seat, or the two values swap.
        this.vehicleId = buf.readVarInt();
        this.seat = buf.readVarInt();
    }

    @Override
    public CustomPacketPayload.Type<SeatChangeMessage> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(vehicleId);
        buf.writeVarInt(seat);
    }

    @Override
    public void receiveServer(ServerPlayer player) {
        // This is the same mount check as in the pilot input message, so a request for a vehicle
        // the player is not riding is ignored silently.
        if (player.getVehicle() instanceof VehicleEntity v && v.getId() == vehicleId) {
            v.changeSeat(player, seat);
        }
    }
}
