/*
 * Client-side handling for held guns. A client tick handler turns attack, use and key presses into
 * packets to the server, and it smooths the shared aimProgress value locally. The GUI layers draw
 * the scope, the hip crosshair, the ammo panel and the hit marker by reading aimProgress and
 * ClientAnim state. Game-bus handlers cancel vanilla attack, use and the crosshair while a gun is
 * held, and they narrow the FOV by the same zoom factor the overlays use. Mod-bus handlers
 * register the key mappings, the gun item extension, the menu screen, the entity and block-entity
 * renderers, the GUI layers and the extra models. The static fields are written in the tick
 * handler and read by the render methods.
 */
package com.example.servearms;

import com.example.servearms.ballistic.BalReg;
import com.example.servearms.ballistic.client.BallisticRenderer;
import com.example.servearms.ballistic.client.LauncherBER;
import com.example.servearms.proj.client.ProjRenderer;
import com.example.servearty.ArtyReg;
import com.example.servearty.client.ArtyBER;
import com.example.servearty.client.ArtyShellRenderer;
import com.example.servecruise.CruiseReg;
import com.example.servecruise.client.CruiseRenderer;
import com.example.servecruise.client.SiloBER;
import com.example.servedrone.DroneReg;
import com.example.servedrone.client.DroneRenderer;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Static-only holder: the private constructor keeps it from being instantiated, and the nested
 * GameBus and ModBus classes are found through their annotations.
 */
public final class ClientSetup {

    /**
     * All four mappings share one category, are registered in ModBus.keys, and are drained with
     * consumeClick every client tick.
     */
    static final KeyMapping RELOAD = new KeyMapping("key.servearms.reload", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R, "key.categories.servearms");
    static final KeyMapping MODE = new KeyMapping("key.servearms.mode", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_B, "key.categories.servearms");
    static final KeyMapping INSPECT = new KeyMapping("key.servearms.inspect", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Z, "key.categories.servearms");
    /** G — открыть меню обвесов. */
    static final KeyMapping ATTACH = new KeyMapping("key.servearms.attach", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G, "key.categories.servearms");

    /**
     * Fire key state from the previous tick; it gives press-edge detection, so non-automatic fire
     * sends one packet per press.
     */
    private static boolean firedLast;
    /**
     * Last aim state sent to the server, so an Aim packet goes out only when the state changes.
     */
    private static boolean aimSent;
    /**
     * Sight-raise progress from 0 to 1, clamped in tick; the scope draws from 0.85, the hip
     * crosshair fades out by 0.3, and FOV narrowing scales with it.
     */
    static float aimProgress;

    private ClientSetup() {}

    /**
     * Only the main hand counts; returns null with no player or when the item is not a GunItem.
     */
    static GunItem heldGun(Minecraft mc) {
        return mc.player != null && mc.player.getMainHandItem().getItem() instanceof GunItem g ? g : null;
    }

    /** Кратность увеличения при прицеливании. */
    static float zoomOf(Minecraft mc) {
        // With no gun held the factor is 1, so callers that divide by 1+(zoom-1)*progress leave
        // the FOV unchanged.
        GunItem held = heldGun(mc);
        if (held == null) return 1f;
        float z = Stats.of(held.gun, GunItem.data(mc.player.getMainHandItem())).zoom();
        // MANPADS always gets 1.8 whatever the stats say; manpadsHud projects targets with the
        // same 1.8 so its corner box lines up.
        if (held.gun.arch().cls() == Roster.Cls.MANPADS) return 1.8f;  // зенитный поиск, не ADS
        // Stats zoom of 1 or less still gives 1.15, so aiming always narrows the view slightly;
        // z=1 gives 1.15, z=4 stays 4.
        return z <= 1f ? 1.15f : z;
    }

    // ————— прицельные огни —————

    /** Текущая оптика оружия в руке (или null) — её моды прицела влияют на HUD. */
    static Roster.Att opticAtt(Minecraft mc) {
        if (heldGun(mc) == null) return null;
        // The optic id stored in the held gun's data is resolved through Roster.ATT_BY_ID.
        return Roster.ATT_BY_ID.get(GunItem.data(mc.player.getMainHandItem()).optic());
    }

    /** Тир оптики в руке: 0 — без прицела, иначе не меньше 1. */
    static int opticTier(Minecraft mc) {
        Roster.Att a = opticAtt(mc);
        // Any fitted optic counts as at least tier 1, even if its stored tier is 0; renderScope
        // repeats this same clamp.
        return a == null ? 0 : Math.max(1, a.tier());
    }

    /** Построчная заливка всего экрана вне круга радиуса r с центром (cx, cy). */
    private static void fillOutside(GuiGraphics g, int w, int h, int cx, int cy, int r, int argb) {
        // Row by row: rows at least r away vertically are filled across, and other rows leave the
        // chord [cx-dx, cx+dx) open, with dx = sqrt(r²-dy²); r=100, dy=60 gives dx=80; doubles
        // keep r*r from overflowing int.
        for (int y = 0; y < h; y++) {
            int dy = y - cy;
            if (Math.abs(dy) >= r) { g.fill(0, y, w, y + 1, argb); continue; }
            int dx = (int) Math.sqrt((double) r * r - (double) dy * dy);
            g.fill(0, y, cx - dx, y + 1, argb);
            g.fill(cx + dx, y, w, y + 1, argb);
        }
    }

    private static void mask(GuiGraphics g, int w, int h, int cx, int cy, int r, int rgb) {
        // Does nothing unless the scopeMask config is on; alpha is forced to 0x70 and the low 24
        // bits come from rgb, so passing 0xFF000000 gives translucent black.
        if (ArmsClientConfig.scopeMask()) fillOutside(g, w, h, cx, cy, r, 0x70000000 | (rgb & 0xFFFFFF));
    }

    /** Дальность до того, куда смотрим: ближайший по лучу блок/живая сущность (или -1,
     *  если ничего). */
    static double rangeTo(Minecraft mc) {
        // Casts a 400-block ray from the eye. A block hit, using collider shapes and ignoring
        // fluids, sets the first distance. Then every rendered living entity except the player is
        // tested with its box inflated by 0.1, and a nearer hit replaces it. Nothing within 400
        // blocks gives -1.
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return -1;
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(400));
        double best = -1;
        net.minecraft.world.phys.BlockHitResult block = mc.level.clip(new net.minecraft.world.level.ClipContext(
                eye, end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        if (block.getType() != net.minecraft.world.phys.HitResult.Type.MISS)
            best = block.getLocation().distanceTo(eye);
        for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering()) {
            if (e == p || !(e instanceof net.minecraft.world.entity.LivingEntity)) continue;
            java.util.Optional<Vec3> hit = e.getBoundingBox().inflate(0.1).clip(eye, end);
            if (hit.isPresent()) {
                double d = hit.get().distanceTo(eye);
                if (best < 0 || d < best) best = d;
            }
        }
        return best;
    }

    /** Подпись дальности цели, отцентрованная по cx. */
    private static void drawRange(GuiGraphics g, Minecraft mc, int cx, int y, int col) {
        double d = rangeTo(mc);
        // A negative range shows the dash label; otherwise the distance is rounded to whole
        // blocks.
        String s = d < 0 ? "-- м" : Math.round(d) + " м";
        g.drawCenteredString(mc.font, s, cx, y, col);
    }

    /** Псевдо-тепловизор: тёмное поле со сканлайнами, видимые живые цели ближе 120 блоков —
     *  яркими сигнатурами (не больше 24). */
    private static void thermal(GuiGraphics g, Minecraft mc, int w, int h, float zoom) {
        // тёмное поле и сканлайн через каждые 3 пикселя
        g.fill(0, 0, w, h, 0xB0101830);
        for (int y = 0; y < h; y += 3) g.fill(0, y, w, y + 1, 0x18000000);

        LocalPlayer p = mc.player;
        // The dark field and scanlines are already drawn, so without a level the view stays dark
        // with no signatures.
        if (mc.level == null) return;
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        // Screen basis: right is look crossed with world up, and up is right crossed with look;
        // project builds the same basis.
        Vec3 right = look.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = right.cross(look).normalize();
        // Tangent of half the vertical FOV after dividing the configured FOV by the same
        // 1+(zoom-1)*aimProgress factor used in fov(); FOV 70, zoom 4, full aim gives 17.5°, so
        // tanHalf≈0.154.
        double tanHalf = Math.tan(Math.toRadians(mc.options.fov().get())
                / (1.0 + (zoom - 1.0) * aimProgress) / 2.0);
        // The FOV is vertical, so horizontal offsets are also divided by the width/height ratio.
        double aspect = (double) w / h;

        // живые цели ближе 120 блоков, от ближней к дальней
        List<net.minecraft.world.entity.LivingEntity> best = new ArrayList<>();
        for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof net.minecraft.world.entity.LivingEntity le) || le == p || !le.isAlive()) continue;
            if (le.distanceTo(p) < 120f) best.add(le);
        }
        // Nearest first, so the 24-signature cap keeps the closest targets.
        best.sort(Comparator.comparingDouble(le -> le.distanceToSqr(p)));
        int drawn = 0;
        for (net.minecraft.world.entity.LivingEntity le : best) {
            // The cap counts only drawn signatures; targets skipped as behind, off screen or
            // occluded do not use it up.
            if (drawn >= 24) break;
            Vec3 c = le.position().add(0, le.getBbHeight() * 0.5, 0);
            Vec3 rel = c.subtract(eye);
            double dist = rel.dot(look);
            // Targets less than one block deep along the view axis, including those behind, are
            // skipped, which also keeps the division away from zero.
            if (dist < 1) continue;
            // sx and sy are normalised screen coordinates, -1 to 1 at the edges.
            double sx = rel.dot(right) / (dist * tanHalf * aspect);
            double sy = rel.dot(up) / (dist * tanHalf);
            // A 10% margin past the edges keeps partly visible targets at the border.
            if (Math.abs(sx) > 1.1 || Math.abs(sy) > 1.1) continue;
            // The line from the eye to the target's mid-height is clipped against block colliders;
            // any block hit hides the signature.
            if (mc.level.clip(new net.minecraft.world.level.ClipContext(eye, c,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, p)).getType()
                    != net.minecraft.world.phys.HitResult.Type.MISS) continue;  // сквозь стену не греем
            drawn++;
            // Maps -1..1 to pixels, with y flipped because screen y grows downward; sx=0.5 at
            // w=400 gives px=300.
            int px = (int) (w / 2.0 + sx * (w / 2.0));
            int py = (int) (h / 2.0 - sy * (h / 2.0));
            // Pixel size of the entity from its world size over depth, with floors of 4 and 3 px;
            // height 1.8, dist 10, tanHalf 0.7, h=240 gives ph≈30. pw is used as a half-width.
            int ph = (int) Math.max(4, le.getBbHeight() / (dist * tanHalf) * (h / 2.0));
            int pw = (int) Math.max(3, le.getBbWidth() / (dist * tanHalf) * (h / 2.0));
            // тепловая сигнатура: тусклый контур, ядро, яркий центр
            g.fill(px - pw, py - ph / 2, px + pw, py + ph / 2, 0x55FF3010);
            g.fill(px - pw * 3 / 4, py - ph * 2 / 5, px + pw * 3 / 4, py + ph * 2 / 5, 0x99FF8A20);
            g.fill(px - pw / 2, py - ph / 3, px + pw / 2, py + ph / 3, 0xDDFFE680);
            // Players and Monster subclasses get an extra light cap above the signature.
            boolean threat = le instanceof net.minecraft.world.entity.player.Player
                    || le instanceof net.minecraft.world.entity.monster.Monster;
            if (threat) {  // «шапка» угрозы над игроком или монстром
                int cap = Math.max(2, pw * 2 / 3);
                g.fill(px - cap, py - ph / 2 - cap, px + cap, py - ph / 2 + 1, 0xEEFFF4B0);
            }
        }
    }
    /**
     * Order of checks: visibility and aim threshold, reload, MANPADS, then no optic. After that
     * the optic mods pick the red dot, thermal, plain scope or night vision, and a shared centre
     * dot and range label are drawn last.
     */
    static void renderScope(GuiGraphics g, net.minecraft.client.DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        GunItem held = heldGun(mc);
        // рисуем только почти полностью вскинутое оружие от первого лица
        if (mc.options.hideGui || held == null || aimProgress < 0.85f || !mc.options.getCameraType().isFirstPerson()) return;
        // во время перезарядки прицел не рисуем — кроме ПЗРК со своим экраном
        if (ClientAnim.reloadTick >= 0 && held.gun.arch().cls() != Roster.Cls.MANPADS) return;
        int W = g.guiWidth(), H = g.guiHeight();
        int cx = W / 2, cy = H / 2;
        Roster.Att opt = opticAtt(mc);
        int tier = opt == null ? 0 : Math.max(1, opt.tier());
        Roster.Cls cls = held.gun.arch().cls();
        // MANPADS is handled before the optic tier, so any optic on it is ignored.
        if (cls == Roster.Cls.MANPADS) { manpadsHud(g, mc, W, H, cx, cy); return; }

        // БЕЗ ПРИЦЕЛА: у LMG/снайперской/DMR — тонкое перекрестие со шкалой и дальностью,
        // у остальных — ничего
        if (tier == 0) {
            // No top arm is drawn; only left, right and bottom arms, plus a red centre pixel.
            boolean front = cls == Roster.Cls.LMG || cls == Roster.Cls.SNIPER || cls == Roster.Cls.DMR;
            if (front) {
                g.fill(cx - 12, cy, cx - 3, cy + 1, 0x99000000);
                g.fill(cx + 4, cy, cx + 12 + 1, cy + 1, 0x99000000);
                g.fill(cx, cy + 4, cx + 1, cy + 12 + 1, 0x99000000);
                // шкала под центром: штрихи книзу становятся шире
                for (int i = 1; i <= 3; i++)
                    g.fill(cx - 2 - i, cy + 14 + i * 7, cx + 3 + i, cy + 14 + i * 7 + 1, 0x77000000);
                g.fill(cx, cy, cx + 1, cy + 1, 0xFFFF3030);
                drawRange(g, mc, cx, cy + 56, 0xCCFFFFFF);
            }
            return;
        }
        // моды оптики: nv — ПНВ, thermal — тепловизор, zoom — кратность
        boolean nvOpt = opt.mods().containsKey("nv");
        boolean thermOpt = opt.mods().containsKey("thermal");
        float zoom = opt.mods().getOrDefault("zoom", 1.0).floatValue();
        // The red dot is only for tier 1 without nv or thermal; a tier-1 night-vision optic takes
        // the night-vision branch.
        if (tier == 1 && !nvOpt && !thermOpt) {
            // РЕДДОТ: точка в центре, чистое поле вокруг, лишь тихое кольцо
            ring(g, cx, cy, 14, 0x77FF3030);
            g.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xFFFF2020);
            g.fill(cx - 2, cy, cx + 3, cy + 1, 0x66FF2020);
            g.fill(cx, cy - 2, cx + 1, cy + 3, 0x66FF2020);
            return;
        }
        // радиус линзы; нити тянутся до края линзы при маске, иначе короче
        int R = H * 5 / 12;
        int arm = ArmsClientConfig.scopeMask() ? R : H / 8;
        if (thermOpt) {
            // ТЕПЛОВИЗОР: тепловая картинка, маска, светлые нити и подпись
            thermal(g, mc, W, H, zoom);
            // The thermal picture is drawn first and the mask after it, so the mask covers
            // signatures outside the lens.
            mask(g, W, H, cx, cy, R, 0xFF000000);
            if (ArmsClientConfig.scopeMask()) ring(g, cx, cy, R - 1, 0xFF303030);
            int tc = 0xCCE0E0E0;   // светлые нити
            // Each arm stops 10 px from the centre, leaving a gap around the dot.
            g.fill(cx - arm, cy, cx - 10, cy + 1, tc);
            g.fill(cx + 10, cy, cx + arm, cy + 1, tc);
            g.fill(cx, cy - arm, cx + 1, cy - 10, tc);
            g.fill(cx, cy + 10, cx + 1, cy + arm, tc);
            g.drawString(mc.font, "ТЕПЛОВИЗОР", cx - arm + 8, cy + arm - 16, 0xFFB0E0FF, false);
        } else if (!nvOpt) {
            mask(g, W, H, cx, cy, R, 0xFF000000);
            if (ArmsClientConfig.scopeMask()) ring(g, cx, cy, R - 1, 0xFF202020);
            // перекрестие с разрывом в центре
            int dark = 0xCC000000;
            g.fill(cx - arm, cy, cx - 10, cy + 1, dark);
            g.fill(cx + 10, cy, cx + arm, cy + 1, dark);
            g.fill(cx, cy - arm, cx + 1, cy - 10, dark);
            g.fill(cx, cy + 10, cx + 1, cy + arm, dark);
            // Scale marks run from 10+i*tick down and stop once past arm-6. With arm=100 and tick
            // 18, marks sit at 28, 46, 64 and 82; 100 breaks. Tier 3+ uses spacing 14 and reaches
            // the longer fifth mark at 80. With arm=30 no mark fits.
            int tick = tier >= 3 ? 14 : 18;       // мощная оптика — штрихи плотнее
            // Thick outer thirds on the left, right and bottom arms only.
            g.fill(cx - arm, cy - 1, cx - arm / 3, cy + 2, 0xFF000000);   // толстые внешние части нитей
            g.fill(cx + arm / 3, cy - 1, cx + arm, cy + 2, 0xFF000000);
            g.fill(cx - 1, cy + arm / 3, cx + 2, cy + arm, 0xFF000000);
            for (int i = 1; i <= 5; i++) {
                int yy = 10 + i * tick;          // дистанционная шкала вниз
                if (yy > arm - 6) break;
                int w = (i % 5 == 0) ? 10 : 5;   // каждый 5-й штрих — длиннее
                g.fill(cx - w, cy + yy, cx + w + 1, cy + yy + 1, 0xDD000000);
            }
        } else {
            // ПНВ: подсветка на весь экран, шумовое зерно, маска и нити
            g.fill(0, 0, W, H, 0x3020FF50);
            // Seeding with gameTime/2 keeps the same dot pattern for two ticks across all frames
            // in between; without a level an unseeded Random changes it every frame.
            Random rng = mc.level == null ? new Random()
                    : new Random(mc.level.getGameTime() / 2L);  // зерно меняется раз в два тика
            for (int i = 0; i < 160; i++) {
                int nx = rng.nextInt(W), ny = rng.nextInt(H);
                g.fill(nx, ny, nx + 1, ny + 1, 0x4460FF80);
            }
            mask(g, W, H, cx, cy, R, 0xFF000000);
            if (ArmsClientConfig.scopeMask()) ring(g, cx, cy, R - 1, 0xFF103018);
            int green = 0xCC40FF70;
            g.fill(cx - arm, cy, cx - 10, cy + 1, green);
            g.fill(cx + 10, cy, cx + arm, cy + 1, green);
            g.fill(cx, cy - arm, cx + 1, cy - 10, green);
            g.fill(cx, cy + 10, cx + 1, cy + arm, green);
        }
        // The centre dot is shared by every non-red-dot optic branch.
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xFFFF3030);
        // The range label sits just inside the arm end and takes the colour of the active mode.
        drawRange(g, mc, cx, cy + arm - 14, thermOpt ? 0xFFB0E0FF : nvOpt ? 0xFF80FFA0 : 0xFFFFFFFF);
    }

    /** Экранные координаты точки (null — за спиной). */
    static int[] project(Minecraft mc, Vec3 w, int W, int H, float zoom) {
        // Same projection as thermal; the result is not clamped, so off-screen points give pixel
        // coordinates outside 0..W or 0..H.
        LocalPlayer p = mc.player;
        Vec3 eye = p.getEyePosition(), look = p.getLookAngle();
        Vec3 right = look.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = right.cross(look).normalize();
        double th = Math.tan(Math.toRadians(mc.options.fov().get())
                / (1.0 + (zoom - 1.0) * aimProgress) / 2.0), aspect = (double) W / H;
        Vec3 rel = w.subtract(eye);
        double dist = rel.dot(look);
        // Points less than 0.5 blocks deep, including everything behind, give null.
        if (dist < 0.5) return null;
        double sx = rel.dot(right) / (dist * th * aspect);
        double sy = rel.dot(up) / (dist * th);
        return new int[]{(int) (W / 2.0 + sx * (W / 2.0)), (int) (H / 2.0 - sy * (H / 2.0))};
    }

    /** Интерфейс ПЗРК: поиск, сопровождение, захват, пуск. */
    private static void manpadsHud(GuiGraphics g, Minecraft mc, int W, int H, int cx, int cy) {
        // Inner ring radius ≈0.111 of the height (H=240 gives 26), inside the same 5/12-height
        // lens mask as the scopes.
        int R = (int) (H * 0.111);
        mask(g, W, H, cx, cy, H * 5 / 12, 0xFF000000);
        // Lock state is clamped to 0..6 so it always indexes LOCK_TEXT; 0 and 1 fall to the
        // default colour.
        int phase = Math.max(0, Math.min(6, ClientAnim.lockState));
        long tick = mc.level == null ? 0 : mc.level.getGameTime();
        // Blink has an 8-tick period, 4 on and 4 dimmed; the ready state below uses a 6-tick
        // period.
        boolean blink = tick / 4 % 2 == 0;
        int col = switch (phase) {
            default -> 0xAAFFFFFF;                                       // поиск — полупрозрачный белый
            case 2 -> 0xFFFFE066;                                        // цель обнаружена — жёлтый
            case 3 -> 0xFFFFA040;                                        // сопровождение — оранжевый
            case 4 -> blink ? 0xFFFF5A5A : 0x88FF5A5A;                   // захват потерян — красный мигает
            case 5 -> tick / 3 % 2 == 0 ? 0xFFFF3030 : 0xFFFF9090;       // готов к пуску — мигает
            case 6 -> 0xFF80FFA0;                                        // пуск — зелёный
        };
        // скобы прицела
        ring(g, cx, cy, R, col);
        // Four radial marks crossing the ring on the right, left, down and up, each running from
        // R-5 to R+5 along its axis.
        for (int i = 0; i < 4; i++) {
            int dx = i == 0 ? 1 : i == 1 ? -1 : 0, dy = i == 2 ? 1 : i == 3 ? -1 : 0;
            g.fill(cx + dx * (R - 5), cy + dy * (R - 5), cx + dx * (R + 5) + 1, cy + dy * (R + 5) + 1, col);
        }
        g.fill(cx - 1, cy, cx + 2, cy + 1, col);
        g.fill(cx, cy - 1, cx + 1, cy + 2, col);
        // Any reloadPhase above 0 replaces the lock text, and it is capped at 3 to stay inside
        // RELOAD_TEXT.
        String msg = ClientAnim.reloadPhase > 0
                ? RELOAD_TEXT[Math.min(3, ClientAnim.reloadPhase)]
                : LOCK_TEXT[phase];
        g.drawCenteredString(mc.font, msg, cx, cy + H / 3,
                ClientAnim.reloadPhase > 0 ? 0xFFFFC857 : col);
        // полоса прогресса под надписью: при обнаружении — короткая, при сопровождении растёт по кругу
        if (phase == 2 || phase == 3) {
            int bw = 90;
            // Detection shows a fixed 6 px. Tracking grows 20+(tick%36)*2, so 20..90 px, and
            // restarts every 36 ticks.
            int fill = phase == 2 ? 6 : Math.min(bw, 20 + (int) (tick % 36 * 2));
            g.fill(cx - bw / 2 - 1, cy + H / 3 + 12, cx + bw / 2 + 1, cy + H / 3 + 17, 0x99000000);
            g.fill(cx - bw / 2, cy + H / 3 + 13, cx - bw / 2 + fill, cy + H / 3 + 16, col);
        }
        // уголки рамки и дальность вокруг цели захвата
        if (phase > 0 && phase != 4 && ClientAnim.lockTarget >= 0 && mc.level != null) {
            net.minecraft.world.entity.Entity tgt = mc.level.getEntity(ClientAnim.lockTarget);
            if (tgt != null) {
                int[] sc = project(mc, tgt.getBoundingBox().getCenter(), W, H, 1.8f);
                if (sc != null) {
                    // The corners outline a 28 px box around the projected centre; each corner has
                    // two 6 px legs, and the rounded distance is printed to the right.
                    int half = 14;
                    g.fill(sc[0] - half, sc[1] - half, sc[0] - half + 6, sc[1] - half + 1, col);
                    g.fill(sc[0] - half, sc[1] - half, sc[0] - half + 1, sc[1] - half + 6, col);
                    g.fill(sc[0] + half - 5, sc[1] - half, sc[0] + half + 1, sc[1] - half + 1, col);
                    g.fill(sc[0] + half, sc[1] - half, sc[0] + half + 1, sc[1] - half + 6, col);
                    g.fill(sc[0] - half, sc[1] + half, sc[0] - half + 6, sc[1] + half + 1, col);
                    g.fill(sc[0] - half, sc[1] + half - 5, sc[0] - half + 1, sc[1] + half + 1, col);
                    g.fill(sc[0] + half - 5, sc[1] + half, sc[0] + half + 1, sc[1] + half + 1, col);
                    g.fill(sc[0] + half, sc[1] + half - 5, sc[0] + half + 1, sc[1] + half + 1, col);
                    g.drawString(mc.font, Math.round(tgt.distanceTo(mc.player)) + " м",
                            sc[0] + half + 4, sc[1] - 4, col, false);
                }
            }
        }
    }

    /**
     * Indexed by the clamped lock phase 0..6; index 0 is empty, so the idle state shows no text.
     */
    private static final String[] LOCK_TEXT = {
            "", "ПОИСК: наведите на самолёт/вертолёт", "ЦЕЛЬ ОБНАРУЖЕНА",
            "СОПРОВОЖДЕНИЕ... ", "ЗАХВАТ ПОТЕРЯН", "ГОТОВ К ПУСКУ — ОГОНЬ", "ПУСК"};
    /**
     * Indexed by reloadPhase 1..3; index 0 is never read because phase 0 shows lock text instead.
     */
    private static final String[] RELOAD_TEXT = {"", "ПЕРЕЗАРЯДКА: начало",
            "ПЕРЕЗАРЯДКА: процесс", "ПЕРЕЗАРЯДКА: завершение"};

    /** Тонкое кольцо r в 1 пиксель толщиной. */
    private static void ring(GuiGraphics g, int cx, int cy, int r, int col) {
        // At least 90 points, or about 1.2 per pixel of circumference so the ring has no gaps;
        // r=100 gives 754 points.
        int steps = Math.max(90, (int) Math.ceil(2 * Math.PI * r * 1.2));
        for (int i = 0; i < steps; i++) {
            double a = 2 * Math.PI * i / steps;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            g.fill(x, y, x + 1, y + 1, col);
        }
    }

    /** Перекрестие от бедра: расходится при ходьбе, отдаче и спринте, гаснет при прицеливании. */
    static void renderCross(GuiGraphics g, net.minecraft.client.DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        if (heldGun(mc) == null || mc.options.hideGui || !mc.options.getCameraType().isFirstPerson()) return;
        // Above 0.3 aim progress the hip crosshair is gone; renderScope takes over from 0.85.
        if (aimProgress > 0.3f) return;  // дальше рисует прицел
        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;
        // Spread in pixels is 3 + 7·walkAmp + 6·kick (kick capped at 1.5) + 4 when sprinting;
        // walkAmp 0.5, kick 1 and sprinting give 3+round(13.5)=17.
        int gap = 3 + Math.round(7f * ClientAnim.walkAmp + 6f * Math.min(1.5f, ClientAnim.kick)
                + (mc.player.isSprinting() ? 4 : 0));
        // Alpha falls linearly from 255 at rest to 0 at 0.3 aim; 0.15 gives 127. The shadow alpha
        // is capped at 160.
        int len = 4, a = (int) (255 * (1f - aimProgress / 0.3f));
        int c = a << 24 | 0xFFFFFF;
        int shadow = Math.min(a, 160) << 24;
        for (int[] d : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            // Left and up arms are shifted back by len, so every arm starts gap px from the
            // centre.
            int x = cx + d[0] * gap + (d[0] < 0 ? -len : 0);
            int y = cy + d[1] * gap + (d[1] < 0 ? -len : 0);
            int w = d[0] != 0 ? len : 1, h = d[1] != 0 ? len : 1;
            g.fill(x - 1, y - 1, x + w + 1, y + h + 1, shadow);   // чёрная кайма в любом фоне
            g.fill(x, y, x + w, y + h, c);
        }
        g.fill(cx, cy, cx + 1, cy + 1, c);  // точка точно в центре, поверх
    }

    /** Счётчик патронов, название, режим огня, сошки, износ и запас в инвентаре. */
    static void renderAmmo(GuiGraphics g, net.minecraft.client.DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        GunItem held = heldGun(mc);
        if (held == null || mc.options.hideGui) return;
        GunData d = GunItem.data(mc.player.getMainHandItem());
        Stats.Eff eff = Stats.of(held.gun, d);

        // Sums matching ammo across the main inventory item list; the count is only displayed, and
        // the panel does not use it to limit anything.
        int total = 0;
        var ammoItem = Reg.ammoItem(held.gun.arch().ammo());
        for (ItemStack s : mc.player.getInventory().items)
            if (s.is(ammoItem)) total += s.getCount();

        int x = g.guiWidth() - 12, y = g.guiHeight() - 46;
        // если нижние строки панели заходят слишком близко к центру экрана — поднимаем панель
        Font f0 = mc.font;
        int w0 = Math.max(f0.width("износ 100%"), f0.width("в сумке: " + total));
        // If the wider bottom line would come within 124 px right of the screen centre, the panel
        // moves up 26 px.
        if (x - w0 < g.guiWidth() / 2 + 124) y -= 26;
        String amText = d.ammo() + " / " + eff.mag();
        // Red when empty, amber below a quarter of the magazine; with mag 30, 7 rounds (28<30) is
        // amber and 8 is white.
        int col = d.ammo() == 0 ? 0xFFFF5555 : d.ammo() * 4 < eff.mag() ? 0xFFFFC107 : 0xFFFFFFFF;
        Font f = mc.font;
        g.drawString(f, held.gun.name(), x - f.width(held.gun.name()), y - 12, 0xFFB0BEC5, true);
        // The count is drawn at double scale with its right edge at x, by drawing at -width after
        // translating to x.
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(2f, 2f, 1f);
        int amW = f.width(amText);
        g.drawString(f, amText, -amW, 0, col, true);
        g.pose().popPose();
        // Fire-mode text only for non-launcher automatics; index 0 is the full-auto mode that tick
        // fires every held tick.
        if (!held.gun.arch().cls().launcher() && held.gun.arch().auto()) {
            String[] modes = {"АВТО", "ОЧЕРЕДЬ", "ОДИН"};
            String ms = modes[ClientAnim.mode(held.gun)] + " [B]";
            g.drawString(f, ms, x - f.width(ms), y - 24, 0xFF80DEEA, true);
        }
        if (ClientAnim.bipod) {
            String bp = "СОШКИ";
            g.drawString(f, bp, x - f.width(bp), y - 36, 0xFFA5D6A7, true);
        }
        // Wear colour: below 50% grey, below 80% amber, otherwise red.
        float wear = Wear.of(held.gun, d);
        String wt = "износ " + Math.round(wear * 100) + "%";
        g.drawString(f, wt, x - f.width(wt), y + 30,
                wear < 0.5f ? 0xFF78909C : wear < 0.8f ? 0xFFFFC107 : 0xFFFF5555, true);
        String stock = "в сумке: " + total;
        g.drawString(f, stock, x - f.width(stock), y + 20, total == 0 ? 0xFFFF5555 : 0xFF90A4AE, true);
    }

    /** Хит-маркер — крест штрихов вокруг точки прицела на попадание. */
    static void renderHit(GuiGraphics g, net.minecraft.client.DeltaTracker dt) {
        if (ClientAnim.hitTicks <= 0 || Minecraft.getInstance().options.hideGui) return;
        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;
        // вид попадания задаёт цвет: 2 — красный и длиннее, 1 — оранжевый, иначе белый;
        // маркер гаснет вместе с hitTicks
        int kind = ClientAnim.hitKind;
        int col = kind == 2 ? 0xFFFF2222 : kind == 1 ? 0xFFFFA726 : 0xFFFFFFFF;
        // Alpha is 70 + 22 per remaining tick, capped at 255; 3 ticks give 136, and 9 or more give
        // 255.
        int a = Math.min(255, 70 + ClientAnim.hitTicks * 22);
        int c = a << 24 | col & 0xFFFFFF;
        int from = 4, to = kind == 2 ? 10 : 8;
        // Four diagonal strokes from 4 px out to 8, or 10 for kind 2, form an X around the centre.
        for (int i = from; i <= to; i++) {
            g.fill(cx + i, cy + i, cx + i + 1, cy + i + 1, c);
            g.fill(cx - i - 1, cy + i, cx - i, cy + i + 1, c);
            g.fill(cx + i, cy - i - 1, cx + i + 1, cy - i, c);
            g.fill(cx - i - 1, cy - i - 1, cx - i, cy - i, c);
        }
    }

    @EventBusSubscriber(modid = "servearms", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static final class GameBus {
        @SubscribeEvent
        public static void tick(ClientTickEvent.Post e) {
            Minecraft mc = Minecraft.getInstance();
            // With no player, aim is reset so the scope and FOV do not carry over into the next
            // session.
            if (mc.player == null) { aimProgress = 0; return; }
            GunItem held = heldGun(mc);
            // Input counts only with a gun held, no screen open, the window focused and the player
            // alive.
            boolean live = held != null && mc.screen == null && mc.isWindowActive() && mc.player.isAlive();

            // выстрел: на нажатие, а в автоматическом режиме — каждый тик удержания
            boolean fire = live && mc.options.keyAttack.isDown();
            // Sends on the press edge, or every held tick for an automatic gun in mode 0; the
            // packet flag is true only on the first tick of a press.
            if (fire && (!firedLast || (held.gun.arch().auto() && ClientAnim.mode(held.gun) == 0)))
                PacketDistributor.sendToServer(new Net.Fire(!firedLast));
            firedLast = fire;

            // прицеливание ПКМ — состояние на сервер, плавный прогресс локально
            boolean aim = live && mc.options.keyUse.isDown();
            if (aim != aimSent) {
                aimSent = aim;
                PacketDistributor.sendToServer(new Net.Aim(aim));
            }
            // Raise rate per tick is 1/(aimTime·20) with at least 2 ticks; aimTime 0.25 gives 0.2
            // per tick. Lowering is 1.3× faster. Without a gun the rate is 0.25, dropping from 1
            // to 0 in 4 ticks.
            float rate = held == null ? 0.25f
                    : 1f / Math.max(2f, Profile.of(held.gun).aimTime() * 20f);
            aimProgress = aim ? Math.min(1f, aimProgress + rate) : Math.max(0f, aimProgress - rate * 1.3f);

            while (RELOAD.consumeClick()) if (live) PacketDistributor.sendToServer(new Net.Reload());
            while (MODE.consumeClick()) if (live) PacketDistributor.sendToServer(new Net.Mode());
            while (INSPECT.consumeClick()) if (live) ClientAnim.inspect();
            while (ATTACH.consumeClick()) if (live) PacketDistributor.sendToServer(new Net.OpenAttach());

            // Recoil and the animation tick run every tick with a player, whether or not a gun is
            // held.
            ClientHooks.applyRecoil();
            ClientAnim.tick();
        }

        /** С оружием в руке атака и ПКМ не доходят до ваниллы; Shift+ПКМ открывает рефит. */
        @SubscribeEvent
        public static void interact(net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered e) {
            // Shift+use opens the refit screen only with no screen open. Any other attack, or use
            // without Shift, is cancelled without a swing, so vanilla never sees it; tick still
            // reads the keys directly.
            Minecraft mc = Minecraft.getInstance();
            if (heldGun(mc) == null) return;
            if (e.isUseItem() && mc.player.isShiftKeyDown() && mc.screen == null) {
                e.setCanceled(true);
                e.setSwingHand(false);
                mc.setScreen(new RefitScreen());
            } else if (e.isAttack() || (e.isUseItem() && !mc.player.isShiftKeyDown())) {
                e.setCanceled(true);
                e.setSwingHand(false);
            }
        }

        /** При прицеливании от первого лица сужаем FOV по кратности оружия. */
        @SubscribeEvent
        public static void fov(ComputeFovModifierEvent e) {
            Minecraft mc = Minecraft.getInstance();
            // Divides the FOV modifier by 1+(zoom-1)*aimProgress; zoom 4 at half aim divides by
            // 2.5.
            if (aimProgress <= 0f || heldGun(mc) == null || !mc.options.getCameraType().isFirstPerson()) return;
            float zoom = zoomOf(mc);
            e.setNewFovModifier(e.getNewFovModifier() / (1f + (zoom - 1f) * aimProgress));
        }

        /** С оружием в руке ванильное перекрестие скрываем — рисуем своё. */
        @SubscribeEvent
        public static void layer(net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre e) {
            Minecraft mc = Minecraft.getInstance();
            // Only the vanilla crosshair is cancelled; the scope and cross layers are registered
            // separately above it and still render.
            if (e.getName().equals(VanillaGuiLayers.CROSSHAIR) && heldGun(mc) != null)
                e.setCanceled(true);
        }
    }

    @EventBusSubscriber(modid = "servearms", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            e.register(RELOAD);
            e.register(ATTACH);
            e.register(MODE);
            e.register(INSPECT);
        }

        @SubscribeEvent
        public static void extensions(RegisterClientExtensionsEvent e) {
            // всем стволам — своя анимация руки и свой рендерер предмета
            var ml = Reg.GUNS.values().stream().map(h -> h.get()).toArray(net.minecraft.world.item.Item[]::new);
            e.registerItem(new net.neoforged.neoforge.client.extensions.common.IClientItemExtensions() {
                @Override
                public boolean applyForgeHandTransform(com.mojang.blaze3d.vertex.PoseStack poseStack,
                        net.minecraft.client.player.LocalPlayer player,
                        net.minecraft.world.entity.HumanoidArm arm,
                        ItemStack itemInHand, float partialTick, float equipProcess, float swingProcess) {
                    return ClientAnim.apply(poseStack, player, arm, itemInHand,
                            partialTick, equipProcess, swingProcess);
                }
                @Override
                public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    return GunRenderer.get();
                }
            }, ml);
        }

        @SubscribeEvent
        public static void screens(net.neoforged.neoforge.client.event.RegisterMenuScreensEvent e) {
            e.register(Reg.ATTACH_MENU.get(), (m, inv, title) -> new AttachScreen(m, inv, title));
        }

        @SubscribeEvent
        public static void renderers(net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers e) {
            e.registerEntityRenderer(Reg.ROCKET_ENTITY.get(), net.minecraft.client.renderer.entity.ThrownItemRenderer::new);
            // вариант 1 — длинная ЗУР, иначе короткая
            e.registerEntityRenderer(Reg.MISSILE.get(), ProjRenderer.of(m ->
                    m.variant() == 1 ? ProjRenderer.Model.SAM_LONG : ProjRenderer.Model.SAM_SHORT));
            // Flares use NoopRenderer, so their entity itself draws nothing.
            e.registerEntityRenderer(Reg.FLARE.get(), net.minecraft.client.renderer.entity.NoopRenderer::new);
            e.registerEntityRenderer(BalReg.MISSILE.get(), BallisticRenderer::new);
            e.registerBlockEntityRenderer(BalReg.LAUNCHER_BE.get(), LauncherBER::new);
            e.registerBlockEntityRenderer(ArtyReg.HOWITZER_BE.get(), ArtyBER::new);
            e.registerEntityRenderer(ArtyReg.SHELL.get(), ArtyShellRenderer::new);
            e.registerEntityRenderer(CruiseReg.MISSILE.get(), CruiseRenderer::new);
            e.registerBlockEntityRenderer(CruiseReg.SILO_BE.get(), SiloBER::new);
            e.registerEntityRenderer(DroneReg.DRONE.get(), DroneRenderer::new);
        }

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent e) {
            // Scope and hip cross sit above the vanilla crosshair layer, while ammo and hit marker
            // are above everything.
            e.registerAbove(VanillaGuiLayers.CROSSHAIR, ResourceLocation.fromNamespaceAndPath("servearms", "scope"), ClientSetup::renderScope);
            e.registerAbove(VanillaGuiLayers.CROSSHAIR, ResourceLocation.fromNamespaceAndPath("servearms", "cross"), ClientSetup::renderCross);
            e.registerAboveAll(ResourceLocation.fromNamespaceAndPath("servearms", "ammo"), ClientSetup::renderAmmo);
            e.registerAboveAll(ResourceLocation.fromNamespaceAndPath("servearms", "hitmarker"), ClientSetup::renderHit);
        }

        @SubscribeEvent
        public static void models(ModelEvent.RegisterAdditional e) {
            // Every model name of every shape id is registered as an additional model, so
            // GunRenderer can resolve it through loc(id, model).
            for (String id : Shapes.ids())
                for (String model : Shapes.of(id).models())
                    e.register(GunRenderer.loc(id, model));
        }
    }
}
