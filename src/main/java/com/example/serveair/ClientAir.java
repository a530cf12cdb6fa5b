/*
 * Client side of the aircraft: it registers key bindings, menu screens, entity renderers, part
 * models and a HUD layer on the mod bus. On the game bus it handles each client tick. While the
 * player rides an AircraftEntity, it packs the held movement and mouse keys into one input
 * message, turns single key presses into numbered action packets, clamps free-look and tracks
 * rideTicks. renderHud reads that aircraft's synced state to draw the gunsight, stat columns,
 * radar, warning lamps, a lock frame and a timed control hint. The camera handler adds the
 * interpolated aircraft rotation to the player's own look.
 */
package com.example.serveair;

import com.example.servearms.proj.client.ProjRenderer;
import com.example.servecruise.CruiseConfig;
import com.example.serveradar.UiScale;
import com.mojang.blaze3d.platform.InputConstants;
import com.dralevio.tnnet.client.side.TnClientVehicles;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Client: key bindings, input forwarding, camera angles and the flight HUD.
 */
public final class ClientAir {

    /**
     * Each mapping does nothing until ModBus.keys registers it; GameBus.tick drains its clicks
     * with consumeClick.
     */
    static final KeyMapping FLARE = new KeyMapping("key.serveair.flare", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, "key.categories.serveair");
    static final KeyMapping MISSILE = new KeyMapping("key.serveair.missile", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, "key.categories.serveair");
    static final KeyMapping CHAFF = new KeyMapping("key.serveair.chaff", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_INSERT, "key.categories.serveair");
    static final KeyMapping STAB = new KeyMapping("key.serveair.stab", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_HOME, "key.categories.serveair");
    static final KeyMapping YAW_L = new KeyMapping("key.serveair.yaw_l", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT, "key.categories.serveair");
    static final KeyMapping YAW_R = new KeyMapping("key.serveair.yaw_r", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_RIGHT, "key.categories.serveair");
    static final KeyMapping PANEL = new KeyMapping("key.serveair.panel", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_END, "key.categories.serveair");
    static final KeyMapping CARGO = new KeyMapping("key.serveair.cargo", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_I, "key.categories.serveair");
    /** Toggles {@link #hud2d}. */
    static final KeyMapping HUD2D = new KeyMapping("key.serveair.hud2d", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, "key.categories.serveair");
    /**
     * Flipped on every HUD2D click, even while a screen is open or the window is unfocused,
     * because that loop does not check active.
     */
    static boolean hud2d = true;
    static final KeyMapping ATGM = new KeyMapping("key.serveair.atgm", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_P, "key.categories.serveair");
    static final KeyMapping CRUISE = new KeyMapping("key.serveair.cruise", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_DELETE, "key.categories.serveair");
    /** Opens the tactical map to pick cruise waypoints; with Shift clears the route. */
    static final KeyMapping CRUISE_MAP = new KeyMapping("key.serveair.cruise_map", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_PAGE_UP, "key.categories.serveair");
    static final KeyMapping ARM = new KeyMapping("key.serveair.arm", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_PAGE_DOWN, "key.categories.serveair");
    static final KeyMapping BOMB = new KeyMapping("key.serveair.bomb", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_KP_ADD, "key.categories.serveair");
    static final KeyMapping BARREL = new KeyMapping("key.serveair.barrel", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_KP_SUBTRACT, "key.categories.serveair");
    static final KeyMapping HOLD = new KeyMapping("key.serveair.hold", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, "key.categories.serveair");

    /** Pending cruise waypoint queue, world X/Z pairs. */
    static final java.util.List<int[]> ROUTE = new java.util.ArrayList<>();
    /**
     * Flattens ROUTE into x0,z0,x1,z1,… so that waypoints (10,20) and (30,40) become
     * {10,20,30,40}. The whole list is resent after every pick, so the server always holds the
     * full current route rather than only the latest point.
     */
    private static void sendRoute() {
        int[] f = new int[ROUTE.size() * 2];
        for (int i = 0; i < ROUTE.size(); i++) { f[i * 2] = ROUTE.get(i)[0]; f[i * 2 + 1] = ROUTE.get(i)[1]; }
        PacketDistributor.sendToServer(new Net.CruiseRoute(f));
    }
    /** Opens the tactical map through reflection; up to 4 waypoints, the map
     * reopens after each pick. */
    static void openRouteMap(net.minecraft.client.Minecraft mc, AircraftEntity self, boolean first) {
        // A fresh open (first=true) drops any earlier route. Reopens from the pick callback pass
        // false, so new points are appended.
        if (first) ROUTE.clear();
        // After the fourth waypoint the next reopen closes the screen instead. The null-player
        // check also protects the message shown in the catch block below.
        if (ROUTE.size() >= 4 || mc.player == null) {
            mc.setScreen(null);
            return;
        }
        try {
            // The map classes are looked up by name, so this code needs no compile-time link to
            // them; if they are absent, the exception is caught below.
            Class<?> screen = Class.forName("com.example.serveconomyvisual.TMapScreen");
            Class<?> cb = Class.forName("com.example.serveconomyvisual.TMapScreen$PickCb");
            // The dynamic proxy stands in for the PickCb interface. Only a call named done acts,
            // and it receives the picked X and Z as boxed ints in args[0] and args[1].
            Object proxy = java.lang.reflect.Proxy.newProxyInstance(cb.getClassLoader(),
                    new Class<?>[] { cb }, (p, m, args) -> {
                        if (m.getName().equals("done")) {
                            ROUTE.add(new int[] { (int) args[0], (int) args[1] });
                            sendRoute();
                            // Keep adding waypoints: re-open the map next tick.
                            mc.execute(() -> { if (riding(mc) != null) openRouteMap(mc, self, false); });
                        }
                        return null;
                    });
            // The map is centred on the last waypoint or, when there is none yet, on the
            // aircraft's floored position; X = -3.7 becomes -4.
            int cx = ROUTE.isEmpty() ? (int) Math.floor(self.getX()) : ROUTE.get(ROUTE.size() - 1)[0];
            int cz = ROUTE.isEmpty() ? (int) Math.floor(self.getZ()) : ROUTE.get(ROUTE.size() - 1)[1];
            // openPick is a static method, called here with a null parent screen, the centre, a
            // radius of CruiseConfig.maxRange() and the proxy as callback.
            screen.getMethod("openPick", Screen.class, int.class, int.class, double.class,
                    cb).invoke(null, null, cx, cz, (double) CruiseConfig.maxRange(), proxy);
        } catch (RuntimeException | ReflectiveOperationException e) {
            mc.player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "§eТактическая карта недоступна (нужен визуальный мод)."), true);
        }
    }

    /**
     * Opaque ARGB colours shared by every HUD element below.
     */
    private static final int GREEN = 0xFF7CFFB0, AMBER = 0xFFFFC857, RED = 0xFFFF5A5A,
            DIM = 0xFF3F7A5B;

    private ClientAir() {}

    /** The aircraft I am riding, else null. */
    static AircraftEntity riding(Minecraft mc) {
        // Only the direct vehicle counts; any other vehicle type, or no player, gives null.
        return mc.player != null && mc.player.getVehicle() instanceof AircraftEntity a ? a : null;
    }

    /** Projects a world point to GUI pixels via camera basis + FOV (null if behind). */
    static double[] project(Minecraft mc, Vec3 w, int gw, int gh) {
        var cam = mc.gameRenderer.getMainCamera();
        Vec3 d = w.subtract(cam.getPosition());
        Vector3f look = cam.getLookVector(), up = cam.getUpVector(), left = cam.getLeftVector();
        double z = d.x * look.x() + d.y * look.y() + d.z * look.z();
        if (z < 0.5) return null;
        double y = d.x * up.x() + d.y * up.y() + d.z * up.z();
        double x = d.x * left.x() + d.y * left.y() + d.z * left.z();
        double tan = Math.tan(Math.toRadians(mc.options.fov().get()) / 2);
        double aspect = gw / (double) gh;
        return new double[] { gw / 2.0 + (-x / z) / (tan * aspect) * (gw / 2.0),
                gh / 2.0 - (y / z) / tan * (gh / 2.0) };
    }

    /**
     * Registered above all vanilla layers. It draws nothing unless the player rides an aircraft
     * and the GUI is not hidden.
     */
    static void renderHud(GuiGraphics g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        AircraftEntity a = riding(mc);
        if (a == null || mc.options.hideGui) return;
        Font f = mc.font;
        int w = g.guiWidth(), h = g.guiHeight(), cx = w / 2, cy = h / 2;
        Spec.Kind kind = a.craft().kind();
        // The pilot is taken to be the first passenger, so any other seat shows the gunner banner
        // at the end.
        boolean gunner = a.getFirstPassenger() != mc.player;
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();

        // Small gunsight at the aim point.
        { int ch = GREEN;
        // Four 9-pixel arms with a 5-pixel gap around a single centre pixel.
        g.fill(cx - 14, cy, cx - 5, cy + 1, ch); g.fill(cx + 5, cy, cx + 14, cy + 1, ch);
        g.fill(cx, cy - 14, cx + 1, cy - 5, ch); g.fill(cx, cy + 5, cx + 1, cy + 14, ch);
        g.fill(cx, cy, cx + 1, cy + 1, ch); }

        // Info columns, radar and SPO row are drawn only outside first person.
        var air = com.example.serveradar.HudLayout.air(w, h, com.example.serveradar.RadarClientConfig.hudScale());
        if (!firstPerson) {
            int lx = air.leftCol().x() + 6;
            int y = air.leftCol().y() + 6;
            g.fill(air.leftCol().x(), air.leftCol().y(), air.leftCol().right(), air.leftCol().bottom(), 0x70000000);
            g.fill(air.rightCol().x(), air.rightCol().y(), air.rightCol().right(), air.rightCol().bottom(), 0x70000000);
            // Blocks per second × 3.6 gives the km/h shown; 20 b/s displays 72.
            g.drawString(f, "СКОР " + (int) (a.speedBps() * 3.6) + " км/ч", lx, y, GREEN, false);
            g.drawString(f, "ВЫС  " + (int) a.getY() + " м", lx, y + 11, GREEN, false);
            // Helicopters show rotor spool clamped to 0..1; fixed-wing craft show throttle. Spool
            // 0.846 rounds to 85%, yet it still counts as below 0.85, so the line stays amber.
            int pct = Math.round((kind.heli() ? Mth.clamp(a.spool, 0f, 1f) : a.throttle()) * 100);
            g.drawString(f, (kind.heli() ? "ДВИГ " : "ТЯГА ") + pct + "%", lx, y + 22,
                    a.spool < 0.85f && kind.heli() ? AMBER : GREEN, false);
            g.fill(lx, y + 34, lx + 70, y + 38, 0x80000000);
            // The fill is 70 px at 100%; pct 50 fills 35 px over the dark track.
            g.fill(lx, y + 34, lx + (int) (70 * pct / 100f), y + 38, GREEN);
            // Only one warning line is shown. Helicopters warn while the rotor spools up;
            // fixed-wing craft warn of a stall below 12.4 blocks/s (about 44.6 km/h) when
            // airborne.
            if (kind.heli() && a.spool < 0.85f)
                g.drawString(f, "РАСКРУТКА РОТОРА…", lx, y + 42, AMBER, false);
            else if (!kind.heli() && a.speedBps() < 12.4 && !a.onGround())
                g.drawString(f, "СВАЛИВАНИЕ!", lx, y + 42, RED, false);

            int rx = air.rightCol().x() + 6;
            int rw = air.rightCol().w() - 10;
            int ry = air.rightCol().y() + 6;
            // Fraction of the kind's maximum hp. The text turns red below 0.3; the bar is clamped
            // to 0..1 and is amber below 0.6, so hp 45/100 draws 54 px in amber.
            float max = (float) (kind.hp * AirConfig.hp()), hp = a.hp() / max;
            g.drawString(f, "ПРОЧНОСТЬ " + (int) a.hp() + "/" + (int) max, rx, ry, hp < 0.3f ? RED : GREEN, false);
            g.fill(rx, ry + 11, rx + 120, ry + 15, 0x80000000);
            g.fill(rx, ry + 11, rx + (int) (120f * Mth.clamp(hp, 0f, 1f)), ry + 15, hp < 0.3f ? RED : hp < 0.6f ? AMBER : GREEN);

            // y3 moves down 11 px only for weapons this kind carries, so the rows pack without
            // gaps.
            int y3 = ry + 22;
            // The cannon and rocket rows are both gated on the cannon count.
            if (kind.cannon > 0) {
                g.drawString(f, "ПУШКА  " + a.cannon(), rx, y3, a.cannon() > 0 ? GREEN : RED, false); y3 += 11;
                g.drawString(f, "НАР    " + a.rockets(), rx, y3, a.rockets() > 0 ? GREEN : RED, false); y3 += 11;
            }
            if (kind.missiles > 0) {
                g.drawString(f, "В-В    " + a.missiles(), rx, y3, a.missiles() > 0 ? GREEN : RED, false); y3 += 11;
            }
            if (kind.atgmMax() > 0) {
                // textFit limits these rows to width rw, since they embed the bound key names,
                // whose length varies.
                com.example.serveradar.UiStyle.textFit(g, f, "ПТУР [" + ATGM.getTranslatedKeyMessage().getString() + "]  " + a.atgm(), rx, y3, rw, a.atgm() > 0 ? GREEN : RED, false); y3 += 11;
            }
            if (kind.bombMax() > 0) {
                com.example.serveradar.UiStyle.textFit(g, f, "БОМБЫ [" + BOMB.getTranslatedKeyMessage().getString() + "]  " + a.bombs(), rx, y3, rw, a.bombs() > 0 ? GREEN : RED, false); y3 += 11;
            }
            if (kind.cruiseMax() > 0) {
                // Shows the number of routed waypoints with the map key, or just a map prompt when
                // no route is set.
                com.example.serveradar.UiStyle.textFit(g, f, "КР [" + CRUISE.getTranslatedKeyMessage().getString() + "]  " + a.cruise()
                        + (a.cruiseRoutePoints() > 0 ? " · " + a.cruiseRoutePoints() + " тч [" + CRUISE_MAP.getTranslatedKeyMessage().getString() + "]" : " · карта [" + CRUISE_MAP.getTranslatedKeyMessage().getString() + "]"), rx, y3, rw, a.cruise() > 0 ? GREEN : RED, false); y3 += 11;
            }
            if (kind.armMax() > 0) {
                com.example.serveradar.UiStyle.textFit(g, f, "ПРР [" + ARM.getTranslatedKeyMessage().getString() + "]  " + a.arm(), rx, y3, rw, a.arm() > 0 ? GREEN : RED, false); y3 += 11;
            }
            g.drawString(f, "ЛОВУШКИ " + a.flares(), rx, y3, a.flares() > 0 ? GREEN : RED, false); y3 += 11;
            com.example.serveradar.UiStyle.textFit(g, f, "ОТРАЖАТ. " + a.chaff() + (a.stealth() ? "  [СТЕЛС]" : ""), rx, y3, rw, a.chaff() > 0 ? GREEN : RED, false);

            // Radar panel.
            long senId = AircraftEntity.radarKey(a.getId());
            UiScale.Rect radar = air.radar();
            int tds = radar.w();
            // The texture side comes from UiScale.crispTex using the panel width, the rounded
            // window GUI scale (at least 1) and the configured cap. The blit then stretches the
            // full crispTex square into tds×tds GUI pixels.
            int crispTex = UiScale.crispTex(tds, (int) Math.max(1, Math.round(mc.getWindow().getGuiScale())), com.example.serveradar.RadarClientConfig.radarMaxTex());
            net.minecraft.resources.ResourceLocation radarTex = com.example.serveradar.ClientRadar.texture(senId ^ 0x0800000000000000L, senId,
                    crispTex, crispTex, (float) AircraftEntity.radarRange(kind),
                    UiScale.unit(crispTex, tds));
            int rx0 = radar.x(), ry0 = radar.y();
            // A 2-px frame drawn behind the radar image.
            g.fill(rx0 - 2, ry0 - 2, rx0 + tds + 2, ry0 + tds + 2, 0xFF1B2B22);
            g.blit(radarTex, rx0, ry0, tds, tds, 0f, 0f, crispTex, crispTex, crispTex, crispTex);
            {   // SPO row: label plus RLS/PVO warning lamps
                // Game time / 4 % 2 changes phase every 4 ticks, giving an 8-tick blink period.
                boolean blink = mc.level.getGameTime() / 4 % 2 == 0;
                UiScale.Rect spo = air.spo();
                int slx = air.lampX(), slm = air.lampSplit();
                int srx = radar.right();
                int ldy = spo.y() + 7;
                g.fill(spo.x(), spo.y(), spo.right(), spo.bottom(), 0xB0101418);
                g.drawString(f, "СПО", rx0 + 2, ldy, DIM, false);
                // spo 1 lights the left lamp blinking amber and spo 2 lights the right lamp
                // blinking red; otherwise both stay dark. A lit lamp gets black text.
                g.fill(slx, spo.y() + 3, slm - 4, spo.bottom() - 3, a.spo() == AircraftEntity.RWR_SCAN ? (blink ? AMBER : 0xFF6B5420) : 0xFF1F3326);
                g.drawCenteredString(f, "РЛС", (slx + slm - 4) / 2, ldy, a.spo() == AircraftEntity.RWR_SCAN ? 0xFF000000 : DIM);
                g.fill(slm, spo.y() + 3, srx, spo.bottom() - 3, a.spo() == AircraftEntity.RWR_LOCK ? (blink ? RED : 0xFF7A2020) : 0xFF1F3326);
                g.drawCenteredString(f, "ПВО", (slm + srx) / 2, ldy, a.spo() == AircraftEntity.RWR_LOCK ? 0xFF000000 : DIM);
                // The range label says when ClientRadar has no live data for this sensor key.
                String rlsLabel = "РЛС " + (int) AircraftEntity.radarRange(kind) + " м"
                        + (com.example.serveradar.ClientRadar.live(senId) ? "" : " — нет данных");
                // The label is at least the radar width. It widens to the space up to mid-screen
                // unless the left column lies to the right of the radar.
                com.example.serveradar.UiStyle.textFit(g, f, rlsLabel, rx0, air.label().y(), Math.max(tds, air.leftCol().x() > radar.right() ? tds : w / 2 - rx0), DIM, false);
            }
        } else if (hud2d) Cockpit.render(g, mc, a, dt.getGameTimeDeltaPartialTick(false), w, h);
        // SPO attack alert, blinking.
        if (!firstPerson && a.spo() > 0 && mc.level.getGameTime() / 4 % 2 == 0) {
            com.example.serveradar.UiStyle.centeredFit(g, f, a.spo() == AircraftEntity.RWR_LOCK
                    ? "⚠ ЗАХВАТ ПВО — ловушки [" + FLARE.getTranslatedKeyMessage().getString()
                            + "], отражатели [" + CHAFF.getTranslatedKeyMessage().getString() + "]"
                    : "⚠ ОБЛУЧЕНИЕ РЛС", cx, 42, w - 16, a.spo() == AircraftEntity.RWR_LOCK ? RED : AMBER);
        }

        // Lock target frame, tightening as the lock progresses.
        Entity lock = a.lockTarget() >= 0 ? mc.level.getEntity(a.lockTarget()) : null;
        if (lock != null) {
            // When the target is behind the camera, s is null. The frame is skipped, but the
            // launch banner below still shows once locked.
            double[] s = project(mc, lock.getBoundingBox().getCenter(), w, h);
            int lp = a.lockProgress();
            boolean locked = lp >= 100;
            int c = locked ? RED : AMBER;
            if (s != null) {
                // The corner offset shrinks as the lock builds: 16 at 0–24%, 15 at 25–49%, 14 at
                // 50–74%, 13 at 75–99%, then 12 when locked. So lp 60 gives 16 − 2 = 14.
                int sx = (int) s[0], sy = (int) s[1], k = locked ? 12 : 16 - lp / 25;
                // Each corner is two 5-px strokes forming an L; together the four bracket the
                // target.
                g.fill(sx - k, sy - k, sx - k + 5, sy - k + 1, c); g.fill(sx - k, sy - k, sx - k + 1, sy - k + 5, c);
                g.fill(sx + k - 4, sy - k, sx + k + 1, sy - k + 1, c); g.fill(sx + k, sy - k, sx + k + 1, sy - k + 5, c);
                g.fill(sx - k, sy + k, sx - k + 5, sy + k + 1, c); g.fill(sx - k, sy + k - 4, sx - k + 1, sy + k + 1, c);
                g.fill(sx + k - 4, sy + k, sx + k + 1, sy + k + 1, c); g.fill(sx + k, sy + k - 4, sx + k + 1, sy + k + 1, c);
                g.drawCenteredString(f, locked ? "ЗАХВАТ" : "ЗАХВАТ " + lp + "%", sx, sy + k + 4, c);
                g.drawCenteredString(f, (int) lock.distanceTo(a) + " м", sx, sy + k + 14, c);
            }
            if (locked) com.example.serveradar.UiStyle.centeredFit(g, f, "◆ ЦЕЛЬ ЗАХВАЧЕНА — пуск [" + MISSILE.getTranslatedKeyMessage().getString() + "]", cx, cy + 46, w - 16, RED);
        }

        // Helicopter and fixed-wing craft get different control legends, and the CARGO kind
        // replaces either one.
        String hint = kind.heli()
                ? "[W/S] вперёд/назад  [A/D] поворот  [Q/E] боком  [Пробел/Ctrl] высота  [B] стаб.  [R] панель  [I] груз  [ЛКМ] пушка  [ПКМ] НАР  ["
                    + FLARE.getTranslatedKeyMessage().getString() + "] ловушки"
                : "[W/S] тангаж  [A/D] крен  [Q/E] руддер  [Пробел/Ctrl] тяга  [R] панель  [I] груз  [ЛКМ] пушка  [ПКМ] НАР  ["
                    + MISSILE.getTranslatedKeyMessage().getString() + "] ракета  ["
                    + FLARE.getTranslatedKeyMessage().getString() + "] ловушки";
        if (kind == Spec.Kind.CARGO) hint = "[W/S] вперёд/назад  [A/D] поворот  [Q/E] боком  [Пробел/Ctrl] высота  [R] панель  [I] груз  [" + FLARE.getTranslatedKeyMessage().getString() + "] ловушки  [Shift] выход";
        // The hint shows for the first 300 ticks after boarding. In third person it sits in the
        // layout's hint rect; in first person it sits 66 px above the bottom, or above the 2D cockpit.
        if (!firstPerson && rideTicks < 300) {
            UiScale.Rect rect = air.hint();
            com.example.serveradar.UiStyle.hint(g, f, hint, rect.x() + rect.w() / 2, rect.y(), rect.w(), DIM);
        } else if (firstPerson && rideTicks < 300)
            com.example.serveradar.UiStyle.hint(g, f, hint, cx, hud2d ? h - Cockpit.panelH(h) - 12 : h - 66, w - 16, DIM);

        // These banners show in every camera mode: gunner at y 14, crash warning at y 28.
        if (gunner) com.example.serveradar.UiStyle.centeredFit(g, f, "Вы стрелок/пассажир", cx, 14, w - 16, AMBER);
        if (a.crashing()) com.example.serveradar.UiStyle.centeredFit(g, f, "МАШИНА ПОДБИТА — ПОКИНЬТЕ ЕЁ (SHIFT)", cx, 28, w - 16, RED);
    }
    /** True while riding a vehicle whose class lives under com.example. */
    static boolean inOwnVehicle(Minecraft mc) {
        if (mc.player == null) return false;
        Entity v = mc.player.getVehicle();
        return v != null && v.getClass().getName().startsWith("com.example.");
    }

    /**
     * Counts ticks in the aircraft. GameBus.tick increments it and resets it on boarding, and
     * renderHud reads it for the hint timeout.
     */
    static int rideTicks;

    @EventBusSubscriber(modid = "serveair", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            // Registration puts each binding in the controls menu and makes it receive key state.
            e.register(FLARE); e.register(MISSILE); e.register(HOLD);
            e.register(BARREL);
            e.register(ATGM);
            e.register(CRUISE);
            e.register(CRUISE_MAP);
            e.register(ARM); e.register(BOMB);
            e.register(STAB);
            e.register(CHAFF); e.register(YAW_L); e.register(YAW_R); e.register(PANEL); e.register(CARGO); e.register(HUD2D);
        }

        @SubscribeEvent
        public static void screens(RegisterMenuScreensEvent e) {
            // Ties the AIR_MENU menu type to AirScreen, which the client opens when the server
            // opens that menu.
            e.register(Reg.AIR_MENU.get(), (m, inv, t) -> new AirScreen(m, inv, t));
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
            // The aircraft has its own renderer, while all four projectile types share
            // ProjRenderer with a different model each.
            e.registerEntityRenderer(Reg.AIRCRAFT.get(), AircraftRenderer::new);
            e.registerEntityRenderer(Reg.ROCKET.get(), ProjRenderer.of(ProjRenderer.Model.NAR));
            e.registerEntityRenderer(Reg.ATGM.get(), ProjRenderer.of(ProjRenderer.Model.ATGM));
            e.registerEntityRenderer(Reg.ARM.get(), ProjRenderer.of(ProjRenderer.Model.ARM));
            e.registerEntityRenderer(Reg.BOMB.get(), ProjRenderer.of(ProjRenderer.Model.BOMB));
        }

        @SubscribeEvent
        public static void models(ModelEvent.RegisterAdditional e) {
            // Every part model of every craft is registered as an additional model so it is baked
            // at load, where AircraftRenderer.loc can find it.
            for (Spec.Craft c : Spec.LIST)
                for (Spec.Part p : c.parts()) e.register(AircraftRenderer.loc(p.model()));
        }

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent e) {
            // The HUD layer id is serveair:hud, and it draws after all vanilla layers.
            e.registerAboveAll(ResourceLocation.fromNamespaceAndPath("serveair", "hud"), ClientAir::renderHud);
        }
    }

    @EventBusSubscriber(modid = "serveair", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static final class GameBus {
        /**
         * lastKey holds the last packed input sent; -1 never matches a real packed value, so the
         * first tick after boarding always sends. sendCd counts ticks since that send.
         */
        private static int lastKey = -1, sendCd;
        private static boolean wasRiding;
        /**
         * Aircraft yaw on the last ridden tick, used to face that way after leaving.
         */
        private static float lastVeh;

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post e) {
            Minecraft mc = Minecraft.getInstance();
            AircraftEntity a = riding(mc);
            if (a == null) {
                lastKey = -1;
                // Presses made outside an aircraft are dropped so they don't fire on boarding.
                for (KeyMapping k : new KeyMapping[] { FLARE, MISSILE, CHAFF, STAB, HOLD, ATGM, CRUISE, CRUISE_MAP, BOMB, ARM, BARREL, CARGO, PANEL, HUD2D })
                    while (k.consumeClick()) { }
                // While riding, the player's yaw is a local offset reset to 0 on boarding. On
                // leaving, the absolute yaw becomes the aircraft's last yaw, with level pitch.
                // Setting the O fields too stops the view interpolating across the jump.
                if (wasRiding && mc.player != null) {   // restore player-local view
                    mc.player.setYRot(lastVeh);
                    mc.player.yRotO = lastVeh;
                    mc.player.setXRot(0f);
                    mc.player.xRotO = 0f;
                }
                wasRiding = false;
                return;
            }
            // Incremented before the boarding check, which resets it to 0 on the first ridden
            // tick.
            rideTicks++;
            if (!wasRiding) {            // just entered an aircraft
                wasRiding = true;
                rideTicks = 0;           // restart the control-hint timer
                // Boarding forces first person and zeroes local look on both current and previous
                // rotation.
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                mc.player.setYRot(0f); mc.player.yRotO = 0f;   // reset local look
                mc.player.setXRot(0f); mc.player.xRotO = 0f;
            }
            lastVeh = a.getYRot();
            // Free-look clamp: ±150° yaw, ±85° pitch.
            if (mc.player != null) {
                // Wrapping to −180..180 before clamping treats 200° as −160°, which then clamps to
                // −150°. The previous yaw gets the same clamp so frame interpolation doesn't
                // swing.
                float y = Mth.clamp(Mth.wrapDegrees(mc.player.getYRot()), -150f, 150f);
                mc.player.setYRot(y);
                mc.player.yRotO = Mth.clamp(Mth.wrapDegrees(mc.player.yRotO), -150f, 150f);
                mc.player.setXRot(Mth.clamp(mc.player.getXRot(), -85f, 85f));
            }
            // With a screen open or the window unfocused, every axis stays 0 and key clicks are
            // drained but ignored, so they don't fire later.
            boolean active = mc.screen == null && mc.isWindowActive();
            var o = mc.options;
            int pitch = 0, roll = 0, vertical = 0, wbits = 0, yaw = 0;
            if (active) {
                pitch = (o.keyUp.isDown() ? 1 : 0) - (o.keyDown.isDown() ? 1 : 0);
                roll = (o.keyRight.isDown() ? 1 : 0) - (o.keyLeft.isDown() ? 1 : 0);
                vertical = (o.keyJump.isDown() ? 1 : 0) - (o.keySprint.isDown() ? 1 : 0);
                yaw = (YAW_R.isDown() ? 1 : 0) - (YAW_L.isDown() ? 1 : 0);
                wbits = (o.keyAttack.isDown() ? 1 : 0) | (o.keyUse.isDown() ? 2 : 0);
            }
            // Packed input state; resent on change or every 4 ticks.
            int wanted = (pitch + 1) | ((roll + 1) << 2) | ((vertical + 1) << 4) | (wbits << 6) | ((yaw + 1) << 8);
            // Server-authoritative vehicles get raw axes through ClientTn every tick. lastKey and
            // sendCd are still updated so the packet path starts in step.
            if (TnClientVehicles.isServerAuthoritative(a)) {
                ClientTn.send(a, pitch, roll, yaw, vertical, wbits);
                lastKey = wanted;
                sendCd = 0;
            } else if (wanted != lastKey || ++sendCd >= 4) {
                PacketDistributor.sendToServer(new Net.Input(
                        (byte) pitch, (byte) roll, (byte) vertical, (byte) wbits, (byte) yaw));
                lastKey = wanted;
                sendCd = 0;
            }

            while (FLARE.consumeClick()) if (active) PacketDistributor.sendToServer(new Net.Action(0));
            while (MISSILE.consumeClick()) if (active) PacketDistributor.sendToServer(new Net.Action(1));
            while (CHAFF.consumeClick()) if (active) PacketDistributor.sendToServer(new Net.Action(3));
            while (STAB.consumeClick()) if (active) PacketDistributor.sendToServer(new Net.Action(4));
            while (HOLD.consumeClick()) if (active) PacketDistributor.sendToServer(new Net.Action(2));
            while (ATGM.consumeClick()) if (active) PacketDistributor.sendToServer(new Net.Action(20));
            while (CRUISE.consumeClick()) if (active) PacketDistributor.sendToServer(new Net.Action(23));
            // Shift clears the route here and sends the server an empty route. Without Shift, only
            // kinds with cruise capacity open a fresh route map.
            while (CRUISE_MAP.consumeClick()) if (active) {
                // Shift clears the route; otherwise pick a new one on the map.
                if (net.minecraft.client.gui.screens.Screen.hasShiftDown()) {
                    ROUTE.clear();
                    PacketDistributor.sendToServer(new Net.CruiseRoute(new int[0]));
                } else if (a.craft().kind().cruiseMax() > 0) openRouteMap(mc, a, true);
            }
            while (BOMB.consumeClick()) if (active) PacketDistributor.sendToServer(new Net.Action(21));
            while (ARM.consumeClick()) if (active) PacketDistributor.sendToServer(new Net.Action(22));
            // Barrel roll: 1 when only A is held, otherwise 2.
            while (BARREL.consumeClick()) if (active) PacketDistributor.sendToServer(new Net.Maneuver(
                    o.keyLeft.isDown() && !o.keyRight.isDown() ? 1 : 2));
            while (CARGO.consumeClick()) if (active) PacketDistributor.sendToServer(new Net.Action(5));
            while (PANEL.consumeClick()) if (active) mc.setScreen(new CockpitPanel(a));
            while (HUD2D.consumeClick()) hud2d = !hud2d;
        }

        /** While flying, attack and use clicks belong to the weapons. */
        @SubscribeEvent
        public static void interact(InputEvent.InteractionKeyMappingTriggered e) {
            // Cancelling stops the vanilla attack and use actions and the arm swing. The weapons
            // still fire because tick reads keyAttack and keyUse directly.
            if (riding(Minecraft.getInstance()) != null && (e.isAttack() || e.isUseItem())) {
                e.setCanceled(true);
                e.setSwingHand(false);
            }
        }

        @SubscribeEvent
        public static void layer(RenderGuiLayerEvent.Pre e) {
            // The vanilla crosshair is hidden while flying, since renderHud draws its own
            // gunsight.
            if (e.getName().equals(VanillaGuiLayers.CROSSHAIR) && riding(Minecraft.getInstance()) != null) {
                e.setCanceled(true);
            }
            // Hide the visual mod's profile, minimap and badge layers while in one of our vehicles.
            if (inOwnVehicle(Minecraft.getInstance()) && "serveconomy_visual".equals(e.getName().getNamespace())) {
                // Only these three paths in that namespace are hidden; its other layers still
                // draw.
                String p = e.getName().getPath();
                if (p.equals("profile") || p.equals("minimap") || p.equals("mod_badge")) e.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void camera(ViewportEvent.ComputeCameraAngles e) {
            AircraftEntity a = riding(Minecraft.getInstance());
            if (a == null) return;
            // The partial tick blends previous and current aircraft rotation for smooth motion
            // between ticks.
            float pt = (float) e.getPartialTick();
            // Outside absolute mode the camera adds the vehicle's yaw and pitch.
            if (!ClientRider.absolute) {
                // rotLerp takes the short way across the ±180° wrap. Yaw and pitch are added only
                // when ClientRider.absolute is false.
                e.setYaw(e.getYaw() + Mth.rotLerp(pt, a.yRotO, a.getYRot()));
                e.setPitch(e.getPitch() + Mth.lerp(pt, a.xRotO, a.getXRot()));
            }
            // Roll is always added, at 60% of the aircraft's interpolated roll.
            e.setRoll(e.getRoll() + Mth.lerp(pt, a.rollO, a.rollV) * 0.6f);
        }
    }
}
