/*
 * Runs vehicles through server and client together in one host. Server entities are made with
 * spawn; after Host.pump delivers packets, clientCopy returns the client's copy. Keys are pressed
 * through KeyMapping and Host.pressKey, and client mixin handlers are invoked by reflection, on
 * their own or on classes rebuilt by Mixins.onto. Everything a test adds goes into SPAWNED, and
 * clean dismounts, unlists and discards those entities, ticks once so removals reach the client,
 * then clears the floor, the inventory, the camera type and the zoom. The area around x 10100
 * stays apart from the hangar tests at x 10000.
 */
package com.example.serveflight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import com.dralevio.tnnet.client.side.TnClientVehicles;
import com.dralevio.tnnet.client.vehicle.TnVehicleInput;
import com.dralevio.tnnet.proto.TnInputPacket;
import com.example.Mixins;
import com.example.Scene;
import com.example.serveflight.client.CameraDistance;
import com.example.serveflight.client.CameraZoom;
import com.example.serveflight.client.MouseFlight;
import com.example.serveflight.client.render.entity.renderer.BiplaneEntityRenderer;
import com.example.serveflight.client.render.entity.renderer.LandVehicleRenderer;
import com.example.serveflight.config.Config;
import com.example.serveflight.entity.AirshipEntity;
import com.example.serveflight.entity.BiplaneEntity;
import com.example.serveflight.entity.InventoryVehicleEntity;
import com.example.serveflight.entity.PassengerPosture;
import com.example.serveflight.entity.VehicleEntity;
import com.example.serveflight.entity.land.ApcEntity;
import com.example.serveflight.entity.land.LandVehicleEntity;
import com.example.serveflight.entity.land.TruckEntity;
import com.example.serveflight.item.upgrade.VehicleStat;
import com.example.serveflight.mixin.client.CameraMixin;
import com.example.serveflight.mixin.client.EntityTurnMixin;
import com.example.serveflight.mixin.client.HumanoidModelMixin;
import com.example.serveflight.mixin.client.KeyboardHandlerMixin;
import com.example.serveflight.network.c2s.CommandMessage;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.cauldron.CauldronInteraction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import standin.Host;

/** Riding, keys, payloads, night flight, land vehicles, items, renderers and input prediction (FLIGHT-11..17, 19..22). */
class FlightVehicleTest {
    static final double X = 10100.5, Y = 64, Z = 0.5;
    static final List<Entity> SPAWNED = new ArrayList<>();
    /**
     * A one-element array lets the listener lambda store the last computed field of view.
     */
    static final double[] FOV = new double[1];

    @BeforeAll
    static void boot() {
        Host.boot();
        // LOWEST priority makes this listener run after the others, so FOV[0] holds the final
        // value, with any camera zoom applied.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ViewportEvent.ComputeFov.class, e -> FOV[0] = e.getFOV());
    }

    static ServerLevel level() {
        return Host.server().overworld();
    }

    /**
     * Looks up an item by its path in the mod's namespace; for example, module_atgm resolves
     * through Main.locate.
     */
    static Item item(String id) {
        return BuiltInRegistries.ITEM.get(Main.locate(id));
    }

    static <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        T v = type.create(level());
        v.moveTo(x, y, z, 0f, 0f);
        // The assert fails the test at once if the world refuses the entity. Adding it to SPAWNED
        // lets clean remove it.
        assertTrue(level().addFreshEntity(v));
        SPAWNED.add(v);
        return v;
    }

    /** The client's copy of a server vehicle the player boarded, as the host's client level keeps it. */
    @SuppressWarnings("unchecked")
    static <T extends VehicleEntity> T clientCopy(T server) {
        // Pumping delivers pending packets, so the client level holds the entity and the local
        // player's riding state. assertNotSame proves the client object was returned and not the
        // server one, and the getVehicle check proves boarding reached the client.
        Host.pump();
        T copy = (T) Minecraft.getInstance().level.getEntity(server.getId());
        assertNotSame(server, copy);
        assertSame(copy, Host.localPlayer().getVehicle());
        return copy;
    }

    /** W held for the given ticks. */
    static void driveForward(int ticks) {
        KeyMapping up = Minecraft.getInstance().options.keyUp;
        // Releasing the key in finally keeps W from staying held into later tests when a tick
        // throws.
        up.press();
        try {
            Host.tick(ticks);
        } finally {
            up.release();
        }
    }

    static void press(String key) {
        Host.pressKey(key);
        // A single tick lets the client handle the key press and send its message to the server.
        Host.tick(1);
    }

    static KeyMapping key(String name) {
        // Matches the key's translation name, for example key.serveflight.camera, and throws if no
        // such key is registered.
        return KeyMapping.all().stream().filter(k -> k.getName().equals(name)).findFirst().orElseThrow();
    }

    static String said(net.minecraft.world.entity.player.Player p) {
        return p.messages.stream().map(m -> m.text().getString()).collect(Collectors.joining("\n"));
    }

    static void floor(BlockState state) {
        // The strip runs from z -3 to 30, so it covers the APC's forward drive and the boat parked
        // at Z + 20.
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 30; dz++)
                level().setBlock(new BlockPos(10100 + dx, 63, dz), state, 3);
    }

    /** Night for the whole level (the host has no /time command; its day time is a plain field). */
    static void setDayTime(long t) {
        try {
            // Writes Level's dayTime field directly through reflection.
            java.lang.reflect.Field f = net.minecraft.world.level.Level.class.getDeclaredField("dayTime");
            f.setAccessible(true);
            f.setLong(level(), t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static ServerPlayer otherPlayer() {
        ServerPlayer other = new ServerPlayer(Host.server(), level(), new GameProfile(UUID.randomUUID(), "Wingman"));
        // The connection must be set before placeNewPlayer. The player goes into SPAWNED so clean
        // removes it from the player list.
        other.connection = new ServerGamePacketListenerImpl(Host.server(), other);
        Host.server().getPlayerList().placeNewPlayer(other);
        other.moveTo(X, Y, Z, 0f, 0f);
        SPAWNED.add(other);
        return other;
    }

    @BeforeEach
    void place() {
        for (KeyMapping k : KeyMapping.all()) {
            // Draining consumeClick drops queued clicks, so an earlier test's press cannot fire in
            // this one.
            while (k.consumeClick()) {
                // drop clicks left over from other tests
            }
        }
        Host.player().stopRiding();
        Host.localPlayer().stopRiding();
        Host.player().moveTo(X, Y, Z, 0f, 0f);
        Host.player().messages.clear();
        Host.localPlayer().messages.clear();
        floor(Blocks.OAK_PLANKS.defaultBlockState());
    }

    @AfterEach
    void clean() {
        Host.player().stopRiding();
        Host.localPlayer().stopRiding();
        for (Entity e : SPAWNED) {
            e.stopRiding();
            if (e instanceof ServerPlayer sp) Host.server().getPlayerList().remove(sp);
            e.discard();
        }
        SPAWNED.clear();
        // One tick lets the client see the removals before the floor and inventory are reset.
        Host.tick(1);
        floor(Blocks.AIR.defaultBlockState());
        Host.player().getInventory().clearContent();
        Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
        CameraZoom.reset();
    }

    /** FLIGHT-11: the pilot's one-shot keys reach the vehicle: module request, barrel roll, afterburner, dismount. */
    @Test
    void pilotCommands() {
        BiplaneEntity sv = spawn(Entities.BIPLANE.get(), X, Y + 20, Z);
        sv.setNoGravity(true);
        // The ATGM module goes into slot 2, and one tick later the vehicle lists its fitted
        // modules in tn_mods as "atgm,".
        sv.getInventory().setItem(2, new ItemStack(item("module_atgm")));
        Host.interact(sv, InteractionHand.MAIN_HAND);
        assertTrue(sv.hasPassenger(Host.player()));
        clientCopy(sv);
        Host.tick(1);
        assertEquals("atgm,", sv.getPersistentData().getString("tn_mods"));
        // The module key writes a tn_act request along with the UUID of the pilot who made it.
        press("key.serveflight.module_atgm");
        assertEquals("atgm", sv.getPersistentData().getString("tn_act"));
        assertEquals(Host.player().getUUID(), sv.getPersistentData().getUUID("tn_act_by"));
        // serveair's FlightModules takes the request on the next server tick.
        Host.tick(1);
        assertFalse(sv.getPersistentData().contains("tn_act"));
        // A module that is not fitted is not requested.
        press("key.serveflight.module_aam");
        assertFalse(sv.getPersistentData().contains("tn_act"));
        press("key.serveflight.roll_left");
        // Two more ticks let the roll pass -20°.
        Host.tick(2);
        assertTrue(sv.getRoll() < -20f, "roll " + sv.getRoll());
        press("key.serveflight.afterburner");
        assertTrue(said(Host.player()).contains("Форсаж недоступен"));
        // Sneak dismounts; the pilot's exit chills the vehicle at once (no server tick in between).
        assertEquals(1f, sv.getEngineTarget());
        press("key.sneak");
        assertFalse(sv.hasPassenger(Host.player()));
        assertEquals(0f, sv.getEngineTarget());
        // The exit motion the client asks for is capped at the vehicle's speed + 0.5, in its direction.
        Host.interact(sv, InteractionHand.MAIN_HAND);
        Host.tick(1);
        assertEquals(1f, sv.getEngineTarget());
        sv.setDeltaMovement(new Vec3(0, 0, 0.4));
        PacketDistributor.sendToServer(new CommandMessage(CommandMessage.Key.DISMOUNT, new Vec3(0, 3, 0)));
        Host.pump();
        assertFalse(sv.hasPassenger(Host.player()));
        assertEquals(0f, sv.getEngineTarget());
        assertEquals(0.9, sv.getDeltaMovement().y, 1e-9);
        assertEquals(0.9, sv.getDeltaMovement().length(), 1e-9);
    }

    /** FLIGHT-12: a passenger cycles the camera zoom with the camera module; the FOV follows; otherwise refused. */
    @Test
    void passengerCamera() {
        ServerPlayer pilot = otherPlayer();
        BiplaneEntity sv = spawn(Entities.BIPLANE.get(), X, Y + 20, Z);
        sv.setNoGravity(true);
        sv.getInventory().setItem(3, new ItemStack(item("module_cam")));
        // The other player takes the pilot seat first, so the host player boards as a passenger.
        pilot.startRiding(sv, true);
        Host.interact(sv, InteractionHand.MAIN_HAND);
        BiplaneEntity cv = clientCopy(sv);
        // A frame is needed for the FOV event to fire and record the unzoomed value.
        Host.frame();
        double base = FOV[0];
        press("key.serveflight.camera");
        assertEquals(1, CameraZoom.level());
        Host.frame();
        // Zoom level 1 halves the FOV and level 2 quarters it.
        assertEquals(base * 0.5, FOV[0], 1e-6);
        press("key.serveflight.camera");
        Host.frame();
        assertEquals(base * 0.25, FOV[0], 1e-6);
        assertFalse(said(Host.player()).contains("Камера недоступна"));
        // Leaving the seat drops the zoom.
        Host.sneak();
        Host.frame();
        assertEquals(base, FOV[0], 1e-6);
        assertEquals(0, CameraZoom.level());
        // Without the module the key only tells the player.
        sv.getInventory().setItem(3, ItemStack.EMPTY);
        Host.interact(sv, InteractionHand.MAIN_HAND);
        press("key.serveflight.camera");
        assertEquals(0, CameraZoom.level());
        assertTrue(said(Host.localPlayer()).contains("Камера недоступна"));
    }

    /** FLIGHT-13: Ctrl+2 moves the rider to the second seat (the mixin's handler, which the host does not weave in). */
    @Test
    void seatChange() throws Exception {
        ServerPlayer other = otherPlayer();
        BiplaneEntity sv = spawn(Entities.BIPLANE.get(), X, Y + 20, Z);
        sv.setNoGravity(true);
        Host.interact(sv, InteractionHand.MAIN_HAND);
        other.startRiding(sv, true);
        clientCopy(sv);
        // The handler is found by its declared name and parameters and called directly on a plain
        // instance.
        Method handler = KeyboardHandlerMixin.class.getDeclaredMethod("immersiveAircraft$selectSeat",
                long.class, int.class, int.class, int.class, int.class, CallbackInfo.class);
        handler.setAccessible(true);
        KeyboardHandlerMixin mixin = new KeyboardHandlerMixin();
        long window = Minecraft.getInstance().getWindow().getWindow();
        // A cancellable CallbackInfo shows whether the handler swallowed the key.
        CallbackInfo ci = new CallbackInfo("keyPress", true);
        // Ctrl+2 asks for seat index 1, and the pump delivers that request to the server.
        handler.invoke(mixin, window, GLFW.GLFW_KEY_2, 0, GLFW.GLFW_PRESS, GLFW.GLFW_MOD_CONTROL, ci);
        Host.pump();
        assertTrue(ci.isCancelled());
        assertEquals(1, sv.getPassengers().indexOf(Host.player()));
        // With the host player moved out of seat 0, the other rider becomes the controlling
        // passenger.
        assertEquals(other, sv.getControllingPassenger());
        CallbackInfo repeat = new CallbackInfo("keyPress", true);
        // Key repeat is swallowed as well.
        handler.invoke(mixin, window, GLFW.GLFW_KEY_2, 0, GLFW.GLFW_REPEAT, GLFW.GLFW_MOD_CONTROL, repeat);
        assertTrue(repeat.isCancelled());
        // Without Ctrl the digit goes to the game; seat 9 does not exist: swallowed, nothing sent.
        CallbackInfo plain = new CallbackInfo("keyPress", true);
        handler.invoke(mixin, window, GLFW.GLFW_KEY_1, 0, GLFW.GLFW_PRESS, 0, plain);
        assertFalse(plain.isCancelled());
        CallbackInfo far = new CallbackInfo("keyPress", true);
        // Seat 9 does not exist: the key is still cancelled, but the host player stays in seat 1.
        handler.invoke(mixin, window, GLFW.GLFW_KEY_9, 0, GLFW.GLFW_PRESS, GLFW.GLFW_MOD_CONTROL, far);
        Host.pump();
        assertTrue(far.isCancelled());
        assertEquals(1, sv.getPassengers().indexOf(Host.player()));
    }

    /** FLIGHT-14 and FLIGHT-19: boarding fetches the inventory; the APC's cannon (put in at tick 5) fires along the look;
     *  a wrecked vehicle spills its inventory. */
    @Test
    void inventoryAndFire() {
        ApcEntity sv = spawn(Entities.APC.get(), X, Y, Z);
        TruckEntity target = spawn(Entities.TRUCK.get(), X, Y, Z + 10);
        TruckEntity truck = spawn(Entities.TRUCK.get(), X + 40, Y, Z);
        // Six ticks pass tick 5, when the APC gets its cannon and tn_gun flag. The truck gets no
        // cannon.
        Host.tick(6);
        assertTrue(sv.getInventory().getItem(0).is(item("rotary_cannon")));
        assertTrue(sv.getPersistentData().getBoolean("tn_gun"));
        assertTrue(truck.getInventory().getItem(0).isEmpty());
        Host.interact(sv, InteractionHand.MAIN_HAND);
        ApcEntity cv = clientCopy(sv);
        // Two ticks let the inventory reach the client copy.
        Host.tick(2);
        assertTrue(cv.getInventory().getItem(0).is(item("rotary_cannon")));
        KeyMapping attack = Minecraft.getInstance().options.keyAttack;
        // Attack is held for six ticks, and the target truck 10 blocks ahead along +Z loses
        // health.
        attack.setDown(true);
        try {
            Host.tick(6);
        } finally {
            attack.setDown(false);
        }
        assertTrue(target.getHealth() < 1f, "target health " + target.getHealth());
        // A direction that is not finite falls back to the rider's look; someone not aboard cannot fire.
        float h = target.getHealth();
        // A NaN direction makes the server aim along the rider's look, so the target is still hit.
        com.example.serveflight.cobalt.network.NetworkHandler.sendToServer(
                new com.example.serveflight.network.c2s.FireMessage(0, 0, new org.joml.Vector3f(Float.NaN, 0f, 0f)));
        Host.tick(10);
        assertTrue(target.getHealth() < h);
        // After dismounting, the same fire message does no damage.
        Host.sneak();
        h = target.getHealth();
        com.example.serveflight.cobalt.network.NetworkHandler.sendToServer(
                new com.example.serveflight.network.c2s.FireMessage(0, 0, new org.joml.Vector3f(0f, 0f, 1f)));
        Host.tick(10);
        assertEquals(h, target.getHealth());
        // A reloaded APC keeps its flag and gets no second cannon.
        sv.getInventory().setItem(0, ItemStack.EMPTY);
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        sv.save(tag);
        Entity again = EntityType.create(tag, level()).orElseThrow();
        again.setUUID(UUID.randomUUID());
        again.moveTo(X + 20, Y, Z, 0f, 0f);
        level().addFreshEntity(again);
        SPAWNED.add(again);
        Host.tick(6);
        assertTrue(((ApcEntity) again).getInventory().getItem(0).isEmpty());
        // A wrecked vehicle spills its inventory where it stood.
        target.getInventory().setItem(5, new ItemStack(item("module_nvg")));
        // A crash of 100 removes the truck, and its inventory drops as item entities around its
        // bounding box.
        target.crash(100f);
        assertTrue(target.isRemoved());
        var spilled = level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, target.getBoundingBox().inflate(2));
        assertTrue(spilled.stream().anyMatch(i -> i.getItem().is(item("module_nvg"))));
        spilled.forEach(Entity::discard);
    }

    /** FLIGHT-15: headlights put light blocks ahead in the dark; NVG needs the module and gives night vision; leaving clears both. */
    @Test
    void nightFlight() {
        long day = level().getDayTime();
        BiplaneEntity sv = spawn(Entities.BIPLANE.get(), X, Y + 20, Z);
        sv.setNoGravity(true);
        Host.interact(sv, InteractionHand.MAIN_HAND);
        clientCopy(sv);
        try {
            // Sets the time to 18000 so the level is dark.
            setDayTime(18000);
            // With headlights turned off in the server config, the key only sends a message.
            Config.getInstance().enableHeadlights = false;
            press("key.serveflight.headlights");
            assertTrue(said(Host.player()).contains("Фары отключены на сервере"));
            Config.getInstance().enableHeadlights = true;
            press("key.serveflight.headlights");
            assertTrue(sv.night().lightsOn());
            Host.tick(4);
            // The light block sits 5 blocks ahead on +Z at the vehicle's mid-height, at level 15.
            BlockPos near = BlockPos.containing(sv.getX(), sv.getY() + sv.getBbHeight() * 0.5, sv.getZ() + 5);
            BlockState light = level().getBlockState(near);
            assertTrue(light.is(Blocks.LIGHT));
            assertEquals(15, light.getValue(LightBlock.LEVEL));
            press("key.serveflight.nvg");
            assertTrue(said(Host.player()).contains("Нет модуля ночного видения"));
            // The NVG module goes into slot 4. One tick lets the vehicle notice it before the key
            // is pressed.
            sv.getInventory().setItem(4, new ItemStack(item("module_nvg")));
            Host.tick(1);
            press("key.serveflight.nvg");
            assertTrue(sv.night().nvgOn());
            // Twenty ticks let the night vision effect be applied.
            Host.tick(20);
            assertTrue(Host.player().hasEffect(MobEffects.NIGHT_VISION));
            // The vehicle leaves the world: blocks and effect go.
            Host.player().stopRiding();
            Host.localPlayer().stopRiding();
            // Discarding the vehicle clears its light blocks and the effect within one tick.
            sv.discard();
            Host.tick(1);
            assertTrue(level().getBlockState(near).isAir());
            assertFalse(Host.player().hasEffect(MobEffects.NIGHT_VISION));
        } finally {
            // The original day time and the config are restored even on failure.
            setDayTime(day);
            Config.getInstance().enableHeadlights = true;
        }
    }

    /** FLIGHT-16: scrolling in third person while riding changes the camera distance and saves it after a second. */
    @Test
    void cameraDistance() throws Exception {
        BiplaneEntity sv = spawn(Entities.BIPLANE.get(), X, Y + 20, Z);
        sv.setNoGravity(true);
        Host.interact(sv, InteractionHand.MAIN_HAND);
        clientCopy(sv);
        Minecraft mc = Minecraft.getInstance();
        float before = CameraDistance.scale();
        // First person: the scroll is not taken.
        mc.mouseHandler.onScroll(0, 1);
        assertEquals(before, CameraDistance.scale());
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        int slot = Host.localPlayer().getInventory().selected;
        mc.mouseHandler.onScroll(0, 1);
        float after = CameraDistance.scale();
        // One notch up multiplies the distance by 0.8, clamped by CameraDistance.clamp. The hotbar
        // slot stays the same because the scroll is taken.
        assertEquals(CameraDistance.clamp(before * 0.8f), after, 1e-5);
        assertEquals(slot, Host.localPlayer().getInventory().selected);
        // Waiting past one second and ticking lets the setting be written to
        // serveflight-camera.properties.
        Thread.sleep(1100);
        Host.tick(1);
        Path file = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve("serveflight-camera.properties");
        assertTrue(Files.readString(file).contains("distance=" + after));
        // The camera backs away vanilla's 4 blocks and then the vehicle's zoom times the setting.
        Vec3 eye = Host.localPlayer().getEyePosition(1f);
        // The camera sits the plain 4 blocks from the eye plus the biplane's zoom of 4 times the
        // setting.
        assertEquals(4 + 4 * after, Mixins.camera(Host.localPlayer(), true).getPosition().distanceTo(eye), 1e-4);
        // Scrolls back one notch in the other direction.
        mc.mouseHandler.onScroll(0, -1);
    }

    /** FLIGHT-17, through the client mixins' handlers (rebuilt onto their targets: the stand-in weaves none): for the
     *  local pilot the turn's pitch goes into the mouse-flight target, which the third-person camera looks along and
     *  the hull climbs to; the yaw input flips upside-down; the rider's model sits. */
    @Test
    void mouseFlight() throws Exception {
        BiplaneEntity sv = spawn(Entities.BIPLANE.get(), X, Y + 20, Z);
        sv.setNoGravity(true);
        Host.interact(sv, InteractionHand.MAIN_HAND);
        BiplaneEntity cv = clientCopy(sv);
        LocalPlayer me = Host.localPlayer();
        // Rebuilds the turn mixin onto a LocalPlayer subclass so its handlers can be called on a
        // real instance.
        Class<?> turning = Mixins.onto(EntityTurnMixin.class, LocalPlayer.class, ClientLevel.class, GameProfile.class,
                ClientPacketListener.class);
        Object turned = turning.getConstructors()[0].newInstance(me.level(), new GameProfile(UUID.randomUUID(), "Turned"),
                new ClientPacketListener(Minecraft.getInstance()));
        Method yaw = turning.getDeclaredMethod("serveflight$yawSign", double.class);
        Method pitch = turning.getDeclaredMethod("serveflight$rawPitch", double.class, double.class, CallbackInfo.class);
        yaw.setAccessible(true);
        pitch.setAccessible(true);
        assertTrue(MouseFlight.captures());
        // Upright, the yaw input of 5 passes through unchanged.
        assertEquals(5.0, yaw.invoke(turned, 5.0));
        // A mouse pitch of -200 leaves the mouse-flight target 30 below the hull's xRot, which is
        // a nose-up aim.
        pitch.invoke(turned, 0.0, -200.0, new CallbackInfo("turn", false));
        assertEquals(cv.getXRot() - 30f, MouseFlight.cameraPitch(cv), 1e-4);
        Class<?> cam = Mixins.onto(CameraMixin.class, Camera.class);
        Camera camera = (Camera) cam.getConstructor().newInstance();
        Method view = cam.getDeclaredMethod("immersiveAircraft$mouseFlightView", BlockGetter.class, Entity.class,
                boolean.class, boolean.class, float.class, CallbackInfo.class);
        view.setAccessible(true);
        // The camera is set up normally first; the handler then overrides its pitch with the
        // mouse-flight target.
        camera.setup(me.level(), me, true, false, 1f);
        view.invoke(camera, me.level(), me, true, false, 1f, new CallbackInfo("setup", false));
        assertEquals(MouseFlight.cameraPitch(cv), camera.getXRot(), 1e-4);
        Host.tick(10);
        // Over ten ticks the hull climbs toward the target, to below -5°.
        assertTrue(sv.getXRot() < -5f, "pitch " + sv.getXRot());
        // At a pitch of -80 the flight counts as upside down, and the yaw sign flips to -1.
        MouseFlight.onMousePitch(-80f);
        assertEquals(-5.0, yaw.invoke(turned, 5.0));
        Map<String, ModelPart> bones = new HashMap<>();
        // These are the child part names that HumanoidModel's constructor looks up in the root.
        for (String n : new String[] {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"})
            bones.put(n, new ModelPart(1, new HashMap<>()));
        Class<?> posed = Mixins.onto(HumanoidModelMixin.class, HumanoidModel.class, ModelPart.class);
        HumanoidModel<?> model = (HumanoidModel<?>) posed.getConstructor(ModelPart.class).newInstance(new ModelPart(0, bones));
        Method pose = posed.getDeclaredMethod("setPassengerPosture", LivingEntity.class, float.class, float.class,
                float.class, float.class, float.class, CallbackInfo.class);
        pose.setAccessible(true);
        pose.invoke(model, me, 0f, 0f, 0f, 0f, 0f, new CallbackInfo("setupAnim", false));
        assertTrue(model.riding && !model.crouching);
        // Leaving the seat releases mouse capture and resets the yaw sign to 1.
        me.stopRiding();
        assertFalse(MouseFlight.captures());
        assertEquals(1f, MouseFlight.yawSign());
    }

    /** FLIGHT-17: in first person (CameraMixin's handler) the camera takes the vehicle's pitch on top of the rider's and
     *  swings with the vehicle about the seat: rolled on its side, the view's up lies flat and the eye drops and
     *  shifts by the eye height. */
    @Test
    void firstPersonCamera() throws Exception {
        AirshipEntity sv = spawn(Entities.AIRSHIP.get(), X, Y + 20, Z);
        sv.setNoGravity(true);
        Host.interact(sv, InteractionHand.MAIN_HAND);
        AirshipEntity cv = clientCopy(sv);
        LocalPlayer me = Host.localPlayer();
        Vec3 eye = me.getEyePosition(1f);
        // The vehicle's pitch of 20 is added to the rider's own pitch.
        cv.setXRot(20f);
        assertEquals(me.getXRot() + 20f, Mixins.camera(me, false).getXRot(), 1e-4);
        cv.setXRot(0f);
        // Rolled 90°, the view's up vector is horizontal. The eye, turning about the seat, drops
        // by the eye height and moves sideways by the same amount.
        cv.setZRot(90f);
        Camera rolled = Mixins.camera(me, false);
        assertEquals(0f, rolled.getUpVector().y(), 1e-4);
        assertEquals(eye.y - me.getEyeHeight(), rolled.getPosition().y, 1e-4);
        assertEquals(me.getEyeHeight(), Math.hypot(rolled.getPosition().x - eye.x, rolled.getPosition().z - eye.z), 1e-4);
    }

    /** FLIGHT-19 and FLIGHT-22: held W drives the APC on the ground (input also through tnnet); camera zoom 6; wheels in
     *  the air and a boat on land get no grip; hits are scaled per hull and capped. */
    @Test
    void landVehicles() throws Exception {
        // The client must have registered the tnnet input channel for its input to reach the
        // server.
        assertTrue(Minecraft.getInstance().getConnection().hasChannel(TnInputPacket.TYPE));
        ApcEntity sv = spawn(Entities.APC.get(), X, Y, Z);
        Host.interact(sv, InteractionHand.MAIN_HAND);
        clientCopy(sv);
        driveForward(30);
        // Thirty ticks of W move the APC more than one block along +Z, with Y unchanged on the
        // flat floor.
        assertTrue(sv.getZ() > Z + 1.0, "z " + sv.getZ());
        assertEquals(Y, sv.getY(), 1e-6);
        // Land vehicles pull the third-person camera back by a zoom of 6 times the distance setting.
        Vec3 eye = Host.localPlayer().getEyePosition(1f);
        // Land vehicles use a zoom of 6, not the biplane's 4.
        assertEquals(4 + 6 * CameraDistance.scale(), Mixins.camera(Host.localPlayer(), true).getPosition().distanceTo(eye), 1e-4);
        Host.sneak();
        // The truck hangs 30 blocks up without gravity, so its wheels get no grip and Z stays
        // unchanged.
        TruckEntity truck = spawn(Entities.TRUCK.get(), X + 50, Y + 30, Z);
        truck.setNoGravity(true);
        Host.player().moveTo(X + 50, Y + 30, Z, 0f, 0f);
        Host.interact(truck, InteractionHand.MAIN_HAND);
        clientCopy(truck);
        driveForward(20);
        assertEquals(Z, truck.getZ(), 1e-6);
        // A boat on dry ground gets no grip either.
        Host.sneak();
        var boat = spawn(Entities.MOTORBOAT.get(), X, Y, Z + 20);
        Host.player().moveTo(X, Y, Z + 20, 0f, 0f);
        Host.interact(boat, InteractionHand.MAIN_HAND);
        clientCopy(boat);
        driveForward(20);
        assertEquals(Z + 20, boat.getZ(), 1e-6);
        // On dry land the boat does not move, yet its engine power rises above 0.3, so the
        // throttle was read.
        assertTrue(boat.getEnginePower() > 0.3f);
        float m = LandVehicleEntity.DAMAGE_MULT;
        ApcEntity apc = spawn(Entities.APC.get(), X - 40, Y, Z);
        apc.hurt(level().damageSources().generic(), 2f);
        // Damage is the hit times DAMAGE_MULT times a hull factor, divided by 40. The APC's factor
        // is 0.35 and the truck's is 0.8.
        assertEquals(1f - 2f * m * 0.35f / 40f, apc.getHealth(), 1e-5);
        TruckEntity t2 = spawn(Entities.TRUCK.get(), X - 50, Y, Z);
        t2.hurt(level().damageSources().generic(), 2f);
        assertEquals(1f - 2f * m * 0.8f / 40f, t2.getHealth(), 1e-5);
        t2.hurt(level().damageSources().generic(), 100f);
        // A hit of 100 removes only 0.07, the cap for one hit.
        assertEquals(1f - 2f * m * 0.8f / 40f - 0.07f, t2.getHealth(), 1e-5);
    }

    /** FLIGHT-22: the predictor registered with the pilot's input turns tnnet input into rates: yaw −YAW_SPEED × input,
     *  pitch PITCH_SPEED × input in the air and 0 on the ground, no roll. */
    @Test
    void inputPrediction() throws Exception {
        BiplaneEntity sv = spawn(Entities.BIPLANE.get(), X, Y + 20, Z);
        sv.setNoGravity(true);
        Host.interact(sv, InteractionHand.MAIN_HAND);
        BiplaneEntity cv = clientCopy(sv);
        Host.tick(10);
        // The private predictorFor lookup returns the predictor registered for the biplane class.
        Method find = TnClientVehicles.class.getDeclaredMethod("predictorFor", Class.class);
        find.setAccessible(true);
        TnClientVehicles.Predictor p = (TnClientVehicles.Predictor) find.invoke(null, BiplaneEntity.class);
        float[] out = {0f, 0f, 0f};
        // The input's first value (0.5) becomes pitch at 0.5 times PITCH_SPEED, and its third (1)
        // becomes yaw at -YAW_SPEED. NaN in out[2] means no roll is predicted.
        p.predict(cv, new TnVehicleInput(0.5f, 0f, 1f, 0f, 0), out);
        assertEquals(-VehicleStat.YAW_SPEED.base, out[0], 1e-6);
        assertEquals(VehicleStat.PITCH_SPEED.base * 0.5f, out[1], 1e-6);
        assertTrue(Float.isNaN(out[2]));
        // On the ground pitch is 0, and a yaw input of -1 gives +YAW_SPEED.
        cv.setOnGround(true);
        p.predict(cv, new TnVehicleInput(0.5f, 0f, -1f, 0f, 0), out);
        assertEquals(VehicleStat.YAW_SPEED.base, out[0], 1e-6);
        assertEquals(0f, out[1]);
        assertTrue(Float.isNaN(TnClientVehicles.visualRoll(cv)));
    }

    /** FLIGHT-19: a boat floats up in water and drives there (a pool of water set with /setblock). */
    @Test
    void boatInWater() {
        double bx = X + 200;
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 20; dz++) {
                // Each column gets planks at y 60 and water at y 61 and 62, so the boat starts
                // inside the water.
                Scene.set(new BlockPos(10300 + dx, 60, dz), "oak_planks");
                Scene.set(new BlockPos(10300 + dx, 61, dz), "water");
                Scene.set(new BlockPos(10300 + dx, 62, dz), "water");
            }
        try {
            var boat = spawn(Entities.MOTORBOAT.get(), bx, 61.5, Z);
            Host.player().moveTo(bx, 61.5, Z, 0f, 0f);
            Host.interact(boat, InteractionHand.MAIN_HAND);
            clientCopy(boat);
            driveForward(30);
            assertTrue(boat.isInWater());
            assertTrue(boat.getY() > 61.5, "y " + boat.getY());
            assertTrue(boat.getZ() > Z + 1.0, "z " + boat.getZ());
        } finally {
            // All three layers are cleared even on failure, so no water is left for later tests.
            for (int dx = -3; dx <= 3; dx++)
                for (int dz = -3; dz <= 20; dz++)
                    for (int y = 60; y <= 62; y++)
                        level().setBlock(new BlockPos(10300 + dx, y, dz), Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** FLIGHT-20: a vehicle item places its vehicle (dyed colour passed on) and is used up; ops only; dye washes off; tints; module text. */
    @Test
    void vehicleItems() {
        BlockPos ground = new BlockPos(10100, 63, 10);
        ItemStack warship = new ItemStack(item("warship"));
        // The dye colour has no alpha. The placed airship reports it with full alpha added, as
        // 0xFF3366CC.
        warship.set(DataComponents.DYED_COLOR, new DyedItemColor(0x3366CC, true));
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, warship);
        // Placing returns CONSUME, uses up the item, and stands the airship on the block top at y
        // 64.
        assertEquals(net.minecraft.world.InteractionResult.CONSUME, Host.useItemOn(ground, Direction.UP, InteractionHand.MAIN_HAND));
        List<AirshipEntity> placed = level().getEntitiesOfClass(AirshipEntity.class,
                new net.minecraft.world.phys.AABB(ground).inflate(4));
        assertEquals(1, placed.size());
        SPAWNED.addAll(placed);
        assertEquals(0xFF3366CC, placed.get(0).getDyeColor());
        assertEquals(64.0, placed.get(0).getY(), 1e-6);
        assertTrue(Host.player().getMainHandItem().isEmpty());
        int perm = Host.player().getPermissionLevel();
        // At permission level 0 placing fails and the biplane item stays in the hand.
        Host.player().setPermissionLevel(0);
        try {
            Host.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item("biplane")));
            assertEquals(net.minecraft.world.InteractionResult.FAIL, Host.useItemOn(ground.offset(0, 0, 8), Direction.UP, InteractionHand.MAIN_HAND));
            assertEquals(1, Host.player().getMainHandItem().getCount());
        } finally {
            Host.player().setPermissionLevel(perm);
        }
        // Tint of layer 0 from the dye, default when undyed; a water cauldron washes the dye off.
        ItemStack dyed = new ItemStack(item("airship"));
        dyed.set(DataComponents.DYED_COLOR, new DyedItemColor(0x112233, true));
        // Layer 0 takes the dye with full alpha. Layer 1 returns -1, which is 0xFFFFFFFF.
        assertEquals(0xFF112233, ItemColors.ITEM_COLOR_PROVIDERS.get(Items.AIRSHIP).getColor(dyed, 0));
        assertEquals(-1, ItemColors.ITEM_COLOR_PROVIDERS.get(Items.AIRSHIP).getColor(dyed, 1));
        // The water cauldron's entry for airship items washes the dye off, and layer 0 then falls
        // back to its default colour.
        CauldronInteraction wash = CauldronInteraction.WATER.map().get(item("airship"));
        wash.interact(Blocks.AIR.defaultBlockState(), level(), ground, Host.player(), InteractionHand.MAIN_HAND, dyed);
        assertEquals(-1259380, ItemColors.ITEM_COLOR_PROVIDERS.get(Items.AIRSHIP).getColor(dyed, 0));
        // Biplane items have no wash entry.
        assertEquals(null, CauldronInteraction.WATER.map().get(item("biplane")));
        List<Component> tip = new ArrayList<>();
        item("module_nvg").appendHoverText(new ItemStack(item("module_nvg")), () -> level().registryAccess(), tip, () -> false);
        assertEquals("Ночное видение для пилота", tip.get(0).getString());
        assertEquals("Ставится в слот модуля техники", tip.get(1).getString());
    }

    /** FLIGHT-21: every vehicle type has its renderer; the biplane draws its model and the insignia of its country skin. */
    @Test
    void renderers() {
        var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        BiplaneEntity plane = spawn(Entities.BIPLANE.get(), X, Y + 20, Z);
        assertInstanceOf(BiplaneEntityRenderer.class, dispatcher.getRenderer(plane));
        // Boats such as the gunboat use the land vehicle renderer.
        assertInstanceOf(LandVehicleRenderer.class, dispatcher.getRenderer(spawn(Entities.GUNBOAT.get(), X + 10, Y, Z)));
        // Each registered entity type must resolve to a renderer.
        for (var holder : Entities.ENTITIES.getEntries()) {
            Entity e = holder.get().create(level());
            assertNotNull(dispatcher.getRenderer(e), holder.getId().toString());
        }
        plane.setSkin(3);
        List<RenderType> used = new ArrayList<>();
        // Each requested render type is recorded and a consumer that draws nothing is returned, so
        // render exposes only the textures it uses.
        net.minecraft.client.renderer.MultiBufferSource buffers = type -> {
            used.add(type);
            return com.mojang.blaze3d.vertex.VertexConsumer.NONE;
        };
        @SuppressWarnings("unchecked")
        net.minecraft.client.renderer.entity.EntityRenderer<BiplaneEntity> r =
                (net.minecraft.client.renderer.entity.EntityRenderer<BiplaneEntity>) dispatcher.getRenderer(plane);
        r.render(plane, 0f, 0f, new PoseStack(), buffers, 0xF000F0);
        assertTrue(used.stream().anyMatch(t -> Main.locate("textures/entity/biplane.png").equals(t.texture())));
        // Skin 3 draws the ru insignia.
        assertTrue(used.stream().anyMatch(t -> Main.locate("textures/entity/insignia_ru.png").equals(t.texture())), used.toString());
    }
}
