/*
 * The library's own client-to-server packet: control input for a TnServerVehicle (entity id, four
 * axes, button bits). The server accepts it only from a passenger of that entity (any seat), clamps
 * the axes into a TnVehicleInput and hands it to tnOnInput.
 */
package com.dralevio.tnnet.proto;

import com.dralevio.tnnet.client.vehicle.TnServerVehicle;
import com.dralevio.tnnet.client.vehicle.TnVehicleInput;
import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnCodecs;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TnInputPacket(int entityId, float pitch, float roll, float yaw, float throttle, int buttons)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TnInputPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tnnet", "input"));
    /**
     * Writes the entity id as a varInt, then the four axes as f32 in the order pitch, roll, yaw,
     * throttle, then buttons as a zigzag int. Decoding reads in the same order and bounds the id
     * to 0..Integer.MAX_VALUE. The 64 matches the maxBytes that boot sets for this id.
     */
    public static final StreamCodec<ByteBuf, TnInputPacket> CODEC = TnCodecs.channel(TYPE.id().toString(), 64,
            TnCodec.<TnInputPacket>of((w, p) -> w.varInt(p.entityId()).f32(p.pitch()).f32(p.roll()).f32(p.yaw()).f32(p.throttle()).zigInt(p.buttons()),
                    r -> new TnInputPacket(r.varInt(0, Integer.MAX_VALUE), r.f32(), r.f32(), r.f32(), r.f32(), r.zigInt())),
            new TnInputPacket(0, 0f, 0f, 0f, 0f, 0)).stream();

    static void handle(TnInputPacket p, IPayloadContext ctx) {
        // Ignores any sender that is not a server player, and any id that is not a TnServerVehicle
        // in that player's level.
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        Entity target = sp.level().getEntity(p.entityId());
        if (!(target instanceof TnServerVehicle v)) return;
        // Walks up the riding chain, so a player on a seat entity that itself rides the vehicle
        // still counts. If the vehicle is not found anywhere in the chain, the input is dropped
        // silently.
        for (Entity seat = sp.getVehicle(); seat != null; seat = seat.getVehicle()) {
            if (seat == target) {
                v.tnOnInput(sp, new TnVehicleInput(p.pitch(), p.roll(), p.yaw(), p.throttle(), p.buttons()));
                return;
            }
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
