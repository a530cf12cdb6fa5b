/*
 * Client-set engine target (0..1) for the vehicle the sender drives.
 */
package com.example.serveflight.network.c2s;

import com.example.serveflight.cobalt.network.Message;
import com.example.serveflight.entity.EngineVehicle;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class EnginePowerMessage extends Message {
    /**
     * The codec decodes through the buffer constructor and encodes through encode, so both must
     * keep the same field order: a varint entity id, then a float power.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EnginePowerMessage> STREAM_CODEC =
            StreamCodec.ofMember((m, b) -> m.encode(b), EnginePowerMessage::new);
    public static final CustomPacketPayload.Type<EnginePowerMessage> TYPE = Message.createType("engine_power");

    private final int vehicleId;
    private final float power;

    public EnginePowerMessage(int vehicleId, float power) {
        this.vehicleId = vehicleId;
        this.power = power;
    }

    public EnginePowerMessage(RegistryFriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readFloat());
    }

    @Override
    public CustomPacketPayload.Type<EnginePowerMessage> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(vehicleId);
        buf.writeFloat(power);
    }

    @Override
    public void receiveServer(ServerPlayer player) {
        // The target is applied only when the sender's current vehicle is an EngineVehicle whose
        // entity id matches the one sent, the sender is its controlling passenger, the power is
        // finite (so NaN or infinity is dropped) and canTurnOnEngine allows this player. If any
        // check fails, the message is ignored without a reply.
        if (player.getVehicle() instanceof EngineVehicle v && v.getId() == vehicleId
                && v.getControllingPassenger() == player && Float.isFinite(power)
                && v.canTurnOnEngine(player)) {
            v.setEngineTarget(power);
        }
    }
}
