/*
 * Asks the server to fire the weapon in a given slot and index along a client-sent direction.
 * Receiving fires only when the player's direct vehicle is an InventoryVehicleEntity whose
 * canFireWeapon allows it. The direction is always passed through safeDirection first, which
 * replaces bad input with the player's look vector and limits its length.
 */
package com.example.serveflight.network.c2s;

import com.example.serveflight.cobalt.network.Message;
import com.example.serveflight.entity.InventoryVehicleEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3f;

public class FireMessage extends Message {
    public static final StreamCodec<RegistryFriendlyByteBuf, FireMessage> STREAM_CODEC = StreamCodec.ofMember(FireMessage::encode, FireMessage::new);
    public static final CustomPacketPayload.Type<FireMessage> TYPE = Message.createType("fire");

    @Override
    public CustomPacketPayload.Type<FireMessage> type() {
        return TYPE;
    }

    private final int slot;
    private final int index;
    public final Vector3f direction;

    public FireMessage(int slot, int index, Vector3f direction) {
        this.slot = slot;
        this.index = index;
        this.direction = direction;
    }

    /**
     * Fields are read in exactly the order encode writes them: two ints, then three floats.
     */
    public FireMessage(RegistryFriendlyByteBuf buffer) {
        slot = buffer.readInt();
        index = buffer.readInt();
        direction = new Vector3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    public int getSlot() {
        return this.slot;
    }

    public int getIndex() {
        return this.index;
    }

    @Override
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeInt(slot);
        buffer.writeInt(index);
        buffer.writeFloat(direction.x());
        buffer.writeFloat(direction.y());
        buffer.writeFloat(direction.z());
    }

    @Override
    public void receiveServer(ServerPlayer player) {
        if (player.getVehicle() instanceof InventoryVehicleEntity entity && entity.canFireWeapon(player, slot, index)) {
            entity.fireWeapon(slot, index, safeDirection(player, direction));
        }
    }

    /**
     * Returns a new vector every time, so the received direction is never modified. Null,
     * non-finite or near-zero input (length under 0.001, since 1.0E-6 is compared with the squared
     * length) falls back to the player's look angle. Vectors longer than 1.05 (1.1025 = 1.05
     * squared) are normalized, so (3, 0, 4) becomes (0.6, 0, 0.8); shorter ones keep their length.
     */
    static Vector3f safeDirection(ServerPlayer player, Vector3f direction) {
        if (direction == null || !Float.isFinite(direction.x()) || !Float.isFinite(direction.y()) || !Float.isFinite(direction.z())
                || direction.lengthSquared() < 1.0E-6F) {
            var look = player.getLookAngle();
            return new Vector3f((float) look.x, (float) look.y, (float) look.z);
        }
        return direction.lengthSquared() > 1.1025F ? new Vector3f(direction).normalize() : new Vector3f(direction);
    }
}
