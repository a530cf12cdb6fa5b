/*
 * Server-sent state of one vehicle: health and engine target. The client applies it to its copy
 * of the vehicle.
 */
package com.example.serveflight.network.s2c;

import com.example.serveflight.cobalt.network.Message;
import com.example.serveflight.entity.EngineVehicle;
import com.example.serveflight.entity.VehicleEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public class AircraftDataMessage extends Message {
    public static final StreamCodec<RegistryFriendlyByteBuf, AircraftDataMessage> STREAM_CODEC =
            StreamCodec.ofMember((m, b) -> m.encode(b), AircraftDataMessage::new);
    public static final CustomPacketPayload.Type<AircraftDataMessage> TYPE = Message.createType("aircraft_data");

    private final int vehicleId;
    private final float health;
    private final float engineTarget;

    /**
     * Takes a snapshot of the vehicle when the message is built on the server. A vehicle that is
     * not an EngineVehicle sends 0 as its engine target.
     */
    public AircraftDataMessage(VehicleEntity vehicle) {
        this.vehicleId = vehicle.getId();
        this.health = vehicle.getHealth();
        this.engineTarget = vehicle instanceof EngineVehicle e ? e.getEngineTarget() : 0f;
    }

    /**
     * Reads the fields in the same order encode writes them: a varint id, then health, then engine
     * target.
     */
    public AircraftDataMessage(RegistryFriendlyByteBuf buf) {
        this.vehicleId = buf.readVarInt();
        this.health = buf.readFloat();
        this.engineTarget = buf.readFloat();
    }

    @Override
    public CustomPacketPayload.Type<AircraftDataMessage> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(vehicleId);
        buf.writeFloat(health);
        buf.writeFloat(engineTarget);
    }

    @Override
    public void receiveClient(Player player) {
        // The client looks the entity up by id in the player's level. If the entity is not loaded
        // there or is not a VehicleEntity, the update is dropped. setHealth clamps the value, so a
        // received 1.3 is stored as 1.
        if (player.level().getEntity(vehicleId) instanceof VehicleEntity v) {
            v.setHealth(health);
            // The engine target is applied only when the client's copy is an EngineVehicle, so the
            // 0 sent for other vehicles is never used.
            if (v instanceof EngineVehicle e) e.setEngineTarget(engineTarget);
        }
    }
}
