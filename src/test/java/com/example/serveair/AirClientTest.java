/*
 * Drives the client side of a ridden craft through the Host harness. Key presses and held keys go
 * in, and the tests read back the craft's server state, the open screen, cancelled HUD layer
 * events, the camera and the sound manager. Each test sets up a ru_attack with AirTest.ready, then
 * advances with Host.tick or renders with Host.frame. Static client state such as ClientAir.hud2d,
 * CameraZoom's scale and the options outlives a test, so tests put back what they change.
 */
package com.example.serveair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.example.Mixins;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;
import standin.Host;

/** The rider's client: keys to input, cockpit panel, HUD and renderers, lockdown, camera zoom
 *  (AIR-5, 7, 9, 19..23, 25). */
class AirClientTest {
    /**
     * X differs from the other air test classes' spots (40000, 40100, 40200), so their craft never
     * share ground.
     */
    static final int X = 40400, Y = 64, Z = 0;

    @RegisterExtension
    static final AirTest.Spot SPOT = new AirTest.Spot(X);

    @AfterEach
    void after() {
        // Runs after every test, pass or fail; a jump key left down or a third-person camera would
        // leak into the next test's flight and camera checks.
        Minecraft mc = Minecraft.getInstance();
        mc.options.keyJump.setDown(false);
        mc.options.setCameraType(CameraType.FIRST_PERSON);
    }

    @Test
    void keysFlyTheCraftAndCameraFollows() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        Host.pressKey("key.serveair.hud2d"); // on foot: dropped, not kept until boarding
        AircraftEntity a = AirTest.ready(X, Y, Z, "ru_attack");
        assertTrue(ClientAir.hud2d, "a press made on foot does not toggle the HUD on boarding");
        // The camera was set to third person first, so first person here can only come from
        // boarding.
        assertTrue(mc.options.getCameraType().isFirstPerson(), "boarding forces first person");
        mc.options.keyJump.setDown(true);
        Host.tick(100);
        mc.options.keyJump.setDown(false);
        assertTrue(a.getY() > Y + 1, "Space climbs: " + a.getY());
        // the cockpit display was painted while riding
        Field tex = PanelGfx.class.getDeclaredField("tex");
        tex.setAccessible(true);
        var img = ((net.minecraft.client.renderer.texture.DynamicTexture) tex.get(null)).getPixels();
        int edge = PanelGfx.EDGE, bg = PanelGfx.BG;
        // EDGE and BG are packed as ARGB, while getPixelRGBA returns red and blue swapped. The
        // mask keeps alpha and green, and the shifts exchange bits 16–23 with bits 0–7.
        assertEquals((edge & 0xFF00FF00) | ((edge >> 16) & 0xFF) | ((edge & 0xFF) << 16), img.getPixelRGBA(0, 0));
        assertEquals((bg & 0xFF00FF00) | ((bg >> 16) & 0xFF) | ((bg & 0xFF) << 16), img.getPixelRGBA(1, 1));
        // free look is clamped to ±150° (the host copies the server twin's look to the client each tick)
        Host.player().setYRot(170f);
        // One tick lets the clamp apply and the clamped yaw reach the client, so 170° reads as
        // 150°.
        Host.tick(1);
        assertEquals(150f, Host.localPlayer().getYRot());
        // flares by key
        int flares = a.flares();
        Host.pressKey("key.serveair.flare");
        Host.tick(1);
        assertEquals(flares - 1, a.flares());
        // HUD frames: first person with the 2D cockpit, then third person with the columns;
        // the vanilla crosshair and hotbar are hidden while flying
        java.util.Set<net.minecraft.resources.ResourceLocation> hidden = new java.util.HashSet<>();
        // At LOWEST priority with receiveCanceled true, the spy runs after the other listeners and
        // records the layers they cancelled during one frame.
        java.util.function.Consumer<net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre> spy = e -> {
            if (e.isCanceled()) hidden.add(e.getName());
        };
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST, true,
                net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre.class, spy);
        Host.frame();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.unregister(spy);
        assertTrue(hidden.contains(net.neoforged.neoforge.client.gui.VanillaGuiLayers.CROSSHAIR));
        assertTrue(hidden.contains(net.neoforged.neoforge.client.gui.VanillaGuiLayers.HOTBAR));
        // Toggles hud2d off to render the other first-person HUD, then back on so the flag is true
        // again for later tests. These frames carry no assertions; they only have to render.
        Host.pressKey("key.serveair.hud2d");
        Host.frame();
        Host.pressKey("key.serveair.hud2d");
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        Host.frame();
    }

    @Test
    void axesReachTheirControls() {
        Minecraft mc = Minecraft.getInstance();
        AircraftEntity a = AirTest.ready(X, Y, Z, "ru_attack");
        mc.options.keyJump.setDown(true);
        Host.tick(90);
        mc.options.keyJump.setDown(false);
        // D turns the helicopter (roll axis → yaw rate), the arrows strafe (yaw axis)
        assertTrue(com.dralevio.tnnet.client.side.TnClientVehicles.isServerAuthoritative(a), "tnnet input path");
        float yaw = a.getYRot();
        mc.options.keyRight.setDown(true);
        Host.tick(20);
        mc.options.keyRight.setDown(false);
        // wrapDegrees folds the difference into −180..180, so a turn across the ±180 seam still
        // counts at its true size.
        assertTrue(Math.abs(net.minecraft.util.Mth.wrapDegrees(a.getYRot() - yaw)) > 10, "D yaws");
        Host.tick(20);
        yaw = a.getYRot();
        net.minecraft.world.phys.Vec3 at = a.position();
        ClientAir.YAW_R.setDown(true);
        Host.tick(20);
        ClientAir.YAW_R.setDown(false);
        assertTrue(Math.abs(net.minecraft.util.Mth.wrapDegrees(a.getYRot() - yaw)) < 1, "arrows do not yaw");
        net.minecraft.world.phys.Vec3 moved = a.position().subtract(at);
        // nose is the horizontal heading, (0, 0, 1) at yaw 0. The 2D cross product gives the
        // sideways part: moving (2, 0, 0) gives 2·1 − 0·0 = 2 and passes, while moving straight
        // ahead gives 0.
        net.minecraft.world.phys.Vec3 nose = net.minecraft.world.phys.Vec3.directionFromRotation(0, a.getYRot());
        assertTrue(Math.abs(moved.x * nose.z - moved.z * nose.x) > 1, "arrows strafe sideways: " + moved);
    }

    @Test
    void cockpitPanelCards() {
        Minecraft mc = Minecraft.getInstance();
        AircraftEntity a = AirTest.ready(X, Y, Z, "ru_attack");
        // Each click is followed by a tick, so the server applies the card's action before the
        // check.
        Host.pressKey("key.serveair.panel");
        CockpitPanel panel = assertInstanceOf(CockpitPanel.class, mc.screen);
        clickCard(panel, 2, 5, false); // ОГНИ
        Host.tick(1);
        assertTrue(a.lights());
        clickCard(panel, 1, 5, false); // ДВИГАТЕЛЬ: stops when parked
        Host.tick(1);
        assertFalse(a.engine());
        clickCard(panel, 4, 5, false); // ГРУЗ: opens the hold, closes the panel
        Host.tick(1);
        assertInstanceOf(AirMenu.class, Host.player().containerMenu);
        assertFalse(mc.screen instanceof CockpitPanel);
    }

    /** Clicks the n-th visible card the way CockpitPanel lays them out (scaled about the bottom centre). */
    static void clickCard(CockpitPanel s, int n, int cards, boolean night) {
        int w = 58, h = 74, gap = 6;
        // Five cards give 5·(58 + 6) − 6 + 20 = 334 pixels, including a 10-pixel margin at each
        // end.
        int total = cards * (w + gap) - gap + 20;
        int x0 = (s.width - total) / 2, y0 = s.height - h - 34 - (night ? 26 : 0);
        float fp = com.example.serveradar.UiScale.fit(s.width, s.height, total + 12, night ? 164 : 130, 4);
        // Centre of card n before scaling: for n = 2 it is x0 + 10 + 128 + 29 = x0 + 167, halfway
        // down the card.
        double ux = x0 + 10 + n * (w + gap) + w / 2.0, uy = y0 + h / 2.0;
        // Scaling about the bottom centre pulls each point toward (width/2, height) by fp. With fp
        // 0.5, a point 100 pixels left of centre lands 50 pixels left of it.
        Host.clickAt((ux - s.width / 2.0) * fp + s.width / 2.0, (uy - s.height) * fp + s.height, 0);
    }

    @Test
    void riderLockdown() {
        ServerPlayer p = Host.player();
        AirTest.ready(X, Y, Z, "ru_attack");
        p.getInventory().setItem(p.getInventory().selected, new ItemStack(Items.IRON_INGOT, 3));
        assertNull(Host.toss(false), "no toss while riding");
        assertEquals(3, AirFactory.count(p, Items.IRON_INGOT));
        // a hotbar key never changes the slot the server uses, not even for the tick it is pressed in
        int held = p.getInventory().selected;
        // key.hotbar.3 selects index 2, so when index 2 is already held, key.hotbar.1 is used to
        // make sure a different slot is asked for.
        Host.pressKey(held == 2 ? "key.hotbar.1" : "key.hotbar.3");
        assertEquals(held, p.getInventory().selected);
        Host.tick(1);
        assertEquals(held, p.getInventory().selected);
        AircraftEntity other = new AircraftEntity(Reg.AIRCRAFT.get(), AirTest.level());
        other.setCraft(Spec.BY_ID.get("ru_cargo").index());
        other.moveTo(X + 8.5, Y, Z + 8.5, 0, 0);
        AirTest.level().addFreshEntity(other);
        assertFalse(Host.attack(other), "no attacks while riding");
        // The hp still reads 340, so the refused attack dealt no damage.
        assertEquals(other.hp(), 340f);
        Host.interact(other, InteractionHand.MAIN_HAND);
        assertFalse(other.getPassengers().contains(p), "no entity use while riding");
        Minecraft.getInstance().setScreen(new InventoryScreen(Host.localPlayer()));
        assertFalse(Minecraft.getInstance().screen instanceof InventoryScreen, "inventory screen blocked");
    }

    @Test
    void wheelZoomInThirdPerson() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        AirTest.ready(X, Y, Z, "ru_attack");
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        float before = CameraZoom.scale();
        // One notch down multiplies the scale by 1.2, and extra is (scale − 1)·4. From a scale of
        // 1 that gives 1.2 and 0.8 blocks, so the camera sits 4.8 blocks from the eye.
        mc.mouseHandler.onScroll(0, -1);
        assertEquals(before * 1.2f, CameraZoom.scale(), 1e-4);
        assertEquals((CameraZoom.scale() - 1) * 4, CameraZoom.extra(), 1e-4);
        // serveflight's CameraMixin backs the camera away that much more than vanilla's 4 blocks
        var eye = Host.localPlayer().getEyePosition(1f);
        assertEquals(4 + CameraZoom.extra(), Mixins.camera(Host.localPlayer(), true).getPosition().distanceTo(eye), 1e-4);
        // The wait of over a second and one tick come before the properties file is read for
        // distance=<scale>.
        Thread.sleep(1100);
        Host.tick(1);
        Path f = FMLPaths.CONFIGDIR.get().resolve("serveair-camera.properties");
        assertTrue(Files.readString(f).contains("distance=" + CameraZoom.scale()));
        // The file is deleted and the static scale is set back to 1 by reflection, so the zoom
        // does not carry into later tests or runs.
        Files.delete(f);
        Field s = CameraZoom.class.getDeclaredField("scale");
        s.setAccessible(true);
        s.setFloat(null, 1f);
    }

    /** AIR-29: the client copy of a crewed helicopter gets its rotor and turbine loops; when the pilot leaves, the
     *  spool falls, the stop cue plays and the loops fade out. */
    @Test
    void engineSoundFollowsTheClientCopy() {
        SoundManager sm = Minecraft.getInstance().getSoundManager();
        // Only history entries past this index belong to this test.
        int seen = sm.history().size();
        AirTest.ready(X, Y, Z, "ru_attack");
        Host.frame(); // the listener is the camera a frame sets up
        Host.tick(5);
        // Copied because the history keeps growing; sorting makes the check independent of which
        // loop started first.
        List<SoundInstance> loops = List.copyOf(sm.history().subList(seen, sm.history().size()));
        assertEquals(List.of("serveair:engine_heli_rotor", "serveair:engine_jet_idle"),
                loops.stream().map(l -> l.getLocation().toString()).sorted().toList());
        assertTrue(loops.stream().allMatch(sm::isActive));
        seen = sm.history().size();
        // Sneaking out leaves the craft; the first sound recorded afterwards must be the stop cue.
        Host.sneak();
        Host.tick(2);
        assertEquals("serveair:engine_stop", sm.history().get(seen).getLocation().toString());
        Host.tick(200);
        assertTrue(loops.stream().noneMatch(sm::isActive));
    }
}
