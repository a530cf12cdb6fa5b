/*
 * Registers the client-to-server packet through which a rider asks for the gear to go up or down.
 * The handler runs on the main thread via enqueueWork. It acts only for a server player passing
 * ServerActionGate who is riding an AircraftEntity whose id matches the packet, and only with a
 * non-negative revision; it then hands off to the aircraft's night.request, which does the owner,
 * throttle and state checks.
 */
package com.example.serveair;

import com.example.servearms.ServerActionGate;
import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnCodecs;
import com.dralevio.tnnet.proto.TnGuardedRegistrar;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "serveair", bus = EventBusSubscriber.Bus.MOD)
public final class NightGearNet {
  private NightGearNet() {}

  @SubscribeEvent
  public static void register(RegisterPayloadHandlersEvent event) {
    TnGuardedRegistrar.of(event.registrar("night-v4-1"))
        .playToServer(Target.TYPE, Target.CODEC, (Target target, IPayloadContext context) ->
            context.enqueueWork(() -> {
              if (context.player() instanceof ServerPlayer player
                  && ServerActionGate.allowed(player)
                  && player.getVehicle() instanceof AircraftEntity aircraft
                  && aircraft.getId() == target.entityId()
                  && target.revision() >= 0) {
                aircraft.night.request(player, target.down(), target.revision());
              }
            }));
  }

  /**
   * Carries the target entity id, the requested direction and the client's revision, which request
   * passes on together with the direction.
   */
  public record Target(int entityId, boolean down, long revision) implements CustomPacketPayload {
    public static final Type<Target> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
        "serveair", "night_gear_target"));
    public static final StreamCodec<ByteBuf, Target> CODEC = TnCodecs.channel(TYPE.id().toString(), 32,
        TnCodec.of((writer, value) -> {
          writer.varInt(value.entityId());
          writer.bool(value.down());
          writer.varLong(value.revision());
        }, reader -> new Target(reader.varInt(0, Integer.MAX_VALUE), reader.bool(),
            reader.varLong())),
        new Target(0, true, 0L)).stream();

    /**
     * Negative ids or revisions throw here, so such packets fail when they are built, including
     * while being decoded.
     */
    public Target {
      if (entityId < 0 || revision < 0) throw new IllegalArgumentException("gear target bounds");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
  }
}
