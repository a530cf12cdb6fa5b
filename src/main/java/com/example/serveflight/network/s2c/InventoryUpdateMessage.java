/*
 * Server-sent content of one slot of a vehicle inventory; the client puts the stack into its copy
 * of the vehicle (MessageHandler.handleInventoryUpdate).
 */
package com.example.serveflight.network.s2c;

import com.example.serveflight.cobalt.network.Message;
import com.example.serveflight.cobalt.network.NetworkHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryUpdateMessage extends Message {
    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryUpdateMessage> STREAM_CODEC =
            StreamCodec.ofMember((m, b) -> m.encode(b), InventoryUpdateMessage::new);
    public static final CustomPacketPayload.Type<InventoryUpdateMessage> TYPE = Message.createType("inventory_update");

    /**
     * Identifies the vehicle entity and the slot index in its container, which matches
     * SlotDescription.index. Both are written as varints.
     */
    private final int vehicleId;
    private final int index;
    private final ItemStack stack;

    public InventoryUpdateMessage(Entity vehicle, int index, ItemStack stack) {
        this.vehicleId = vehicle.getId();
        this.index = index;
        this.stack = stack;
    }

    public InventoryUpdateMessage(RegistryFriendlyByteBuf buf) {
        this.vehicleId = buf.readVarInt();
        this.index = buf.readVarInt();
        // OPTIONAL_STREAM_CODEC accepts an empty stack, so a slot that was emptied is sent as an
        // empty stack and clears the client copy. A non-empty-only codec would fail on such a
        // stack.
        this.stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
    }

    /**
     * These getters are how MessageHandler.handleInventoryUpdate reads the target vehicle, slot
     * and stack. Nothing here checks the index against the container size.
     */
    public int getVehicleId() { return vehicleId; }

    public int getIndex() { return index; }

    public ItemStack getStack() { return stack; }

    @Override
    public CustomPacketPayload.Type<InventoryUpdateMessage> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(vehicleId);
        buf.writeVarInt(index);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
    }

    @Override
    public void receiveClient(Player player) {
        // When no client handler is set, the update is dropped and the client's copy of the slot
        // keeps its old stack.
        if (NetworkHandler.clientHandler != null) NetworkHandler.clientHandler.handleInventoryUpdate(this);
    }
}
