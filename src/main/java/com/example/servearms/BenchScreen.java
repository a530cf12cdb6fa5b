/*
 * Drives a client-side crafting screen with two modes. For a non-factory bench, every init,
 * render, click, scroll and key call is handed to a WorkbenchPanel. In factory mode, section and
 * sub-tab buttons set sec and tab, and rebuild turns the chosen page code into Entry rows. Those
 * rows come from the unpacked catalog, BenchRecipes, Roster or the held gun. renderScaled draws
 * the list and the selected entry's materials inside a pose scaled to fit the window, and the
 * craft button sends a Net.Craft packet for the selection. initCanvas must run before rendering,
 * because renderScaled writes to craft.active.
 */
package com.example.servearms;

import com.example.servearms.client.workspace.WorkspaceScreen;
import com.example.serveradar.Theme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The weapon bench (or factory) screen, scaled to fit the window. Non-factory benches delegate to
 * a {@link WorkbenchPanel}; the factory shows a sectioned list of entries with an icon panel,
 * required materials and a craft button.
 */
public class BenchScreen extends WorkspaceScreen {
    private final long openAt = Util.getMillis();
    /**
     * Logical canvas size in unscaled units; fit() shrinks this 500×300 box to the window, and
     * left()/top() centre it.
     */
    private static final int W = 500, H = 300;
    /**
     * List row height and visible row count, so the list is 8 × 20 = 160 units tall; click and
     * scroll handling use the same numbers.
     */
    private static final int ROW = 20, ROWS = 8;

    /**
     * Section labels, indexed in parallel with the outer array of SUBS.
     */
    private static final String[] SECTIONS = {"Оружие", "Снаряжение", "Техника", "Производство"};
    /** A sub-tab: its label and the page code that selects which entries it lists. */
    private record Sub(String name, int code) {}
    /**
     * Page codes are routed by rebuild: 10–99 go to the recipe tab with that number, 100 and up go
     * to recipe tab code − 100 (102 → tab 2), 0–3 are catalog or roster pages, and anything else,
     * here 7, is the repair page.
     */
    private static final Sub[][] SUBS = {
        {new Sub("Оружие", 0), new Sub("Патроны", 1),
         new Sub("Обвесы", 2), new Sub("ПЗРК", 3), new Sub("Ремонт", 7)},
        {new Sub("Плитонос.", 10), new Sub("Плиты", 11),  // Снаряжение = блоки-рецепты
         new Sub("Разгрузка", 12), new Sub("Рюкзаки", 13),
         new Sub("Лицо/рация", 14), new Sub("Медицина", 15), new Sub("Укрытия", 16),
         new Sub("Броня", 17)},
        {new Sub("Артиллерия", 100), new Sub("Дроны", 102), new Sub("Авиация", 30),
         new Sub("ПВО", 31)},
        {new Sub("Авиабомбы", 23), new Sub("Модули", 24), new Sub("Авиа/детали", 32),
         new Sub("Оснащение", 33)}};
    /**
     * The factory has a single group, so sec stays 0; its codes 20–24 all fall in the recipe
     * range.
     */
    private static final Sub[][] FACTORY = {{new Sub("Ракеты", 20), new Sub("Крылатые", 21),
        new Sub("НАР", 22), new Sub("Авиабомбы", 23), new Sub("Модули", 24)}};
    private final boolean factory;
    private final Sub[][] groups;
    private final String country;
    private final List<Taz.Entry> catalog = new ArrayList<>();

    /**
     * sec and tab index into groups; scroll is the first visible row; sel indexes entries, and a
     * value at or past its size means nothing is selected.
     */
    private int sec, tab, scroll, sel;
    /**
     * Replaced with a new list on every rebuild rather than cleared.
     */
    private List<Entry> entries = new ArrayList<>();
    private Button craft;
    private final List<Button> secBtn = new ArrayList<>();
    private final List<Button> tabBtn = new ArrayList<>();
    /** Icons for catalog entries, built once per entry key. */
    private final Map<String, ItemStack> icons = new HashMap<>();

    /** Panel used by non-factory benches; null for the factory. */
    private final WorkbenchPanel workbench;

    @Override
    protected int minimumWidth() { return factory ? 524 : 784; }

    @Override
    protected int minimumHeight() { return factory ? 324 : 464; }

    /**
     * taz holds packed catalog strings; the title and the factory flag both come from whether
     * country equals "factory".
     */
    BenchScreen(String country, List<String> taz) {
        super(Component.literal("factory".equals(country) ? "Завод" : "Оружейный верстак"));
        this.country = country;
        this.factory = "factory".equals(country);
        this.groups = factory ? FACTORY : SUBS;
        this.sec = "gear".equals(country) ? 1 : 0;  // gear benches open on Снаряжение
        for (String t : taz) {
            // A string that fails to unpack is dropped, so one bad entry does not abort opening
            // the screen.
            try { catalog.add(Taz.Entry.unpack(t)); } catch (RuntimeException ignored) {}
        }
        // Built after the catalog is filled, so the panel receives every entry that unpacked.
        this.workbench = factory ? null : new WorkbenchPanel(this, country, catalog);
    }

    // ---- access for the workbench panel (widgets, rebuild, status) ----
    void addWorkbenchWidget(AbstractWidget w) { addRenderableWidget(w); }
    void rebuildWorkbench() { rebuildWidgets(); }
    /** Forwards a status message to the workbench panel; returns false when there is none. */
    boolean workbenchStatus(Component message) {
        // Returns false in factory mode, where no panel exists.
        if (workbench == null) return false;
        workbench.status(message);
        return true;
    }

    /**
     * Page code of the current sub-tab; sec and tab must be in range for groups.
     */
    private int code() { return groups[sec][tab].code(); }

    /**
     * Centre the canvas in unscaled coordinates; the scale in renderCanvas is applied around the
     * screen centre, so the canvas stays centred.
     */
    private int left() { return (width - W) / 2; }
    private int top() { return (height - H) / 2; }

    @Override
    protected void initCanvas() {
        // The panel lays out its own widgets, so none of the factory controls below are created in
        // that case.
        if (workbench != null) { workbench.init(width, height, font); return; }
        int x = left(), y = top();
        secBtn.clear(); tabBtn.clear();
        if (!factory) {
            // Equal section widths: (500 − 16) / 4 = 121 units each, with 2 units of gap.
            int sw = (W - 16) / groups.length;
            for (int i = 0; i < groups.length; i++) {
                final int s = i;
                Button sb = UiStyle.btn(Component.literal(SECTIONS[i]), b -> {
                    // Switching sections resets the tab, scroll and selection, then rebuilds the
                    // tab strip before the entries.
                    sec = s; tab = 0; scroll = 0; sel = 0; subTabs(); rebuild();
                }).bounds(x + 8 + i * sw, y + 22, sw - 2, 16).build();
                addRenderableWidget(sb); secBtn.add(sb);
            }
        }
        craft = UiStyle.btn(Component.literal("Создать"), b -> {
            // The bounds check avoids sending a packet when the list is empty; the packet carries
            // only the entry's kind and id.
            if (sel < entries.size())
                PacketDistributor.sendToServer(new Net.Craft(entries.get(sel).kind, entries.get(sel).id));
        }).bounds(x + W - 108, y + H - 26, 100, 18).build();
        addRenderableWidget(craft);
        // subTabs runs first because rebuild sets active on the tab buttons it creates.
        subTabs();
        rebuild();
    }

    /** Sub-tab strip for the current section. */
    private void subTabs() {
        // Old tab buttons are removed from the screen, so section switches do not stack strips.
        for (Button b : tabBtn) removeWidget(b);
        tabBtn.clear();
        // The factory has no section row, so its strip sits at 22; otherwise it sits below the
        // section row at 40.
        int x = left(), y = top() + (factory ? 22 : 40);
        Sub[] subs = groups[sec];
        // Tab width is capped at 70: 5 tabs would get 484 / 5 = 96, capped to 70; 8 tabs get 60.
        int tw = Math.min(70, (W - 16) / subs.length);
        for (int i = 0; i < subs.length; i++) {
            final int t = i;
            Button tb = UiStyle.btn(Component.literal(subs[i].name()), b -> {
                tab = t; scroll = 0; sel = 0; rebuild();
            }).bounds(x + 8 + i * tw, y, tw - 2, 16).build();
            addRenderableWidget(tb); tabBtn.add(tb);
        }
    }

    /**
     * Maps a catalog category to a Russian label; an unknown category is shown unchanged.
     */
    private static String typeRu(String cat) {
        return switch (cat) {
            case "pistol" -> "Пистолет";
            case "smg" -> "Пистолет-пулемёт";
            case "rifle" -> "Винтовка / автомат";
            case "shotgun" -> "Дробовик";
            case "mg" -> "Пулемёт";
            case "sniper" -> "Снайперская винтовка";
            case "rpg" -> "Гранатомёт";
            case "heavy" -> "Крупный калибр";
            case "launcher" -> "Заряд для гранатомёта";
            case "scope" -> "Прицел";
            case "muzzle" -> "Дульное устройство";
            case "grip" -> "Рукоять";
            case "stock" -> "Приклад";
            case "laser" -> "Целеуказатель";
            case "extended_mag" -> "Магазин / боеприпас";
            default -> cat;
        };
    }

    private ItemStack icon(Taz.Entry e) {
        // Cached per key, and EMPTY is cached too. An icon requested while there is no level, or
        // that Taz.make cannot build, stays empty for the life of the screen.
        return icons.computeIfAbsent(e.key(), k -> {
            ClientLevel lvl = Minecraft.getInstance().level;
            if (lvl == null) return ItemStack.EMPTY;
            ItemStack st = Taz.make(e, lvl.registryAccess());
            return st == null ? ItemStack.EMPTY : st;
        });
    }

    /**
     * Adds every catalog entry of the given kind; the entry keeps that catalog kind, which is
     * later sent in Net.Craft.
     */
    private void addTaz(int kind) {
        for (Taz.Entry e : catalog) {
            if (e.kind() != kind) continue;
            List<String> info = new ArrayList<>();
            info.add(typeRu(e.cat()));
            // ammunition shows how many rounds one craft yields
            if (kind == Taz.AMMO) info.add("За одну сборку: " + e.yield() + " шт.");
            info.add("Доступно всем странам");
            // The display name is resolved from its translation key when the list is rebuilt.
            entries.add(new Entry(kind, e.id(), Component.translatable(e.nameKey()).getString(),
                icon(e), e.cost(), info));
        }
    }

    /**
     * Adds every recipe whose tab equals the argument, each as kind 7, named by its item's hover
     * name. The yield line appears only when more than one item is made, and an empty country
     * means all countries.
     */
    private void addRecipes(int tab) {
        for (BenchRecipes.Recipe r : BenchRecipes.ALL) {
            if (r.tab() != tab) continue;
            Item it = BenchBlock.itemOf(r.id());
            ItemStack ico = new ItemStack(it, 1);
            List<String> info = new ArrayList<>();
            info.add(r.info());
            if (r.yield() > 1) info.add("За одну сборку: " + r.yield() + " шт.");
            info.add(r.country().isEmpty() ? "Доступно всем странам"
                : "Страна: " + r.country());
            entries.add(new Entry(7, r.id(), ico.getHoverName().getString(), ico, r.cost(), info));
        }
    }

    private void rebuild() {
        entries = new ArrayList<>();
        int code = code();
        // Example: code 31 goes to addRecipes(31), while code 102 goes to addRecipes(2).
        if (code >= 10 && code < 100) {  // recipe pages
            addRecipes(code);
        } else if (code >= 100) {  // recipe pages offset by 100
            addRecipes(code - 100);
        } else if (code == 0) {
            addTaz(Taz.GUN);
        } else if (code == 1) {
            addTaz(Taz.AMMO);
        } else if (code == 2) {
            addTaz(Taz.ATT);
        } else if (code == 3) {
            // ПЗРК: the launchers and their missiles
            for (Roster.Gun g : Roster.GUNS) {
                List<String> info = new ArrayList<>();
                info.add(GunItem.className(g.arch().cls()) + " · " + Roster.COUNTRY_NAMES.get(g.country()));
                info.add("Самонаводящаяся ракета, захват цели в воздухе");
                info.add("Заряд: " + GunItem.ammoName(g.arch().ammo()));
                entries.add(new Entry(0, g.id(), g.name(),
                    new ItemStack(Reg.GUNS.get(g.id()).get()), g.cost(), info));
            }
            for (Roster.Ammo a : Roster.AMMO) {
                entries.add(new Entry(6, a.id(), a.name(), new ItemStack(Reg.ammoItem(a.id())),
                    a.cost(), List.of("Для ПЗРК")));
            }
        } else {  // Ремонт (held item)
            // Only a GunItem in the main hand produces a row, kind 2 with id "held"; otherwise the
            // list stays empty and renderScaled shows a hint on code 7.
            ItemStack held = Minecraft.getInstance().player.getMainHandItem();
            if (held.getItem() instanceof GunItem gi) {
                GunData d = GunItem.data(held);
                float wear = Wear.of(gi.gun, d);
                List<String> info = new ArrayList<>();
                // Wear is a fraction shown as a percent. For example, wear 0.45 shows "45%" and
                // gets the middle line, since 0.45 > 0.3 but not > 0.6.
                info.add(String.format("Износ: %d%% (%d из %d выстрелов)",
                    Math.round(wear * 100f), d.shots(), gi.gun.arch().dur()));
                info.add(wear > 0.6f ? "Заклинивает, разброс увеличен"
                    : wear > 0.3f ? "Разброс немного увеличен" : "Состояние хорошее");
                // § followed by c is the formatting code for red text.
                if (Wear.broken(gi.gun, d)) info.add("§cОружие не стреляет — нужен ремонт");
                entries.add(new Entry(2, "held", gi.gun.name(),
                    held.copy(), Wear.repairCost(gi.gun, d), info));
            }
        }
        // The button for the current tab and section is disabled, and that serves as the selection
        // marker.
        for (int i = 0; i < tabBtn.size(); i++) tabBtn.get(i).active = (tab != i);
        for (int i = 0; i < secBtn.size(); i++) secBtn.get(i).active = (sec != i);
        // Guarded because craft is only assigned in initCanvas.
        if (craft != null) craft.setMessage(Component.literal(code == 7 ? "Починить" : "Создать"));
    }

    /**
     * Sums the counts of every main-inventory stack that Mat.is matches to the item.
     */
    private int have(Item it) {
        int n = 0;
        for (ItemStack s : Minecraft.getInstance().player.getInventory().items)
            if (Mat.is(s, it)) n += s.getCount();
        return n;
    }

    // ---- screen-fit transform ----
    private float fit() { return Math.min(1f, Math.min((width - 6f) / W, (height - 6f) / H)); }

    /**
     * ux and uy invert the centred scale. fit = min(1, (width − 6) / 500, (height − 6) / 300), so
     * it never enlarges. With width 406 and fit 0.8, mouse x 103 maps to (103 − 203) / 0.8 + 203 =
     * 78.
     */
    private double ux(double rx) { return (rx - width / 2.0) / fit() + width / 2.0; }
    private double uy(double ry) { return (ry - height / 2.0 - 0) / fit() + height / 2.0 - 0; }

    /**
     * Left empty; renderCanvas draws its own tinted fill.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    public void renderCanvas(GuiGraphics g, int mx, int my, float pt) {
        // The panel draws first, then super draws on top.
        if (workbench != null) { workbench.render(g, mx, my, pt); super.renderCanvas(g, mx, my, pt); return; }
        g.fill(0, 0, width, height, Theme.fade(0xB0000000));
        float s = fit();
        // The mouse is converted to canvas units, so hover tests match the scaled layout.
        int umx = (int) ux(mx), umy = (int) uy(my);
        g.pose().pushPose();
        // Translate, scale, translate back: this scales about the screen centre.
        g.pose().translate(width / 2f, height / 2f, 0);
        g.pose().scale(s, s, 1);
        g.pose().translate(-width / 2f, -height / 2f, 0);
        g.pose().translate(0, 0, 0);
        // renderScaled also calls super.renderCanvas, so the widgets are drawn inside the same
        // scaled pose.
        renderScaled(g, umx, umy, pt);
        g.pose().popPose();
    }

    private void renderScaled(GuiGraphics g, int mx, int my, float pt) {
        int x = left(), y = top();
        UiStyle.panel(g, x, y, W, H);
        g.fill(x, y, x + W, y + 2, Theme.ACCENT);
        // The empty-catalog notice appears only for non-factory section 0 pages with code below 3,
        // the pages fed by the catalog or Roster.
        String title = factory
            ? "Завод · ракеты, крылатые ракеты, НАР, авиабомбы, модули"
            : "Оружейный верстак"
                + (catalog.isEmpty() && sec == 0 && code() < 3 ? " (каталог оружия пуст — TaCZ не загрузил паки)" : "");
        UiStyle.ds(g, font, title, x + 8, y + 8, Theme.ACCENT, false);

        // entry list (scroll via mouse wheel)
        int lx = x + 8;
        // List origin; clickCanvas repeats these offsets and width, so the two must change
        // together.
        int ly = y + (factory ? 46 : 64);
        int lw = 150;
        g.fill(lx, ly, lx + lw, ly + ROWS * ROW, 0x40000000);
        for (int i = 0; i < ROWS; i++) {
            int idx = scroll + i;
            if (idx >= entries.size()) break;
            Entry e = entries.get(idx);
            int ey = ly + i * ROW;
            boolean hov = mx >= lx && mx < lx + lw && my >= ey && my < ey + ROW;
            // Selection highlight takes precedence over hover.
            if (idx == sel) g.fill(lx, ey, lx + lw, ey + ROW, 0x557CFFB0);
            else if (hov) g.fill(lx, ey, lx + lw, ey + ROW, 0x25FFFFFF);
            g.renderItem(e.icon, lx + 2, ey + 2);
            String nm = e.name;
            // Names wider than 126 units are cut to 120 units plus an ellipsis, leaving room for
            // it.
            if (font.width(nm) > lw - 24) nm = font.plainSubstrByWidth(nm, lw - 30) + "…";
            UiStyle.ds(g, font, nm, lx + 22, ey + 6, 0xFFFFFFFF, false);
        }
        // Range indicator: with 20 entries and scroll 5 it reads "6–13 из 20".
        if (entries.size() > ROWS)
            UiStyle.ds(g, font, (scroll + 1) + "–" + Math.min(entries.size(), scroll + ROWS) + " из "
                + entries.size() + " (колесо мыши)", lx, ly + ROWS * ROW + 3, 0xFF607080, false);

        // details for the selection
        if (sel < entries.size()) {
            Entry e = entries.get(sel);
            int ix = x + 168, iy = y + (factory ? 48 : 62);
            g.pose().pushPose();
            g.pose().translate(ix, iy, 0);
            // Icon drawn at double size, 32 units, beside the name.
            g.pose().scale(2f, 2f, 1);
            g.renderItem(e.icon, 0, 0);
            g.pose().popPose();
            g.drawWordWrap(font, Component.literal(e.name), ix + 38, iy + 4, W - 214, Theme.ACCENT);
            int ty = iy + 40;
            for (String line : e.info) {
                // Each info line wraps at W − 176 = 324 units, advancing 10 units per wrapped
                // line.
                for (FormattedCharSequence fs : font.split(Component.literal(line), W - 176)) {
                    g.drawString(font, fs, ix, ty, Theme.TEXT, false);
                    ty += 10;
                }
            }
            ty += 6;
            UiStyle.ds(g, font, "Материалы:", ix, ty, Theme.DIM, false);
            ty += 12;
            int ox = ix;
            boolean all = true;
            // Each material key is resolved to an item and counted with BenchBlock.countKey. all
            // ends true only if every count meets its requirement.
            for (Map.Entry<String, Integer> p : e.cost().entrySet()) {
                Item it = BenchBlock.itemOf(p.getKey());
                int got = BenchBlock.countKey(Minecraft.getInstance().player, p.getKey());
                boolean ok = got >= p.getValue();
                all &= ok;
                g.renderItem(new ItemStack(it), ox, ty);
                String c = got + "/" + p.getValue();
                UiStyle.ds(g, font, c, ox + 18, ty + 4, ok ? Theme.OK : Theme.BAD, false);
                ox += 18 + font.width(c) + 8;
                // Material chips wrap to a new row once they pass 80 units from the right edge.
                if (ox > x + W - 80) { ox = ix; ty += 20; }
            }
            // Recomputed every frame, so the button follows inventory changes. An entry with no
            // cost cannot be crafted.
            craft.active = all && !e.cost().isEmpty();
        } else {
            // With no selection, for example an empty repair page, the button stays disabled.
            craft.active = false;
            if (code() == 7)
                UiStyle.ds(g, font, "Возьмите оружие в руку, чтобы увидеть износ.", x + 168, y + 80,
                    Theme.DIM, false);
        }
        super.renderCanvas(g, mx, my, pt);
    }

    /**
     * kind and id are what Net.Craft carries; cost maps a material key to the required count.
     */
    private record Entry(int kind, String id, String name, ItemStack icon, Map<String, Integer> cost,
                         List<String> info) {}

    @Override
    public boolean clickCanvas(double mx, double my, int btn) {
        // The panel gets the click first; super sees raw coordinates only in that mode.
        if (workbench != null) return workbench.click(mx, my, btn) || super.clickCanvas(mx, my, btn);
        // Example: umy = ly + 45 falls in row 45 / 20 = 2, so idx is scroll + 2, provided that
        // entry exists.
        double umx = ux(mx), umy = uy(my);
        int lx = left() + 8, ly = top() + (factory ? 46 : 64), lw = 150;
        if (umx >= lx && umx < lx + lw && umy >= ly && umy < ly + ROWS * ROW) {
            int idx = scroll + (int) ((umy - ly) / ROW);
            if (idx < entries.size()) { sel = idx; return true; }
        }
        // super receives canvas coordinates, so widgets are hit-tested in the same scaled space
        // they were drawn in.
        return super.clickCanvas(umx, umy, btn);
    }

    @Override
    public boolean scrollCanvas(double mx, double my, double scroll_, double amt) {
        if (workbench != null) return workbench.scroll(mx, my, amt) || super.scrollCanvas(mx, my, scroll_, amt);
        // Each wheel event moves one row against the sign of amt, clamped to [0, size − 8]; with
        // 12 entries the most scroll can be is 4.
        scroll = Math.max(0, Math.min(Math.max(0, entries.size() - ROWS), scroll - (int) Math.signum(amt)));
        return true;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean keyPressed(int key, int sc, int mods) {
        // The panel sees keys first; a key it consumes goes no further.
        if (workbench != null && workbench.key(key)) return true;
        return super.keyPressed(key, sc, mods);
    }
}
