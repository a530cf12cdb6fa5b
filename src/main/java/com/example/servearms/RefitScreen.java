/*
 * Lets the player fit parts onto the gun held in the main hand. Each frame, renderCanvas draws the
 * slot column, a rotating 3D preview, the candidate rows for the selected slot and a stat panel
 * that compares against the hovered part. clickCanvas rebuilds the same row list in the same
 * order, an optional remove entry first and then options(), so a clicked row index matches what
 * was drawn; it then sends Net.Attach with the selected slot index. The selection, scroll, yaw,
 * pitch, drag and timing fields carry state between frames and input events. The cached layout is
 * rebuilt when the screen size changes.
 */
package com.example.servearms;

import com.example.servearms.client.workspace.WorkspaceScreen;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Part fitting for the held gun: slot column, rotating gun preview, list of
 * fitting parts from the inventory and a stat comparison panel. Clicking a row
 * always sends a request (empty id = remove the part in the selected slot).
 */
public class RefitScreen extends WorkspaceScreen {

    @Override protected int minimumWidth() { return 680; }
    @Override protected int minimumHeight() { return 420; }

    /**
     * These labels run parallel to GunData.SLOTS: LABEL[i] names slot GunData.SLOTS[i], and the
     * loops assume six entries.
     */
    private static final String[] LABEL = {"Прицел", "Дульное", "Магазин", "Рукоять", "Приклад", "ЛЦУ"};
    private static final int RH = 24;

    private RefitLayout lay;
    /**
     * Index into GunData.SLOTS and LABEL. It starts at 0 whatever the gun supports, and a click
     * only changes it to a supported slot.
     */
    private int sel = 0;
    /**
     * Preview angles in degrees. dragCanvas clamps pitch to ±60, and yaw grows without bound.
     */
    private float yaw = -35, pitch = 8;
    /**
     * Index of the first list entry shown. renderCanvas clamps it every frame, so scrollCanvas may
     * push it out of range until the next frame.
     */
    private int scroll;
    private boolean dragging;
    /**
     * Timestamp of the previous preview frame, so auto-rotation follows real time rather than
     * frame rate.
     */
    private long last = System.nanoTime();

    public RefitScreen() { super(Component.literal("Обвесы")); }
    @Override public boolean isPauseScreen() { return false; }

    private ItemStack gunStack() { return minecraft.player.getMainHandItem(); }
    /**
     * Returns null when the main hand holds no GunItem; rendering then closes the screen and
     * clicks return false.
     */
    private Roster.Gun gun() {
        return gunStack().getItem() instanceof GunItem gi ? gi.gun : null;
    }
    /**
     * An unknown or empty id gives an empty stack, which the slot column shows as an empty slot.
     */
    private static ItemStack partStack(String id) {
        var h = Reg.PARTS.get(id);
        return h == null ? ItemStack.EMPTY : new ItemStack(h.get());
    }

    /**
     * Collects parts of the selected slot's kind that AttachMenu.fits accepts and that the player
     * owns, keeping Roster.ATTS order. An unsupported slot or a missing gun gives an empty list.
     */
    private List<Roster.Att> options() {
        Roster.Gun g = gun();
        List<Roster.Att> out = new ArrayList<>();
        if (g == null) return out;
        String kind = GunData.SLOTS[sel];
        if (!g.arch().slots().contains(kind)) return out;
        var inv = minecraft.player.getInventory();
        for (Roster.Att a : Roster.ATTS) {
            if (!a.slot().equals(kind)) continue;
            var h = Reg.PARTS.get(a.id());
            if (h == null || !AttachMenu.fits(g, kind, new ItemStack(h.get()))) continue;
            // In instabuild mode have starts true, so the inventory scan is skipped and every
            // fitting part is offered.
            boolean have = minecraft.player.getAbilities().instabuild;
            for (int i = 0; i < inv.getContainerSize() && !have; i++)
                if (inv.getItem(i).is(h.get())) have = true;
            if (have) out.add(a);
        }
        return out;
    }

    private RefitLayout lay() {
        if (lay == null || lay.width != width || lay.height != height)
            lay = new RefitLayout(width, height);
        return lay;
    }

    @Override protected void initCanvas() { lay = new RefitLayout(width, height); }

    @Override
    public void renderCanvas(GuiGraphics g, int mx, int my, float pt) {
        Roster.Gun def = gun();
        // If the player switches away from the gun, the screen closes in the middle of the frame.
        if (def == null) { onClose(); return; }
        UiStyle.backdrop(g, width, height);
        RefitLayout L = lay();

        com.example.serveradar.UiStyle.textFit(g, font, "ОБВЕСЫ · " + def.name(), L.margin, 14, L.listX - L.margin - 8, UiStyle.ACCENT, false);
        com.example.serveradar.UiStyle.textFit(g, font,
            "Клик по слоту — выбрать · клик по детали — поставить · мышь по оружию — вращать",
            L.margin, height - 14, width - 2 * L.margin, 0xFF78909C, false);

        // Slot values in d are part ids, and an empty string means the slot is empty.
        GunData d = GunItem.data(gunStack());

        // 6 slots.
        for (int i = 0; i < 6; i++) {
            int x = L.slotX, y = L.slotY(i), SW = L.slotW, SH = L.slotH;
            // A slot the archetype does not support is tinted, shown as unavailable, and never
            // highlighted or selectable.
            boolean ok = def.arch().slots().contains(GunData.SLOTS[i]);
            boolean hov = L.inSlot(i, mx, my);
            UiStyle.card(g, x, y, SW, SH, hov && ok, i == sel && ok);
            if (!ok) g.fill(x, y, x + SW, y + SH, 0x33FF5A5A);
            String cur = d.get(GunData.SLOTS[i]);
            ItemStack ps = partStack(cur);
            if (!ps.isEmpty()) g.renderItem(ps, x + 6, y + (SH - 16) / 2);
            String nm = !ok ? "недоступно" : ps.isEmpty() ? "— пусто —" : ps.getHoverName().getString();
            int nc = ok ? (ps.isEmpty() ? UiStyle.DIM : UiStyle.OK)
                        : UiStyle.lerp(UiStyle.BAD, UiStyle.BORDER, 0.5f);
            // A compact layout puts label and part on one line; otherwise they take two lines of
            // 12 px.
            if (L.compact) {
                com.example.serveradar.UiStyle.textFit(g, font, LABEL[i] + ": " + nm, x + 26, y + (SH - 8) / 2,
                    SW - 30, !ps.isEmpty() && ok ? nc : ok ? UiStyle.TEXT : UiStyle.lerp(UiStyle.BAD, UiStyle.BORDER, 0.5f), false);
            } else {
                int ty = y + (SH - 22) / 2;
                UiStyle.ds(g, font, LABEL[i], x + 28, ty, ok ? UiStyle.TEXT : UiStyle.lerp(UiStyle.BAD, UiStyle.BORDER, 0.5f), false);
                UiStyle.ds(g, font, com.example.serveradar.UiStyle.ellipsize(font, nm, SW - 32), x + 28, ty + 12, nc, false);
            }
        }

        drawGun(g, def, pt);

        // Part list.
        int rx = L.listX, ry = L.top, RW = L.listW;
        UiStyle.ds(g, font, "Слот: " + LABEL[sel], rx, ry - 12, UiStyle.DIM, false);
        List<Roster.Att> opts = options();
        int rows = L.listRows();
        Roster.Att hover = null;
        int row = 0;
        boolean hasCur = !d.get(GunData.SLOTS[sel]).isEmpty();
        List<Object> list = new ArrayList<>();
        // The placeholder string marks the remove row. It comes first only when the slot holds a
        // part, and clickCanvas builds the list in the same order.
        if (hasCur) list.add("remove");
        list.addAll(opts);
        // Keeps the window inside the list. For example, 5 entries with 3 rows gives a maximum of
        // 5 - 3 = 2.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - rows)));
        if (list.isEmpty())
            com.example.serveradar.UiStyle.textFit(g, font, def.arch().slots().contains(GunData.SLOTS[sel])
                ? "Нет подходящих деталей в инвентаре" : "Этот слот не поддерживается", rx, ry + 4, RW, 0xFF78909C, false);
        // i walks list entries from scroll onward, while row counts visible rows for placement and
        // hit testing.
        for (int i = scroll; i < list.size() && row < rows; i++, row++) {
            int y = L.rowY(row);
            Object o = list.get(i);
            boolean hov = L.inRow(row, mx, my);
            // Highlights the part already in the selected slot.
            boolean installed = o instanceof Roster.Att a && a.id().equals(d.get(GunData.SLOTS[sel]));
            UiStyle.card(g, rx, y, RW, RH, hov, installed || hov);
            if (o instanceof Roster.Att a) {
                // The hovered part becomes the comparison candidate for drawStats.
                if (hov) hover = a;
                g.renderItem(partStack(a.id()), rx + 4, y + 4);
                UiStyle.ds(g, font, font.plainSubstrByWidth(partStack(a.id()).getHoverName().getString(), RW - 28),
                    rx + 24, y + 4, installed ? UiStyle.OK : UiStyle.TEXT, false);
                UiStyle.ds(g, font, installed ? "установлено" : "тир " + a.tier(), rx + 24, y + 14, UiStyle.DIM, false);
            } else {
                UiStyle.ds(g, font, "✕ Снять деталь", rx + 10, y + 8, UiStyle.BAD, false);
            }
        }

        drawStats(g, def, d, hover, L);
    }

    private void drawGun(GuiGraphics g, Roster.Gun def, float pt) {
        Shapes.Shape sh = Shapes.of(def.id());
        if (sh == null) return;
        long now = System.nanoTime();
        // Auto-rotates at 6 degrees per second when not dragging; a 0.5 s gap adds 3 degrees.
        if (!dragging) yaw += (now - last) / 1e9f * 6f;
        // last is updated even while dragging, so releasing does not make a jump for the time
        // held.
        last = now;
        RefitLayout L = lay();
        int ax0 = L.gunX0 + 8, ax1 = L.gunX1 - 8;
        float cx = (ax0 + ax1) / 2f, cy = (L.gunY0 + L.gunY1) / 2f;
        // Largest shape extent in shape units, with height weighted by 1.8 and a floor of 6 so
        // tiny shapes do not blow up.
        float dim = Math.max(Math.max(sh.x1() - sh.x0(), (sh.y1() - sh.y0()) * 1.8f), 6f);
        // Pixel scale for one unit: the fit size is 85% of the width or 90% of the height, at
        // least 8, divided by dim/16. For example, a 200×100 area with dim 32 gives min(170, 90) /
        // 2 = 45.
        float S = Math.max(8f, Math.min((ax1 - ax0) * 0.85f, (L.gunY1 - L.gunY0) * 0.9f)) / (dim / 16f);
        PoseStack ps = g.pose();
        ps.pushPose();
        ps.translate(cx, cy, 200);
        // Y is negated because GUI y grows downward while model y grows upward.
        ps.scale(S, -S, S);
        ps.mulPose(Axis.XP.rotationDegrees(pitch));
        ps.mulPose(Axis.YP.rotationDegrees(yaw));
        // Moves the shape's centre (coordinates in 16ths) to the origin, so rotation pivots around
        // its middle.
        ps.translate(-((sh.x0() + sh.x1()) / 2f) / 16f, -((sh.y0() + sh.y1()) / 2f) / 16f, -0.5f);
        Lighting.setupFor3DItems();
        // PREVIEW stays true only during this call; the finally block resets it even if rendering
        // throws.
        GunRenderer.PREVIEW = true;
        try {
            GunRenderer.get().renderByItem(gunStack(), ItemDisplayContext.GUI, ps,
                g.bufferSource(), 0xF000F0, OverlayTexture.NO_OVERLAY);
        } finally { GunRenderer.PREVIEW = false; }
        // Flushes buffered geometry while 3D lighting is still active, before flat item lighting
        // is restored.
        g.flush();
        Lighting.setupForFlatItems();
        ps.popPose();
    }

    private void drawStats(GuiGraphics g, Roster.Gun def, GunData d, Roster.Att cand, RefitLayout L) {
        int x = L.statX, y = L.statY, cell = L.statCell;
        Stats.Eff e = Stats.of(def, d);
        // Stats as if the candidate were installed in its slot. With no candidate, diff stays all
        // zeros and no arrows appear.
        Stats.Eff n = cand == null ? null : Stats.of(def, d.with(cand.slot(), cand.id()));
        String[] names = {"Урон", "Темп", "Магазин", "Перезар.", "Отдача", "Разброс", "Дальность", "Зум"};
        String[] vals = {f(e.damage()), "" + Math.round(e.rpm()), "" + e.mag(), f(e.reload() / 20f) + "с",
            f(e.recoil()), f(e.spread()) + "°", "" + Math.round(e.range()), "×" + f(e.zoom())};
        // Reload is in ticks, so dividing by 20 gives seconds, matching the displayed value.
        float[] diff = n == null ? new float[8] : new float[]{
            n.damage() - e.damage(), n.rpm() - e.rpm(), n.mag() - e.mag(), (n.reload() - e.reload()) / 20f,
            n.recoil() - e.recoil(), n.spread() - e.spread(), n.range() - e.range(), n.zoom() - e.zoom()};
        // Runs parallel to names: for reload, recoil and spread a decrease counts as good.
        boolean[] higherBetter = {true, true, true, false, false, false, true, true};

        UiStyle.panel(g, x - 6, y - 6, L.statPanelW() + 6, L.statPanelH() + 12);
        for (int i = 0; i < 8; i++) {
            // Cells fill row by row across statCols columns, 30 px apart vertically.
            int cx = x + (i % L.statCols) * cell, cy = y + (i / L.statCols) * 30;
            com.example.serveradar.UiStyle.textFit(g, font, names[i], cx, cy, cell - 6, UiStyle.DIM, false);
            UiStyle.ds(g, font, vals[i], cx, cy + 11, UiStyle.TEXT, false);
            // Hides changes that would print as 0.0 with one decimal.
            if (Math.abs(diff[i]) > 0.04f) {
                boolean good = (diff[i] > 0) == higherBetter[i];
                // The delta starts at least 34 px right of the value, or further when the value
                // text is wider.
                int dx = Math.max(34, font.width(vals[i]) + 4);
                com.example.serveradar.UiStyle.textFit(g, font, (diff[i] > 0 ? "▲ " : "▼ ") + f(Math.abs(diff[i])),
                    cx + dx, cy + 11, cell - dx - 4, good ? UiStyle.ACCENT : 0xFFFF7777, false);
            }
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
     */
    private static String f(float v) { return String.format(Locale.ROOT, "%.1f", v); }

    @Override
    public boolean clickCanvas(double mx, double my, int b) {
        Roster.Gun def = gun();
        if (def == null) return false;
        if (b == 0) {
            RefitLayout L = lay();
            // Slot hits are tested before rows. Choosing a slot resets scroll, since its list
            // differs.
            for (int i = 0; i < 6; i++)
                if (L.inSlot(i, mx, my) && def.arch().slots().contains(GunData.SLOTS[i])) {
                    sel = i; scroll = 0; return true;
                }
            GunData d = GunItem.data(gunStack());
            List<Object> list = new ArrayList<>();
            // Must match renderCanvas's list exactly, or a click would pick a different entry than
            // the one drawn.
            if (!d.get(GunData.SLOTS[sel]).isEmpty()) list.add("remove");
            list.addAll(options());
            int rows = L.listRows(), row = 0;
            for (int i = scroll; i < list.size() && row < rows; i++, row++) {
                if (L.inRow(row, mx, my)) {
                    Object o = list.get(i);
                    // An empty id asks the server to remove the part from the selected slot.
                    PacketDistributor.sendToServer(new Net.Attach(sel,
                        o instanceof Roster.Att a ? a.id() : ""));
                    return true;
                }
            }
            // Rotation dragging starts only from a left click inside the gun area.
            if (L.inGun(mx, my)) { dragging = true; return true; }
        }
        return super.clickCanvas(mx, my, b);
    }

    /**
     * Any button release ends the drag.
     */
    @Override public boolean releaseCanvas(double mx, double my, int b) { dragging = false; return super.releaseCanvas(mx, my, b); }
    @Override public boolean dragCanvas(double mx, double my, int b, double dx, double dy) {
        // Horizontal motion turns 0.8 degrees per pixel and vertical 0.6, with pitch kept within
        // ±60.
        if (dragging) { yaw += (float) dx * 0.8f; pitch = Math.max(-60, Math.min(60, pitch + (float) dy * 0.6f)); return true; }
        return super.dragCanvas(mx, my, b, dx, dy);
    }
    /**
     * Moves one entry per event regardless of magnitude; scrolling up lowers the index.
     */
    @Override public boolean scrollCanvas(double mx, double my, double sx, double sy) { scroll -= (int) Math.signum(sy); return true; }

    @Override
    public boolean keyPressed(int key, int scan, int mod) {
        // Either the attach key or the inventory key closes the screen.
        if (ClientSetup.ATTACH.matches(key, scan) || minecraft.options.keyInventory.matches(key, scan)) { onClose(); return true; }
        return super.keyPressed(key, scan, mod);
    }

    /**
     * Left empty because renderCanvas paints its own backdrop.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}
}
