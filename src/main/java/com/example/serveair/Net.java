/*
 * Declares the mod's custom network payloads and registers their handlers on NeoForge's mod event
 * bus. Each nested record is one payload: its TYPE names the channel, and its CODEC writes and
 * reads the record's fields in a fixed order through TnCodecs.channel. When
 * RegisterPayloadHandlersEvent fires, register binds six client-to-server payloads to server logic
 * and two server-to-client payloads to ClientHooks. The server logic covers aircraft, the factory
 * and scouts. Every server handler first requires the sender to be a ServerPlayer that
 * ServerActionGate allows, and otherwise ignores the packet.
 */
package com.example.serveair;

import com.example.servearms.ServerActionGate;
import com.example.servearms.TnNetLimits;
import com.dralevio.tnnet.codec.Mc;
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
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The static register method is picked up from the mod bus, so handlers are bound during mod
 * loading, not per connection.
 */
@EventBusSubscriber(modid = "serveair", bus = EventBusSubscriber.Bus.MOD)
public final class Net {
    private Net() {
    }

    /**
     * Every payload id lives under the serveair namespace; type("input") gives serveair:input.
     * That id's string form is also the channel name passed to TnCodecs.channel, so renaming a
     * path changes both.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(final String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("serveair", path));
    }

    /**
     * Five raw bytes that are handed unchanged to AircraftEntity.setInput; nothing in this class
     * checks their ranges.
     */
    public record Input(byte f, byte s, byte v, byte btn, byte r) implements CustomPacketPayload {
        public static final Type<Input> TYPE = Net.type("input");
        public static final StreamCodec<ByteBuf, Input> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                TnCodec.of((w, m) -> {
                    Mc.b(w, m.f());
                    Mc.b(w, m.s());
                    Mc.b(w, m.v());
                    Mc.b(w, m.btn());
                    Mc.b(w, m.r());
                }, r -> new Input(Mc.b(r), Mc.b(r), Mc.b(r), Mc.b(r), Mc.b(r))),
                new Input((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0)).stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Three bytes, two floats written with f32, then a flags byte. The writer and reader lambdas
     * must keep the same order f, s, v, yaw, pitch, flags.
     */
    public record ScoutInput(byte f, byte s, byte v, float yaw, float pitch, byte flags) implements CustomPacketPayload {
        public static final Type<ScoutInput> TYPE = Net.type("scout_input");
        public static final StreamCodec<ByteBuf, ScoutInput> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                TnCodec.of((w, m) -> { Mc.b(w, m.f()); Mc.b(w, m.s()); Mc.b(w, m.v()); w.f32(m.yaw()); w.f32(m.pitch()); Mc.b(w, m.flags()); },
                        r -> new ScoutInput(Mc.b(r), Mc.b(r), Mc.b(r), r.f32(), r.f32(), Mc.b(r))),
                new ScoutInput((byte) 0, (byte) 0, (byte) 0, 0f, 0f, (byte) 0)).stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The only payload besides OpenFactory sent from server to client; its id goes straight to
     * ClientHooks.scoutState.
     */
    public record ScoutState(int id) implements CustomPacketPayload {
        public static final Type<ScoutState> TYPE = Net.type("scout_state");
        public static final StreamCodec<ByteBuf, ScoutState> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                TnCodec.of((w, m) -> w.zigInt(m.id()), r -> new ScoutState(r.zigInt())),
                new ScoutState(0)).stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Action and Maneuver share the same one-int layout and are told apart only by their type id.
     */
    public record Action(int kind) implements CustomPacketPayload {
        public static final Type<Action> TYPE = Net.type("action");
        public static final StreamCodec<ByteBuf, Action> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                TnCodec.of((w, m) -> w.zigInt(m.kind()), r -> new Action(r.zigInt())),
                new Action(0)).stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Maneuver(int kind) implements CustomPacketPayload {
        public static final Type<Maneuver> TYPE = Net.type("maneuver");
        public static final StreamCodec<ByteBuf, Maneuver> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                TnCodec.of((w, m) -> w.zigInt(m.kind()), r -> new Maneuver(r.zigInt())),
                new Maneuver(0)).stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The same bound, 4096, is passed to str when writing and when reading, so both sides agree on
     * the limit.
     */
    public record Craft(String id) implements CustomPacketPayload {
        public static final Type<Craft> TYPE = Net.type("craft");
        public static final StreamCodec<ByteBuf, Craft> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                TnCodec.of((w, m) -> w.str(m.id(), 4096), r -> new Craft(r.str(4096))),
                new Craft("")).stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record OpenFactory(String country) implements CustomPacketPayload {
        public static final Type<OpenFactory> TYPE = Net.type("open_factory");
        public static final StreamCodec<ByteBuf, OpenFactory> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                TnCodec.of((w, m) -> w.str(m.country(), 4096), r -> new OpenFactory(r.str(4096))),
                new OpenFactory("")).stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The int array is written with Mc.ints and read back with the same bound of 1024. The decoded
     * array is given to setCruiseRoute as is.
     */
    public record CruiseRoute(int[] pts) implements CustomPacketPayload {
        public static final Type<CruiseRoute> TYPE = Net.type("cruise_route");
        public static final StreamCodec<ByteBuf, CruiseRoute> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                TnCodec.of((w, m) -> Mc.ints(w, m.pts(), 1024), r -> new CruiseRoute(Mc.ints(r, 1024))),
                new CruiseRoute(new int[0])).stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event) {
        // Called before the registrar is created, so TnNetLimits is initialised before any payload
        // is registered.
        TnNetLimits.init();
        // All registrations below go through the TnGuardedRegistrar wrapper, under the network
        // version string "2".
        final PayloadRegistrar registrar = TnGuardedRegistrar.of(event.registrar("2"));

        registrar.playToServer(Input.TYPE, Input.CODEC, (msg, ctx) -> {
            // The pattern matches bind sp and a in one condition. A sender who is not riding an
            // AircraftEntity, or whom the gate refuses, has the packet dropped without a reply.
            if (ctx.player() instanceof ServerPlayer sp && ServerActionGate.allowed(sp)
                    && sp.getVehicle() instanceof AircraftEntity a)
                a.setInput(sp, msg.f(), msg.s(), msg.v(), msg.btn(), msg.r());
        });
        registrar.playToServer(Action.TYPE, Action.CODEC, (msg, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp && ServerActionGate.allowed(sp)
                    && sp.getVehicle() instanceof AircraftEntity a) a.action(sp, msg.kind());
        });
        registrar.playToServer(Maneuver.TYPE, Maneuver.CODEC, (msg, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp && ServerActionGate.allowed(sp)
                    && sp.getVehicle() instanceof AircraftEntity a) a.maneuver(sp, msg.kind());
        });
        registrar.playToServer(CruiseRoute.TYPE, CruiseRoute.CODEC, (msg, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp && ServerActionGate.allowed(sp)
                    && sp.getVehicle() instanceof AircraftEntity a) a.setCruiseRoute(sp, msg.pts());
        });
        // Unlike the aircraft payloads, crafting does not require the player to ride anything.
        registrar.playToServer(Craft.TYPE, Craft.CODEC, (msg, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp && ServerActionGate.allowed(sp))
                AirFactory.craft(sp, msg.id());
        });
        registrar.playToServer(ScoutInput.TYPE, ScoutInput.CODEC, (msg, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp && ServerActionGate.allowed(sp)) {
                // CONTROL is looked up by the sender's UUID. A null result means the player
                // controls no scout, and the input is discarded.
                final ScoutEntity s = ScoutEntity.CONTROL.get(sp.getUUID());
                if (s != null) s.input(msg.f(), msg.s(), msg.v(), msg.yaw(), msg.pitch(), msg.flags());
            }
        });
        // Client-bound handlers have no gate and forward the decoded field directly to
        // ClientHooks.
        registrar.playToClient(ScoutState.TYPE, ScoutState.CODEC, (msg, ctx) -> ClientHooks.scoutState(msg.id()));
        registrar.playToClient(OpenFactory.TYPE, OpenFactory.CODEC, (msg, ctx) -> ClientHooks.openFactory(msg.country()));
    }
}
