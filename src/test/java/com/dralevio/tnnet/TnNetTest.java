package com.dralevio.tnnet;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.client.side.TnClientVehicles;
import com.dralevio.tnnet.proto.TnDeltaConfig;
import com.dralevio.tnnet.tick.TnScheduler;
import com.example.serveair.ClientTn;
import com.example.servearms.proj.Shells;
import com.example.serveflight.entity.BiplaneEntity;
import com.example.serveflight.network.c2s.CommandMessage;
import com.example.serveflight.network.s2c.AircraftDataMessage;
import com.example.serveradar.ClientRadar;
import com.example.serveradar.Contact;
import com.example.serveradar.RadarMath;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import standin.Host;

/** The library's jobs as the five mods join them from the start: guarded payloads both ways, radar delta
 *  frames, vehicle input, lag-compensated shells, settings and the scheduler. */
class TnNetTest {
    static final int X = 90000, Y = 64;
    static final List<Entity> SPAWNED = new ArrayList<>();

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @BeforeEach
    void place() {
        ServerPlayer p = Host.player();
        if (p.isPassenger()) p.stopRiding();
        p.moveTo(X + 0.5, Y, 0.5, 0f, 0f);
        p.getInventory().clearContent();
        Host.tick(21); // a fresh second for every rate bucket
        p.messages.clear();
    }

    @AfterEach
    void reset() throws Exception {
        ServerPlayer p = Host.player();
        if (p.isPassenger()) p.stopRiding();
        if (Host.localPlayer().isPassenger()) Host.localPlayer().stopRiding();
        SPAWNED.forEach(Entity::discard);
        SPAWNED.clear();
        latency(0);
        Minecraft.getInstance().setScreen(null);
        p.getInventory().clearContent();
        p.moveTo(0.5, 64, 0.5, 0f, 0f);
        Host.tick(21); // leaves every rate bucket refilled for the next test
    }

    static ServerLevel level() {
        return Host.server().overworld();
    }

    static long said(Player p, String part) {
        return p.messages.stream().filter(m -> m.text().getString().contains(part)).count();
    }

    static void floor(int x, int z, int r) {
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                level().setBlock(new BlockPos(x + dx, Y - 1, z + dz), Blocks.OAK_PLANKS.defaultBlockState(), 3);
    }

    static <T extends Entity> T spawn(String type, double x, double y, double z) {
        @SuppressWarnings("unchecked")
        T e = (T) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(type)).create(level());
        e.moveTo(x, y, z, 0f, 0f);
        assertTrue(level().addFreshEntity(e));
        SPAWNED.add(e);
        return e;
    }

    /** The player's connection latency (a plain value of the stand-in connection). */
    static void latency(int ms) throws Exception {
        Field f = Host.player().connection.getClass().getDeclaredField("latency");
        f.setAccessible(true);
        f.setInt(Host.player().connection, ms);
    }

    // ------------------------------------------------------------------ registration guard, codecs

    /** A payload of each mod goes client to server (its handler acts) and server to client (its client
     *  handler acts), through the guarded registrars and the library's codecs. */
    @Test
    void eachModsPayloadsCrossBothWays() {
        ServerPlayer p = Host.player();
        PacketDistributor.sendToServer(new com.example.servearms.Net.Craft(0, "ru_pm"));
        PacketDistributor.sendToServer(new com.example.serveair.Net.Craft("usa_fighter"));
        PacketDistributor.sendToServer(new com.example.servearmor.Net.Craft("vest"));
        PacketDistributor.sendToServer(new com.example.serveradar.Net.Craft("serveradar:aa_gun"));
        Host.pump();
        assertEquals(1, said(p, "Подойдите к верстаку"));
        assertEquals(1, said(p, "Подойдите к авиазаводу"));
        assertEquals(1, said(p, "Подойдите к столу бронника"));
        assertEquals(1, said(p, "вкладка «ПВО»"));

        floor(X + 10, 0, 3);
        BiplaneEntity plane = spawn("serveflight:biplane", X + 10.5, Y, 0.5);
        assertTrue(p.startRiding(plane, true));
        PacketDistributor.sendToServer(new CommandMessage(CommandMessage.Key.DISMOUNT, Vec3.ZERO));
        Host.pump();
        assertNull(p.getVehicle(), "serveflight:command dismounted the pilot");

        Minecraft mc = Minecraft.getInstance();
        PacketDistributor.sendToPlayer(p, new com.example.servearms.Net.OpenGuide());
        Host.pump();
        assertInstanceOf(com.example.servearms.GuideScreen.class, mc.screen);
        PacketDistributor.sendToPlayer(p, new com.example.serveair.Net.OpenFactory("usa"));
        Host.pump();
        assertInstanceOf(com.example.serveair.FactoryScreen.class, mc.screen);
        PacketDistributor.sendToPlayer(p, new com.example.servearmor.Net.OpenBench("ru"));
        Host.pump();
        assertInstanceOf(com.example.servearmor.ArmorScreen.class, mc.screen);
        float health = plane.getHealth();
        AircraftDataMessage data = new AircraftDataMessage(plane);
        plane.setHealth(health / 2);
        PacketDistributor.sendToPlayer(p, data);
        Host.pump();
        var copy = (com.example.serveflight.entity.VehicleEntity) mc.level.getEntity(plane.getId());
        assertEquals(health, copy.getHealth(), "serveflight:aircraft_data reached the client");
        // serveradar's way back (contacts) is the delta test below
    }

    /** Over its per-second rate a client payload is dropped before its handler; over its byte size it is
     *  refused while decoding, which drops the connection (as any decode failure does). */
    @Test
    void overRateOrOverSizeNeverReachesTheHandler() {
        ServerPlayer p = Host.player();
        for (int i = 0; i < 15; i++) PacketDistributor.sendToServer(new com.example.serveradar.Net.Craft("x"));
        Host.pump();
        assertEquals(10, said(p, "вкладка «ПВО»"), "serveradar:craft allows 10 a second");
        Host.tick(21);
        PacketDistributor.sendToServer(new com.example.serveradar.Net.Craft("x"));
        Host.pump();
        assertEquals(11, said(p, "вкладка «ПВО»"), "the bucket refills");

        // serveair:craft: 256 bytes; a 250-char id (254 bytes framed) passes, 300 chars do not
        PacketDistributor.sendToServer(new com.example.serveair.Net.Craft("x".repeat(250)));
        Host.pump();
        assertEquals(1, said(p, "Подойдите к авиазаводу"));
        try {
            PacketDistributor.sendToServer(new com.example.serveair.Net.Craft("x".repeat(300)));
            Host.pump();
            assertFalse(NetworkRegistry.isConnected(), "an oversized payload drops the sender");
            assertEquals(1, said(p, "Подойдите к авиазаводу"));
        } finally {
            NetworkRegistry.connect(Host::player, Host::localPlayer, () -> level().registryAccess());
        }
    }

    // ------------------------------------------------------------------ delta frames

    static List<Contact> contacts(int from, int to, float dx) {
        List<Contact> out = new ArrayList<>();
        for (int id = from; id <= to; id++) out.add(new Contact(id, dx + id, 10f, id * 2f, 0.5f, -0.25f, (byte) 1, (byte) 1));
        return out;
    }

    static int bytes(com.example.serveradar.Net.Contacts c) {
        ByteBuf b = Unpooled.buffer();
        com.example.serveradar.Net.Contacts.CODEC.encode(b, c);
        return b.readableBytes();
    }

    static List<Integer> shown(long key) {
        return ClientRadar.contacts(key).stream().map(Contact::id).collect(Collectors.toList());
    }

    /** Radar contacts go out as a keyframe, then as per-player diffs; the client rebuilds the full list.
     *  A diff on a lost base is skipped, and the next keyframe recovers the list. */
    @Test
    void radarContactsTravelAsDeltaFrames() {
        ServerPlayer p = Host.player();
        long key = new BlockPos(X, Y, 40).asLong();
        assertTrue(TnDeltaConfig.ENABLED.on(), "deltas are on by default");
        var first = com.example.serveradar.Net.Contacts.to(p, key, 300f, contacts(1, 30, 0f));
        assertNotNull(first.frame());
        PacketDistributor.sendToPlayer(p, first);
        Host.pump();
        assertEquals(contacts(1, 30, 0f).stream().map(Contact::id).toList(), shown(key));

        List<Contact> next = contacts(1, 29, 0f);
        next.set(4, new Contact(5, 77f, 10f, 10f, 0.5f, -0.25f, (byte) 1, (byte) 1));
        next.add(new Contact(31, 1f, 1f, 1f, 0f, 0f, (byte) 2, (byte) 1));
        var diff = com.example.serveradar.Net.Contacts.to(p, key, 300f, next);
        assertTrue(bytes(diff) * 4 < bytes(first), bytes(diff) + " vs " + bytes(first));
        PacketDistributor.sendToPlayer(p, diff);
        Host.pump();
        assertEquals(next.stream().map(Contact::id).toList(), shown(key));
        assertEquals(77f, ClientRadar.contacts(key).get(4).dx());

        // one frame is lost: the following diffs do not apply, until a keyframe comes
        com.example.serveradar.Net.Contacts.to(p, key, 300f, contacts(1, 5, 0f));
        List<Contact> last = contacts(1, 5, 0f);
        last.add(new Contact(40, 2f, 2f, 2f, 0f, 0f, (byte) 1, (byte) 1));
        PacketDistributor.sendToPlayer(p, com.example.serveradar.Net.Contacts.to(p, key, 300f, last));
        Host.pump();
        assertEquals(next.stream().map(Contact::id).toList(), shown(key), "a diff on a lost base is skipped");
        int frames = 1;
        while (!shown(key).equals(List.of(1, 2, 3, 4, 5, 40)) && frames++ < 25) {
            PacketDistributor.sendToPlayer(p, com.example.serveradar.Net.Contacts.to(p, key, 300f, last));
            Host.pump();
        }
        assertTrue(frames <= 20, "recovered after " + frames + " frames");
    }

    // ------------------------------------------------------------------ vehicle input

    @SuppressWarnings("unchecked")
    static Object input(com.example.serveair.AircraftEntity a) throws Exception {
        Field f = com.example.serveair.AircraftEntity.class.getDeclaredField("ins");
        f.setAccessible(true);
        return ((java.util.Map<java.util.UUID, Object>) f.get(a)).get(Host.player().getUUID());
    }

    /** The pilot's axes reach the aircraft through the library's input packet, clamped (throttle 200 is full
     *  ahead, not reverse; NaN is neutral), at 20 a second; the cockpit roll is predicted and pulled toward the
     *  synced server roll; a non-passenger's input is ignored; a client logout drops the predictions; without the
     *  library's channel nothing is sent or predicted. */
    @Test
    void pilotSteersThroughTheLibrary() throws Exception {
        ServerPlayer p = Host.player();
        floor(X + 30, 0, 6);
        p.moveTo(X + 30.5, Y, -8.5, 0f, 0f);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("serveair:usa_fighter"))));
        Host.useItemOn(new BlockPos(X + 30, Y - 1, 0), Direction.UP, InteractionHand.MAIN_HAND);
        var a = level().getEntitiesOfClass(com.example.serveair.AircraftEntity.class, new AABB(X, 0, -40, X + 60, 200, 40)).get(0);
        SPAWNED.add(a);
        assertTrue(p.startRiding(a, true));
        assertTrue(TnClientVehicles.isServerAuthoritative(a));
        assertTrue(Float.isNaN(TnClientVehicles.visualRoll(a)), "no prediction before input");

        ClientTn.send(a, 0.3f, -0.9f, 1f, 200f, 0x1FF);
        Host.pump();
        assertEquals("In[f=0, s=-1, v=1, btn=-1, r=1, t=" + a.tickCount + "]", input(a).toString());
        TnClientVehicles.visualRoll(a);
        Thread.sleep(50);
        float roll = TnClientVehicles.visualRoll(a);
        assertTrue(roll < 0 && roll > -61.2f, "predicted roll " + roll);

        for (int i = 0; i < 20; i++) ClientTn.send(a, Float.NaN, 0f, 0f, -1f, i);
        Host.pump();
        assertEquals("In[f=0, s=0, v=-1, btn=19, r=0, t=" + a.tickCount + "]", input(a).toString());

        p.stopRiding();
        ClientTn.send(a, 1f, 1f, 1f, 1f, 3);
        Host.pump();
        assertTrue(input(a) == null || input(a).toString().contains("btn=19"), "not aboard: ignored");

        assertEquals(0f, a.tnRoll(), "the aircraft is level on the server");
        for (int i = 0; i < 12; i++) {
            Thread.sleep(100);
            ClientTn.send(a, 0f, -0.9f, 0f, 0f, 0);
            roll = TnClientVehicles.visualRoll(a);
        }
        assertTrue(roll > -55f && roll < -30f, "settles between the predicted -61.2 and the server's 0: " + roll);

        // a client logout (then a new login, which resends the server's state) drops the predictions
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(Minecraft.getInstance().gameMode, Host.localPlayer()));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        Host.pump();
        assertTrue(Float.isNaN(TnClientVehicles.visualRoll(a)), "logout clears the predictions");
        NetworkRegistry.disconnect("test");
        try {
            ClientTn.send(a, 0f, -0.9f, 0f, 0f, 0);
            assertTrue(Float.isNaN(TnClientVehicles.visualRoll(a)), "no channel: no input, no prediction");
        } finally {
            NetworkRegistry.connect(Host::player, Host::localPlayer, () -> level().registryAccess());
        }
    }

    // ------------------------------------------------------------------ lag compensation

    /** A shell of a lagging shooter hits the aircraft where it was that latency ago (its oldest box when the
     *  history is shorter); without latency the same shot misses, and a shot at the present place still hits. */
    @Test
    void laggingShooterHitsWhereTheAircraftWas() throws Exception {
        floor(X + 60, 0, 3);
        floor(X + 60, 20, 3);
        BiplaneEntity plane = spawn("serveflight:biplane", X + 60.5, Y, 0.5);
        Host.tick(10);
        Vec3 was = plane.getBoundingBox().getCenter();
        plane.moveTo(X + 60.5, Y, 20.5, 0f, 0f);
        Host.tick(2);
        List<Entity> hits = new ArrayList<>();
        Runnable shoot = () -> Shells.fire(level(), Host.player(), Host.player().getUUID(), was.add(-8, 0, 0),
                new Vec3(1, 0, 0), 4, 6, 0f, 0, 0, false, e -> e == plane, (e, at) -> hits.add(e));

        latency(200); // 4 ticks
        shoot.run();
        Host.tick(4);
        assertEquals(List.of(plane), hits, "rewound hit");
        latency(0);
        hits.clear();
        shoot.run();
        Host.tick(4);
        assertEquals(List.of(), hits, "no latency, no rewind: the place is empty now");
        Vec3 now = plane.getBoundingBox().getCenter();
        Shells.fire(level(), Host.player(), Host.player().getUUID(), now.add(-8, 0, 0), new Vec3(1, 0, 0), 4, 6, 0f,
                0, 0, false, e -> e == plane, (e, at) -> hits.add(e));
        Host.tick(4);
        assertEquals(List.of(plane), hits, "present-time hit");

        floor(X + 60, 40, 3);
        BiplaneEntity young = spawn("serveflight:biplane", X + 60.5, Y, 40.5);
        Vec3 born = young.getBoundingBox().getCenter();
        Host.tick(1);
        young.moveTo(X + 60.5, Y, 60.5, 0f, 0f);
        Host.tick(1);
        latency(1000); // 20 ticks back, more than the history holds
        hits.clear();
        Shells.fire(level(), Host.player(), Host.player().getUUID(), born.add(-8, 0, 0), new Vec3(1, 0, 0), 4, 6, 0f,
                0, 0, false, e -> e == young, (e, at) -> hits.add(e));
        Host.tick(4);
        assertEquals(List.of(young), hits, "the oldest box");
    }

    // ------------------------------------------------------------------ settings, scheduler

    /** Flags take their default or the tnnet.<id> property, once per id; the radar's parallel sort is off
     *  and the contact deltas on by default. */
    @Test
    void settings() {
        assertEquals(Boolean.getBoolean("tnnet.tick.sched.radarGeometry"), RadarMath.ENABLED.on());
        assertSame(TnDeltaConfig.ENABLED, TnSettings.flag("proto.delta.keyed", "", false));
        System.setProperty("tnnet.test.tnnet.override", "true");
        assertTrue(TnSettings.flag("test.tnnet.override", "", false).on());
        assertFalse(TnSettings.flag("test.tnnet.plain", "", false).on());
    }

    /** The radar's ranking runs on worker threads, in input order, equal to the sequential ranking; the first
     *  failure in input order is rethrown; a worker's own call runs inline. */
    @Test
    void schedulerRanksRadarBatchesOnWorkers() {
        List<RadarMath.Batch> batches = new ArrayList<>();
        for (int b = 0; b < 3; b++) {
            List<RadarMath.Sample> s = new ArrayList<>();
            for (int i = 0; i < 32; i++) s.add(new RadarMath.Sample(b * 32 + i, (i * 37) % 50, i % 7, -i));
            batches.add(new RadarMath.Batch(s, 3, 1, 2));
        }
        Set<String> threads = ConcurrentHashMap.newKeySet();
        List<List<RadarMath.Rank>> ranked = TnScheduler.map(batches, b -> {
            threads.add(Thread.currentThread().getName());
            assertEquals(List.of("inline"), TnScheduler.map(List.of(1, 2), i -> "inline").subList(0, 1));
            return RadarMath.rank(b);
        });
        assertEquals(batches.stream().map(RadarMath::rank).toList(), ranked);
        assertTrue(threads.stream().allMatch(t -> t.startsWith("tnnet-worker-")), threads.toString());

        RuntimeException e = assertThrows(IllegalStateException.class, () -> TnScheduler.map(List.of(1, 2, 3, 4), i -> {
            if (i >= 2) throw new IllegalStateException("item " + i);
            return i;
        }));
        assertEquals("item 2", e.getMessage());
        assertEquals(List.of(9), TnScheduler.map(List.of(3), i -> i * i));
    }
}
