/*
 * Carries a pilot's three-axis input from client to server for one vehicle, identified by entity
 * id. The client builds it from the four values. encode writes the id as a VarInt and then x, y
 * and z as floats, and the buffer constructor reads them back in the same order. On the server,
 * receiveServer passes the input on only when the sender is riding that vehicle.
 */
package com.example.serveflight.network.c2s;

import com.example.serveflight.cobalt.network.Message;
import com.example.serveflight.entity.VehicleEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * C2S: ввод пилота для машины с заданным id.
 */
public class PilotInputMessage extends Message {
    /**
     * ofMember pairs the instance encode with the buffer constructor, so the field order in encode
     * and in the constructor must stay identical.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PilotInputMessage> STREAM_CODEC =
            StreamCodec.ofMember((m, b) -> m.encode(b), PilotInputMessage::new);
    public static final CustomPacketPayload.Type<PilotInputMessage> TYPE = Message.createType("pilot_input");

    private final int vehicleId;
    private final float x, y, z;

    public PilotInputMessage(int vehicleId, float x, float y, float z) {
        this.vehicleId = vehicleId;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public PilotInputMessage(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads run id, x, y, z, which
        // matches the write order in encode.
        this(buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    @Override
    public CustomPacketPayload.Type<PilotInputMessage> type() {
        return TYPE;
    }

    @Override
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(vehicleId);
        buf.writeFloat(x);
        buf.writeFloat(y);
        buf.writeFloat(z);
    }

    @Override
    public void receiveServer(ServerPlayer player) {
        // Принимаем ввод, только если игрок реально сидит на этой машине (античит).
        if (player.getVehicle() instanceof VehicleEntity v && v.getId() == vehicleId) {
            v.receivePilotInput(player, x, y, z);
        }
    }
}
