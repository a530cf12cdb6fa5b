/*
 * Client side of remote drone piloting. While ctrl holds a drone entity id, each client tick puts
 * the camera on that drone, reads the movement keys, sends them to the server as a ScoutInput
 * packet and samples the drone's position into a short trail. state() starts and ends a session,
 * saving and restoring the camera mode. hud() draws the overlay from the same static fields. The
 * game-bus handlers suppress the player's own walking, interaction and vanilla HUD while a session
 * is active, and the mod-bus handlers register the toggle keys, the drone renderer and the overlay
 * layer.
 */
package com.example.serveair;

import com.example.serveradar.HudLayout;
import com.example.serveradar.RadarClientConfig;
import com.example.serveradar.UiStyle;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayDeque;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class ClientScout {
    static final KeyMapping NIGHT = new KeyMapping("key.serveair.scout_night", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_KP_1, "key.categories.serveair");
    static final KeyMapping THERMAL = new KeyMapping("key.serveair.scout_thermal", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_KP_2, "key.categories.serveair");

    /**
     * Entity id of the controlled drone, or -1 when no session is active; every handler checks it
     * before acting.
     */
    static int ctrl = -1;
    static boolean night;
    static boolean thermal;
    /**
     * Camera mode in use when the session began, restored when it ends.
     */
    private static CameraType savedCam;
    /**
     * Recent drone positions, oldest first, drawn as dim dots on the minimap; at most 40 entries,
     * one added every 10 ticks, so about 400 ticks of path.
     */
    private static final ArrayDeque<Vec3> TRAIL = new ArrayDeque<>();
    /**
     * Ticks since the last trail sample.
     */
    private static int trailCd;
    private static final int GREEN = 0xFF7CFFB0, AMBER = 0xFFFFC857, RED = 0xFFFF5A5A, DIM = 0xFF3F7A5B, CYAN = 0xFF6AD8FF;

    private ClientScout() {}

    /**
     * Looks the id up in the current level on every call, so it yields null once the entity is
     * gone or is not a ScoutEntity, and callers skip their work then.
     */
    static ScoutEntity drone(Minecraft mc) {
        return ctrl >= 0 && mc.level != null && mc.level.getEntity(ctrl) instanceof ScoutEntity s ? s : null;
    }

    /**
     * A non-negative id starts a session: both modes and the trail are reset and the current
     * camera mode is saved. A negative id ends it, handing the camera back to the player and
     * restoring the saved mode if one was stored.
     */
    static void state(int id) {
        Minecraft mc = Minecraft.getInstance();
        if (id >= 0) {
            ctrl = id;
            night = false;
            thermal = false;
            TRAIL.clear();
            savedCam = mc.options.getCameraType();
        } else {
            ctrl = -1;
            if (mc.player != null) {
                mc.setCameraEntity(mc.player);
            }
            if (savedCam != null) {
                mc.options.setCameraType(savedCam);
            }
            savedCam = null;
        }
    }

    /**
     * Registered above all other GUI layers, so it is called every frame; it returns at once
     * unless a drone is being controlled and the GUI is shown.
     */
    static void hud(GuiGraphics gg, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        ScoutEntity d = drone(mc);
        if (d == null || mc.options.hideGui || mc.level == null) {
            return;
        }
        Font f = mc.font;
        int w = gg.guiWidth();
        int h = gg.guiHeight();
        int cx = w / 2;
        int cy = h / 2;
        if (night) {
            gg.fill(0, 0, w, h, 0x2200FF40);
        }
        if (thermal) {
            gg.fill(0, 0, w, h, 0x18FF6A00);
        }
        int c = GREEN;
        gg.fill(cx - 10, cy, cx - 4, cy + 1, c);
        gg.fill(cx + 4, cy, cx + 10, cy + 1, c);
        gg.fill(cx, cy - 10, cx + 1, cy - 4, c);
        gg.fill(cx, cy + 4, cx + 1, cy + 10, c);
        // Each row gives a corner point and the x and y directions, so both strokes of a 24-pixel
        // bracket grow inward from that screen corner.
        for (int[] s : new int[][]{{20, 20, 1, 1}, {w - 20, 20, -1, 1}, {20, h - 20, 1, -1}, {w - 20, h - 20, -1, -1}}) {
            gg.fill(s[0], s[1], s[0] + 24 * s[2], s[1] + s[3], c);
            gg.fill(s[0], s[1], s[0] + s[2], s[1] + 24 * s[3], c);
        }
        // True for 10 game ticks, then false for 10, which makes the red dot and the low-charge
        // warning blink.
        boolean rec = (mc.level.getGameTime() / 10) % 2 == 0;
        if (rec) {
            gg.fill(30, 30, 36, 36, RED);
        }
        UiStyle.textFit(gg, f, d.plane() ? "REC · РАЗВЕДДРОН (САМОЛЁТ)" : "REC · РАЗВЕДДРОН", 42, 29, w / 2 - 50, GREEN, false);
        HudLayout.Scout o = HudLayout.scout(w, h, RadarClientConfig.hudScale());

        int link = d.link();
        // Raw batt() divided by 20; the value turns red below 40 and also shows the blinking
        // warning below 30.
        int batt = d.batt() / 20;
        // hp() as a fraction of MAX_HP, so 7 reads 50 percent, and anything below 0.5 adds the motor
        // warning.
        float hp = d.hp() / ScoutEntity.MAX_HP;
        // Distance moved since the previous tick times 20 gives blocks per second; for example,
        // 0.5 blocks per tick is 10, shown as 36 km/h after the 3.6 factor below.
        double spd = d.position().distanceTo(new Vec3(d.xo, d.yo, d.zo)) * 20;
        int ly = o.left().y();
        int lx = o.left().x();
        gg.drawString(f, "ВЫС  " + (int) d.getY() + " м", lx, ly, GREEN, false);
        // The stall warning applies only to the plane form, while airborne and slower than 5.6
        // blocks per second.
        if (d.plane() && spd < 5.6 && !d.onGround()) {
            UiStyle.centeredFit(gg, f, "⚠ МАЛАЯ СКОРОСТЬ — СВАЛИВАНИЕ", cx, 66, w - 16, RED);
        }
        gg.drawString(f, "СКОР " + (int) (spd * 3.6) + " км/ч", lx, ly + 11, GREEN, false);
        // Yaw is shifted by 180 and wrapped into the -180 to 180 range, so a yaw of 90 prints -90.
        gg.drawString(f, "КУРС " + (int) Mth.wrapDegrees(d.getYRot() + 180) + "°", lx, ly + 22, GREEN, false);
        int rx = o.right().x() + 18;
        int ry = o.right().y();
        gg.drawString(f, "СВЯЗЬ " + (link > 0 ? "ЕСТЬ" : "НЕТ"), rx, ry, link > 0 ? GREEN : RED, false);
        gg.drawString(f, "ЗАРЯД " + batt + " с", rx, ry + 11, batt < 40 ? RED : GREEN, false);
        UiStyle.textFit(gg, f, "КОРПУС " + (int) (hp * 100) + "%" + (hp < 0.5f ? " ⚠ МОТОР" : ""), rx, ry + 22, w - rx - 4, hp < 0.5f ? RED : GREEN, false);
        UiStyle.textFit(gg, f, (night ? "[N] НОЧЬ " : "[N] ночь ") + (thermal ? "[B] ТЕПЛОВИЗОР" : "[B] тепловизор"), rx - 18, ry + 33, w - rx + 14, AMBER, false);
        if (batt < 30 && rec) {
            UiStyle.centeredFit(gg, f, "⚠ ЗАРЯД НА ИСХОДЕ", cx, 54, w - 16, RED);
        }

        if (thermal) {
            // Living entities within 48 blocks of the drone's box, except the local player, get a
            // projected frame.
            for (Entity e : mc.level.getEntities(d, d.getBoundingBox().inflate(48))) {
                if (!(e instanceof LivingEntity le) || le == mc.player) {
                    continue;
                }
                double[] pr = ClientAir.project(mc, e.getBoundingBox().getCenter(), w, h);
                // When the projection returns null, the entity gets no frame.
                if (pr == null) {
                    continue;
                }
                double dist = e.distanceTo(d);
                // The half-size shrinks with distance: a 1.8-tall entity at 12 blocks gives 12
                // pixels. Distances below 6 count as 6, so the same entity closer in gets 24.
                // Results are kept between 4 and 36.
                int sz = (int) Mth.clamp(e.getBbHeight() * 80 / Math.max(6, dist), 4, 36);
                int col = e instanceof Player ? CYAN : e instanceof Enemy ? RED : AMBER;
                int px = (int) pr[0];
                int py = (int) pr[1];
                gg.fill(px - sz, py - sz, px + sz, py - sz + 1, col);
                gg.fill(px - sz, py + sz - 1, px + sz, py + sz, col);
                gg.fill(px - sz, py - sz, px - sz + 1, py + sz, col);
                gg.fill(px + sz - 1, py - sz, px + sz, py + sz, col);
                gg.drawCenteredString(f, (int) dist + " м", px, py + sz + 3, col);
            }
        }

        int msz = o.map().w();
        int mx = o.map().x();
        int my = o.map().y();
        // Serves both as the minimap radius in blocks and as the entity search radius; scale maps
        // it onto half the map width.
        int range = 48;
        gg.fill(mx - 2, my - 2, mx + msz + 2, my + msz + 2, 0xFF1B2B22);
        gg.fill(mx, my, mx + msz, my + msz, 0xAA0B140F);
        for (int i = 1; i < 4; i++) {
            gg.fill(mx + msz * i / 4, my, mx + msz * i / 4 + 1, my + msz, 0x33FFFFFF);
            gg.fill(mx, my + msz * i / 4, mx + msz, my + msz * i / 4 + 1, 0x33FFFFFF);
        }
        double yaw = Math.toRadians(d.getYRot());
        double s = Math.sin(yaw);
        double co = Math.cos(yaw);
        // Forward is the drone's horizontal look direction (-sin yaw, cos yaw) and right is
        // perpendicular to it. Offsets are projected onto both so the map turns with the drone: at
        // yaw 0, facing +Z, an entity at +X lies to the left.
        double fwdX = -s;
        double fwdZ = co;
        double rightX = -co;
        double rightZ = -s;
        double scale = msz / 2.0 / range;
        Vec3 me = d.position();
        for (Vec3 p : TRAIL) {
            double fx = (p.x - me.x) * fwdX + (p.z - me.z) * fwdZ;
            double rt = (p.x - me.x) * rightX + (p.z - me.z) * rightZ;
            // Forward distance is negated because screen y grows downward, which puts the heading
            // at the top of the map.
            dot(gg, mx, my, msz, rt * scale, -fx * scale, DIM, 1);
        }
        // The controlling player's own body is drawn as a larger cyan dot.
        dot(gg, mx, my, msz, ((mc.player.getX() - me.x) * rightX + (mc.player.getZ() - me.z) * rightZ) * scale, -((mc.player.getX() - me.x) * fwdX + (mc.player.getZ() - me.z) * fwdZ) * scale, CYAN, 2);
        for (Entity e : mc.level.getEntities(d, d.getBoundingBox().inflate(range))) {
            if (e == mc.player) {
                continue;
            }
            int col;
            // Aircraft are tested first so they stay amber even if they match a later type;
            // non-living entities are not drawn.
            if (e instanceof AircraftEntity) {
                col = AMBER;
            } else if (e instanceof Enemy) {
                col = RED;
            } else if (e instanceof Player) {
                col = CYAN;
            } else if (e instanceof LivingEntity) {
                col = 0xFFB0B0B0;
            } else {
                continue;
            }
            double frd = ((e.getX() - me.x) * fwdX + (e.getZ() - me.z) * fwdZ) * scale;
            double rtd = ((e.getX() - me.x) * rightX + (e.getZ() - me.z) * rightZ) * scale;
            dot(gg, mx, my, msz, rtd, -frd, col, 1);
        }
        // Centre marker for the drone, growing by a pixel for every 52 pixels of map size.
        int pip = Math.max(1, msz / 52);
        gg.fill(mx + msz / 2 - pip, my + msz / 2 - pip - 1, mx + msz / 2 + pip + 1, my + msz / 2 + pip + 1, GREEN);
        UiStyle.textFit(gg, f, "КАРТА " + range + " м · ↑ курс", mx, my - 12, Math.max(msz, 110), DIM, false);

        UiStyle.centeredFit(gg, f, d.plane() ? "[W/S] тяга  [мышь] курс и тангаж  [N] ночь  [B] тепловизор  [Shift] выход" : "[WASD] полёт  [Пробел/Ctrl] высота  [мышь] камера  [N] ночь  [B] тепловизор  [Shift] выход", cx, o.hintY(), w - 16, DIM);
    }

    // Точка на мини-карте; за краем карты не рисуется.
    private static void dot(GuiGraphics gg, int mx, int my, int msz, double right, double fwd, int col, int r) {
        // right and fwd are pixel offsets from the map centre; a dot whose centre falls within r
        // of any edge is dropped rather than clipped.
        int px = (int) (mx + msz / 2.0 + right);
        int py = (int) (my + msz / 2.0 + fwd);
        if (px < mx + r || px > mx + msz - r || py < my + r || py > my + msz - r) {
            return;
        }
        gg.fill(px - r, py - r, px + r + 1, py + r + 1, col);
    }

    /**
     * Game-bus handlers; each one acts only while ctrl is non-negative.
     */
    @EventBusSubscriber(modid = "serveair", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static final class GameBus {
        @SubscribeEvent
        public static void tick(ClientTickEvent.Post e) {
            // Runs after every client tick. Camera entity and first-person mode are reapplied each
            // tick, so changes made elsewhere are undone while the session lasts.
            Minecraft mc = Minecraft.getInstance();
            if (ctrl < 0 || mc.player == null || mc.level == null) {
                return;
            }
            ScoutEntity d = drone(mc);
            if (d == null) {
                return;
            }
            if (mc.getCameraEntity() != d) {
                mc.setCameraEntity(d);
            }
            if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            }
            // In the non-plane form the drone copies the player's rotation. Both current and
            // previous-tick values are copied, so interpolation between them matches the player's.
            if (!d.plane()) {
                d.setYRot(mc.player.getYRot());
                d.setXRot(mc.player.getXRot());
                d.yRotO = mc.player.yRotO;
                d.xRotO = mc.player.xRotO;
            }
            // Key clicks are always drained, but they toggle modes only when no screen is open and
            // the window has focus, so presses made in a menu are discarded.
            boolean ok = mc.screen == null && mc.isWindowActive();
            while (NIGHT.consumeClick()) {
                if (ok) {
                    night = !night;
                }
            }
            while (THERMAL.consumeClick()) {
                if (ok) {
                    thermal = !thermal;
                }
            }
            Options o = mc.options;
            // Bit 1 is night, bit 2 is thermal and bit 4 is set while shift is held. Each movement
            // axis is -1, 0 or 1, and all stay zero when input is not accepted.
            int flags = (night ? 1 : 0) | (thermal ? 2 : 0);
            int fwd = 0;
            int str = 0;
            int up = 0;
            if (ok) {
                fwd = (o.keyUp.isDown() ? 1 : 0) - (o.keyDown.isDown() ? 1 : 0);
                str = (o.keyRight.isDown() ? 1 : 0) - (o.keyLeft.isDown() ? 1 : 0);
                up = (o.keyJump.isDown() ? 1 : 0) - (o.keySprint.isDown() ? 1 : 0);
                if (o.keyShift.isDown()) {
                    flags |= 4;
                }
            }
            // A packet goes out on every tick of the session, even with no keys held, carrying the
            // player's look angles.
            PacketDistributor.sendToServer(new Net.ScoutInput((byte) fwd, (byte) str, (byte) up, mc.player.getYRot(), mc.player.getXRot(), (byte) flags));
            // Every 10th tick the drone's position is appended, and the oldest is dropped once
            // there are more than 40.
            if (++trailCd >= 10) {
                trailCd = 0;
                TRAIL.addLast(d.position());
                if (TRAIL.size() > 40) {
                    TRAIL.removeFirst();
                }
            }
        }

        @SubscribeEvent
        public static void move(MovementInputUpdateEvent e) {
            // Clears the player's movement input so the keys steering the drone do not also move
            // the player.
            if (ctrl >= 0) {
                Input i = e.getInput();
                i.leftImpulse = 0;
                i.forwardImpulse = 0;
                i.jumping = false;
                i.shiftKeyDown = false;
                i.up = false;
                i.down = false;
                i.left = false;
                i.right = false;
            }
        }

        @SubscribeEvent
        public static void interact(InputEvent.InteractionKeyMappingTriggered e) {
            // Cancels attack, use and pick-block actions during a session, without swinging the
            // hand.
            if (ctrl >= 0) {
                e.setCanceled(true);
                e.setSwingHand(false);
            }
        }

        @SubscribeEvent
        public static void layer(RenderGuiLayerEvent.Pre e) {
            if (ctrl < 0) {
                return;
            }
            ResourceLocation n = e.getName();
            // Hides the hotbar, health, food, experience, armor, air and item-name layers during a
            // session.
            if (n.equals(VanillaGuiLayers.HOTBAR) || n.equals(VanillaGuiLayers.PLAYER_HEALTH) || n.equals(VanillaGuiLayers.FOOD_LEVEL) || n.equals(VanillaGuiLayers.EXPERIENCE_BAR) || n.equals(VanillaGuiLayers.ARMOR_LEVEL) || n.equals(VanillaGuiLayers.AIR_LEVEL) || n.equals(VanillaGuiLayers.SELECTED_ITEM_NAME)) {
                e.setCanceled(true);
            }
        }
    }

    /**
     * Mod-bus registration of the two toggle keys, the drone renderer and hud() as the topmost GUI
     * layer.
     */
    @EventBusSubscriber(modid = "serveair", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            e.register(NIGHT);
            e.register(THERMAL);
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
            e.registerEntityRenderer(Reg.SCOUT_ENTITY.get(), ScoutRenderer::new);
        }

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent e) {
            e.registerAboveAll(ResourceLocation.fromNamespaceAndPath("serveair", "scout_hud"), ClientScout::hud);
        }
    }
}
