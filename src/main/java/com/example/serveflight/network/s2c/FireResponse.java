/*
 * Server-sent notice that a vehicle fired a weapon from a muzzle point along a direction, for the
 * client's muzzle effect (MessageHandler.handleFire).
 */
package com.example.serveflight.network.s2c;

import com.example.serveflight.cobalt.network.Message;
import com.example.serveflight.cobalt.network.NetworkHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class FireResponse extends Message {
    public static final StreamCodec<RegistryFriendlyByteBuf, FireResponse> STREAM_CODEC =
            StreamCodec.ofMember((m, b) -> m.encode(b), FireResponse::new);
    public static final CustomPacketPayload.Type<FireResponse> TYPE = Message.createType("fire_response");

    /**
     * The muzzle position is in world coordinates and travels as three doubles. The direction
     * travels as three floats.
     */
    public final Vec3 position;
    public final Vec3 direction;

    public FireResponse(Vec3 position, Vec3 direction) {
        this.position = position;
        this.direction = direction;
    }

    public FireResponse(RegistryFriendlyByteBuf buf) {
        this.position = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        // The direction is decoded as floats because encode narrows each component to float. A
        // component such as 0.1 therefore arrives as the nearest float value, not the exact double
        // that was sent.
        this.direction = new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    @Override
    public CustomPacketPayload.Type<FireResponse> type() { return TYPE; }

    @Override
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeDouble(position.x);
        buf.writeDouble(position.y);
        buf.writeDouble(position.z);
        buf.writeFloat((float) direction.x);
        buf.writeFloat((float) direction.y);
        buf.writeFloat((float) direction.z);
    }

    @Override
    public void receiveClient(Player player) {
        // clientHandler is checked for null because the message does nothing when no client
        // handler is set. In that case the muzzle effect is simply skipped.
        if (NetworkHandler.clientHandler != null) NetworkHandler.clientHandler.handleFire(this);
    }
}
