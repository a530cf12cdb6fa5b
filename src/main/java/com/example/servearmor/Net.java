/*
 * Declares the two payloads and registers them under protocol version "1" through a guarded
 * registrar, along with the gear and wound payloads. Craft carries a piece id from client to
 * server, where it reaches ArmorBench.craft only for a ServerPlayer that passes ServerActionGate.
 * OpenBench carries a country id to the client, which opens the bench screen through ClientHooks.
 */
package com.example.servearmor;

import com.example.servearmor.combat.WoundNet;
import com.example.servearmor.gear.GearNet;
import com.example.servearms.ServerActionGate;
import com.example.servearms.TnNetLimits;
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

/** C2S: craft(id). S2C: open_bench(country) — открыть экран бронника. */
@EventBusSubscriber(modid = ArmorMod.MODID, bus = EventBusSubscriber.Bus.MOD)
public final class Net {
    private Net() {}

    public record Craft(String id) implements CustomPacketPayload {
        public static final Type<Craft> TYPE = typeOf("craft");
        /**
         * The codec's channel name is the payload's own id. It passes 1 << 20 and an empty Craft
         * to TnCodecs.channel, and the id string is written and read with a 4096 limit on both
         * sides.
         */
        public static final StreamCodec<ByteBuf, Craft> CODEC = TnCodecs.channel(Craft.TYPE.id().toString(), 1 << 20,
            TnCodec.of((t, m) -> t.str(m.id(), 4096),
                r -> new Craft(r.str(4096))), new Craft("")).stream();
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record OpenBench(String country) implements CustomPacketPayload {
        public static final Type<OpenBench> TYPE = typeOf("open_bench");
        public static final StreamCodec<ByteBuf, OpenBench> CODEC = TnCodecs.channel(OpenBench.TYPE.id().toString(), 1 << 20,
            TnCodec.of((t, m) -> t.str(m.country(), 4096),
                r -> new OpenBench(r.str(4096))), new OpenBench("")).stream();
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Both payload types live under the mod's namespace, for example servearmor:craft.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String s) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(ArmorMod.MODID, s));
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        TnNetLimits.init();
        var r = TnGuardedRegistrar.of(event.registrar("1"));
        r.playToServer(Craft.TYPE, Craft.CODEC, (m, ctx) -> {
            // Players that are not server players, or that ServerActionGate refuses, are dropped
            // silently. The id goes to ArmorBench.craft unchanged, so any validation happens
            // there.
            if (ctx.player() instanceof ServerPlayer sp && ServerActionGate.allowed(sp))
                ArmorBench.craft(sp, m.id());
        });
        r.playToClient(OpenBench.TYPE, OpenBench.CODEC, (m, ctx) -> ClientHooks.openBench(m.country()));
        GearNet.register(r);
        WoundNet.register(r);
    }
}
