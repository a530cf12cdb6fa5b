/*
 * Checks the byte-level rules under the network jobs. TnReader refuses malformed or out-of-range
 * input with TnReject, and TnWriter clamps counts and strings rather than failing. Channels frame
 * each body with a varint length under a byte limit, KeyedDelta frames travel as keyframes or
 * diffs, and the guarded registrar keeps its wrapper and rate limits. The write, reader and
 * refused helpers turn a writer lambda into bytes and feed raw bytes to a reader. Each assertion
 * thus pairs an encoding with the read call that must accept or refuse it.
 */
package com.dralevio.tnnet.codec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dralevio.tnnet.delta.KeyedDelta;
import com.dralevio.tnnet.proto.TnGuardedRegistrar;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.EncoderException;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import standin.Host;

/** The rules the jobs rest on: strict decoding, clamped writing, channel framing and self-check, delta frame
 *  edge cases and the guard kept on registrar copies. */
class TnRulesTest {
    @BeforeAll
    static void boot() {
        Host.boot(); // the library boots with the start, not with this test's registrar
    }

    /**
     * Runs the writer into a fresh buffer and copies out exactly the readable bytes, so tests
     * compare and replay plain arrays.
     */
    static byte[] write(Consumer<TnWriter> w) {
        ByteBuf b = Unpooled.buffer();
        w.accept(new TnWriter(b));
        byte[] out = new byte[b.readableBytes()];
        b.readBytes(out);
        return out;
    }

    static TnReader reader(byte[] bytes) {
        return new TnReader(Unpooled.wrappedBuffer(bytes));
    }

    /**
     * Each int is cast to a byte, so values such as 0xFF and 0xC3 can be written as unsigned
     * literals.
     */
    static TnReader reader(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return reader(b);
    }

    /**
     * Only TnReject counts as a refusal; any other exception fails the test, and the message lists
     * the offending bytes.
     */
    static void refused(Function<TnReader, ?> read, byte[] bytes) {
        assertThrows(TnReject.class, () -> read.apply(reader(bytes)), () -> Arrays.toString(bytes));
    }

    static void refused(Function<TnReader, ?> read, int... v) {
        assertThrows(TnReject.class, () -> read.apply(reader(v)), () -> Arrays.toString(v));
    }

    @Test
    void readerRefusesMalformedInput() {
        refused(TnReader::f64, 1, 2, 3);                               // past the end
        refused(TnReader::bool, 2);
        refused(TnReader::zigInt, 0x80, 0x00);                         // non-canonical varint
        refused(TnReader::zigInt, 0xFF, 0xFF, 0xFF, 0xFF, 0x1F); // overflow
        // The ranged readers refuse values outside their bounds: 11 is past the 0 to 10 range, and
        // NaN and 1.5 fall outside 0 to 1.
        refused(r -> r.varInt(0, 10), 11);
        refused(r -> r.f32(0f, 1f), write(w -> w.f32(Float.NaN)));
        refused(r -> r.f32(0f, 1f), write(w -> w.f32(1.5f)));
        // The leading 2 is the byte length, and the two bytes after it are not valid UTF-8.
        refused(r -> r.str(10), 2, 0xC3, 0x28);                 // bad UTF-8
        refused(r -> r.str(3), write(w -> w.str("abcd", 10)));               // over the char cap
        refused(r -> r.str(1000), 0x0A, 'a', 'b');                     // longer than the bytes left
        refused(r -> r.count(5, 0), 6);                                // over max
        // The second argument is a minimum byte size per element, so a count of 3 needs 24 bytes
        // where only 8 remain.
        refused(r -> r.count(100, 8), 3, 0, 0, 0, 0, 0, 0, 0, 0);     // 3 doubles in 8 bytes
        refused(r -> r.count(5, 0), write(w -> w.varInt(-1)));               // negative
        // With zigzag coding, -1 fits in a single byte, unlike a plain varint of -1, which the
        // count check at 663 reads as negative.
        assertEquals(-1, reader(write(w -> w.zigInt(-1))).zigInt());
        assertEquals(1, write(w -> w.zigInt(-1)).length, "small negatives stay short");
        // Only the ranged f32 checks its value; the plain one returns NaN as written.
        assertTrue(Float.isNaN(reader(write(w -> w.f32(Float.NaN))).f32()), "plain f32 lets NaN through");
        assertEquals(255, reader(0xFF).u8());
        assertEquals(Long.MIN_VALUE, reader(write(w -> w.zigLong(Long.MIN_VALUE))).zigLong());
    }

    @Test
    void writerClampsCountsAndStrings() {
        int[] n = new int[1];
        // The writer clamps the count 9 to its maximum of 4, returns the written value, and a
        // reader capped at 4 accepts it.
        TnReader r = reader(write(w -> n[0] = w.count(9, 4)));
        assertEquals(4, n[0]);
        assertEquals(4, r.count(4, 0));
        assertEquals("abc", reader(write(w -> w.str("abcdef", 3))).str(3));
        // A null string is written as empty rather than refused.
        assertEquals("", reader(write(w -> w.str(null, 3))).str(3));
        String pair = "a\uD83D\uDE00";
        // Cutting at two chars would split the surrogate pair after "a", so the writer stops
        // before the pair.
        assertEquals("a", reader(write(w -> w.str(pair, 2))).str(2), "a surrogate pair is not split");
        // At most 2 strings of at most 3 chars each are written, so "toolong" is cut to "too" and
        // "q" is dropped.
        List<String> strs = Lists.readStrs(reader(write(w -> Lists.writeStrs(w, List.of("xyz", "toolong", "q"), 2, 3))), 2, 3);
        assertEquals(List.of("xyz", "too"), strs);
        // A string written with a cap of 4 is refused by a reader capped at 3, so each side
        // enforces its own cap.
        assertThrows(TnReject.class, () -> Lists.readStrs(reader(write(w -> Lists.writeStrs(w, List.of("long"), 1, 4))), 1, 3));
        // Mc.ints writes null as an empty array, and it cuts a longer array to the cap.
        assertArrayEquals(new int[0], Mc.ints(reader(write(w -> Mc.ints(w, null, 5))), 5));
        assertArrayEquals(new int[] {1, -2}, Mc.ints(reader(write(w -> Mc.ints(w, new int[] {1, -2, 3}, 2))), 2));
    }

    /**
     * The constructor's check lets the decode test show that a record's own refusal surfaces as
     * TnReject.
     */
    record Pair(int a, String b) {
        Pair {
            if (a < 0) throw new IllegalArgumentException("a");
        }
    }

    static final TnCodec<Pair> PAIR = TnCodec.of((w, p) -> w.zigInt(p.a()).str(p.b(), 64), r -> new Pair(r.zigInt(), r.str(64)));

    @Test
    void channelFramesAndRefusesBadBodies() {
        // The second argument of channel is a byte limit for the framed body, here 16.
        var codec = TnCodecs.channel("test:pair", 16, PAIR, new Pair(0, "")).sample(new Pair(7, "seven")).stream();
        ByteBuf ok = Unpooled.buffer();
        codec.encode(ok, new Pair(3, "abc"));
        assertEquals(new Pair(3, "abc"), codec.decode(ok));
        // A one-char number plus a 20-char string needs 22 bytes, more than 16, so encoding fails
        // on the sending side too.
        assertThrows(EncoderException.class, () -> codec.encode(Unpooled.buffer(), new Pair(1, "x".repeat(20))));

        byte[] body = write(w -> w.zigInt(1).str("x".repeat(20), 64));
        // Decoding checks the length prefix against the limit before reading the body, and the
        // message starts with the channel id.
        TnReject over = assertThrows(TnReject.class, () -> codec.decode(Unpooled.wrappedBuffer(write(w -> w.varInt(body.length)), body)));
        assertTrue(over.getMessage().startsWith("test:pair: "), over.getMessage());
        // The prefix declares 5 bytes: one for the number, three for the string and one extra u8.
        // Pair reads only four, so one byte is left over.
        byte[] left = write(w -> w.varInt(5).zigInt(1).str("ab", 64).u8(9));
        assertThrows(TnReject.class, () -> codec.decode(Unpooled.wrappedBuffer(left)), "bytes left over");
        // The prefix declares 9 bytes, but only 4 follow it.
        byte[] cut = write(w -> w.varInt(9).zigInt(1).str("ab", 64));
        assertThrows(TnReject.class, () -> codec.decode(Unpooled.wrappedBuffer(cut)), "body past the end");
        // The body is complete at 2 bytes, but the Pair constructor throws on -1, and decoding
        // reports it as TnReject.
        byte[] bad = write(w -> w.varInt(2).zigInt(-1).str("", 64));
        assertThrows(TnReject.class, () -> codec.decode(Unpooled.wrappedBuffer(bad)), "the record refuses a < 0");

        // the read lambda's own object comes back unchanged
        Object same = new Object();
        // The read lambda consumes its single byte and returns a fixed instance, and decode hands
        // that same instance back.
        var ident = TnCodecs.channel("test:ident", 4, TnCodec.<Object>of((w, o) -> w.u8(0), r -> { r.u8(); return same; }), same).stream();
        ByteBuf b = Unpooled.buffer();
        ident.encode(b, same);
        assertSame(same, ident.decode(b));

        // a codec that does not read back what it writes fails its self-check and carries no traffic
        var lossy = TnCodecs.channel("test:lossy", 16, TnCodec.<Integer>of((w, i) -> w.zigInt(i), r -> r.zigInt() + 1), 0).stream();
        // The read side adds 1 to each value, so the channel refuses to encode and to decode
        // alike.
        assertThrows(IllegalStateException.class, () -> lossy.encode(Unpooled.buffer(), 5));
        // The body here is a length of 1 followed by the byte 0, yet decoding still fails with
        // IllegalStateException rather than TnReject.
        assertThrows(IllegalStateException.class, () -> lossy.decode(Unpooled.wrappedBuffer(new byte[] {1, 0})));
    }

    static final TnCodec<String> ROW = TnCodec.of((w, s) -> w.str(s, 16), r -> r.str(16));

    /**
     * Encodes one frame, decodes it with the given receiver, and asserts no byte is left. It
     * returns the receiver's map, or null when the frame cannot be applied.
     */
    static Map<Long, String> send(KeyedDelta.Frame<String> f, KeyedDelta.Receiver<String> rcv, int max) {
        TnReader r = reader(write(w -> f.write(w, ROW, max)));
        Map<Long, String> out = rcv.read(r, ROW, max);
        assertEquals(0, r.remaining(), "the whole frame is consumed");
        return out;
    }

    @Test
    void deltaFramesEdgeCases() {
        KeyedDelta.Sender s = new KeyedDelta.Sender();
        KeyedDelta.Receiver<String> rcv = new KeyedDelta.Receiver<>();
        Map<Long, String> m = new LinkedHashMap<>(Map.of(1L, "a", 2L, "b"));
        // The first frame from a new sender is accepted by a new receiver, and adding key 3 then
        // arrives as a change the receiver applies.
        assertEquals(m, send(s.next(m, true), rcv, 8));
        m.put(3L, "c");
        assertEquals(m, send(s.next(m, true), rcv, 8));
        KeyedDelta.Receiver<String> fresh = new KeyedDelta.Receiver<>();
        m.remove(1L);
        // A receiver that never saw the base frame returns null for the diff instead of guessing.
        assertNull(send(s.next(m, true), fresh, 8), "a diff needs its base");

        // Passing false disables deltas: next returns null and leaves the caller to send the whole
        // list.
        assertNull(s.next(m, false), "disabled: the caller sends the full list");
        KeyedDelta.Frame<String> again = s.next(m, true);
        assertEquals(m, send(again, fresh, 8), "after a pause the stream restarts with a keyframe");

        m.put(4L, "d");
        m.put(5L, "e");
        // Keys 2 to 5 make four entries, more than the maximum of 3, so the receiver returns null.
        assertNull(send(s.next(m, true), fresh, 3), "the resolved map never exceeds max");
        // A frame starting with 7 is refused as an unknown tag, and one whose count is over the
        // maximum of 8 is refused as well.
        assertThrows(TnReject.class, () -> new KeyedDelta.Receiver<String>().read(reader(7, 1, 0), ROW, 8), "unknown tag");
        assertThrows(TnReject.class, () -> new KeyedDelta.Receiver<String>().read(reader(0, 1, 9), ROW, 8), "count over max");
    }

    @Test
    void registrarCopiesStayGuarded() {
        // The guard wraps the registrar in a subclass, so configuration calls have to return that
        // subclass too.
        PayloadRegistrar guarded = TnGuardedRegistrar.of(new PayloadRegistrar("1"));
        assertNotSame(PayloadRegistrar.class, guarded.getClass());
        // Each chained call keeps the guarded class; otherwise later registrations on the copy
        // would skip the guard.
        assertSame(guarded.getClass(), guarded.versioned("medicine3").getClass());
        assertSame(guarded.getClass(), guarded.optional().getClass());
        assertSame(guarded.getClass(), guarded.executesOn(HandlerThread.NETWORK).getClass());
    }

    /**
     * A payload that carries only its type, so one record can be registered under two ids.
     */
    record Ping(Type<Ping> type) implements CustomPacketPayload {
        static final Type<Ping> NEVER = new Type<>(ResourceLocation.fromNamespaceAndPath("tnnet_test", "never"));
        static final Type<Ping> TWO = new Type<>(ResourceLocation.fromNamespaceAndPath("tnnet_test", "two"));
    }

    /** Keeps what the guard hands on to the real registrar instead of registering it. */
    static final class Rec extends PayloadRegistrar {
        StreamCodec<? super RegistryFriendlyByteBuf, ?> codec;
        IPayloadHandler<?> handler;

        Rec() {
            super("1");
        }

        @Override
        public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            this.codec = codec;
            this.handler = handler;
            return this;
        }

        @Override
        public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            return playToServer(type, codec, handler);
        }

        @SuppressWarnings("unchecked")
        void arrive(Player p, PacketFlow flow) {
            ((IPayloadHandler<Ping>) handler).handle(new Ping(Ping.TWO), new IPayloadContext() {
                @Override public Player player() { return p; }
                @Override public PacketFlow flow() { return flow; }
                @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
                    task.run();
                    return CompletableFuture.completedFuture(null);
                }
            });
        }
    }

    /** An id with maxBytes < 0 is never taken from a client: refused while decoding, dropped before a two-way
     *  handler; a two-way payload keeps its rate toward the server only; a player's buckets go with the logout. */
    @Test
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void guardOnNegativeSizesTwoWayRatesAndLogout() {
        // The limit arguments are an id, a rate per second and a maximum byte size, and -1 means
        // the server never accepts the id.
        TnGuardedRegistrar.limit("tnnet_test:never", 5, -1);
        TnGuardedRegistrar.limit("tnnet_test:two", 2, 64);
        int[] ran = { 0 };
        IPayloadHandler<Ping> count = (p, c) -> ran[0]++;
        StreamCodec<RegistryFriendlyByteBuf, Ping> codec = StreamCodec.unit(new Ping(Ping.NEVER));
        Rec rec = new Rec();
        PayloadRegistrar guarded = TnGuardedRegistrar.of(rec);
        guarded.playToServer(Ping.NEVER, codec, count);
        StreamCodec raw = (StreamCodec) rec.codec;
        // With a negative size the codec refuses before reading, so an empty buffer fails the same
        // way a full one would.
        TnReject never = assertThrows(TnReject.class, () -> raw.decode(Unpooled.buffer()));
        assertEquals("tnnet_test:never: not accepted from a client", never.getMessage()); // even an empty body

        // A second player at a distant spot gives fresh rate buckets that the host player's
        // traffic cannot have used.
        ServerPlayer eve = new ServerPlayer(Host.server(), Host.server().overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("TnEve".getBytes()), "TnEve"));
        // Building the listener gives eve the connection that the finally block later closes.
        new ServerGamePacketListenerImpl(Host.server(), eve);
        eve.moveTo(96000.5, 64, 0.5, 0f, 0f);
        Host.server().getPlayerList().placeNewPlayer(eve);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(eve));
        try {
            // Two-way registration still drops the never id from a client before the handler runs,
            // so the count stays at 0.
            guarded.playBidirectional(Ping.NEVER, codec, count);
            rec.arrive(eve, PacketFlow.SERVERBOUND);
            assertEquals(0, ran[0]);
            guarded.playBidirectional(Ping.TWO, codec, count);
            // The rate of 2 lets two of the four serverbound arrivals through.
            for (int i = 0; i < 4; i++) rec.arrive(eve, PacketFlow.SERVERBOUND);
            assertEquals(2, ran[0]);
            // Clientbound arrivals skip the rate check, so this third call counts even though the
            // bucket is empty.
            rec.arrive(eve, PacketFlow.CLIENTBOUND);
            assertEquals(3, ran[0]);
        } finally {
            eve.connection.disconnect(Component.literal("bye"));
        }
        // The logout removes eve's buckets, so a new arrival in the same second finds a full
        // bucket.
        rec.arrive(eve, PacketFlow.SERVERBOUND);
        assertEquals(4, ran[0], "a fresh bucket after the logout");
    }
}
