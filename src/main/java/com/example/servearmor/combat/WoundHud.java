/*
 * Client HUD that draws wound state received from WoundNet after the game GUI each frame: status
 * icons beside the hotbar, a progress ring around the crosshair during treatment, then either the
 * downed overlay or a target hint, and a list of wound pings. Remaining pain and downed seconds
 * are counted down locally from WoundNet.stamp in wall-clock milliseconds, so the display keeps
 * moving between syncs. WoundNet and MedClient state is reset on logout so nothing carries over to
 * the next server.
 */
package com.example.servearmor.combat;

import com.example.servearms.UiStyle;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Client-side wound HUD: status icons near the hotbar, the treatment progress
 *  circle, target hints, the downed overlay and wound pings. All data arrives
 *  via {@link WoundNet}. */
@EventBusSubscriber(modid = "servearmor", value = Dist.CLIENT)
public final class WoundHud {
    private WoundHud() {}

    /**
     * Resolves servearmor:textures/gui/<n>.png; the three icon locations below are built once when
     * the class loads.
     */
    private static ResourceLocation icon(String n) {
        return ResourceLocation.fromNamespaceAndPath("servearmor", "textures/gui/" + n + ".png");
    }
    private static final ResourceLocation I_BLOOD = icon("med_blood");
    private static final ResourceLocation I_BONE = icon("med_bone");
    private static final ResourceLocation I_PAIN = icon("med_pain");

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        WoundNet.reset();
        MedClient.reset();
    }

    /** Draws the wound HUD while no screen is open. */
    @SubscribeEvent
    public static void render(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn before the local player exists, while the GUI is hidden or while any
        // screen is open.
        if (mc.player == null || mc.options.hideGui || mc.screen != null) return;
        GuiGraphics g = e.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        icons(mc, g, w, h);
        circle(mc, g, w, h);
        // Flag bit 8 chooses the downed overlay over the target hint; the two are never drawn
        // together.
        if ((WoundNet.flags & 8) != 0) downed(mc, g, w, h);
        else targetHint(mc, g, w, h);
        pings(mc, g, w);
        MedClient.renderHint(mc, g, w, h);
    }

    /** Bleeding / fracture / pain icons sit just left of the hotbar (which
     *  occupies 182px centered). */
    private static void icons(Minecraft mc, GuiGraphics g, int w, int h) {
        int f = WoundNet.flags;
        // Pain is the synced value minus the whole seconds since the stamp, floored at 0; e.g.
        // pain 5 synced 2.4 s ago shows as 3.
        int pain = Math.max(0, WoundNet.pain
                - (int)((System.currentTimeMillis() - WoundNet.stamp) / 1000L));
        // Bits 1 and 2 mean bleeding, with bit 2 making it blink; bit 4 is fracture, and bit 16 or
        // remaining pain shows the pain icon.
        boolean bleed = (f & 3) != 0, fracture = (f & 4) != 0, shock = pain > 0 || (f & 16) != 0;
        if (!bleed && !fracture && !shock) return;
        // Starts 13 px left of the hotbar's left edge (91 is half of 182); each icon steps 11 px
        // further left, a 9 px icon plus a 2 px gap.
        int x = w / 2 - 91 - 13, y = h - 39; // left of the hotbar
        // Heavy bleeding blinks; its slot stays reserved while hidden.
        boolean blood = bleed && ((f & 2) == 0 || (System.currentTimeMillis() / 300) % 2 == 0);
        // Icons are 9×9 textures.
        if (blood) { g.blit(I_BLOOD, x, y, 0, 0, 9, 9, 9, 9); x -= 11; } else if (bleed) x -= 11;
        if (fracture) { g.blit(I_BONE, x, y, 0, 0, 9, 9, 9, 9); x -= 11; }
        if (shock) g.blit(I_PAIN, x, y, 0, 0, 9, 9, 9, 9);
    }

    /** Treatment progress: 36 dots around the crosshair, with the treatment name,
     *  its target and the seconds left below. */
    private static void circle(Minecraft mc, GuiGraphics g, int w, int h) {
        int rem = WoundNet.remaining(), total = WoundNet.totalTicks();
        if (rem <= 0 || total <= 0) return;
        int cx = w / 2, cy = h / 2, seg = 36;
        // frac is the elapsed share; with 60 of 200 ticks left it is 0.7, so dots 0..25 are green
        // since 25/36 ≈ 0.694 ≤ 0.7 while 26/36 ≈ 0.722 is not.
        float frac = 1f - rem / (float) total;
        for (int i = 0; i < seg; i++) {
            // Starting at −π/2 puts dot 0 straight above the crosshair, and with screen Y growing
            // downward the dots run clockwise at a 12 px radius.
            double a = -Math.PI / 2 + (2 * Math.PI * i / seg);
            int px = cx + (int) Math.round(Math.cos(a) * 12);
            int py = cy + (int) Math.round(Math.sin(a) * 12);
            // Dots up to the elapsed fraction are drawn green.
            boolean filled = i / (float) seg <= frac;
            g.fill(px - 1, py - 1, px + 1, py + 1, filled ? 0xFF4CD754 : 0x80000000);
        }
        // The target is appended only when it is non-empty and not the self label.
        String label = WoundNet.treatment + (WoundNet.target.isEmpty() || WoundNet.target.equals("Себе")
                ? "" : " → " + WoundNet.target);
        g.drawCenteredString(mc.font, label, cx, cy + 18, 0xFFFFFFFF);
        // rem is in ticks and shown as seconds at 20 per second with one decimal; Locale.ROOT
        // keeps the decimal point fixed.
        g.drawCenteredString(mc.font, String.format(Locale.ROOT, "%.1f с", rem / 20.0), cx, cy + 29, 0xFFAAAAAA);
    }

    /** Shows what right-clicking the aimed player will do, unless a treatment is running. */
    private static void targetHint(Minecraft mc, GuiGraphics g, int w, int h) {
        // Hidden while a treatment runs, so it never overlaps the ring labels.
        if (WoundNet.remaining() > 0) return;
        Player t = MedClient.aimed(mc);
        int cx = w / 2, cy = h / 2;
        // The dragging hint is shown even when no player is aimed at.
        if (MedClient.dragging(mc)) {
            g.drawCenteredString(mc.font, "Вы тащите раненого · Shift+ПКМ — отпустить", cx, cy + 14, 0xFFFFFFFF);
            return;
        }
        if (t == null) return;
        int st = WoundNet.stateOf(t.getId());
        if (st == MedAssist.ST_DRAGGED || st == MedAssist.ST_DOWN) { // states in which the target can be picked up
            g.drawCenteredString(mc.font, "§aЗажми ПКМ — поднять " + t.getName().getString(), cx, cy + 14, 0xFFFFFFFF);
            g.drawCenteredString(mc.font, "Shift+ПКМ — жгут, шина, тащить", cx, cy + 25, 0xFFAAAAAA);
        } else if (mc.player.isShiftKeyDown()) {
            g.drawCenteredString(mc.font, "Shift+ПКМ — помочь " + t.getName().getString(), cx, cy + 14, 0xFFAAAAAA);
        }
    }

    private static void downed(Minecraft mc, GuiGraphics g, int w, int h) {
        long now = System.currentTimeMillis();
        int remaining = Math.max(0, WoundNet.down - (int)((now - WoundNet.stamp) / 1000));
        g.fill(0, 0, w, h, 0x30600000); // translucent dark red veil
        g.pose().pushPose();
        // The title is drawn at double scale 48 px above the center; pushing and popping the pose
        // keeps the scaling from reaching the later text.
        g.pose().translate(w / 2, h / 2 - 48, 0);
        g.pose().scale(2f, 2f, 1f);
        g.drawCenteredString(mc.font, "ВЫ РАНЕНЫ — " + remaining + " с", 0, 0, 0xFFDF3427);
        g.pose().popPose();
        int y = h / 2 - 28;
        g.drawCenteredString(mc.font, "Ждите союзника — он поднимет вас аптечкой", w / 2, y, 0xFFFFFFFF);
        y = h / 2 + 42;
        g.drawCenteredString(mc.font, "[1] позвать на помощь", w / 2, y, 0xFFFFFA5E);
        y += 12;
        // The adrenaline line appears only while the player carries one and pushes the lines below
        // down 12 px; a running own action switches its text to cancel.
        if (MedSupply.count(mc.player, MedItem.Kind.ADRENALINE) > 0) {
            boolean active = WoundNet.remaining() > 0;
            g.drawCenteredString(mc.font, active ? "[2] отменить укол" : "[2] уколоть себе адреналин", w / 2, y, 0xFF4CD754);
            y += 12;
        }
        g.drawCenteredString(mc.font, "Удерживай [X] — сдаться (возрождение)", w / 2, y, 0xFFAAAAAA);
        float surrender = MedClient.surrenderProgress();
        // The surrender bar is drawn only while progress is above 0, clamped to 0..1.
        if (surrender > 0f) {
            int barW = 120;
            UiStyle.progress(g, w / 2 - barW / 2, y + 11, barW, 3, Mth.clamp(surrender, 0f, 1f), 0xFFDF3427);
        }
        // Shown when the main hand holds a gun that is not a pistol.
        if (MedSupply.isGun(mc.player.getMainHandItem())
                && !MedSupply.isPistol(mc.player.getMainHandItem()))
            g.drawCenteredString(mc.font, "Лёжа можно стрелять только из пистолета",
                    w / 2, y + 22, 0xFFAAAAAA);
    }

    /** Lists up to three active wound pings with distance, a coarse compass arrow
     *  and the seconds left; expired pings are dropped. */
    private static void pings(Minecraft mc, GuiGraphics g, int w) {
        long now = System.currentTimeMillis();
        // Each ping is an Object[] with the name at 0, X and Z at 1 and 3 and the expiry time at
        // 4; expired pings are removed before drawing, so the list shrinks even past the three
        // shown.
        WoundNet.PINGS.removeIf(p -> (long) p[4] < now);
        int y = 28, shown = 0;
        for (Object[] p : WoundNet.PINGS) {
            if (shown++ >= 3) break;
            double dx = (double) p[1] - mc.player.getX(), dz = (double) p[3] - mc.player.getZ();
            int dist = (int) Math.sqrt(dx * dx + dz * dz);
            // The bearing is atan2(−dx, dz), which follows the game's yaw convention, minus the
            // player's yaw; wrapped and rounded to 45° steps it picks one of eight arrows, e.g. a
            // ping straight ahead gives 0° and ↑, one directly to the right gives 90° and →.
            double ang = Math.toDegrees(Math.atan2(-dx, dz)) - mc.player.getYRot();
            String[] arrows = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};
            String arrow = arrows[Math.floorMod(Math.round(Mth.wrapDegrees(ang) / 45.0), 8)];
            int left = (int)((((long) p[4]) - now) / 1000);
            g.drawCenteredString(mc.font, "§c✚ §f" + p[0] + " ранен — " + dist + " м " + arrow
                    + " §7(" + left + " с)", w / 2, y, 0xFFFFFFFF);
            y += 11;
        }
    }
}
