/*
 * Lag compensation for shells against aircraft. A server-tick listener keeps, for every
 * TnServerVehicle and every entity type in servearms:air_targets, a ring buffer of its bounding
 * box over the last HISTORY ticks. A shot from a lagging player is then tested against the boxes as
 * they were that player's latency ago (interpolated between ticks, the oldest box when the history
 * is shorter). compensates(e) means "has recorded history", so clipAirDetailed can always hit it.
 * Server thread only.
 */
package com.dralevio.tnnet.aa;

import com.dralevio.tnnet.client.vehicle.TnServerVehicle;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public final class LagComp {
    /** Ticks of history kept per entity (2 s). */
    static final int HISTORY = 40;
    private static final TagKey<EntityType<?>> AIR = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("servearms", "air_targets"));
    private static final Map<Level, Map<Entity, Track>> TRACKS = new HashMap<>();
    private static boolean listening;

    private LagComp() {}

    public record RewoundHit(Entity entity, Vec3 location, double fraction) {}

    /** Starts the recording listeners; called once by the library's bootstrap. */
    public static synchronized void listen() {
        if (listening) return;
        listening = true;
        // Lowest priority: a join that another listener cancels is never seen here.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, EntityJoinLevelEvent.class, e -> join(e.getEntity(), e.getLevel()));
        NeoForge.EVENT_BUS.addListener(EntityLeaveLevelEvent.class, e -> leave(e.getEntity()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> leave(e.getEntity()));
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> record());
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> TRACKS.clear());
    }

    /** The owner's latency in ticks, clamped to the history; 0 when the owner is not online. */
    public static double rewindTicks(ServerLevel level, UUID owner) {
        if (owner == null || level.getServer() == null) return 0;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(owner);
        if (p == null || p.connection == null) return 0;
        return Math.max(0, Math.min(HISTORY - 1, p.connection.latency() / 50.0));
    }

    public static boolean compensates(Entity e) {
        Map<Entity, Track> m = TRACKS.get(e.level());
        Track t = m == null ? null : m.get(e);
        return t != null && t.size > 0;
    }

    /** The nearest hit of from→to against the recorded boxes as they were rewindTicks ago. */
    public static RewoundHit clipAirDetailed(ServerLevel level, Vec3 from, Vec3 to, double rewindTicks, Predicate<Entity> filter) {
        Map<Entity, Track> m = TRACKS.get(level);
        if (m == null) return null;
        RewoundHit best = null;
        for (Map.Entry<Entity, Track> en : m.entrySet()) {
            Entity e = en.getKey();
            Track t = en.getValue();
            if (t.size == 0 || e.isRemoved() || !filter.test(e)) continue;
            double f = clip(t.at(rewindTicks), from, to);
            if (f >= 0 && (best == null || f < best.fraction()))
                best = new RewoundHit(e, new Vec3(from.x + (to.x - from.x) * f, from.y + (to.y - from.y) * f,
                        from.z + (to.z - from.z) * f), f);
        }
        return best;
    }

    private static void join(Entity e, Level level) {
        if (!(level instanceof ServerLevel) || !(e instanceof TnServerVehicle || e.getType().is(AIR))) return;
        Track t = new Track();
        t.push(e.getBoundingBox());
        TRACKS.computeIfAbsent(level, k -> new IdentityHashMap<>()).put(e, t);
    }

    private static void leave(Entity e) {
        for (Map<Entity, Track> m : TRACKS.values()) m.remove(e);
    }

    private static void record() {
        for (Map<Entity, Track> m : TRACKS.values())
            for (Iterator<Map.Entry<Entity, Track>> it = m.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Entity, Track> en = it.next();
                if (en.getKey().isRemoved()) it.remove();
                else en.getValue().push(en.getKey().getBoundingBox());
            }
    }

    /** Slab test: the entry fraction along from→to (0 when from is inside), or -1 for a miss. */
    private static double clip(AABB b, Vec3 from, Vec3 to) {
        double[] o = {from.x, from.y, from.z};
        double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] lo = {b.minX, b.minY, b.minZ};
        double[] hi = {b.maxX, b.maxY, b.maxZ};
        double t0 = 0, t1 = 1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-12) {
                if (o[i] < lo[i] || o[i] > hi[i]) return -1;
                continue;
            }
            double a = (lo[i] - o[i]) / d[i], c = (hi[i] - o[i]) / d[i];
            t0 = Math.max(t0, Math.min(a, c));
            t1 = Math.min(t1, Math.max(a, c));
            if (t0 > t1) return -1;
        }
        return t0;
    }

    /** Ring buffer of boxes, newest first by age in ticks. */
    private static final class Track {
        final AABB[] boxes = new AABB[HISTORY];
        int head = -1, size;

        void push(AABB b) {
            head = (head + 1) % HISTORY;
            boxes[head] = b;
            if (size < HISTORY) size++;
        }

        AABB age(int k) { return boxes[Math.floorMod(head - Math.min(k, size - 1), HISTORY)]; }

        AABB at(double ticks) {
            if (!(ticks > 0)) return age(0);
            int k = (int) Math.floor(ticks);
            if (k >= size - 1) return age(size - 1);
            AABB a = age(k), b = age(k + 1);
            double f = ticks - k;
            return new AABB(a.minX + (b.minX - a.minX) * f, a.minY + (b.minY - a.minY) * f, a.minZ + (b.minZ - a.minZ) * f,
                    a.maxX + (b.maxX - a.maxX) * f, a.maxY + (b.maxY - a.maxY) * f, a.maxZ + (b.maxZ - a.maxZ) * f);
        }
    }
}
