/*
 * Client report that the vehicle it drives hit something at the given speed (blocks per tick).
 * The server applies the crash damage only when the sender controls that vehicle, so a client can
 * only hurt its own vehicle.
 */
package com.example.serveflight.network.c2s;

import com.example.serveflight.cobalt.network.Message;
import com.example.serveflight.entity.VehicleEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class CollisionMessage extends Message {
    public static final StreamCodec<RegistryFriendlyByteBuf, CollisionMessage> STREAM_CODEC =
            StreamCodec.ofMember((m, b) -> m.encode(b), CollisionMessage::new);
    public static final CustomPacketPayload.Type<CollisionMessage> TYPE = Message.createType("collision");

    private final int vehicleId;
    private final float speed;

    public CollisionMessage(int vehicleId, float speed) {
        this.vehicleId = vehicleId;
        this.speed = speed;
    }

    public CollisionMessage(RegistryFriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readFloat());
    }

    @Override
    public CustomPacketPayload.Type<CollisionMessage> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(vehicleId);
        buf.writeFloat(speed);
    }

    @Override
    public void receiveServer(ServerPlayer player) {
        if (player.getVehicle() instanceof VehicleEntity v && v.getId() == vehicleId
                && v.getControllingPassenger() == player && Float.isFinite(speed)) {
            v.crash(Math.min(speed, 4f));
        }
    }
}
