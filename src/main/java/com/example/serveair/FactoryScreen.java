/*
 * Lists the aircraft catalogue entries available to one country, or all of them when the country
 * is "*". It shows a detail card for the selected entry, with its stats and its material cost
 * checked against the player's inventory, and a button that sends a build request to the server.
 * The constructor filters Spec.LIST once, and scroll and sel are indices into that filtered list,
 * shared by rendering, clicking and wheel scrolling. Everything is drawn inside a pose scaled by
 * fit() around the screen centre, so incoming mouse coordinates are first mapped back through
 * ux/uy.
 */
package com.example.serveair;

import com.example.servearms.UiStyle;
import com.example.servearms.client.workspace.WorkspaceScreen;
import com.example.serveradar.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Авиазавод: список техники страны (или всей, если страна {@code "*"}) и сборка выбранной.
 * Окно масштабируется под рабочую область, если она меньше панели.
 */
public class FactoryScreen extends WorkspaceScreen {

    /**
     * W and H are the unscaled panel size; ROW is one list row's height and ROWS the rows visible
     * at once, so the list area is 9 × 20 = 180 pixels tall.
     */
    private static final int W = 340, H = 214, ROW = 20, ROWS = 9;

    private final String country;
    private final List<Spec.Craft> list = new ArrayList<>();
    /**
     * scroll is the index of the first visible row, sel the selected index; both start at 0, so
     * the first entry is preselected, and sel is only out of range when the list is empty, hence
     * the sel < list.size() checks.
     */
    private int scroll, sel;
    private Button craft;

    FactoryScreen(String country) {
        super(Component.literal("Авиазавод"));
        this.country = country;
        // Matching is exact string equality on the craft's country; "*" keeps the whole catalogue
        // in its original order.
        for (Spec.Craft c : Spec.LIST) {
            if (country.equals("*") || c.country().equals(country)) list.add(c);
        }
    }

    /**
     * Panel origin in unscaled coordinates; on a screen narrower than W this goes negative, and
     * the centre-based scaling in renderCanvas pulls the panel back into view.
     */
    private int left() {
        return (this.width - W) / 2;
    }

    private int top() {
        return (this.height - H) / 2;
    }

    @Override
    protected int minimumWidth() {
        return W + 24;
    }

    @Override
    protected int minimumHeight() {
        return H + 24;
    }

    @Override
    protected void initCanvas() {
        // The button is placed at the panel's bottom-right in unscaled coordinates and is drawn
        // and clicked through the super calls with mapped coordinates, so it scales with the
        // panel; the client sends only the selected craft id.
        craft = addRenderableWidget(UiStyle.btn(Component.literal("Собрать"), b -> {
            if (sel < list.size())
                PacketDistributor.sendToServer(new Net.Craft(list.get(sel).id()));
        }).bounds(left() + W - 108, top() + H - 26, 100, 18).build());
    }

    /** Масштаб подгонки под рабочую область (не больше 1). */
    private float fit() {
        // Keeps a 3-pixel margin on each side and never enlarges; for a 300 × 400 screen, (300 −
        // 6) / 340 ≈ 0.865 wins over (400 − 6) / 214 > 1.
        return Math.min(1f, Math.min((this.width - 6f) / W, (this.height - 6f) / H));
    }

    private double ux(double m) {
        // Inverse of the centre-based scale: with width 300 and fit 0.865, a mouse x of 50 maps to
        // (50 − 150) / 0.865 + 150 ≈ 34.4.
        return (m - this.width / 2.0) / fit() + this.width / 2.0;
    }

    private double uy(double m) {
        return (m - this.height / 2.0) / fit() + this.height / 2.0;
    }

    @Override
    public void renderCanvas(GuiGraphics g, int mx0, int my0, float pt) {
        // The dimming is drawn before the scale is applied so it covers the whole screen, not just
        // the panel area; renderBackground is left empty for this reason.
        g.fill(0, 0, this.width, this.height, Theme.fade(0xB0000000));
        float sc = fit();
        // Mouse coordinates are converted into panel space so hover tests here and in the widgets
        // compare against unscaled positions.
        int mx = (int) ux(mx0), my = (int) uy(my0);
        g.pose().pushPose();
        // Translate, scale, translate back: scaling about the screen centre, the same transform
        // ux/uy invert.
        g.pose().translate(this.width / 2f, this.height / 2f, 0);
        g.pose().scale(sc, sc, 1);
        g.pose().translate(-this.width / 2f, -this.height / 2f, 0);
        renderScaled(g, mx, my, pt);
        g.pose().popPose();
    }

    private void renderScaled(GuiGraphics g, int mx, int my, float pt) {
        int x = left(), y = top();

        UiStyle.panel(g, x, y, W, H);
        g.fill(x, y, x + W, y + 2, Theme.ACCENT);

        // An empty country means none is chosen; the build button is then kept disabled as well.
        String head = country.isEmpty()
                ? "Выберите страну, чтобы собирать технику (/country)"
                : "Авиазавод" + (country.equals("*") ? "" : " · " + Countries.name(country));
        g.drawString(font, head, x + 8, y + 8, Theme.ACCENT, false);

        // левый столбец: список типов, доступных этому заводу
        int lx = x + 8, ly = y + 26, lw = 150;
        g.fill(lx, ly, lx + lw, ly + ROWS * ROW, 0x40000000);
        // Stops at whichever comes first, nine rows or the end of the list.
        for (int i = 0; i < ROWS && scroll + i < list.size(); i++) {
            Spec.Craft c = list.get(scroll + i);
            // Icon and displayed name come from the item registered under the craft id, not from
            // the catalogue entry itself.
            ItemStack ic = new ItemStack(Reg.CRAFT_ITEMS.get(c.id()).get());
            int ry = ly + i * ROW;
            boolean over = mx >= lx && mx < lx + lw && my >= ry && my < ry + ROW;
            // The selection highlight takes precedence over the hover highlight.
            if (scroll + i == sel) g.fill(lx, ry, lx + lw, ry + ROW, 0x557CFFB0);
            else if (over) g.fill(lx, ry, lx + lw, ry + ROW, 0x25FFFFFF);
            g.renderItem(ic, lx + 2, ry + 2);
            String nm = ic.getHoverName().getString();
            // A name wider than 124 pixels is cut to 118 pixels so the appended ellipsis still
            // fits beside the icon.
            if (font.width(nm) > lw - 26) nm = font.plainSubstrByWidth(nm, lw - 32) + "…";
            g.drawString(font, nm, lx + 22, ry + 6, 0xFFFFFFFF, false);
        }
        if (list.size() > ROWS) {
            // The range is shown 1-based: with scroll 3 and 20 entries it reads "4–12 из 20".
            g.drawString(font, (scroll + 1) + "–" + Math.min(list.size(), scroll + ROWS)
                            + " из " + list.size() + " (колесо мыши)", lx, ly + ROWS * ROW + 3,
                    0xFF607080, false);
        }

        // правый столбец: карточка выбранного
        if (sel < list.size()) {
            Spec.Craft c = list.get(sel);
            Spec.Kind k = c.kind();
            ItemStack ic = new ItemStack(Reg.CRAFT_ITEMS.get(c.id()).get());
            int dx = x + lw + 18, dy = y + 28;
            g.pose().pushPose();
            g.pose().translate(dx, dy, 0);
            // The icon is drawn at double size, 32 × 32, which is why the name starts 38 pixels to
            // the right.
            g.pose().scale(2f, 2f, 1f);
            g.renderItem(ic, 0, 0);
            g.pose().popPose();
            String nm = ic.getHoverName().getString();
            g.drawString(font, font.plainSubstrByWidth(nm, 125), dx + 38, dy + 4,
                    Theme.ACCENT, false);

            int iy = dy + 40;
            String[] info = {
                    k.ru() + " · " + Countries.name(c.country()),
                    "Прочность: " + (int) k.hp + " · скорость до "
                            + Math.round(k.vmax * 72.0) + " км/ч",
                    "Мест: " + c.seats().size() + (k == Spec.Kind.CARGO
                            ? " + грузовой отсек (27 ячеек)" : ""),
                    (k.cannon > 0 ? "Пушка " + k.cannon + " · НАР " + k.rockets
                            + (k.missiles > 0 ? " · ракеты В-В " + k.missiles : "")
                            : "Безоружный транспорт"),
                    "Тепловые ловушки: " + k.flares,
            };
            for (String s : info) {
                g.drawString(font, font.plainSubstrByWidth(s, 164), dx, iy,
                        Theme.TEXT, false);
                iy += 10;
            }
            iy += 6;
            g.drawString(font, "Материалы:", dx, iy, Theme.DIM, false);
            iy += 12;
            // Stays true only if every material line is satisfied; an empty cost map leaves it
            // true.
            boolean enough = true;
            int cx = dx;
            for (Map.Entry<String, Integer> e : c.cost().entrySet()) {
                Item it = AirFactory.itemOf(e.getKey());
                // Counts come from the client-side player, so this check only drives the display
                // and the button state.
                int have = AirFactory.count(Minecraft.getInstance().player, it);
                boolean ok = have >= e.getValue();
                enough &= ok;
                g.renderItem(new ItemStack(it), cx, iy);
                String s = have + "/" + e.getValue();
                g.drawString(font, s, cx + 18, iy + 4, ok ? Theme.OK : Theme.BAD, false);
                // Flow layout: each entry advances by the 18-pixel icon, its text and an 8-pixel
                // gap, and wraps to a new 20-pixel line once the cursor passes 80 pixels short of
                // the panel's right edge.
                cx += 18 + font.width(s) + 8;
                if (cx > x + W - 80) {
                    cx = dx;
                    iy += 20;
                }
            }
            // Recomputed every frame, so the button follows inventory changes live; it needs both
            // enough materials and a chosen country.
            craft.active = enough && !country.isEmpty();
        } else {
            craft.active = false;
        }

        // Called inside the scaled pose with mapped mouse coordinates so the build button draws
        // and hover-checks in panel space.
        super.renderCanvas(g, mx, my, pt);
    }

    @Override
    public boolean clickCanvas(double mx0, double my0, int button) {
        double mx = ux(mx0), my = uy(my0);
        int lx = left() + 8, ly = top() + 26;
        if (mx >= lx && mx < lx + 150 && my >= ly && my < ly + ROWS * ROW) {
            // Row from the vertical offset: an offset of 47 pixels gives row 2, then scroll is
            // added to get the list index.
            int i = scroll + (int) ((my - ly) / ROW);
            if (i < list.size()) {
                sel = i;
                return true;
            }
        }
        // Passes on the mapped coordinates, matching the unscaled bounds the button was built
        // with.
        return super.clickCanvas(mx, my, button);
    }

    @Override
    public boolean scrollCanvas(double mx, double my, double dx, double dy) {
        // Each wheel event moves exactly one row whatever its magnitude, up when dy is positive,
        // clamped to 0..size − 9: 20 entries allow scroll 0..11, and nine or fewer keep it at 0.
        // The mouse position is not checked.
        scroll = Math.max(0, Math.min(Math.max(0, list.size() - ROWS),
                scroll - (int) Math.signum(dy)));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen.
        return false;
    }

    /** Фон не рисуем — экран уже затемняется в {@link #renderCanvas}. */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}
}
