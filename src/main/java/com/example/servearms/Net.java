/*
 * Declares every custom payload in the servearms namespace and registers all of them with NeoForge
 * under one version string. Each payload is a record with a static TYPE built by typeOf. Its
 * CODEC, built through TnCodecs.channel, writes the fields in a fixed order and reads them back in
 * that same order. On the mod event bus, register wires client-to-server payloads to server
 * actions and server-to-client payloads to client screens and effects. Most server handlers first
 * pass through active, so messages from players still in the intro are dropped. Other weapon
 * modules register their own payloads on the same registrar and receive active as their gate.
 */
package com.example.servearms;

import com.example.serveadmin.AdminNet;
import com.example.servearms.ballistic.BNet;
import com.example.servearty.ArtyNet;
import com.example.servecruise.CruiseNet;
import com.example.servedrone.DroneNet;
import com.example.serveradio.RadioNet;
import com.dralevio.tnnet.codec.Lists;
import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnCodecs;
import com.dralevio.tnnet.proto.TnGuardedRegistrar;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Payloads for weapons and the intro: client-to-server actions (fire, reload, aim, mode,
 * attachments, crafting, intro progress) and server-to-client screens and effects.
 */
@EventBusSubscriber(modid = "servearms", bus = EventBusSubscriber.Bus.MOD)
public final class Net {

    /**
     * Passed to event.registrar as the payload set's version, which NeoForge compares between
     * peers when they connect. Changing a codec layout below without changing this string lets
     * peers with different layouts connect and misread each other.
     */
    public static final String VERSION = "5";

    /**
     * Not instantiable; only the static members and nested records are used.
     */
    private Net() {
    }

    /**
     * Carries whether the fire input went down (true) or up (false), and the server forwards it
     * unchanged to Shooting.fire.
     */
    public record Fire(boolean press) implements CustomPacketPayload {
        public static final Type<Fire> TYPE = Net.typeOf("fire");
        /**
         * CODEC reads TYPE.id(), so TYPE must stay declared above it. Static fields initialize in
         * textual order, and swapping the two would leave TYPE null while CODEC is built. The
         * channel name here is the full id, servearms:fire.
         */
        public static final StreamCodec<ByteBuf, Fire> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of(
                                (w, m) -> w.bool(m.press()),
                                r -> new Fire(r.bool())),
                        new Fire(false))
                        .stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Empty payload: the writer emits nothing and the reader builds a fresh Reload, so the
     * message's arrival is the whole signal.
     */
    public record Reload() implements CustomPacketPayload {
        public static final Type<Reload> TYPE = Net.typeOf("reload");
        public static final StreamCodec<ByteBuf, Reload> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of((w, m) -> {
                        }, r -> new Reload()), new Reload())
                        .stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * on is the aim state the client wants. The server passes it straight to Shooting.setAim
     * instead of toggling, so a repeated message leaves the same state.
     */
    public record Aim(boolean on) implements CustomPacketPayload {
        public static final Type<Aim> TYPE = Net.typeOf("aim");
        public static final StreamCodec<ByteBuf, Aim> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of(
                                (w, m) -> w.bool(m.on()),
                                r -> new Aim(r.bool())),
                        new Aim(false))
                        .stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries no mode value; the server cycles to the next mode, so each message received advances
     * exactly one step.
     */
    public record Mode() implements CustomPacketPayload {
        public static final Type<Mode> TYPE = Net.typeOf("mode");
        public static final StreamCodec<ByteBuf, Mode> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of((w, m) -> {
                        }, r -> new Mode()), new Mode())
                        .stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client request with no fields; the server answers by calling AttachMenu.open for the sender.
     */
    public record OpenAttach() implements CustomPacketPayload {
        public static final Type<OpenAttach> TYPE = Net.typeOf("open_attach");
        public static final StreamCodec<ByteBuf, OpenAttach> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of((w, m) -> {
                        }, r -> new OpenAttach()), new OpenAttach())
                        .stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Attach(int slot, String part) implements CustomPacketPayload {
        public static final Type<Attach> TYPE = Net.typeOf("attach");
        public static final StreamCodec<ByteBuf, Attach> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of(
                                (w, m) -> {
                                    // Slot goes first and part second. The reader's constructor
                                    // arguments evaluate left to right in Java, so their order
                                    // must match this write order.
                                    w.zigInt(m.slot());
                                    w.str(m.part(), 4096);
                                },
                                r -> new Attach(r.zigInt(), r.str(4096))),
                        new Attach(0, ""))
                        .stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sent to the client to open the bench screen with a country string and a list of row strings,
     * which ClientHooks.openBench receives unchanged.
     */
    public record OpenBench(String country, List<String> rows) implements CustomPacketPayload {
        public static final Type<OpenBench> TYPE = Net.typeOf("open_bench");
        public static final StreamCodec<ByteBuf, OpenBench> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of(
                                (w, m) -> {
                                    w.str(m.country(), 4096);
                                    // The same bounds, 1 << 10 (1024) and 4096, appear in the
                                    // matching Lists.readStrs call below.
                                    Lists.writeStrs(w, m.rows(), 1 << 10, 4096);
                                },
                                r -> new OpenBench(r.str(4096), Lists.readStrs(r, 1 << 10, 4096))),
                        new OpenBench("", List.of()))
                        .stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * kind precedes id on the wire, and both are handed unchanged to BenchBlock.craft.
     */
    public record Craft(int kind, String id) implements CustomPacketPayload {
        public static final Type<Craft> TYPE = Net.typeOf("craft");
        public static final StreamCodec<ByteBuf, Craft> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of(
                                (w, m) -> {
                                    w.zigInt(m.kind());
                                    w.str(m.id(), 4096);
                                },
                                r -> new Craft(r.zigInt(), r.str(4096))),
                        new Craft(0, ""))
                        .stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client signal with no fields; the client handler calls IntroClient.openGuide.
     */
    public record OpenGuide() implements CustomPacketPayload {
        public static final Type<OpenGuide> TYPE = Net.typeOf("open_guide");
        public static final StreamCodec<ByteBuf, OpenGuide> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of((w, m) -> {
                        }, r -> new OpenGuide()), new OpenGuide())
                        .stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Opens the intro screen on the client: two ints and then a boolean, passed to
     * IntroClient.open as done, dwell, review.
     */
    public record IntroOpen(int done, int dwell, boolean review) implements CustomPacketPayload {
        public static final Type<IntroOpen> TYPE = Net.typeOf("intro_open");
        public static final StreamCodec<ByteBuf, IntroOpen> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of(
                                (w, m) -> {
                                    w.zigInt(m.done());
                                    w.zigInt(m.dwell());
                                    w.bool(m.review());
                                },
                                r -> new IntroOpen(r.zigInt(), r.zigInt(), r.bool())),
                        new IntroOpen(0, 0, false))
                        .stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client acknowledgement of a stage number, delivered to Intro.onAck without passing through
     * active.
     */
    public record IntroAck(int stage) implements CustomPacketPayload {
        public static final Type<IntroAck> TYPE = Net.typeOf("intro_ack");
        public static final StreamCodec<ByteBuf, IntroAck> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of((w, m) -> w.zigInt(m.stage()), r -> new IntroAck(r.zigInt())),
                        new IntroAck(0))
                        .stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client confirmation with no fields, delivered to Intro.onConfirm.
     */
    public record IntroConfirm() implements CustomPacketPayload {
        public static final Type<IntroConfirm> TYPE = Net.typeOf("intro_confirm");
        public static final StreamCodec<ByteBuf, IntroConfirm> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of((w, m) -> {
                        }, r -> new IntroConfirm()), new IntroConfirm())
                        .stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record IntroState(int done, int waitMs, int code) implements CustomPacketPayload {
        // Values of code.
        public static final int OK = 0;
        /**
         * The reader does not check the range, so a code outside these four values still decodes
         * and reaches IntroClient.state.
         */
        public static final int WAIT = 1;
        public static final int RESYNC = 2;
        public static final int FINISHED = 3;
        public static final Type<IntroState> TYPE = Net.typeOf("intro_state");
        public static final StreamCodec<ByteBuf, IntroState> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of(
                                (w, m) -> {
                                    w.zigInt(m.done());
                                    w.zigInt(m.waitMs());
                                    w.zigInt(m.code());
                                },
                                r -> new IntroState(r.zigInt(), r.zigInt(), r.zigInt())),
                        new IntroState(0, 0, 0))
                        .stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Pitch and yaw travel as two f32 values in that order and reach ClientHooks.recoil unchanged.
     */
    public record Recoil(float pitch, float yaw) implements CustomPacketPayload {
        public static final Type<Recoil> TYPE = Net.typeOf("recoil");
        public static final StreamCodec<ByteBuf, Recoil> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of(
                                (w, m) -> {
                                    w.f32(m.pitch());
                                    w.f32(m.yaw());
                                },
                                r -> new Recoil(r.f32(), r.f32())),
                        new Recoil(0f, 0f))
                        .stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * kind and arg are written as two ints in that order and passed to ClientHooks.anim.
     */
    public record Anim(int kind, int arg) implements CustomPacketPayload {
        public static final Type<Anim> TYPE = Net.typeOf("anim");
        public static final StreamCodec<ByteBuf, Anim> CODEC =
                TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                        TnCodec.of(
                                (w, m) -> {
                                    w.zigInt(m.kind());
                                    w.zigInt(m.arg());
                                },
                                r -> new Anim(r.zigInt(), r.zigInt())),
                        new Anim(0, 0))
                        .stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Every id shares the servearms namespace, so typeOf("open_bench") gives servearms:open_bench.
     * Two payloads given the same path would get the same id.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("servearms", path));
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Runs before the registrar is created, so it comes before every registration below,
        // including those of the other modules.
        TnNetLimits.init();
        // All registrations in this method, and those of the modules called at the end, go through
        // the wrapped registrar returned here rather than the raw one.
        PayloadRegistrar reg = TnGuardedRegistrar.of(event.registrar(VERSION));
        // Each gated handler calls active first and drops the message without reply when it
        // returns null. Input from a player for whom Intro.free is false therefore has no effect.
        reg.playToServer(Fire.TYPE, Fire.CODEC, (msg, ctx) -> {
            ServerPlayer p = active(ctx);
            if (p != null) Shooting.fire(p, msg.press());
        });
        reg.playToServer(Reload.TYPE, Reload.CODEC, (msg, ctx) -> {
            ServerPlayer p = active(ctx);
            if (p != null) Shooting.startReload(p);
        });
        reg.playToServer(Aim.TYPE, Aim.CODEC, (msg, ctx) -> {
            ServerPlayer p = active(ctx);
            if (p != null) Shooting.setAim(p, msg.on());
        });
        reg.playToServer(Mode.TYPE, Mode.CODEC, (msg, ctx) -> {
            ServerPlayer p = active(ctx);
            if (p != null) Shooting.cycleMode(p);
        });
        reg.playToServer(OpenAttach.TYPE, OpenAttach.CODEC, (msg, ctx) -> {
            ServerPlayer p = active(ctx);
            if (p != null) AttachMenu.open(p);
        });
        reg.playToServer(Attach.TYPE, Attach.CODEC, (msg, ctx) -> {
            ServerPlayer p = active(ctx);
            if (p != null) Refit.apply(p, msg.slot(), msg.part());
        });
        reg.playToServer(Craft.TYPE, Craft.CODEC, (msg, ctx) -> {
            ServerPlayer p = active(ctx);
            if (p != null) BenchBlock.craft(p, msg.kind(), msg.id());
        });
        // The intro handlers check only for a server player, not active. Routing them through
        // active would drop exactly the messages sent while Intro.free is still false.
        reg.playToServer(IntroAck.TYPE, IntroAck.CODEC, (msg, ctx) -> {
            if (ctx.player() instanceof ServerPlayer p) Intro.onAck(p, msg.stage());
        });
        reg.playToServer(IntroConfirm.TYPE, IntroConfirm.CODEC, (msg, ctx) -> {
            if (ctx.player() instanceof ServerPlayer p) Intro.onConfirm(p);
        });

        // Client handlers ignore ctx and pass the decoded fields straight through to the
        // client-side entry points.
        reg.playToClient(IntroOpen.TYPE, IntroOpen.CODEC,
                (msg, ctx) -> IntroClient.open(msg.done(), msg.dwell(), msg.review()));
        reg.playToClient(IntroState.TYPE, IntroState.CODEC,
                (msg, ctx) -> IntroClient.state(msg.done(), msg.waitMs(), msg.code()));
        reg.playToClient(OpenGuide.TYPE, OpenGuide.CODEC,
                (msg, ctx) -> IntroClient.openGuide());
        reg.playToClient(OpenBench.TYPE, OpenBench.CODEC,
                (msg, ctx) -> ClientHooks.openBench(msg.country(), msg.rows()));

        reg.playToClient(Anim.TYPE, Anim.CODEC,
                (msg, ctx) -> ClientHooks.anim(msg.kind(), msg.arg()));
        reg.playToClient(Recoil.TYPE, Recoil.CODEC,
                (msg, ctx) -> ClientHooks.recoil(msg.pitch(), msg.yaw()));

        // Each module gets Net::active as its gate, so the intro check applies to its server
        // handlers in the same way as to the ones above.
        BNet.register(reg, Net::active);
        ArtyNet.register(reg, Net::active);
        CruiseNet.register(reg, Net::active);
        RadioNet.register(reg, Net::active);
        DroneNet.register(reg, Net::active);

        // AdminNet receives only the registrar and no player gate from here.
        AdminNet.register(reg);
    }

    /** Resolves the sending server player, or null if there is none or it is not yet free of the intro. */
    private static ServerPlayer active(IPayloadContext ctx) {
        // The instanceof pattern binds p only when the sender is a ServerPlayer, which also rules
        // out null. The && short-circuits, so Intro.free is called only for server players.
        return ctx.player() instanceof ServerPlayer p && Intro.free(p) ? p : null;
    }
}
