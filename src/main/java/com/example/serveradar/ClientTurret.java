/*
 * Runs the client side while the player rides a TurretEntity, and riding(mc) gates every handler.
 * Each tick samples the movement keys, packs them and sends a TurretInput packet when they change
 * or as a heartbeat. The same tick pins the hotbar slot and drains keys that would drop, swap or
 * switch items. Other handlers cancel interaction, scrolling, hand rendering and three vanilla HUD
 * layers. The hud layer, registered in ClientSetup, draws either a compact crosshair HUD or the
 * full optical sight. The sight flag and zoom index are static state shared between input handling
 * and drawing.
 */
package com.example.serveradar;

import com.example.servearms.MissileEntity;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Клиентская часть стрелковой установки {@link TurretEntity}: перехват ввода, режим прицела и HUD.
 *
 * <p>Что делаем, пока сидим:
 * <ul>
 *   <li>шлём серверу движение (вперёд-назад, поворот корпуса) при смене и как heartbeat;
 *       «Y» переключает режим прицела, стрельба автоматическая</li>
 *   <li>гасим атаку/использование/выбор блока, выброс, смену руки и выбор слота хотбара</li>
 *   <li>скрываем хотбар, название предмета и прицел, рисуем свой HUD: тип, прочность,
 *       боезапас пушки и ракет</li>
 * </ul>
 */
@EventBusSubscriber(modid = "serveradar", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class ClientTurret {

    private ClientTurret() {}

    /**
     * lastBtn is the last packed input sent, where -1 forces a send on the first tick after
     * mounting; cd counts ticks since that send; slot is the hotbar slot pinned at mounting, with
     * -1 meaning not yet captured.
     */
    private static int lastBtn = -1, cd, slot = -1;
    /** Клавиша-тумблер режима прицела (Y). */
    static final KeyMapping SIGHT = new KeyMapping("key.serveradar.sight",
            InputConstants.Type.KEYSYM, InputConstants.KEY_Y, "key.categories.servearms");
    /** Режим прицела включён. Сбрасываем при выходе из станка. */
    static boolean sight;
    static float zoom = 3F;
    /** Ступени кратности оптики; текущая — {@code ZOOMS[zoomIdx]}, меняется колесом в режиме прицела. */
    static final float[] ZOOMS = {1.5F, 2.5F, 4F, 6F, 8F};
    /**
     * Starts at index 2, that is 4x.
     */
    static int zoomIdx = 2;

    static TurretEntity riding(Minecraft mc) {
        // Null when there is no player or the vehicle is not a turret.
        return mc.player != null && mc.player.getVehicle() instanceof TurretEntity t ? t : null;
    }

    /** Выброс и смену руки глотаем до того, как ванильная обработка клавиш успеет их применить. */
    @SubscribeEvent
    public static void preTick(ClientTickEvent.Pre e) {
        Minecraft mc = Minecraft.getInstance();
        if (riding(mc) == null) return;
        while (mc.options.keyDrop.consumeClick()) {}
        while (mc.options.keySwapOffhand.consumeClick()) {}
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        TurretEntity t = riding(mc);
        // Leaving resets the state, so the next mount recaptures the slot, sends input at once and
        // starts outside the sight.
        if (t == null) { lastBtn = -1; slot = -1; sight = false; return; }

        while (SIGHT.consumeClick()) sight = !sight;

        Options o = mc.options;
        // Держим выбранный слот хотбара тем, что был при посадке.
        if (slot < 0) slot = mc.player.getInventory().selected;
        // Rewriting selected every tick undoes any slot change made elsewhere on the next tick.
        mc.player.getInventory().selected = slot;
        // Глотаем выбор слота хотбара (выброс и смену руки — preTick).
        for (KeyMapping k : o.keyHotbarSlots) while (k.consumeClick()) {}

        // With a screen open or the window unfocused both axes report 0, so held keys don't keep
        // driving the turret behind a menu.
        boolean play = mc.screen == null && mc.isWindowActive();
        int fwd = play ? (o.keyUp.isDown() ? 1 : 0) - (o.keyDown.isDown() ? 1 : 0) : 0;   // -1/0/+1
        int strafe = play ? (o.keyRight.isDown() ? 1 : 0) - (o.keyLeft.isDown() ? 1 : 0) : 0;
        int btns = 0;
        // Each axis is shifted by +1 into 0..2 and packed into two bits, above the two bits of
        // btns; for example fwd = 1, strafe = -1 gives 0 | (2 << 2) | (0 << 4) = 8.
        int packed = btns | ((fwd + 1) << 2) | ((strafe + 1) << 4);
        // шлём при смене + раз в ~0,2 с как heartbeat
        if (packed != lastBtn || ++cd >= 4) {
            PacketDistributor.sendToServer(new Net.TurretInput((byte) btns, (byte) fwd, (byte) strafe));
            lastBtn = packed; cd = 0;
        }
    }

    /** Гасим атаку, использование и выбор блока, пока сидим в установке. */
    @SubscribeEvent
    public static void interact(InputEvent.InteractionKeyMappingTriggered e) {
        if (riding(Minecraft.getInstance()) != null && (e.isAttack() || e.isUseItem() || e.isPickBlock())) {
            // setSwingHand(false) also suppresses the arm swing that a cancelled attack would
            // otherwise play.
            e.setCanceled(true); e.setSwingHand(false);
        }
    }

    /** Колесо: в прицеле меняет кратность оптики; в любом случае событие гасим. */
    @SubscribeEvent
    public static void scroll(InputEvent.MouseScrollingEvent e) {
        if (riding(Minecraft.getInstance()) == null) return;
        if (sight && e.getScrollDeltaY() != 0)
            zoomIdx = net.minecraft.util.Mth.clamp(zoomIdx + (e.getScrollDeltaY() > 0 ? 1 : -1), 0, ZOOMS.length - 1);
        // Cancelled even outside sight mode, so scrolling never reaches the hotbar.
        e.setCanceled(true);
    }

    /** Прицельный взгляд: сужаем поле зрения. */
    @SubscribeEvent
    public static void fov(ComputeFovModifierEvent e) {
        // Dividing the modifier narrows the view; at 4x the modifier is quartered.
        if (riding(Minecraft.getInstance()) != null && sight) e.setNewFovModifier(e.getNewFovModifier() / ZOOMS[zoomIdx]);
    }

    /** Не рисуем руку, пока сидим в установке. */
    @SubscribeEvent
    public static void hand(RenderHandEvent e) {
        if (riding(Minecraft.getInstance()) != null) e.setCanceled(true);
    }

    /** Скрываем хотбар, название выбранного предмета и ванильный прицел. */
    @SubscribeEvent
    public static void layer(RenderGuiLayerEvent.Pre e) {
        if (riding(Minecraft.getInstance()) == null) return;
        var n = e.getName();
        // The crosshair is hidden because hud draws its own.
        if (n.equals(VanillaGuiLayers.HOTBAR) || n.equals(VanillaGuiLayers.SELECTED_ITEM_NAME)
                || n.equals(VanillaGuiLayers.CROSSHAIR)) e.setCanceled(true);
    }

    // --- целеуказание: ближайшая воздушная цель в узком конусе вдоль взгляда ---

    private static Entity pickTarget(Minecraft mc, double range, double coneDeg) {
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 eye = cam.getPosition(), look = new Vec3(cam.getLookVector());
        // coneDeg is compared directly with the angle from the look vector, so it is the largest
        // allowed offset; the smallest angle wins, not the shortest distance.
        Entity best = null; double bestAng = Math.toRadians(coneDeg);
        for (Entity en : mc.level.entitiesForRendering()) {
            // Skips the player and any other passenger of the same vehicle.
            if (en == mc.player || en.getVehicle() == mc.player.getVehicle()) continue;
            if (!en.getType().is(MissileEntity.AIR)) continue;
            Vec3 d = en.getBoundingBox().getCenter().subtract(eye);
            double dist = d.length();
            // Entities nearer than 3 blocks or beyond range are ignored.
            if (dist < 3 || dist > range) continue;
            // The dot product is clamped to [-1, 1] so rounding can't push acos to NaN.
            double ang = Math.acos(Math.max(-1, Math.min(1, d.scale(1 / dist).dot(look))));
            if (ang < bestAng) { bestAng = ang; best = en; }
        }
        return best;
    }

    private static void line(GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
        // Fills the bounding rectangle of both points, inclusive, so it only gives a line for
        // horizontal or vertical input.
        g.fill(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2) + 1, Math.max(y1, y2) + 1, c);
    }

    /**
     * Режим прицела: круглая оптика со шкалой в тысячных, меткой направления ствола,
     * упреждающей меткой и рамкой ближайшей воздушной цели, дальномером, скоростью
     * и высотой цели, боезапасом и прочностью установки.
     */
    private static void drawSight(GuiGraphics g, Minecraft mc, TurretEntity t, TSpec.Kind s, int w, int h) {
        int cx = w / 2, cy = h / 2;
        final int BLACK = 0xFF000000, LINE = 0xFFE8E8E8, DIM = 0xFFFFC857, GOOD = 0xFF7CFFB0,
                BAD = 0xFFFF5A5A;
        Font font = mc.font;

        // Пикселей на радиан с учётом кратности; шкала — в тысячных (мрад).
        float z = ZOOMS[zoomIdx];
        // Example: an fov option of 70 at 4x gives 17.5 degrees, with a floor of 3 degrees.
        double fov = Math.max(3, mc.options.fov().get() / z);
        // Half the height over the tangent of half the FOV: with h = 240 and 17.5 degrees, 120 /
        // tan(8.75°) ≈ 780 px per radian, so one mil is about 0.78 px.
        double pxPerRad = (h / 2.0) / Math.tan(Math.toRadians(fov) / 2);
        double mil = pxPerRad / 1000.0;   // тысячная — миллирадиан

        // Ближайшая воздушная цель в конусе взгляда (конус сужается с кратностью)
        Entity lock = pickTarget(mc, Math.max(400, s.range * 1.3), 6 / Math.sqrt(z));
        double lockDist = 0; Vec3 lockPt = null; Vec3 lockCenter = null; double slide = 0;
        if (lock != null) {
            Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
            Vec3 c = lock.getBoundingBox().getCenter();
            lockCenter = c;
            lockDist = c.distanceTo(eye);
            Vec3 vel = lock.getDeltaMovement();
            // Упреждение: сдвигаем цель по её скорости на оценочное время пролёта
            // снаряда (в тиках, делитель зависит от типа установки), не больше 25 тиков.
            slide = lockDist / (s == TSpec.Kind.LONG ? 3.0 : s == TSpec.Kind.SHORT ? 2.5 : 3.2);
            slide = Math.min(25, slide);
            lockPt = c.add(vel.scale(slide));
        }
        // True exactly when a target was picked.
        boolean inField = lockPt != null;

        // Затемнение вокруг круга оптики
        int ring = h / 2;
        g.fill(0, 0, cx - ring, h, BLACK); g.fill(cx + ring, 0, w, h, BLACK);
        g.fill(cx - ring, 0, cx + ring, 10, BLACK);
        g.fill(cx - ring, h - 10, cx + ring, h, BLACK);
        // Перекрестие с разрывом у центра и центральная точка
        int gap = 12;
        line(g, cx - ring + 10, cy, cx - gap, cy, LINE); line(g, cx + gap, cy, cx + ring - 10, cy, LINE);
        line(g, cx, cy - ring + 10, cx, cy - gap, LINE); line(g, cx, cy + gap, cx, cy + ring - 10, LINE);
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, DIM);
        // Деления каждые 5 тысячных, каждые 10 — длиннее, каждые 20 подписаны
        for (int m = 5; m * mil < ring - 14; m += 5) {
            int px = (int) Math.round(m * mil), major = m % 10 == 0 ? 1 : 0;
            int e = major != 0 ? 7 : 4;
            line(g, cx + px, cy - e, cx + px, cy + e, LINE);
            line(g, cx - px, cy - e, cx - px, cy + e, LINE);
            line(g, cx - e, cy + px, cx + e, cy + px, LINE);
            line(g, cx - e, cy - px, cx + e, cy - px, LINE);
            if (major != 0 && m % 20 == 0) {
                // Labels go only on the right and lower arms.
                g.drawString(font, Integer.toString(m), cx + px - 4, cy + 10, LINE, false);
                g.drawString(font, Integer.toString(m), cx + 10, cy + px - 4, LINE, false);
            }
        }
        // Метка направления ствола относительно взгляда
        float yawDelta = Mth.wrapDegrees(t.tyaw() - mc.player.getYRot());
        float elevDelta = t.elev() + mc.player.getXRot();
        // Offsets in degrees are converted to radians, scaled by pxPerRad and clamped 14 px inside
        // the ring, so a barrel far off-axis pins the marker to the edge.
        int sx = cx + (int) net.minecraft.util.Mth.clamp(-Math.toRadians(yawDelta) * pxPerRad, -ring + 14, ring - 14);
        int sy = cy + (int) net.minecraft.util.Mth.clamp(-Math.toRadians(elevDelta) * pxPerRad, -ring + 14, ring - 14);
        g.fill(sx - 4, sy - 4, sx + 5, sy - 3, DIM); g.fill(sx - 4, sy + 4, sx + 5, sy + 5, DIM);
        g.fill(sx - 4, sy - 4, sx - 3, sy + 5, DIM); g.fill(sx + 4, sy - 4, sx + 5, sy + 5, DIM);

        // Упреждаемая сечка — где цель встретит выпущенное сейчас
        if (inField) {
            // Null when the lead point is behind or less than 1 block ahead, and then no lead mark
            // is drawn.
            int[] lead = project(mc, lockPt, pxPerRad);
            if (lead != null) {
                int ix = cx + lead[0], iy = cy + lead[1];
                // Метку упреждения держим в пределах оптики
                ix = Mth.clamp(ix, cx - ring + 12, cx + ring - 12);
                iy = Mth.clamp(iy, 12, h - 12);
                int c = BAD;
                line(g, ix - 6, iy, ix - 2, iy, c); line(g, ix + 2, iy, ix + 6, iy, c);
                line(g, ix, iy - 6, ix, iy - 2, c); line(g, ix, iy + 2, ix, iy + 6, c);
                g.drawString(font, "упр.", ix + 8, iy - 4, c, false);
            }

            // Рамка вокруг текущего положения цели, только внутри оптики
            int[] tp = project(mc, lockCenter, pxPerRad);
            if (tp != null) {
                int ex = cx + tp[0], ey = cy + tp[1];
                // Unlike the lead mark, the box is hidden, not clamped, unless its centre is more
                // than 10 px inside the ring.
                if (Math.abs(ex - cx) < ring - 10 && Math.abs(ey - cy) < ring - 10) {
                    int c = GOOD;
                    g.fill(ex - 8, ey - 8, ex - 4, ey - 7, c); g.fill(ex + 4, ey - 8, ex + 9, ey - 7, c);
                    g.fill(ex - 8, ey + 7, ex - 4, ey + 8, c); g.fill(ex + 4, ey + 7, ex + 9, ey + 8, c);
                    g.fill(ex - 8, ey - 8, ex - 7, ey - 4, c); g.fill(ex + 8, ey - 8, ex + 9, ey - 4, c);
                    g.fill(ex - 8, ey + 4, ex - 7, ey + 8, c); g.fill(ex + 8, ey + 4, ex + 9, ey + 8, c);
                }
            }
        }

        // Дальность, скорость (км/ч) и высота цели
        String range = inField ? "ДАЛЬНОСТЬ  " + (int) lockDist + " м" : "ДАЛЬНОСТЬ  ---";
        String speedStr = "";
        if (inField) {
            // Delta movement is blocks per tick, so ×20 gives blocks per second and ×3.6 gives
            // km/h; for example 0.5 per tick shows 36. The height is the world Y of the box
            // centre.
            speedStr = "СКОРОСТЬ  " + (int) (lock.getDeltaMovement().length() * 20 * 3.6) + " км/ч"
                    + "   ВЫСОТА  " + (int) lockCenter.y;
        }
        int panX = cx + ring - 150, panY = cy + ring - 52;
        g.drawString(font, range, cx - ring + 14, cy + ring - 52, inField ? GOOD : LINE, false);
        if (!speedStr.isEmpty()) g.drawString(font, speedStr, cx - ring + 14, cy + ring - 40, GOOD, false);
        // Whole zooms print as integers ("x4"), others as floats ("x1.5").
        UiStyle.textFit(g, font, "x" + (z == (int) z ? Integer.toString((int) z) : Float.toString(z))
                + "  [колесо] кратность  [Y] выйти из прицела", cx - ring + 14, cy - ring + 14, 2 * ring - 28, LINE, false);

        // Боезапас — внизу визора, не выходя за его края
        String amm = "ПУШКА " + t.ammo() + (s.missiles > 0 ? "   РАКЕТЫ " + t.missiles() : "");
        // The x is clamped between the ring's left margin and the point where the text would pass
        // the right margin; the colour is red only when the gun and the missiles are both empty.
        g.drawString(font, amm, Math.max(cx - ring + 14, Math.min(panX - 20, cx + ring - 14 - font.width(amm))), panY + 28,
                t.ammo() <= 0 && t.missiles() <= 0 ? BAD : GOOD, false);
        // Прочность установки
        g.drawString(font, "прочность " + (int) t.hp() + "/" + (int) s.hp,
                cx - ring + 14, cy + ring - 28,
                t.hp() < s.hp * 0.3f ? BAD : LINE, false);
    }

    /** Проекция мировой точки в экранные px от центра (null — позади взгляда). */
    private static int[] project(Minecraft mc, Vec3 pt, double pxPerRad) {
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 rel = pt.subtract(cam.getPosition());
        Vec3 look = new Vec3(cam.getLookVector());
        Vec3 up = new Vec3(cam.getUpVector());
        Vec3 left = new Vec3(cam.getLeftVector());
        double fwd = rel.dot(look);
        // Points less than 1 block ahead, behind included, give null, which also avoids dividing
        // by a near-zero depth.
        if (fwd < 1) return null;
        // Lateral offsets divided by depth give the tangent of the angle; the negations make +x
        // right and +y down, so a point 10 blocks right and 100 ahead at 780 px per radian lands
        // 78 px right.
        double ax = -rel.dot(left) / fwd, ay = -rel.dot(up) / fwd;
        return new int[]{(int) Math.round(ax * pxPerRad), (int) Math.round(ay * pxPerRad)};
    }

    static void hud(GuiGraphics g, DeltaTracker tick) {
        Minecraft mc = Minecraft.getInstance();
        TurretEntity t = riding(mc);
        // Nothing is drawn when the GUI is hidden.
        if (t == null || mc.options.hideGui) return;

        int w = g.guiWidth(), h = g.guiHeight(), cx = w / 2, cy = h / 2;
        final int GOOD = 0xFF7CFFB0, BAD = 0xFFFF5A5A, DIM = 0xFFFFC857;
        TSpec.Kind s = t.unit().kind();

        if (sight) {                 // прицельный взгляд — своя отрисовка целиком
            drawSight(g, mc, t, s, w, h);
            return;
        }

        // Перекрестие в центре экрана
        g.fill(cx - 16, cy, cx - 5, cy + 1, GOOD); g.fill(cx + 5, cy, cx + 16, cy + 1, GOOD);
        g.fill(cx, cy - 16, cx + 1, cy - 5, GOOD); g.fill(cx, cy + 5, cx + 1, cy + 16, GOOD);
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, DIM);
        // Метка направления ствола: 6 px на градус отклонения, зажата в пределах экрана
        float yawDelta = Mth.wrapDegrees(t.tyaw() - mc.player.getYRot());
        float elevDelta = t.elev() + mc.player.getXRot();
        // Half-range is clamped to 20..120 px; at 6 px per degree the marker reaches the limit 20
        // degrees off-axis on large screens.
        int range = Math.max(20, Math.min(120, Math.min(w, h) / 2 - 12));
        int dx = cx + (int) Mth.clamp(-yawDelta * 6, -range, range);
        int dy = cy + (int) Mth.clamp(-elevDelta * 6, -range, range);
        g.fill(dx - 3, dy - 3, dx + 4, dy - 2, DIM); g.fill(dx - 3, dy + 3, dx + 4, dy + 4, DIM);
        g.fill(dx - 3, dy - 3, dx - 2, dy + 4, DIM); g.fill(dx + 3, dy - 3, dx + 4, dy + 4, DIM);

        Font font = mc.font;
        int y = h - 70;
        g.drawString(font, s.ru + " · прочность " + (int) t.hp() + "/" + (int) s.hp, 16, y,
                t.hp() < s.hp * 0.3f ? BAD : GOOD, false);
        if (s.hasGun()) {
            g.drawString(font, "ПУШКА  " + t.ammo(), 16, y + 12, t.ammo() > 0 ? GOOD : BAD, false);
        }
        // Missiles show current/capacity, and only for units that carry any; the gun line appears
        // only when hasGun holds.
        if (s.missiles > 0) {
            g.drawString(font, "РАКЕТЫ " + t.missiles() + "/" + s.missiles, 16, y + 24,
                    t.missiles() > 0 ? GOOD : BAD, false);
        }
        String help = "Огонь автоматический   [W/S] ехать  [A/D] поворот корпуса  [Y] прицел  [Shift] выйти";
        int hw = w - 360;
        // If at least 200 px remain after reserving 360, the hint uses that width at h - 64;
        // otherwise it uses nearly the full width, 30 px higher.
        UiStyle.hint(g, font, help, cx, hw >= 200 ? h - 64 : h - 94, hw >= 200 ? hw : w - 16, 0xFF3F7A5B);
    }

}
