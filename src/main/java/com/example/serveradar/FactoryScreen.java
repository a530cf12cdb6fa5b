/*
 * Builds the production-hall screen: at construction it filters `RadarFactory.ENTRIES` by country
 * into `list`. Each frame it draws a fixed 340×214 canvas, scaled down around the screen centre.
 * The left column lists recipes and the right column shows the selected entry's description and
 * material cost. Clicks on the list set `sel`, the mouse wheel moves `scroll`, and Create sends
 * `Net.Craft` with the selected entry's id. The button's active state is recomputed every frame
 * from the player's current inventory.
 */
package com.example.serveradar;

import com.example.servearms.UiStyle;
import com.example.servearms.client.workspace.WorkspaceScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Production hall («Стол ПВО»): browse recipes — pick an item,
 *  see its description and material cost, press Create. */
public class FactoryScreen extends WorkspaceScreen {
    /**
     * The window must fit the whole canvas plus 24 px of margin before the screen counts as
     * usable.
     */
    @Override protected int minimumWidth() { return W + 24; }
    @Override protected int minimumHeight() { return H + 24; }


    private final long openAt = net.minecraft.Util.getMillis();

    private static final int W = 340;
    /** Canvas size; scaled down uniformly when the window is smaller. */
    private static final int H = 214;
    /**
     * Each list row is 20 px tall and 9 rows are visible, so the list field is 180 px high.
     */
    private static final int ROW = 20;
    private static final int ROWS = 9;

    private final String country;
    /**
     * Index of the first visible row, kept in `[0, list.size() - ROWS]` by `scrollCanvas`.
     */
    private int scroll;
    /**
     * Index into `list`, starting at 0; every use checks `sel < list.size()` so that an empty list
     * draws no details and disables Create.
     */
    private int sel;
    private final java.util.List<RadarFactory.Entry> list = new java.util.ArrayList<>();
    private Button craft;

    FactoryScreen(String country) {
        super(Component.literal("Стол ПВО"));
        this.country = country;
        for (RadarFactory.Entry e : RadarFactory.ENTRIES) {
            // An entry is listed if it has no country, if this screen's country is "*"
            // (everything), or if its country matches exactly; a player with an empty country
            // therefore sees only country-less entries.
            if (e.country().isEmpty() || country.equals("*") || e.country().equals(country)) list.add(e);
        }
    }

    /**
     * Canvas origin in unscaled screen coordinates; the scaling in `renderCanvas` pivots on the
     * screen centre, so the centred canvas stays centred.
     */
    private int left() { return (width - W) / 2; }
    private int top() { return (height - H) / 2; }

    @Override protected void initCanvas() {
        // The handler only sends the selected entry's id; the guard covers an empty list, where
        // `sel` is 0 but there is no entry.
        craft = addRenderableWidget(UiStyle.btn(Component.literal("Создать"), b -> {
            if (sel < list.size())
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new Net.Craft(list.get(sel).id()));
        }).bounds(left() + W - 108, top() + H - 26, 100, 18).build());
    }

    /**
     * Scale factor never exceeds 1, with a 3 px margin on each side; e.g. a 250×300 window gives
     * min(244/340, 294/214) ≈ 0.718.
     */
    private float fit() {
        return Math.min(1f, Math.min((width - 6f) / W, (height - 6f) / H));
    }
    /**
     * Inverts the centre-pivot scale to turn raw mouse positions into canvas coordinates; with
     * width 250 and fit 0.718, raw x 25 maps to (25−125)/0.718+125 ≈ −14.
     */
    private double ux(double m) { return (m - width / 2.0) / fit() + width / 2.0; }
    private double uy(double m) { return (m - height / 2.0) / fit() + height / 2.0; }

    @Override public void renderCanvas(GuiGraphics g, int rawMouseX, int rawMouseY, float partialTick) {
        // The dim is drawn before the pose is scaled, so it covers the whole window, not just the
        // canvas.
        g.fill(0, 0, width, height, Theme.fade(0xB0000000));
        float sc = fit();
        int mx = (int) ux(rawMouseX);
        int my = (int) uy(rawMouseY);
        g.pose().pushPose();
        // Translate–scale–translate scales about the screen centre, the same pivot `ux`/`uy`
        // invert, so hit tests line up with what is drawn.
        g.pose().translate(width / 2f, height / 2f, 0);
        g.pose().scale(sc, sc, 1f);
        g.pose().translate(-width / 2f, -height / 2f, 0);
        g.pose().translate(0, 0, 0);
        renderScaled(g, mx, my, partialTick);
        g.pose().popPose();
    }

    private void renderScaled(GuiGraphics g, int mx, int my, float partialTick) {
        int x = left(), y = top();
        UiStyle.panel(g, x, y, W, H);
        g.fill(x, y, x + W, y + 2, Theme.ACCENT);
        // A "*" country adds nothing to the title, an empty country adds a notice, and any other
        // country adds its display name.
        String head = "Стол ПВО" + (country.equals("*") ? "" : country.isEmpty()
                ? " · страна не выбрана (/country) — доступны только экран и пульт"
                : " · " + Countries.name(country));
        g.drawString(font, font.plainSubstrByWidth(head, W - 16), x + 8, y + 8, Theme.ACCENT, false);

        // recipe list
        int lx = x + 8, ly = y + 26, lw = 150;
        UiStyle.field(g, lx, ly, lw, ROWS * ROW);
        for (int i = 0; i < ROWS; i++) {
            int idx = scroll + i;
            if (idx >= list.size()) break;
            var ic = new net.minecraft.world.item.ItemStack(list.get(idx).item());
            int ry = ly + i * ROW;
            // The hover test uses canvas-space mouse coordinates, so it stays correct when the
            // canvas is scaled.
            boolean over = mx >= lx && mx < lx + lw && my >= ry && my < ry + ROW;
            if (idx == sel || over) UiStyle.card(g, lx, ry, lw, ROW, over, idx == sel);
            g.renderItem(ic, lx + 2, ry + 2);
            String nm = ic.getHoverName().getString();
            // Names wider than 124 px are cut to 118 px, and the ellipsis is appended after the
            // cut.
            if (font.width(nm) > lw - 26) nm = font.plainSubstrByWidth(nm, lw - 32) + "…";
            g.drawString(font, nm, lx + 22, ry + 6, Theme.TEXT, false);
        }
        // The range counter appears only when the list overflows; e.g. 12 entries at scroll 3 read
        // "4–12 из 12".
        if (list.size() > ROWS) {
            g.drawString(font, (scroll + 1) + "–" + Math.min(list.size(), scroll + ROWS)
                    + " из " + list.size() + " (колесо мыши)", lx, ly + ROWS * ROW + 3, Theme.DIM, false);
        }

        // details
        if (sel < list.size()) {
            RadarFactory.Entry e = list.get(sel);
            var ic = new net.minecraft.world.item.ItemStack(e.item());
            // The details column starts 168 px in, just right of the 150 px list.
            int dx = x + 8 + 160, dy = y + 28;
            g.pose().pushPose();
            g.pose().translate(dx, dy, 0);
            // The icon is drawn at twice its size (32 px), which is why the name is offset 38 px
            // to its right.
            g.pose().scale(2f, 2f, 1f);
            g.renderItem(ic, 0, 0);
            g.pose().popPose();
            g.drawString(font, font.plainSubstrByWidth(ic.getHoverName().getString(), 125),
                    dx + 38, dy + 4, Theme.ACCENT, false);
            int iy = dy + 40;
            // The description is wrapped to W − 176 = 164 px, so it fits the details column, and
            // is drawn at 10 px per line.
            for (var line : font.getSplitter().splitLines(e.info(), W - 176,
                    net.minecraft.network.chat.Style.EMPTY).stream().map(t -> t.getString()).toList()) {
                g.drawString(font, line, dx, iy, Theme.TEXT, false);
                iy += 10;
            }
            iy += 6;
            g.drawString(font, "Материалы:", dx, iy, Theme.DIM, false);
            iy += 12;
            boolean enough = true;
            int cx = dx;
            // `enough` is the AND over all cost entries, counted from the client player's
            // inventory; an empty cost map leaves it true.
            for (var c : e.cost().entrySet()) {
                var it = RadarFactory.itemOf(c.getKey());
                int have = RadarFactory.count(net.minecraft.client.Minecraft.getInstance().player, it);
                boolean ok = have >= c.getValue();
                enough &= ok;
                g.renderItem(new net.minecraft.world.item.ItemStack(it), cx, iy);
                String s = have + "/" + c.getValue();
                g.drawString(font, s, cx + 18, iy + 4, ok ? Theme.OK : Theme.BAD, false);
                // The cursor advances by icon width, text width and an 8 px gap, and starts a new
                // 20 px row once it passes 80 px from the canvas's right edge.
                cx += 18 + font.width(s) + 8;
                if (cx > x + W - 80) { cx = dx; iy += 20; }
            }
            // Recomputed every frame, so the button follows inventory changes while the screen
            // stays open.
            craft.active = enough;
        } else craft.active = false;
        // Widgets are drawn while the scaled pose is still pushed, and receive canvas-space mouse
        // coordinates.
        super.renderCanvas(g, mx, my, partialTick);
    }

    @Override public boolean clickCanvas(double rawMouseX, double rawMouseY, int button) {
        double mx = ux(rawMouseX), my = uy(rawMouseY);
        int lx = left() + 8, ly = top() + 26;
        if (mx >= lx && mx < lx + 150 && my >= ly && my < ly + ROWS * ROW) {
            // Row under the cursor plus the scroll offset; e.g. 45 px below the list top at scroll
            // 3 gives row 2, index 5.
            int idx = scroll + (int) ((my - ly) / ROW);
            if (idx < list.size()) { sel = idx; return true; }
        }
        // Converted coordinates are passed on, so widget hit tests also work in canvas space.
        return super.clickCanvas(mx, my, button);
    }

    @Override public boolean scrollCanvas(double mx, double my, double dx, double dy) {
        // Each wheel notch moves one row against the sign of `dy`, clamped so the last page stays
        // full; 12 entries allow scroll 0–3, and 9 or fewer pin it at 0.
        scroll = Math.max(0, Math.min(Math.max(0, list.size() - ROWS), scroll - (int) Math.signum(dy)));
        return true;
    }

    /** Keeps the game running while the screen is open. */
    @Override public boolean isPauseScreen() { return false; }

    // Dim comes from renderCanvas; skip the stock background pass.
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float partialTick) {}

}
