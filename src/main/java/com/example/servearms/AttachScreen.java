/*
 * Draws the attachment menu as a fixed-size canvas, scaled down around the window centre when the
 * window is too small, and maps mouse input back through the same scale. Each frame, renderBg
 * reads the gun from the live hotbar stack and draws a workbench grid holding either the layout's
 * box silhouette or an enlarged item icon. It links each usable attachment slot to its anchor with
 * a dotted line and colours the slots by the carried or hovered part. The left panel computes
 * stats for the current attachments. When a fitting part is held or hovered, it also computes
 * stats with that part swapped in and shows arrows for the differences.
 */
package com.example.servearms;

import com.example.servearms.client.workspace.WorkspaceContainerScreen;
import com.example.servearms.client.workspace.WorkspaceGraphics;
import com.example.serveradar.Theme;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** The attachment workspace UI. Each usable slot has a dotted line to its anchor point on the gun
  * silhouette; a carried or hovered part highlights the matching slot. The left panel shows live stats
  * with diffs. The whole canvas scales to fit the window. */
public class AttachScreen extends WorkspaceContainerScreen<AttachMenu> {
    /**
     * Labels in GunData.SLOTS order, indexed by attachment slot number 0–5.
     */
    private static final String[] LABEL =
            {"Прицел", "Дульное", "Магазин", "Рукоять", "Приклад", "ЛЦУ"};
    /**
     * Twelve-entry palettes: silhouette boxes pick a colour by their colour number modulo 12, and
     * the attachment drawing uses fixed entries such as 0, 1, 5, 6 and 8.
     */
    private static final int[] PAL_RU =
            {0xFF303236, 0xFF525860, 0xFF878E98, 0xFF28282A, 0xFF7C502A, 0xFFB22222,
             0xFF968260, 0xFF6EAAD2, 0xFF121214, 0xFFC0983E, 0xFFD72D2D, 0xFFEBEBEB};
    private static final int[] PAL_USA =
            {0xFF202226, 0xFF3A3E44, 0xFF70767E, 0xFF1E1E20, 0xFF26262A, 0xFF2854B0, 0xFFB09668,
             0xFF6EAAD2, 0xFF0E0E10, 0xFFC0983E, 0xFFD72D2D, 0xFFEBEBEB};
    private static final int[] PAL_EU =
            {0xFF343A34, 0xFF545E54, 0xFF8A948A, 0xFF3E4834, 0xFF545E3E, 0xFFE8C02C, 0xFF968C64,
             0xFF6EAAD2, 0xFF121412, 0xFFC0983E, 0xFFD72D2D, 0xFFEBEBEB};

    public AttachScreen(AttachMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Size the background to the workspace canvas and push titles offscreen.
        this.imageWidth = AttachMenu.W;
        this.imageHeight = AttachMenu.H;
        // A very large label Y puts the standard title and inventory label out of view.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    /** Live stack from the player's hotbar — never a cached slot copy. */
    private ItemStack gun() { return minecraft.player.getInventory().getItem(menu.sel); }

    /** Currently-carried or hovered inventory part, drives slot highlighting and the stat preview. */
    private PartItem candidate() {
        ItemStack c = menu.getCarried();
        if (c.getItem() instanceof PartItem p) return p;
        // The carried item takes precedence; hovering counts only over inventory slots (index ≥
        // 6), so parts already installed are never previewed against themselves.
        if (hoveredSlot != null && hoveredSlot.index >= 6 && hoveredSlot.getItem().getItem() instanceof PartItem p) return p;
        return null;
    }

    private static int[] pal(String tex) {
        // Any texture key other than the two named ones, including null, falls back to PAL_RU.
        return "usa".equals(tex) ? PAL_USA : "eu".equals(tex) ? PAL_EU : PAL_RU;
    }

    @Override protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = leftPos, y = topPos;
        AttachLayout L = menu.layout;
        ItemStack gun = gun();
        // A non-gun stack gives a null def, so no slot counts as usable, no lines are drawn and
        // the stats panel shows only its background.
        Roster.Gun def = gun.getItem() instanceof GunItem gi ? gi.gun : null;
        GunData d = GunItem.data(gun);
        PartItem cand = candidate();

        UiStyle.panel(g, x, y, imageWidth, imageHeight);
        g.fill(x, y, x + imageWidth, y + 2, Theme.ACCENT);

        // workbench area
        int wx = x + AttachLayout.WX;
        g.fill(wx, y + 6, x + imageWidth - 6, y + 150, 0x28FFFFFF);
        for (int gx = wx + 8; gx < x + imageWidth - 6; gx += 16) g.fill(gx, y + 6, gx + 1, y + 150, 0x0CFFFFFF);
        for (int gy = y + 14; gy < y + 150; gy += 16) g.fill(wx, gy, x + imageWidth - 6, gy + 1, 0x0CFFFFFF);
        // Without a shape, the item icon is drawn at 6×; its 16-pixel icon becomes 96 pixels, so
        // the offset of 48 centres it on canvas point (CX, CY).
        if (L.sh != null) drawSilhouette(g, x, y, L, d, cand);
        else if (!gun.isEmpty()) {
            g.pose().pushPose();
            g.pose().translate(x + AttachLayout.CX - 48, y + AttachLayout.CY - 48, 0);
            g.pose().scale(6, 6, 1);
            g.renderItem(gun, 0, 0);
            g.pose().popPose();
        }

        // lines from slots to their anchor points
        for (int i = 0; i < 6; i++) {
            // Only slots the archetype offers get a line to their anchor.
            boolean ok = def != null && def.arch().slots().contains(GunData.SLOTS[i]);
            if (!ok) continue;
            // Adding 8 starts the line at the centre of the 16-pixel slot.
            int sx = x + L.pos[i][0] + 8, sy = y + L.pos[i][1] + 8;
            int ax = x + L.anchor[i][0], ay = y + L.anchor[i][1];
            boolean hot = cand != null && cand.att.slot().equals(GunData.SLOTS[i]);
            line(g, sx, sy, ax, ay, hot ? 0xCC66FF99 : 0x40FFFFFF);
            g.fill(ax - 1, ay - 1, ax + 2, ay + 2, hot ? 0xFF66FF99 : 0x80FFD54F);
        }

        // slots
        long tick = minecraft.level == null ? 0 : minecraft.level.getGameTime();
        for (int i = 0; i < 6; i++) {
            int sx = x + L.pos[i][0], sy = y + L.pos[i][1];
            String slot = GunData.SLOTS[i];
            boolean ok = def != null && def.arch().slots().contains(slot);
            int frame = ok ? 0xFFFFD54F : 0xFF5A2A2A;
            int fill = ok ? 0xFF161C26 : 0xFF2A1414;
            // With a candidate, the slot of the matching kind turns green if it fits and red if
            // not, while every other slot is dimmed.
            if (cand != null) {
                if (cand.att.slot().equals(slot)) {
                    // Matching kind is not enough: fits also checks the archetype's slots and the
                    // optic tier limit, so a same-kind part can still show red.
                    boolean fits = AttachMenu.fits(def, slot, new ItemStack(cand));
                    boolean pulse = (tick / 6) % 2 == 0;
                    frame = fits ? (pulse ? 0xFF66FF99 : 0xFF2EAD5E) : 0xFFFF5555;
                    fill = fits ? 0xFF14301E : 0xFF381616;
                } else {
                    frame = 0xFF3A3F4A;
                }
            }
            g.fill(sx - 1, sy - 1, sx + 17, sy + 17, frame);
            g.fill(sx, sy, sx + 16, sy + 16, fill);
            g.drawCenteredString(font, LABEL[i], sx + 8, sy + 19, ok ? 0xFFB0BEC5 : 0xFF7A4A4A);
            if (!ok) g.drawCenteredString(font, "✕", sx + 8, sy + 4, 0xFFAA4444);
        }

        // stats panel
        drawStats(g, x, y, def, d, cand);

        // inventory label + slots (the Slot objects come from the player inventory, not our container)
        g.fill(x + AttachMenu.INV_X - 6, y + AttachMenu.INV_Y - 14, x + AttachMenu.INV_X + 9 * 18 + 6,
                y + AttachMenu.HOT_Y + 24, 0x40000000);
        UiStyle.ds(g, font, "Инвентарь", x + AttachMenu.INV_X, y + AttachMenu.INV_Y - 11, Theme.DIM, false);
        // Draws a background under every inventory and hotbar slot; slots holding a part get a
        // green-tinted frame so usable parts stand out.
        for (var s : menu.slots) {
            if (s.index < 6) continue;
            boolean part = s.getItem().getItem() instanceof PartItem;
            g.fill(x + s.x - 1, y + s.y - 1, x + s.x + 17, y + s.y + 17, part ? 0xFF3E5A44 : 0xFF2B3340);
            g.fill(x + s.x, y + s.y, x + s.x + 16, y + s.y + 16, 0xFF11161E);
        }
        // hotbar selection outline
        int hx = x + AttachMenu.INV_X + menu.sel * 18;
        g.fill(hx - 1, y + AttachMenu.HOT_Y - 1, hx + 17, y + AttachMenu.HOT_Y + 17, 0x55FFD54F);
    }

    private void drawSilhouette(GuiGraphics g, int x, int y, AttachLayout L, GunData d, PartItem cand) {
        Shapes.Shape sh = L.sh;
        int[] pal = pal(sh.tex());
        boolean magHot = cand != null && cand.att.slot().equals("mag");
        // shadows
        for (var b : sh.boxes()) rect(g, x, y, L, b.x0() + 0.6f, b.y0() - 0.6f, b.x1() + 0.6f, b.y1() - 0.6f, 0x50000000);
        for (var b : sh.boxes()) {
            // floorMod keeps negative colour numbers inside 0–11.
            int c = pal[Math.floorMod(b.c(), 12)];
            // Magazine boxes light up while a magazine part is the candidate.
            if (b.mag() && magHot) c = 0xFF66FF99;
            rect(g, x, y, L, b.x0(), b.y0(), b.x1(), b.y1(), c);
        }
        // optic
        float[] rail = sh.rail(), mz = sh.muzzle(), lz = sh.laser(), gr = sh.grip(), st = sh.stock();
        // Attachments are drawn from the stored ids; an id missing from ATT_BY_ID, including an
        // empty slot, draws nothing. Optics of tier 2 and up get the larger body, lower tiers the
        // small sight.
        Roster.Att o = Roster.ATT_BY_ID.get(d.optic());
        if (o != null) {
            if (o.tier() >= 2) {
                rect(g, x, y, L, rail[0] - 4, rail[1] + 0.8f, rail[0] + 4, rail[1] + 2.6f, pal[0]);
                rect(g, x, y, L, rail[0] + 3, rail[1] + 0.6f, rail[0] + 5, rail[1] + 2.8f, pal[8]);
                rect(g, x, y, L, rail[0] - 5, rail[1] + 0.9f, rail[0] - 4, rail[1] + 2.5f, pal[8]);
                rect(g, x, y, L, rail[0] + 5, rail[1] + 0.8f, rail[0] + 5.3f, rail[1] + 2.6f, 0xFF6EAAD2);
            } else {
                rect(g, x, y, L, rail[0] - 1.4f, rail[1], rail[0] + 1.4f, rail[1] + 0.7f, pal[8]);
                rect(g, x, y, L, rail[0] - 1.2f, rail[1] + 0.7f, rail[0] + 1.2f, rail[1] + 2.3f, pal[0]);
                rect(g, x, y, L, rail[0] + 1.0f, rail[1] + 0.9f, rail[0] + 1.3f, rail[1] + 2.1f, 0xFF6EAAD2);
            }
        }
        // muzzle
        Roster.Att m = Roster.ATT_BY_ID.get(d.muzzle());
        if (m != null) {
            // A muzzle part with the suppressed mod is drawn 4.5 units long instead of 2.2.
            float len = m.mods().containsKey("suppressed") ? 4.5f : 2.2f;
            rect(g, x, y, L, mz[0], mz[1] - 0.9f, mz[0] + len, mz[1] + 0.9f, pal[8]);
            rect(g, x, y, L, mz[0] + 1.0f, mz[1] - 1.0f, mz[0] + 1.3f, mz[1] + 1.0f, pal[1]);
        }
        // laser
        if (Roster.ATT_BY_ID.get(d.laser()) != null) {
            rect(g, x, y, L, lz[0] - 1.2f, lz[1] - 1.2f, lz[0] + 1.4f, lz[1] + 0.3f, pal[8]);
            // The laser beam is a translucent strip reaching 60 shape units to the right of the
            // mount.
            rect(g, x, y, L, lz[0] + 1.4f, lz[1] - 0.6f, lz[0] + 60, lz[1] - 0.45f, 0x66FF3030);
        }
        // grip
        if (Roster.ATT_BY_ID.get(d.grip()) != null)
            rect(g, x, y, L, gr[0] - 0.8f, gr[1] - 3.2f, gr[0] + 0.9f, gr[1], pal[6]);
        // stock
        if (Roster.ATT_BY_ID.get(d.stock()) != null)
            rect(g, x, y, L, st[0] - 1.6f, st[1] - 1.6f, st[0] + 0.6f, st[1] + 1.6f, pal[5]);
    }

    /**
     * Converts shape coordinates through L.mx and L.my, passing y1 for the top screen edge and y0
     * for the bottom. Any edge that collapses after rounding is widened to one pixel: if x0 and x1
     * both round to 140, the fill spans 140 to 141, so thin parts stay visible.
     */
    private static void rect(GuiGraphics g, int x, int y, AttachLayout L, float x0, float y0, float x1, float y1, int c) {
        int sx0 = x + Math.round(L.mx(x0)), sx1 = x + Math.round(L.mx(x1));
        int sy0 = y + Math.round(L.my(y1)), sy1 = y + Math.round(L.my(y0));
        if (sx1 <= sx0) sx1 = sx0 + 1;
        if (sy1 <= sy0) sy1 = sy0 + 1;
        g.fill(sx0, sy0, sx1, sy1, c);
    }

    private void drawStats(GuiGraphics g, int x, int y, Roster.Gun def, GunData d, PartItem cand) {
        int sx = x + 6, sy = y + 6, sw = 104 - 10, sh = 150 - 6;
        g.fill(sx, sy, sx + sw, sy + sh, 0x30FFFFFF);
        if (def == null) return;
        Stats.Eff e = Stats.of(def, d);
        Stats.Eff n = null;
        // The preview runs only for a fitting candidate; n is the stats with the candidate placed
        // in its slot, replacing whatever is installed there.
        if (cand != null && AttachMenu.fits(def, cand.att.slot(), new ItemStack(cand)))
            n = Stats.of(def, d.with(cand.att.slot(), cand.att.id()));
        int tx = x + 10, ty = y + 10, right = x + 104 - 8;
        String name = def.name();
        UiStyle.ds(g, font, font.plainSubstrByWidth(name, sw - 8), tx, ty, 0xFFFFD54F, false);
        ty += 13;
        // Damage, magazine and zoom are better when higher; reload, recoil and spread are passed
        // as better when lower.
        ty = row(g, tx, ty, right, "Урон", fmt(e.damage()), n == null ? null : delta(n.damage() - e.damage(), 1, true));
        ty = row(g, tx, ty, right, "Темп", Integer.toString(Math.round(e.rpm())), null);
        ty = row(g, tx, ty, right, "Магазин", Integer.toString(e.mag()), n == null ? null : delta(n.mag() - e.mag(), 0, true));
        // Reload is stored in ticks and shown in seconds: 50 ticks gives 2.5 with the unit suffix.
        ty = row(g, tx, ty, right, "Перезар.", fmt(e.reload() / 20f) + "с",
                n == null ? null : delta((n.reload() - e.reload()) / 20f, 1, false));
        ty = row(g, tx, ty, right, "Отдача", fmt(e.recoil()), n == null ? null : delta(n.recoil() - e.recoil(), 1, false));
        ty = row(g, tx, ty, right, "Разброс", fmt(e.spread()) + "°", n == null ? null : delta(n.spread() - e.spread(), 1, false));
        ty = row(g, tx, ty, right, "Дальность", Integer.toString(Math.round(e.range())), null);
        // The zoom row appears only when the current or previewed zoom exceeds 1.01.
        if (e.zoom() > 1.01f || (n != null && n.zoom() > 1.01f))
            ty = row(g, tx, ty, right, "Зум", "×" + fmt(e.zoom()), n == null ? null : delta(n.zoom() - e.zoom(), 1, true));
        if (e.suppressed() || (n != null && n.suppressed())) {
            UiStyle.ds(g, font, "Тихий выстрел", tx, ty, 0xFF80DEEA, false);
            ty += 10;
        }
        ty += 4;
        // A non-fitting candidate shows a red warning, no candidate shows a two-line hint, and a
        // fitting candidate shows neither.
        if (cand != null && n == null) UiStyle.ds(g, font, "Не подходит", tx, ty, 0xFFFF7777, false);
        else if (cand == null) {
            UiStyle.ds(g, font, "Возьмите обвес —", tx, ty, 0xFF78909C, false);
            UiStyle.ds(g, font, "подсветим слот", tx, ty + 10, 0xFF78909C, false);
        }
    }

    /**
     * dl is {colour, shown flag, up flag} from delta; the value is right-aligned to right and the
     * arrow sits at a fixed 44-pixel offset. The return value is the next row's y, 10 pixels
     * lower.
     */
    private int row(GuiGraphics g, int tx, int ty, int right, String label, String val, int[] dl) {
        UiStyle.ds(g, font, label, tx, ty, Theme.DIM, false);
        int vx = right - font.width(val);
        UiStyle.ds(g, font, val, vx, ty, 0xFFECEFF1, false);
        if (dl != null && dl[1] != 0) {
            String t = dl[2] == 1 ? "▲" : "▼";
            UiStyle.ds(g, font, t, tx + 44, ty, dl[0], false);
        }
        return ty + 10;
    }

    private static int[] delta(float diff, int digits, boolean higherBetter) {
        // Differences under eps count as no change: 0.5 for whole-number stats, so any integer
        // change shows, and 0.04 for one-decimal stats. A recoil change of −0.03 shows nothing;
        // −0.2 shows a down arrow, green because lower recoil is better.
        float eps = digits == 0 ? 0.5f : 0.04f;
        if (Math.abs(diff) < eps) return new int[]{0, 0, 0};
        boolean up = diff > 0;
        boolean good = up == higherBetter;
        return new int[]{good ? 0xFF66FF99 : 0xFFFF7777, 1, up ? 1 : 0};
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the system locale.
     */
    private static String fmt(float v) { return String.format(Locale.ROOT, "%.1f", v); }

    /** Dotted line between two points, one pixel every few steps. */
    private static void line(GuiGraphics g, int x1, int y1, int x2, int y2, int col) {
        // Places one dot every 3 pixels along the longer axis: a 30-pixel span gives 10 steps and
        // 11 dots. Math.max(1, steps) avoids division by zero when the points are under 3 pixels
        // apart.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 3;
        for (int i = 0; i <= steps; i++) {
            int px = x1 + (x2 - x1) * i / Math.max(1, steps);
            int py = y1 + (y2 - y1) * i / Math.max(1, steps);
            g.fill(px, py, px + 1, py + 1, col);
        }
    }

    // --- responsive scale: the whole canvas shrinks to fit the window ---
    private float fit() {
        // The scale never goes above 1 and keeps a 6-pixel margin; a window height of 200 against
        // the image height of 244 gives 194 / 244 ≈ 0.795 if the width allows more.
        return Math.min(1f, Math.min((width - 6f) / imageWidth, (height - 6f) / imageHeight));
    }

    /** Maps MC mouse coordinates into canvas space by reversing the renderCanvas transform. */
    private double ux(double m) { float s = fit(); return (m - width / 2.0) / s + width / 2.0; }
    private double uy(double m) { float s = fit(); return (m - height / 2.0) / s + height / 2.0; }

    @Override public void renderCanvas(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, Theme.fade(0xB0000000));
        float s = fit();
        // The mouse is converted into canvas space so the superclass's hover detection lines up
        // with the scaled slots.
        int mx2 = (int) ux(mx), my2 = (int) uy(my);
        g.pose().pushPose();
        g.pose().translate(width / 2f, height / 2f, 0);
        g.pose().scale(s, s, 1f);
        // Translate, scale, translate back scales the canvas about the window centre, matching ux
        // and uy.
        g.pose().translate(-width / 2f, -height / 2f, 0);
        super.renderCanvas(g, mx2, my2, pt);
        // label tooltip for a hovered empty attachment slot
        if (hoveredSlot != null && hoveredSlot.index < 6 && !hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
            net.minecraft.network.chat.Component label = net.minecraft.network.chat.Component.literal(LABEL[hoveredSlot.index]);
            WorkspaceGraphics.text(g, font, label, mx2, my2);
        }
        g.pose().popPose();
    }

    @Override public boolean clickCanvas(double mx, double my, int b) { return super.clickCanvas(ux(mx), uy(my), b); }
    @Override public boolean releaseCanvas(double mx, double my, int b) { return super.releaseCanvas(ux(mx), uy(my), b); }
    @Override public boolean dragCanvas(double mx, double my, int b, double dx, double dy) {
        // Drag deltas are divided by the scale as well, so a drag covers the same canvas distance
        // as the pointer.
        return super.dragCanvas(ux(mx), uy(my), b, dx / fit(), dy / fit());
    }

    /**
     * Left empty so the default background is not drawn; renderCanvas fills its own dim overlay
     * first.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { /* canvas handles it */ }
}
