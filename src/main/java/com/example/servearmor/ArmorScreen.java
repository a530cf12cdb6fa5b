/*
 * Armor bench screen. A scrollable list on the left shows armor pieces filtered by country, and a
 * pane on the right shows the selected piece's stats and material cost against the player's
 * inventory. The constructor fills two parallel lists, one of pieces and one of slot indexes.
 * Rendering, clicks and scrolling share sel and scroll. Drawing and hit-testing both go through
 * fit(), which shrinks the fixed 330×214 panel around the screen centre, while ux/uy map raw mouse
 * coordinates back into panel space. The Create button sends a Craft packet, and it is re-enabled
 * or disabled every frame from the material check.
 */
package com.example.servearmor;

import com.example.servearms.UiStyle;
import com.example.servearms.client.workspace.WorkspaceScreen;
import com.example.serveradar.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Столик бронника — единый экран: слева список брони, справа описание и рецепт. */
public class ArmorScreen extends WorkspaceScreen {
    private static final int W = 330;
    private static final int H = 214;
    /**
     * The list area is ROW*ROWS = 180 px tall, and scrolling clamps scroll to at most list.size()
     * - ROWS.
     */
    private static final int ROW = 20, ROWS = 9;
    /**
     * Country id from the server. With "*" every piece is listed; with "" only pieces whose
     * country is also empty pass the filter, the header asks the player to pick a country, and
     * Create stays disabled.
     */
    private final String country;
    private final List<SetArmor> list = new ArrayList<>();
    /**
     * Slot index (0..3 into Sets.TYPES) for the piece at the same position in list; both lists are
     * always appended together, so their indexes line up.
     */
    private final List<Integer> slots = new ArrayList<>();
    /**
     * sel indexes list and starts at 0, so the first piece is shown; scroll is the list index
     * drawn in the top row.
     */
    private int sel, scroll;

    ArmorScreen(String country) {
        super(Component.literal("Стол бронника"));
        this.country = country;
        for (DeferredHolder<Item, SetArmor> h : Reg.PIECES.values()) {
            SetArmor a = h.get();
            if (!country.equals("*") && !a.country.equals(country)) continue;
            list.add(a);
            // Picks which of the four Sets.TYPES equals the piece's armor type; if none matches,
            // slot stays 0.
            int s = 0; for (int i = 0; i < 4; i++) if (Sets.TYPES[i] == a.getType()) s = i;
            slots.add(s);
        }
    }

    private int left() { return (width - W) / 2; }
    private int top() { return (height - H) / 2; }

    // Минимум = размеры панели (330×214) + отступы 12 px.
    @Override protected int minimumWidth() { return 354; }
    @Override protected int minimumHeight() { return 238; }
    private Button craft;
    @Override protected void initCanvas() {
        craft = addRenderableWidget(UiStyle.btn(Component.literal("Создать"), b -> {
            // Guards against an empty list, where sel 0 has no piece. The id is built from
            // country, tier and slot, not from the item itself.
            if (sel < list.size())
                PacketDistributor.sendToServer(new Net.Craft(Sets.id(list.get(sel).country, list.get(sel).tier, slots.get(sel))));
        }).bounds(left() + W - 108, top() + H - 26, 100, 18).build());
    }

    /**
     * Counts the item in the client player's inventory; it is used only for the displayed counts
     * and the button state.
     */
    private int have(Item it) { return ArmorBench.count(Minecraft.getInstance().player, it); }

    // ---- Подгонка под экран ----------------------------------------------------------
    // Если панель не помещается, всё рисуется через pose-scale (не больше 1),
    //   а координаты мыши переводятся в те же базовые координаты (ux/uy).
    private float fit() {
        // Scale is capped at 1 and keeps 3 px of margin on each side. For example, a 250 px tall
        // window gives 244/214 ≈ 1.14, capped to 1, while a 200 px window gives 194/214 ≈ 0.91.
        return Math.min(1f, Math.min((width - 6f) / W, (height - 6f) / H));
    }
    /**
     * Inverse of the centre-anchored scale in renderCanvas. With width 300 and fit 0.5, a mouse x
     * of 100 maps to (100-150)/0.5+150 = 50.
     */
    private double ux(double m) { return (m - width / 2.0) / fit() + width / 2.0; }
    private double uy(double m) { return (m - height / 2.0) / fit() + height / 2.0; }

    @Override public void renderCanvas(GuiGraphics g, int mx0, int my0, float pt) {
        // полупрозрачное затемнение фона
        g.fill(0, 0, width, height, Theme.fade(0xB0000000));
        float sc = fit();
        // The mouse is converted before the pose is pushed, so hover tests in renderScaled compare
        // against unscaled panel coordinates.
        int mx = (int) ux(mx0), my = (int) uy(my0);
        g.pose().pushPose();
        g.pose().translate(width / 2f, height / 2f, 0);
        g.pose().scale(sc, sc, 1f);
        // Translate, scale, translate back scales around the screen centre, which is the same
        // anchor that ux/uy invert.
        g.pose().translate(-width / 2f, -height / 2f, 0);
        renderScaled(g, mx, my, pt);
        g.pose().popPose();
    }

    private void renderScaled(GuiGraphics g, int mx, int my, float pt) {
        int x = left(), y = top();
        UiStyle.panel(g, x, y, W, H);
        g.fill(x, y, x + W, y + 2, Theme.ACCENT);
        String head = country.equals("") ? "Выберите страну, чтобы создавать броню (/country)"
            : "Стол бронника" + (country.equals("*") ? "" : " · " + Sets.CNAME.getOrDefault(country, ""));
        g.drawString(font, head, x + 8, y + 8, Theme.ACCENT, false);
        // ---- левый список
        int lx = x + 8, ly = y + 26;
        g.fill(lx, ly, lx + 150, ly + ROW * ROWS, 0x40000000);
        for (int i = 0; i < ROWS; i++) {
            // Rows past the end of the list are left as bare dark background.
            int idx = scroll + i; if (idx >= list.size()) break;
            ItemStack ic = new ItemStack(list.get(idx));
            int ry = ly + i * ROW;
            boolean over = mx >= lx && mx < lx + 150 && my >= ry && my < ry + ROW;
            if (idx == sel) g.fill(lx, ry, lx + 150, ry + ROW, 0x557CFFB0);
            else if (over) g.fill(lx, ry, lx + 150, ry + ROW, 0x25FFFFFF);
            // Иконка 16×16 по центру строки 20px.
            g.renderItem(ic, lx + 2, ry + 2);
            String nm = ic.getHoverName().getString();
            // Names wider than 124 px are cut to 118 px, leaving room for the ellipsis inside the
            // 150 px row after the 22 px icon offset.
            if (font.width(nm) > 124) nm = font.plainSubstrByWidth(nm, 118) + "…";
            g.drawString(font, nm, lx + 22, ry + 6, 0xFFFFFFFF, false);
        }
        // The range label is 1-based; for example, scroll 3 with 20 pieces shows 4–12 of 20.
        if (list.size() > ROWS) g.drawString(font, (scroll + 1) + "–" + Math.min(list.size(), scroll + ROWS)
            + " из " + list.size() + " (колесо мыши)", lx, ly + ROW * ROWS + 3, 0xFF607080, false);
        // ---- правое описание
        if (sel < list.size()) {
            SetArmor a = list.get(sel); int slot = slots.get(sel);
            ItemStack ic = new ItemStack(a);
            int dx = x + 168, dy = y + 28;
            // Иконка предмета в 2× (32 px).
            g.pose().pushPose(); g.pose().translate(dx, dy, 0); g.pose().scale(2f, 2f, 1f);
            g.renderItem(ic, 0, 0); g.pose().popPose();
            String nm = ic.getHoverName().getString();
            g.drawString(font, font.plainSubstrByWidth(nm, 120), dx + 38, dy + 4, Theme.ACCENT, false);
            int iy = dy + 40;  // текст ниже увеличенной иконки
            // The tier is printed as is but used as t-1 into Sets.DEF and Sets.TOUGH, so it must
            // be at least 1.
            int t = a.tier;
            // The defence line shows this slot's value and the sum of the tier's whole DEF row as
            // the full set. Toughness adds 1 for usa pieces from tier 4 up.
            String[] info = {
                "Ступень " + t + " из 5 · " + Sets.CNAME.get(a.country),
                "Защита: " + Sets.DEF[t - 1][slot] + " (комплект " + Arrays.stream(Sets.DEF[t - 1]).sum() + ")",
                "Твёрдость: " + (Sets.TOUGH[t - 1] + (a.country.equals("usa") && t >= 4 ? 1f : 0f)),
                "Прочность: " + ic.getMaxDamage()
            };
            for (String s : info) { g.drawString(font, s, dx, iy, Theme.TEXT, false); iy += 10; }
            iy += 6; g.drawString(font, "Материалы:", dx, iy, Theme.DIM, false); iy += 12;
            boolean enough = true; int cx = dx;
            // Each cost entry maps a material key to a required count, and enough stays true only
            // if every entry is covered.
            for (Map.Entry<String, Integer> c : Sets.cost(t, slot).entrySet()) {
                Item it = ArmorBench.itemOf(c.getKey()); int h = have(it);
                boolean ok = h >= c.getValue(); enough &= ok;
                g.renderItem(new ItemStack(it), cx, iy);
                g.drawString(font, h + "/" + c.getValue(), cx + 18, iy + 4, ok ? Theme.OK : Theme.BAD, false);
                // Advances by icon width, count text width and an 8 px gap, then wraps to a new 20
                // px row once cx passes 80 px before the panel's right edge.
                cx += 18 + font.width(h + "/" + c.getValue()) + 8;
                if (cx > x + W - 80) { cx = dx; iy += 20; }
            }
            // Create is enabled only when every material is present and the player has a country;
            // with no valid selection it is disabled.
            craft.active = enough && !country.equals("");
        } else craft.active = false;
        // Super runs inside the scaled pose with panel-space mouse coordinates, so the Create
        // button is drawn and hovered at the panel's scale.
        super.renderCanvas(g, mx, my, pt);
    }

    @Override public boolean clickCanvas(double mx0, double my0, int button) {
        double mx = ux(mx0), my = uy(my0);   // клики — в базовых координатах
        int lx = left() + 8, ly = top() + 26;
        if (mx >= lx && mx < lx + 150 && my >= ly && my < ly + ROW * ROWS) {
            // Finds the row under the cursor; for example, my 55 px below ly with scroll 2 gives 2
            // + 55/20 = 4.
            int idx = scroll + (int) ((my - ly) / ROW);
            if (idx < list.size()) { sel = idx; return true; }
        }
        // Converted coordinates are passed on because the Create button was placed in panel space.
        return super.clickCanvas(mx, my, button);
    }

    @Override public boolean scrollCanvas(double mx, double my, double dx, double dy) {
        // Moves one row per wheel event whatever the delta size, and scrolling up (positive dy)
        // lowers scroll. The result is clamped to 0..size-ROWS, so for 12 pieces the maximum is 3,
        // and it stays 0 when the list fits.
        scroll = Math.max(0, Math.min(Math.max(0, list.size() - ROWS), scroll - (int) Math.signum(dy)));
        return true;
    }

    @Override public boolean isPauseScreen() { return false; }

    // Стандартный фон не рисуется.
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { }
}
