/*
 * Client side of the vehicle input path (client only). sendInput sends the library's input packet
 * every call and runs the vehicle type's predictor; visualRoll returns a per-frame smoothed roll
 * that moves toward the predicted target and is reconciled toward the synced tnRoll(), or NaN when
 * there is no prediction. All state is cleared on client logout.
 */
package com.dralevio.tnnet.client.side;

import com.dralevio.tnnet.client.vehicle.TnServerVehicle;
import com.dralevio.tnnet.client.vehicle.TnVehicleInput;
import com.dralevio.tnnet.proto.TnInputPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TnClientVehicles {
    /** A prediction older than this is no longer "being sent" (input is sent every client tick). */
    private static final long STALE_NANOS = 500_000_000L;
    /** Per-second rates: toward the predicted roll, and toward the server's roll. */
    private static final float PREDICT_RATE = 8f, RECONCILE_RATE = 2f;
    private static final Map<Class<?>, Predictor> PREDICTORS = new ConcurrentHashMap<>();
    private static final Map<Integer, Roll> ROLLS = new ConcurrentHashMap<>();
    private static boolean listening;

    private TnClientVehicles() {}

    /** Turns input into rates: out[0] yaw and out[1] pitch in degrees per tick, out[2] the target
     *  roll in degrees or NaN for none. */
    @FunctionalInterface
    public interface Predictor {
        void predict(Entity vehicle, TnVehicleInput input, float[] out);
    }

    private static final class Roll {
        float target = Float.NaN, visual = Float.NaN;
        long sentAt, frameAt;
    }

    /** Clears the state on client logout; called once by the library's bootstrap on the client. */
    public static synchronized void listen() {
        if (listening) return;
        listening = true;
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> ROLLS.clear());
    }

    public static void registerPredictor(Class<? extends Entity> type, Predictor predictor) {
        PREDICTORS.put(type, predictor);
    }

    public static void sendInput(Entity vehicle, float pitch, float roll, float yaw, float throttle, int buttons) {
        if (vehicle == null || !hasChannel()) return;
        PacketDistributor.sendToServer(new TnInputPacket(vehicle.getId(), pitch, roll, yaw, throttle, buttons));
        Predictor p = predictorFor(vehicle.getClass());
        if (p == null) return;
        float[] out = {0f, 0f, Float.NaN};
        p.predict(vehicle, new TnVehicleInput(pitch, roll, yaw, throttle, buttons), out);
        Roll r = ROLLS.computeIfAbsent(vehicle.getId(), k -> new Roll());
        synchronized (r) {
            r.target = out[2];
            r.sentAt = System.nanoTime();
        }
    }

    public static boolean isServerAuthoritative(Entity vehicle) {
        return vehicle instanceof TnServerVehicle && hasChannel();
    }

    /** The smoothed cockpit roll for a vehicle this client is steering, or NaN for no override. */
    public static float visualRoll(Entity vehicle) {
        if (!(vehicle instanceof TnServerVehicle v)) return Float.NaN;
        Roll r = ROLLS.get(vehicle.getId());
        if (r == null) return Float.NaN;
        synchronized (r) {
            long now = System.nanoTime();
            if (!Float.isFinite(r.target) || now - r.sentAt > STALE_NANOS) { r.visual = Float.NaN; return Float.NaN; }
            float server = v.tnRoll();
            if (!Float.isFinite(r.visual)) {
                r.visual = Float.isFinite(server) ? server : r.target;
                r.frameAt = now;
            }
            float dt = Math.min(0.25f, Math.max(0f, (now - r.frameAt) * 1e-9f));
            r.frameAt = now;
            r.visual += (r.target - r.visual) * (1f - (float) Math.exp(-PREDICT_RATE * dt));
            if (Float.isFinite(server)) r.visual += (server - r.visual) * (1f - (float) Math.exp(-RECONCILE_RATE * dt));
            return r.visual;
        }
    }

    private static Predictor predictorFor(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Predictor p = PREDICTORS.get(c);
            if (p != null) return p;
        }
        return null;
    }

    private static boolean hasChannel() {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        return c != null && c.hasChannel(TnInputPacket.TYPE);
    }
}
