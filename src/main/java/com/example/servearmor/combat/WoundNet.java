/*
 * Carries a wound and medicine system over six custom payloads registered under one versioned
 * protocol. One client-to-server action is handed to MedAssist.handle, and five server-to-client
 * snapshots overwrite the static fields and the two concurrent collections below. The server sends
 * counts in seconds or ticks. On arrival, the receiver stores a wall-clock stamp, and readers such
 * as statusLines and remaining subtract the time elapsed since then, at 50 ms per tick. reset
 * returns every field and collection to its starting value.
 */
package com.example.servearmor.combat;

import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnCodecs;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Static holder only; the private constructor keeps it from being instantiated.
 */
public final class WoundNet {
    /**
     * The registrar in register is versioned with this string, so every payload below is
     * registered under it.
     */
    public static final String PROTOCOL = "medicine3";

    private WoundNet() {
    }

    // entity id -> {state, kind}
    public static final Map<Integer, int[]> STATES = new ConcurrentHashMap<>();
    // {name, x, y, z, expiry millis}
    public static final List<Object[]> PINGS = new CopyOnWriteArrayList<>();
    /**
     * The four values from the last Sync. stamp holds its arrival time in millis and stays 0 until
     * the first Sync, which statusLines uses to tell "no data" from "no wounds".
     */
    public static volatile int zones;
    public static volatile int flags;
    public static volatile int down;
    public static volatile int pain;
    public static volatile long stamp;
    /**
     * Start as empty strings and can never become null, since the Treatment constructor rejects
     * null.
     */
    public static volatile String treatment = "";
    public static volatile String target = "";
    public static volatile String result = "";
    /**
     * remainingTicks is the count as of treatmentStamp; remaining() subtracts the time elapsed
     * since then.
     */
    public static volatile int remainingTicks;
    public static volatile int totalTicks;
    public static volatile long treatmentStamp, resultStamp;
    /**
     * Tick counts, validated by the Cooldowns constructor to be between 0 and 72000.
     */
    public static volatile int medicineCooldown, stimulantCooldown;

    /**
     * Builds the text lines in a fixed order: wounds from flags bits, then decaying pain, then
     * cooldowns, then the running treatment, then a recent result.
     */
    public static List<String> statusLines() {
        var out = new ArrayList<String>();
        if ((flags & 8) != 0) out.add("Тяжёлое ранение: помощь товарища · " + down + " с");
        // Bit 2 (heavy bleeding) takes precedence, so bit 1 only produces a line when bit 2 is
        // clear.
        if ((flags & 2) != 0) out.add("Сильное кровотечение → жгут / большая аптечка");
        else if ((flags & 1) != 0) out.add("Кровотечение → бинт / аптечка");
        if ((flags & 4) != 0) out.add("Перелом → шина");
        if ((flags & 16) != 0) out.add("Контузия → обезболивающее");
        int elapsed = (int)((System.currentTimeMillis() - stamp) / 1000);
        // Pain counts down in whole seconds from the Sync arrival. For example, pain 30 received
        // 12.4 s ago gives elapsed 12 (truncated) and shows 18.
        int activePain = Math.max(0, pain - elapsed);
        if (activePain > 0) out.add("Боль · " + activePain + " с → обезболивающее");
        // The fallback is added only when no wound or pain line was produced; stamp 0 means no
        // Sync has arrived yet.
        if (out.isEmpty()) out.add(stamp == 0 ? "Медицина: нет данных сервера" : "Ранений нет");
        // Cooldown elapsed time is measured in 50 ms ticks from stamp, the last Sync arrival.
        int elapsedTicks = (int)((System.currentTimeMillis() - stamp) / 50);
        int medWait = Math.max(0, medicineCooldown - elapsedTicks);
        int stimWait = Math.max(0, stimulantCooldown - elapsedTicks);
        // Rounds up to whole seconds. medicineCooldown 100 with 1.5 s elapsed gives 30 ticks, so
        // wait 70, and ceil(3.5) shows 4.
        if (medWait > 0) out.add("Следующее лечение через " + (int)Math.ceil(medWait / 20d) + " с");
        if (stimWait > 0) out.add("Адреналин: восстановление " + (int)Math.ceil(stimWait / 20d) + " с");
        int left = remaining();
        // Locale.ROOT fixes the decimal separator to a dot. For example, left 30 ticks prints
        // "1.5".
        if (left > 0 && !treatment.isEmpty()) out.add(treatment + " · " + target + " · " + String.format(Locale.ROOT, "%.1f", left / 20d) + " с");
        // A result stays visible for 5000 ms after resultStamp.
        if (!result.isEmpty() && System.currentTimeMillis() - resultStamp < 5000) out.add(result);
        // Returns an unmodifiable copy, so callers cannot alter the lines.
        return List.copyOf(out);
    }

    /**
     * Clamped at 0. remainingTicks 40 with 1000 ms elapsed subtracts 20 ticks and returns 20.
     */
    public static int remaining() { return Math.max(0, remainingTicks - (int)((System.currentTimeMillis()-treatmentStamp)/50)); }
    public static int totalTicks() { return totalTicks; }
    /**
     * Restores the initial state; stamp returning to 0 brings back the "no data" line.
     */
    public static void reset() { zones = flags = down = pain = remainingTicks = totalTicks = medicineCooldown = stimulantCooldown = 0; stamp = treatmentStamp = resultStamp = 0; treatment = target = result = ""; STATES.clear(); PINGS.clear(); }
    public static int stateOf(int entity) { var v = STATES.get(entity); return v == null ? 0 : v[0]; }
    /**
     * Returns -1 for unknown entities, unlike stateOf, which returns 0.
     */
    public static int kindOf(int entity) { var v = STATES.get(entity); return v == null ? -1 : v[1]; }

    public static void register(PayloadRegistrar rawRegistrar) {
        var r = rawRegistrar.versioned(PROTOCOL);
        // Only contexts whose player is a ServerPlayer are forwarded, so the action runs with the
        // sending player.
        r.playToServer(MedAct.TYPE, MedAct.CODEC, (p, c) -> { if (c.player() instanceof ServerPlayer s) MedAssist.handle(s, p.action(), p.target()); });
        r.playToClient(MedState.TYPE, MedState.CODEC, (p, c) -> { if (p.state() == 0) STATES.remove(p.entity()); else STATES.put(p.entity(), new int[]{p.state(), p.kind()}); });
        // Removal before add makes a new ping replace an older one from the same name. secs*1000L
        // is computed in long, so 30 becomes now+30000 without int overflow.
        r.playToClient(HelpPing.TYPE, HelpPing.CODEC, (p, c) -> { PINGS.removeIf(x -> x[0].equals(p.name())); PINGS.add(new Object[]{p.name(), p.x(), p.y(), p.z(), System.currentTimeMillis() + p.secs()*1000L}); });
        // The arrival time is recorded here; the ranges were already enforced by the Sync
        // constructor during decoding.
        r.playToClient(Sync.TYPE, Sync.CODEC, (p, c) -> { zones = p.zones(); flags = p.flags(); down = p.down(); pain = p.pain(); stamp = System.currentTimeMillis(); });
        r.playToClient(Treatment.TYPE, Treatment.CODEC, (p, c) -> {
            treatment = p.treatment(); target = p.target(); remainingTicks = Math.max(0, p.remaining()); totalTicks = Math.max(0, p.total()); treatmentStamp = System.currentTimeMillis();
            // An empty result leaves the previous result and its 5 s window untouched.
            if (!p.result().isEmpty()) { result = p.result(); resultStamp = treatmentStamp; }
        });
        // Does not touch stamp, so cooldown waits are still measured from the last Sync.
        r.playToClient(Cooldowns.TYPE, Cooldowns.CODEC, (p, c) -> { medicineCooldown = Math.max(0, p.medicine()); stimulantCooldown = Math.max(0, p.stimulant()); });
    }

    public record MedAct(int action, int target) implements CustomPacketPayload {
        public static final Type<MedAct> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("servearmor", "med_act"));
        /**
         * Fields are written and read in the same order; changing one side requires the same
         * change on the other.
         */
        public static final StreamCodec<ByteBuf, MedAct> CODEC = TnCodecs.channel(TYPE.id().toString(), 1048576, TnCodec.<MedAct>of((w,m)->{w.zigInt(m.action());w.zigInt(m.target());},r->new MedAct(r.zigInt(),r.zigInt())), new MedAct(0,0)).stream();
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record MedState(int entity, int state, int kind) implements CustomPacketPayload {
        public static final Type<MedState> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("servearmor", "med_state"));
        public static final StreamCodec<ByteBuf, MedState> CODEC = TnCodecs.channel(TYPE.id().toString(), 1048576, TnCodec.<MedState>of((w,m)->{w.zigInt(m.entity());w.zigInt(m.state());w.zigInt(m.kind());},r->new MedState(r.zigInt(),r.zigInt(),r.zigInt())), new MedState(0,0,0)).stream();
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record HelpPing(String name, double x, double y, double z, int secs) implements CustomPacketPayload {
        public static final Type<HelpPing> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("servearmor", "med_help"));
        /**
         * Strings are bounded at 4096 on both write and read.
         */
        public static final StreamCodec<ByteBuf, HelpPing> CODEC = TnCodecs.channel(TYPE.id().toString(), 1048576, TnCodec.<HelpPing>of((w,m)->{w.str(m.name(),4096);w.f64(m.x());w.f64(m.y());w.f64(m.z());w.zigInt(m.secs());},r->new HelpPing(r.str(4096),r.f64(),r.f64(),r.f64(),r.zigInt())), new HelpPing("",0,0,0,0)).stream();
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record Cooldowns(int medicine, int stimulant)
            implements CustomPacketPayload {
        public Cooldowns {
            // 20*60*60 is 72000 ticks, an hour at 20 ticks per second. The codec builds the record
            // through this constructor, so out-of-range values throw while decoding.
            if (medicine < 0 || medicine > 20 * 60 * 60
                    || stimulant < 0 || stimulant > 20 * 60 * 60) {
                throw new IllegalArgumentException("Invalid medicine cooldown snapshot");
            }
        }

        public static final Type<Cooldowns> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath(
                        "servearmor", "medicine_cooldowns"));

        public static final StreamCodec<ByteBuf, Cooldowns> CODEC =
                TnCodecs.channel(
                        TYPE.id().toString(),
                        1048576,
                        TnCodec.<Cooldowns>of((w, m) -> {
                            w.zigInt(m.medicine());
                            w.zigInt(m.stimulant());
                        }, r -> new Cooldowns(r.zigInt(), r.zigInt())),
                        new Cooldowns(0, 0)).stream();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
    public record Sync(int zones, int flags, int down, int pain) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("servearmor", "wound_sync"));
        public static final StreamCodec<ByteBuf, Sync> CODEC = TnCodecs.channel(TYPE.id().toString(), 1048576, TnCodec.<Sync>of((w,m)->{w.zigInt(m.zones());w.zigInt(m.flags());w.zigInt(m.down());w.zigInt(m.pain());},r->new Sync(r.zigInt(),r.zigInt(),r.zigInt(),r.zigInt())), new Sync(0,0,0,0)).stream();
        public Sync {
            // Only the low five bits (0x1f) may be set in zones and flags, which covers the values
            // 1, 2, 4, 8 and 16 tested in statusLines. down must be within 0..600 and pain within
            // 0..7200.
            if ((zones & ~0x1f) != 0 || (flags & ~0x1f) != 0 || down < 0 || down > 600 || pain < 0 || pain > 120 * 60) {
                throw new IllegalArgumentException("Invalid wound snapshot");
            }
        }
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record Treatment(String treatment, String target, int remaining, int total, String result) implements CustomPacketPayload {
        public static final Type<Treatment> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("servearmor", "treatment_sync"));
        public static final StreamCodec<ByteBuf, Treatment> CODEC = TnCodecs.channel(TYPE.id().toString(), 1048576, TnCodec.<Treatment>of((w,m)->{w.str(m.treatment(),4096);w.str(m.target(),4096);w.zigInt(m.remaining());w.zigInt(m.total());w.str(m.result(),4096);},r->new Treatment(r.str(4096),r.str(4096),r.zigInt(),r.zigInt(),r.str(4096))), new Treatment("","",0,0,"")).stream();
        public Treatment {
            // Requires remaining ≤ total ≤ 1200 ticks. The length limits of 128 and 256 are
            // stricter than the codec's 4096 string bound, so longer strings decode but are then
            // rejected here.
            if (treatment == null || target == null || result == null || treatment.length() > 128 || target.length() > 128
                    || result.length() > 256 || remaining < 0 || total < 0 || remaining > total || total > 1200) {
                throw new IllegalArgumentException("Invalid treatment snapshot");
            }
        }
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

}
