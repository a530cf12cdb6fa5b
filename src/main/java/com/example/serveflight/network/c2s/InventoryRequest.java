/*
 * Lets a client ask for a vehicle's inventory by entity id. If the entity is an
 * InventoryVehicleEntity within 96 blocks of the player, the server replies with one
 * InventoryUpdateMessage for each non-empty slot.
 */
package com.example.serveflight.network.c2s;

import com.example.serveflight.cobalt.network.Message;
import com.example.serveflight.cobalt.network.NetworkHandler;
import com.example.serveflight.entity.InventoryVehicleEntity;
import com.example.serveflight.network.s2c.InventoryUpdateMessage;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class InventoryRequest extends Message {
    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryRequest> STREAM_CODEC = StreamCodec.ofMember(InventoryRequest::encode, InventoryRequest::new);
    public static final CustomPacketPayload.Type<InventoryRequest> TYPE = Message.createType("inventory");

    @Override
    public CustomPacketPayload.Type<InventoryRequest> type() {
        return TYPE;
    }

    /**
     * Network entity id of the vehicle, looked up in the requesting player's level.
     */
    private final int vehicleId;

    /**
     * Squared so it can be compared with distanceToSqr directly; this is 9216, meaning 96 blocks.
     */
    private static final double MAX_DIST_SQR = 96.0 * 96.0;

    public InventoryRequest(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public InventoryRequest(RegistryFriendlyByteBuf buffer) {
        vehicleId = buffer.readInt();
    }

    @Override
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeInt(vehicleId);
    }

    @Override
    public void receiveServer(ServerPlayer player) {
        // An unknown id, or an entity in another level, yields null here and fails the instanceof
        // test, so the request does nothing.
        Entity entity = player.level().getEntity(vehicleId);
        if (entity instanceof InventoryVehicleEntity inventoryVehicle && entity.distanceToSqr(player) <= MAX_DIST_SQR) {
            // The loop is bounded by the described inventory size, not the container's own size.
            // Empty slots send nothing.
            for (int index = 0; index < inventoryVehicle.getInventoryDescription().getInventorySize(); index++) {
                ItemStack itemStack = inventoryVehicle.getInventory().getItem(index);
                if (!itemStack.isEmpty()) {
                    NetworkHandler.sendToPlayer(new InventoryUpdateMessage(entity, index, itemStack), player);
                }
            }
        }
    }

}
