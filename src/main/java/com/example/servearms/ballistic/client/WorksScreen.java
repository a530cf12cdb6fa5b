/*
 * Shows the factory terminal with two production cards, index 0 for the missile and index 1 for
 * the launcher, all built from the server-sent state in st. Each card's cost strings are parsed
 * into Row objects, which decide button enablement, row drawing, the blocking text and tooltips.
 * Each frame, renderInner rebuilds the hits list of row rectangles, and footer, the tooltip loop
 * and mouseClicked all read that list. Mouse positions go through Fit.x/Fit.y so hit tests use the
 * same W×H layout space as the drawing, and closing the screen sends LClose.
 */
package com.example.servearms.ballistic.client;

import com.example.servearms.Fit;
import com.example.servearms.UiStyle;
import com.example.servearms.ballistic.BNet;
import com.example.servearms.ballistic.BalReg;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Терминал ракетного завода: две карточки (ракета и установка) со стоимостью
 * в материалах, наличием, причинами блокировки и панелью выбранного материала.
 */
public class WorksScreen extends Screen {
    /**
     * Layout size in layout units: 14 + 172 + 8 + 172 + 14 = 380 wide, and 40 + 182 + 6 + 34
     * footer + 6 = 268 tall.
     */
    private static final int W = 380, H = 268, CARD_W = 172, CARD_H = 182;
    /**
     * Opening time, passed to UiStyle.openT for the open animation.
     */
    private final long t0 = UiStyle.now();
    private long recv = UiStyle.now();

    /**
     * Replaced wholesale by update, and every cost, gate, owner and position read comes from the
     * current value.
     */
    private BNet.WState st;
    private Button mBtn, lBtn;

    /** отмеченный материал: "индекс карточки:ключ предмета" */
    private String selKey;
    /**
     * Cleared and refilled on every frame, so clicks and the footer always act on the rectangles
     * of the last drawn frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    private record Hit(int x, int y, int w, int h, String key, Component name,
                       ItemStack stack, int need, int have) {}

    WorksScreen(BNet.WState st) {
        super(Component.translatable("servearms.bal.works.title"));
        this.st = st;
    }

    /**
     * Position of the block from the most recent state.
     */
    BlockPos pos() { return st.pos(); }

    /**
     * Also re-evaluates the buttons, so a new state can enable or disable production without
     * reopening the screen.
     */
    void update(BNet.WState st) { this.st = st; recv = UiStyle.now(); refresh(); }

    /**
     * Centres the layout inside the screen size.
     */
    private int left() { return (width - W) / 2; }
    private int top() { return (height - H) / 2; }

    @Override
    protected void init() {
        int left = left(), top = top();
        // Both buttons sit 22 units above the card bottom (y = top + 200), inset 8 on each side,
        // and the lambda reads st at click time, so a click after update uses the new position.
        mBtn = addRenderableWidget(new UiStyle.FlatButton(left + 14 + 8, top + 40 + CARD_H - 22,
                CARD_W - 16, 20, Component.translatable("servearms.bal.works.make"),
                b -> PacketDistributor.sendToServer(new BNet.WProduce(st.pos(), 0))));
        lBtn = addRenderableWidget(new UiStyle.FlatButton(left + 14 + CARD_W + 8 + 8, top + 40 + CARD_H - 22,
                CARD_W - 16, 20, Component.translatable("servearms.bal.works.make"),
                b -> PacketDistributor.sendToServer(new BNet.WProduce(st.pos(), 1))));
        // Runs here because the buttons only exist after init, and init runs again on resize,
        // creating new buttons.
        refresh();
    }

    /**
     * A negative have marks a cost the server could not resolve; lack clamps both ends, so need 8
     * with have 3 gives 5, and have -1 gives 8.
     */
    private record Row(String key, Component name, ItemStack stack, int need, int have) {
        boolean unknown() { return have < 0; }
        boolean ok() { return have >= need; }
        int lack() { return Math.max(0, need - Math.max(0, have)); }
    }

    /**
     * Each entry needs at least four colon-separated parts: the first two form the item key and
     * the last two are need and have, so "minecraft:iron_ingot:8:3" becomes key
     * minecraft:iron_ingot, need 8, have 3. Shorter or non-numeric entries are dropped, and an
     * unknown id falls back to the raw key as the name with an empty stack.
     */
    private static List<Row> rows(java.util.List<String> cost) {
        List<Row> out = new ArrayList<>();
        for (String c : cost) {
            String[] p = c.split(":");
            if (p.length < 4) continue;
            try {
                String key = p[0] + ":" + p[1];
                int need = Integer.parseInt(p[p.length - 2]);
                int have = Integer.parseInt(p[p.length - 1]);
                ResourceLocation id = ResourceLocation.tryParse(key);
                var item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
                out.add(new Row(key, item == null ? Component.literal(key) : item.getDescription(),
                        item == null ? ItemStack.EMPTY : new ItemStack(item), need, have));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    /** почему кнопка заблокирована; null — изготовление разрешено */
    private MutableComponent blocker(java.util.List<Row> rows) {
        if (st.gate() != 0) return Component.translatable("servearms.bal.works.gate" + st.gate());
        for (Row r : rows) {
            if (r.unknown())
                return Component.translatable("servearms.bal.works.badcost", r.key());
        }
        StringBuilder sb = new StringBuilder();
        for (Row r : rows) {
            if (!r.ok()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(r.name().getString()).append(" x").append(r.lack());
            }
        }
        return sb.length() > 0 ? Component.translatable("servearms.bal.ui2.works.lack", sb.toString()) : null;
    }

    private void refresh() {
        // update can arrive before init has created the buttons.
        if (mBtn == null) return;
        // Costs are parsed again here rather than cached, so button state always matches st.
        mBtn.active = blocker(rows(st.mCost())) == null;
        lBtn.active = blocker(rows(st.lCost())) == null;
    }

    /**
     * Draws one card and registers a hit for each material row it shows; idx keeps selection keys
     * separate per card.
     */
    private void card(GuiGraphics g, int cx, int cy, int mx, int my, int idx, String titleKey,
                      java.util.List<String> cost, ItemStack icon) {
        UiStyle.panel(g, cx, cy, CARD_W, CARD_H);
        g.renderItem(icon, cx + 6, cy + 6);
        UiStyle.ds(g, font, Component.translatable(titleKey).withStyle(ChatFormatting.BOLD), cx + 28, cy + 10, UiStyle.ACCENT, false);
        UiStyle.ds(g, font, Component.literal("Производство за ресурсы"), cx + 8, cy + 32, UiStyle.ACCENT, false);

        List<Row> rows = rows(cost);
        // allMatch is true for an empty list, so a card without costs reads as enough.
        boolean enough = rows.stream().allMatch(Row::ok);
        UiStyle.ds(g, font, Component.translatable("servearms.bal.works.cost"), cx + 8, cy + 62, UiStyle.DIM, false);
        MutableComponent status = Component.translatable(enough ? "servearms.bal.ui2.works.enough"
                : "servearms.bal.ui2.works.short");
        UiStyle.ds(g, font, status, cx + CARD_W - 8 - font.width(status), cy + 62,
                enough ? UiStyle.ACCENT : UiStyle.BAD, false);

        // At most six rows are drawn, 11 units apart, starting at cy + 73.
        int y = cy + 73, shown = 0;
        for (Row r : rows) {
            if (shown >= 6) break;
            // The key is prefixed with the card index, so the same item can be selected in one
            // card without highlighting it in the other.
            boolean sel = (idx + ":" + r.key()).equals(selKey);
            boolean hov = mx >= cx + 4 && mx < cx + CARD_W - 4 && my >= y - 1 && my < y + 10;
            if (sel || hov) UiStyle.card(g, cx + 4, y - 1, CARD_W - 8, 11, hov, sel);
            // The red edge marks only known shortages, not unresolved rows.
            if (!r.ok() && !r.unknown()) g.fill(cx + 4, y - 1, cx + 6, y + 10, UiStyle.BAD);
            var c = r.ok() ? UiStyle.TEXT : UiStyle.BAD;
            // Unresolved counts show as 0 rather than a negative number.
            String have = Math.max(r.have(), 0) + "/" + r.need();
            String lack = r.ok() ? "" : "-" + r.lack();
            // имя обрезается по месту, оставшемуся после счётчика и недостачи
            int countW = font.width(have) + (lack.isEmpty() ? 0 : font.width(lack) + 4);
            // The name gets whatever width remains: with the count at 20 and the shortage at 10,
            // countW is 34 and the name is clipped to 172 − 16 − 34 − 6 = 116.
            int nameW = CARD_W - 8 - 8 - countW - 6;
            UiStyle.ds(g, font, UiStyle.clip(font, r.name().getString(), nameW), cx + 9, y, c, false);
            UiStyle.ds(g, font, have, cx + CARD_W - 8 - font.width(have), y,
                    r.ok() ? UiStyle.ACCENT : UiStyle.BAD, false);
            if (!lack.isEmpty())
                UiStyle.ds(g, font, lack, cx + CARD_W - 8 - font.width(have) - font.width(lack) - 4, y, UiStyle.WARN, false);
            // Only drawn rows get a hit, so rows beyond the sixth can't be hovered or selected.
            hits.add(new Hit(cx + 4, y - 1, CARD_W - 8, 11, idx + ":" + r.key(), r.name(), r.stack(), r.need(), r.have()));
            y += 11;
            shown++;
        }
        if (rows.size() > shown)
            UiStyle.ds(g, font, Component.translatable("servearms.bal.ui2.works.more", rows.size() - shown),
                    cx + 9, y, UiStyle.DIM, false);

        // причина блокировки — отдельным блоком
        MutableComponent block = blocker(rows);
        MutableComponent full = block != null ? block
                : Component.translatable("servearms.bal.ui2.works.ready");
        // Lines start at cy + 141 and stop once ey passes cy + 152, so at most two lines (141 and
        // 151) are shown.
        int ey = cy + 141;
        for (var ln : font.split(full, CARD_W - 16)) {
            if (ey > cy + 152) break;
            UiStyle.ds(g, font, ln, cx + 8, ey, block != null ? UiStyle.BAD : UiStyle.ACCENT, false);
            ey += 10;
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Dims the whole unscaled screen before Fit scales the layout.
        g.fill(0, 0, width, height, 0x90000000);
        Fit.begin(g, this, W, H);
        // Mouse coordinates are converted to layout space so hover tests line up with the scaled
        // drawing.
        renderInner(g, (int) Fit.x(this, mx, W, H), (int) Fit.y(this, my, W, H), pt);
        Fit.end(g);
    }

    private void renderInner(GuiGraphics g, int mx, int my, float pt) {
        UiStyle.backdrop(g, width, height);
        float t = UiStyle.openT(t0);
        int left = left(), top = top();
        UiStyle.animBegin(g, t);

        UiStyle.panel(g, left, top, W, H);
        // Must be cleared before the cards draw, or stale rectangles from earlier frames would
        // pile up.
        hits.clear();

        UiStyle.ds(g, font, Component.translatable("servearms.bal.works.title").withStyle(ChatFormatting.BOLD),
                left + 10, top + 8, UiStyle.ACCENT, false);
        String owner = st.country().isEmpty() ? "—" : st.country().toUpperCase();
        MutableComponent ot = Component.translatable("servearms.bal.ui.owner", owner);
        UiStyle.ds(g, font, ot, left + W - 10 - font.width(ot), top + 8, UiStyle.DIM, false);
        if (st.gate() != 0)
            UiStyle.ds(g, font, Component.translatable("servearms.bal.works.gate" + st.gate()),
                    left + 10, top + 24, UiStyle.BAD, false);
        else
            UiStyle.ds(g, font, Component.literal("Ракеты и установки производятся за материалы."),
                    left + 10, top + 24, UiStyle.DIM, false);

        card(g, left + 14, top + 40, mx, my, 0, "item.servearms.ballistic_missile", st.mCost(),
                new ItemStack(BalReg.MISSILE_ITEM.get()));
        card(g, left + 14 + CARD_W + 8, top + 40, mx, my, 1, "block.servearms.ballistic_launcher", st.lCost(),
                new ItemStack(BalReg.LAUNCHER_ITEM.get()));

        // Called after both cards because it looks up the selection among this frame's hits; if
        // the selected row is no longer drawn, the prompt shows instead.
        footer(g, left + 14, top + 40 + CARD_H + 6, W - 28, 34);

        // Draws the buttons over the cards.
        super.render(g, mx, my, pt);

        java.util.List<Component> tip = new ArrayList<>();
        // The first row under the cursor wins, and the loop stops after building its tooltip.
        for (Hit h : hits) {
            if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()) {
                tip.add(Component.empty().append(h.name()).withStyle(ChatFormatting.BOLD));
                tip.add(Component.translatable("servearms.bal.ui2.works.have_need",
                        Math.max(0, h.have()), h.need()));
                if (h.have() < 0)
                    tip.add(Component.translatable("servearms.bal.works.badcost",
                            h.key().substring(h.key().indexOf(':') + 1)).withStyle(ChatFormatting.RED));
                else if (h.have() < h.need())
                    tip.add(Component.translatable("servearms.bal.ui2.works.need_more", h.need() - h.have())
                            .withStyle(ChatFormatting.RED));
                tip.add(Component.translatable("servearms.bal.ui2.works.click_help").withStyle(ChatFormatting.GRAY));
                break;
            }
        }
        // Button tooltips appear only when no row is hovered and only for disabled buttons, with
        // the reason recomputed from the current state.
        if (tip.isEmpty()) {
            if (!mBtn.active && over(mBtn, mx, my)) {
                MutableComponent b = blocker(rows(st.mCost()));
                if (b != null) tip.add(b.withStyle(ChatFormatting.RED));
            } else if (!lBtn.active && over(lBtn, mx, my)) {
                MutableComponent b = blocker(rows(st.lCost()));
                if (b != null) tip.add(b.withStyle(ChatFormatting.RED));
            }
        }
        if (!tip.isEmpty()) g.renderComponentTooltip(font, tip, mx, my);

        UiStyle.animEnd(g, t, left, top, W, H);
    }

    /**
     * Half-open rectangle test in layout coordinates, matching the row tests.
     */
    private static boolean over(Button b, int mx, int my) {
        return mx >= b.getX() && mx < b.getX() + b.getWidth()
                && my >= b.getY() && my < b.getY() + b.getHeight();
    }

    private void footer(GuiGraphics g, int x, int y, int w, int h) {
        UiStyle.field(g, x, y, w, h);
        Hit sel = null;
        // A selection stays in selKey even when its row isn't drawn; the footer then treats it as
        // nothing selected.
        for (Hit hit : hits) if (hit.key().equals(selKey)) { sel = hit; break; }
        if (sel == null) {
            UiStyle.ds(g, font, UiStyle.clip(font, Component.translatable("servearms.bal.ui2.works.pick").getString(), w - 10),
                    x + 6, y + 13, UiStyle.DIM, false);
            return;
        }
        if (!sel.stack().isEmpty()) g.renderItem(sel.stack(), x + 6, y + 9);
        // Unresolved counts as zero here, so have -1 with need 4 reports 4 missing.
        int miss = sel.need() - Math.max(0, sel.have());
        UiStyle.ds(g, font, Component.empty().append(sel.name()).withStyle(ChatFormatting.BOLD),
                x + 28, y + 4, UiStyle.ACCENT, false);
        MutableComponent status = miss > 0
                ? Component.translatable("servearms.bal.ui2.works.need_more", miss)
                : Component.translatable("servearms.bal.ui2.works.have_enough", Math.max(0, sel.have()), sel.need());
        UiStyle.ds(g, font, status, x + 28, y + 14, miss > 0 ? UiStyle.BAD : UiStyle.ACCENT, false);
        // подсказка, где взять материал, зависит от наличия EMI
        MutableComponent how = Component.translatable(emi() ? "servearms.bal.ui2.works.how_emi"
                : "servearms.bal.ui2.works.how");
        UiStyle.ds(g, font, UiStyle.clip(font, how.getString(), w - 34), x + 28, y + 24, UiStyle.DIM, false);
    }

    /**
     * A runtime exception from the mod list lookup is treated as EMI being absent.
     */
    private static boolean emi() {
        try {
            return ModList.get().isLoaded("emi");
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Clicks are converted the same way as in render, and super receives the converted values
        // so buttons respond in layout space.
        double x = Fit.x(this, mx, W, H), y = Fit.y(this, my, W, H);
        if (super.mouseClicked(x, y, btn)) return true;
        if (btn == 0) {
            for (Hit h : hits) {
                if (x >= h.x() && x < h.x() + h.w() && y >= h.y() && y < h.y() + h.h()) {
                    // Clicking the selected row again clears the selection; any other row replaces
                    // it.
                    selKey = h.key().equals(selKey) ? null : h.key();
                    minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    return true;
                }
            }
        }
        // Only the left button selects rows; other clicks that no widget handles fall through as
        // unhandled.
        return false;
    }

    @Override
    public void removed() {
        // Sent on every removal of this screen, including when another screen replaces it.
        PacketDistributor.sendToServer(new BNet.LClose());
        super.removed();
    }

    /**
     * Left empty so no default background is drawn; render paints its own dim fill and renderInner
     * its backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the terminal is open.
        return false;
    }
}
