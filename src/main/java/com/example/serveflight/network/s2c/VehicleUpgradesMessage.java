/*
 * Server-sent list of the modules fitted to a vehicle ("id,id,"); the client stores it on its
 * copy of the vehicle so hasModule answers there too.
 */
package com.example.serveflight.network.s2c;

import com.example.serveflight.cobalt.network.Message;
import com.example.serveflight.entity.InventoryVehicleEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public class VehicleUpgradesMessage extends Message {
    public static final StreamCodec<RegistryFriendlyByteBuf, VehicleUpgradesMessage> STREAM_CODEC =
            StreamCodec.ofMember((m, b) -> m.encode(b), VehicleUpgradesMessage::new);
    public static final CustomPacketPayload.Type<VehicleUpgradesMessage> TYPE = Message.createType("vehicle_upgrades");

    private final int vehicleId;
    /**
     * Holds the module ids, each followed by a comma, for example "gun,radar,".
     */
    private final String modules;

    public VehicleUpgradesMessage(InventoryVehicleEntity vehicle) {
        this.vehicleId = vehicle.getId();
        this.modules = vehicle.moduleList();
    }

    public VehicleUpgradesMessage(RegistryFriendlyByteBuf buf) {
        this.vehicleId = buf.readVarInt();
        // Both read and write cap the string at 1024 characters. Writing a longer list throws
        // while encoding, and reading rejects a longer one.
        this.modules = buf.readUtf(1024);
    }

    @Override
    public CustomPacketPayload.Type<VehicleUpgradesMessage> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(vehicleId);
        buf.writeUtf(modules, 1024);
    }

    @Override
    public void receiveClient(Player player) {
        // The list is stored only when the id resolves to a loaded InventoryVehicleEntity on the
        // client. Otherwise it is dropped, and hasModule there keeps answering from the previous
        // list.
        if (player.level().getEntity(vehicleId) instanceof InventoryVehicleEntity v) {
            v.setModuleList(modules);
        }
    }
}
