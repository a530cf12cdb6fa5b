/*
 * Shows a radar-style screen of the flights the server sent. It has a clickable list of up to
 * eight flights, a top-down map of every flight's start, target and current point, and an altitude
 * profile of the selected flight. Everything is laid out on a fixed W by H canvas that Fit scales
 * to the window, so mouse coordinates are converted before every hit test. The clicked rows and
 * the drawn rows use the same geometry, y + 34 + i * 22. The server can replace the data through
 * update while the screen is open, and closing the screen sends LClose to the server.
 */
package com.example.servearms.ballistic.client;

import com.example.servearms.Fit;
import com.example.servearms.UiStyle;
import com.example.servearms.ballistic.BNet;
import com.example.servearms.ballistic.BalMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** "Radar" view of the inbound salvo, drawn entirely from server facts. */
public class FlightsScreen extends Screen {
    /**
     * Size of the virtual canvas that Fit maps onto the real screen; all layout below is in these
     * units.
     */
    private static final int W = 460, H = 270;
    private List<BNet.FV> fl;
    /**
     * Index into fl of the highlighted flight; it starts at 0.
     */
    private int sel;

    FlightsScreen(List<BNet.FV> flights) {
        super(Component.translatable("servearms.bal.map.title"));
        this.fl = new ArrayList<>(flights);
    }

    /**
     * Copies the new list and resets the selection to 0 when it no longer fits, so a selection of
     * 3 with a new list of 2 flights becomes 0.
     */
    void update(List<BNet.FV> flights) { this.fl = new ArrayList<>(flights); if (sel >= fl.size()) sel = 0; }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void removed() { super.removed(); PacketDistributor.sendToServer(new BNet.LClose()); }

    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        mx = Fit.x(this, mx, W, H); my = Fit.y(this, my, W, H);
        int x = (width - W) / 2, y = (height - H) / 2;
        // Only the first eight rows are drawn, so only they are clickable. Rows are 20 tall with a
        // 22 pitch, so the 2-unit gaps select nothing.
        for (int i = 0; i < fl.size() && i < 8; i++) {
            int yy = y + 34 + i * 22;
            if (mx >= x + 8 && mx < x + 128 && my >= yy && my < yy + 20) { sel = i; return true; }
        }
        return super.mouseClicked(mx, my, b);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // The dimming fill is drawn before Fit.begin, so it covers the whole real screen and not
        // just the canvas.
        g.fill(0, 0, width, height, 0x90000000);
        Fit.begin(g, this, W, H);
        renderInner(g, (int) Fit.x(this, mouseX, W, H), (int) Fit.y(this, mouseY, W, H), pt);
        Fit.end(g);
    }

    private void renderInner(GuiGraphics g, int mouseX, int mouseY, float pt) {
        renderBackground(g, mouseX, mouseY, pt);
        int x = (width - W) / 2, y = (height - H) / 2;
        UiStyle.backdrop(g, width, height);
        UiStyle.panel(g, x, y, W, H);
        UiStyle.header(g, font, x, y, W, Component.translatable("servearms.bal.map.title").getString(), Component.translatable("servearms.bal.map.close").getString());

        // Returning here on an empty list also keeps the fl.get calls below from running on an
        // empty list.
        if (fl.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("servearms.bal.map.empty"), x + W / 2, y + H / 2, UiStyle.TEXT);
            super.render(g, mouseX, mouseY, pt);
            return;
        }

        // left — warhead list
        for (int i = 0; i < fl.size() && i < 8; i++) {
            BNet.FV f = fl.get(i);
            int yy = y + 34 + i * 22;
            UiStyle.card(g, x + 8, yy, 120, 20, mouseX >= x + 8 && mouseX < x + 128 && mouseY >= yy && mouseY < yy + 20, i == sel);
            g.drawString(font, Component.literal(f.country().toUpperCase() + " " + f.id()), x + 12, yy + 2, f.own() ? UiStyle.ACCENT : UiStyle.WARN, false);
            g.drawString(font, Component.translatable("servearms.bal.map.eta", f.etaSec()), x + 12, yy + 11, UiStyle.TEXT, false);
        }

        // top right — plan with route
        int mx0 = x + 136, my0 = y + 28, mw = 316, mh = 140;
        UiStyle.field(g, mx0, my0, mw, mh);
        // The bounds cover the start, target and current points of every flight, not just the
        // selected one, so the map framing does not change when the selection changes.
        double minX = 1e18, maxX = -1e18, minZ = 1e18, maxZ = -1e18;
        for (BNet.FV f : fl) {
            for (int v : new int[]{f.sx(), f.tx(), f.px()}) { minX = Math.min(minX, v); maxX = Math.max(maxX, v); }
            for (int v : new int[]{f.sz(), f.tz(), f.pz()}) { minZ = Math.min(minZ, v); maxZ = Math.max(maxZ, v); }
        }
        // The span is the larger of the two extents, at least 100, plus a 20% margin. For x from 0
        // to 400 and z from 0 to 100 it is 480, giving sc = 140 / 480 ≈ 0.29. One scale for both
        // axes keeps the map's proportions.
        double span = Math.max(Math.max(maxX - minX, maxZ - minZ), 100) * 1.2;
        double ccx = (minX + maxX) / 2, ccz = (minZ + maxZ) / 2;
        double sc = Math.min(mw, mh) / span;
        for (int i = 0; i < fl.size(); i++) {
            BNet.FV f = fl.get(i);
            int ax = mx0 + mw / 2 + (int) ((f.sx() - ccx) * sc), az = my0 + mh / 2 + (int) ((f.sz() - ccz) * sc);
            int bx = mx0 + mw / 2 + (int) ((f.tx() - ccx) * sc), bz = my0 + mh / 2 + (int) ((f.tz() - ccz) * sc);
            int px = mx0 + mw / 2 + (int) ((f.px() - ccx) * sc), pz = my0 + mh / 2 + (int) ((f.pz() - ccz) * sc);
            // The selected route uses the full colour, and the others are blended 55% toward the
            // border colour.
            int col = i == sel ? UiStyle.BAD : UiStyle.lerp(UiStyle.BAD, UiStyle.BORDER, 0.55F);
            line(g, ax, az, bx, bz, col);
            g.fill(ax - 2, az - 2, ax + 3, az + 3, UiStyle.ACCENT);
            g.fill(bx - 3, bz - 3, bx + 4, bz + 4, UiStyle.WARN);
            g.fill(px - 2, pz - 2, px + 3, pz + 3, 0xFFFFFFFF);
        }

        // bottom right — altitude profile and current position
        BNet.FV f = fl.get(Math.min(sel, fl.size() - 1));
        int py0 = my0 + mh + 8, ph = 62;
        UiStyle.field(g, mx0, py0, mw, ph);
        // The vertical scale leaves 15% headroom above the apex, with a floor of 50 for low or
        // zero apexes.
        double top = Math.max(50, f.apex() * 1.15);
        // px2 = -1 marks that there is no previous sample yet, so the first sample draws no
        // segment.
        int px2 = -1, py2 = 0;
        // Samples 61 points with tau from 0 to 1 at ground height 0 and plots only the height
        // p[1]. The horizontal axis is therefore flight fraction, not ground distance.
        for (int i = 0; i <= 60; i++) {
            double tau = i / 60.0;
            double[] p = BalMath.position(f.sx(), 0, f.sz(), f.tx(), 0, f.tz(), f.apex(), tau, f.exp());
            int hx = mx0 + 4 + (int) (tau * (mw - 8));
            int hy = py0 + ph - 4 - (int) (p[1] / top * (ph - 8));
            if (px2 >= 0) line(g, px2, py2, hx, hy, UiStyle.BAD);
            px2 = hx; py2 = hy;
        }
        // The current fraction is elapsed over total, capped at 1, with the divisor at least 1.
        // For el = 30 and total = 120 it is 0.25, so the marker sits a quarter of the way across
        // the profile.
        double tauNow = Math.min(1, (double) f.el() / Math.max(1, f.total()));
        int nx = mx0 + 4 + (int) (tauNow * (mw - 8));
        g.fill(nx - 2, py0, nx + 3, py0 + ph, 0x55FFFFFF);
        g.drawString(font, Component.translatable("servearms.bal.map.info",
                f.country().toUpperCase(), f.py(), f.etaSec(),
                Component.translatable("servearms.bal.warhead.known." + (f.warhead().equals("?") ? "unknown" : f.warhead().toLowerCase(Locale.ROOT)))), mx0, py0 + ph + 6, UiStyle.TEXT, false);
        g.drawString(font, Component.translatable("servearms.bal.map.legend"), mx0, py0 + ph + 18, UiStyle.DIM, false);
        super.render(g, mouseX, mouseY, pt);
    }

    /**
     * Draws a line one pixel per step along the longer axis, using integer division. From (0,0) to
     * (4,2), n = 4 and the pixels are (0,0), (1,0), (2,1), (3,1), (4,2). When n is 0 a single
     * pixel is drawn, which also avoids dividing by zero.
     */
    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int col) {
        int dx = x1 - x0, dy = y1 - y0, n = Math.max(Math.abs(dx), Math.abs(dy));
        if (n == 0) { g.fill(x0, y0, x0 + 1, y0 + 1, col); return; }
        for (int i = 0; i <= n; i++) {
            int px = x0 + dx * i / n, py = y0 + dy * i / n;
            g.fill(px, py, px + 1, py + 1, col);
        }
    }
}
