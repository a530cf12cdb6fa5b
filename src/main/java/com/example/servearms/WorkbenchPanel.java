/*
 * Builds and drives the crafting panel shown inside BenchScreen. init lays out the group,
 * category, search and detail-tab widgets and registers them with the screen. refresh merges the
 * received catalog, bench recipes, roster entries and the held gun into one row list, and filter
 * narrows that list to the current group, category and query. render draws the visible slice of
 * rows and the detail lines for the selected row, recomputes the craft button every frame and
 * records clickable attachment links, which click reads afterwards. The selection is held both as
 * an index and as a kind:id key, so it survives re-filtering.
 */
package com.example.servearms;

import com.example.servearms.client.workspace.WorkspaceGraphics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

final class WorkbenchPanel {
    /**
     * Top-level tabs; a row's group field is an index into this array, and the code treats index 0
     * as weapons, 2 as attachments, 3 as gear and 6 as repair.
     */
    private static final String[] GROUPS = {"Оружие", "Патроны", "Обвесы", "Снаряжение", "Техника", "Производство", "Ремонт"};
    /**
     * Category ids are compared against Row.category in filter and share their positions with
     * CATEGORY_NAMES, so both arrays must keep the same length and order.
     */
    private static final String[] CATEGORY_IDS = {"all", "rifle", "pistol", "smg", "shotgun", "mg", "sniper", "other"};
    private static final String[] CATEGORY_NAMES = {"Все", "Автоматы", "Пистолеты", "ПП", "Дробовики", "Пулемёты", "Снайперские", "Прочее"};
    /**
     * Gear ids take the form "t" plus a recipe tab number, which is the shape refresh builds for
     * gear-group recipes.
     */
    private static final String[] GEAR_IDS = {"all", "t10", "t11", "t12", "t13", "t14", "t15", "t16", "t17"};
    private static final String[] GEAR_NAMES = {"Все", "Плитоносцы", "Плиты", "Разгрузка", "Рюкзаки", "Лицо, рация", "Медицина", "Укрытия", "Броня"};
    private static final String[] DETAILS = {"Крафт", "Характеристики", "Обвесы"};

    private final BenchScreen screen;
    private final String country;
    private final List<Taz.Entry> catalog;
    /**
     * Every row from every source, in insertion order; attachment links store indexes into this
     * list, so it must not be rebuilt between a render and the click that uses those indexes.
     */
    private final List<Row> all = new ArrayList<>();
    /**
     * Rows of the current group, category and query, sorted by name; selected and listScroll index
     * into this list.
     */
    private final List<Row> shown = new ArrayList<>();
    /**
     * Rebuilt on each render as {x, top, width, height, index into all}, holding only the
     * attachment lines that were actually drawn inside the detail area.
     */
    private final List<int[]> attachmentLinks = new ArrayList<>();
    /**
     * Cache of per-gun inspection results keyed by id, cleared only when R is pressed.
     */
    private final Map<String, BenchGunDetails.View> gunDetails = new HashMap<>();
    private final Map<String, ItemStack> materialIcons = new HashMap<>();
    private int group;
    private int category;
    private int detailTab;
    private int listScroll;
    private int detailScroll;
    /**
     * selected may go stale when the list shrinks, so readers clamp it and selectedKey is used to
     * find the same row again after filtering.
     */
    private int selected;
    private int x;
    private int y;
    private int width;
    private int height;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int detailX;
    private int detailY;
    private int detailW;
    private int detailH;
    /**
     * Largest detail scroll offset, computed in render from the measured line heights and read by
     * scroll, so it reflects the most recently drawn selection.
     */
    private int maxDetail;
    private String query = "";
    private String selectedKey;
    private Font font;
    private EditBox search;
    private Button craft;
    private Component status;
    private long statusAt;
    /**
     * confirmationKey and confirmationUntil hold the armed row key and the deadline in epoch
     * milliseconds for the two-press craft.
     */
    private String confirmationKey;
    private long confirmationUntil;

    WorkbenchPanel(BenchScreen screen, String country, List<Taz.Entry> catalog) {
        this.screen = screen;
        this.country = country;
        this.catalog = List.copyOf(catalog);
        // A "gear" country opens on the gear group (index 3), and every other country opens on
        // weapons.
        this.group = "gear".equals(country) ? 3 : 0;
    }

    /**
     * Recomputes all geometry and recreates every widget; the group, category and tab buttons call
     * screen.rebuildWorkbench after changing state, so the layout and active flags are rebuilt
     * from that state.
     */
    void init(int screenWidth, int screenHeight, Font font) {
        this.font = font;
        // Example with a 1000x700 screen: width 900, height 560, x 50, y 70, list at (60,177)
        // sized 238x414, detail pane at x 310, 620 wide and 390 tall.
        width = Math.min(900, screenWidth - 16);
        height = Math.min(560, screenHeight - 16);
        x = (screenWidth - width) / 2;
        y = (screenHeight - height) / 2;
        listX = x + 10;
        listY = y + 107;
        listW = 238;
        listH = height - 146;
        detailX = listX + listW + 12;
        detailY = listY;
        detailW = width - listW - 42;
        detailH = height - 170;

        // Integer division spreads the seven group buttons evenly, e.g. (900-20)/7 = 125 px each
        // with a 3 px gap; the leftover pixels stay unused at the right.
        int cellW = (width - 20) / GROUPS.length;
        for (int i = 0; i < GROUPS.length; i++) {
            final int groupIndex = i;
            // Switching group resets category, both scrolls and the selection, because indexes and
            // keys from the old group no longer apply.
            var button = UiStyle.btn(Component.literal(GROUPS[i]), b -> {
                group = groupIndex;
                category = 0;
                detailScroll = 0;
                listScroll = 0;
                selected = 0;
                selectedKey = null;
                screen.rebuildWorkbench();
            }).bounds(x + 10 + i * cellW, y + 27, cellW - 3, 19).build();
            // The button for the current group is disabled, which marks it as the active tab.
            button.active = group != i;
            screen.addWorkbenchWidget(button);
        }

        // Only the weapons and gear groups have category filters; for the other groups this row of
        // buttons is skipped.
        if (catIds() != null) {
            String[] ids = catIds(), names = catNames();
            int catCellW = (width - 20) / ids.length;
            for (int i = 0; i < ids.length; i++) {
                final int categoryIndex = i;
                var button = UiStyle.btn(Component.literal(names[i]), b -> {
                    category = categoryIndex;
                    selected = 0;
                    detailScroll = 0;
                    listScroll = 0;
                    selectedKey = null;
                    refresh();
                    screen.rebuildWorkbench();
                }).bounds(x + 10 + i * catCellW, y + 50, catCellW - 3, 18).build();
                button.active = category != i;
                screen.addWorkbenchWidget(button);
            }
        }

        search = new EditBox(font, listX, y + 78, listW, 18, Component.literal("Поиск по каталогу"));
        search.setHint(Component.literal("Поиск по названию"));
        search.setMaxLength(80);
        // The stored query is restored before the responder is attached, so filling the box on
        // rebuild does not reset the selection or the scroll.
        search.setValue(query);
        // Each keystroke resets the selection and re-filters the rows already built, without
        // rebuilding them.
        search.setResponder(text -> {
            query = text;
            selected = 0;
            detailScroll = 0;
            listScroll = 0;
            selectedKey = null;
            filter();
        });
        screen.addWorkbenchWidget(search);

        int tabCellW = detailW / DETAILS.length;
        for (int i = 0; i < DETAILS.length; i++) {
            final int tab = i;
            var button = UiStyle.btn(Component.literal(DETAILS[i]), b -> {
                detailTab = tab;
                detailScroll = 0;
                screen.rebuildWorkbench();
            }).bounds(detailX + i * tabCellW, y + 78, tabCellW - 3, 18).build();
            button.active = detailTab != i;
            screen.addWorkbenchWidget(button);
        }

        // The label set here is only the starting value; render overwrites it every frame for
        // confirmation and repair.
        craft = UiStyle.btn(Component.literal(group == 6 ? "Починить" : "Создать"), b -> submit())
                .bounds(x + width - 142, y + height - 30, 132, 20).build();
        screen.addWorkbenchWidget(craft);
        refresh();
    }

    /**
     * Rebuilds all from every source and then filters; row icons need the client level's
     * registries, so with no level loaded catalog rows get an empty icon and cannot be submitted.
     */
    private void refresh() {
        all.clear();
        Minecraft minecraft = Minecraft.getInstance();
        for (var entry : catalog) {
            ItemStack icon = minecraft.level == null ? ItemStack.EMPTY : Taz.make(entry, minecraft.level.registryAccess());
            String name = Component.translatable(entry.nameKey()).getString();
            // When the translation lookup returns the key unchanged, no translation exists, so the
            // item's own hover name is used as long as an icon exists.
            if (name.equals(entry.nameKey()) && !icon.isEmpty()) name = icon.getHoverName().getString();
            // catalog kind GUN goes to weapons, AMMO to ammo, everything else to attachments
            int rowGroup = entry.kind() == Taz.GUN ? 0 : entry.kind() == Taz.AMMO ? 1 : 2;
            all.add(new Row(entry.kind(), entry.id(), name, icon, entry.cost(), "TaCZ · " + entry.cat(),
                    rowGroup, BenchCatalogRules.gunCategory(entry.cat()), entry.yield(), ""));
        }
        for (var recipe : BenchRecipes.ALL) {
            // A negative group means the recipe belongs to no panel tab, so it is left out.
            int rowGroup = BenchCatalogRules.recipeGroup(recipe.tab());
            if (rowGroup < 0) continue;
            ItemStack icon = new ItemStack(BenchBlock.itemOf(recipe.id()), recipe.yield());
            all.add(new Row(7, recipe.id(), icon.getHoverName().getString(), icon,
                    recipe.cost(), recipe.info(), rowGroup, rowGroup == 3 ? "t" + recipe.tab() : "other",
                    recipe.yield(), recipe.country()));
        }
        // Roster guns, ammo and attachments use fixed kinds 0, 6 and 1, so their keys stay
        // distinct from catalog or recipe rows that share an id.
        for (var gun : Roster.GUNS) {
            all.add(new Row(0, gun.id(), gun.name(), new ItemStack(Reg.GUNS.get(gun.id()).get()),
                    gun.cost(), "ПЗРК · " + Roster.COUNTRY_NAMES.get(gun.country()) + " · "
                    + GunItem.ammoName(gun.arch().ammo()), 0, "other", 1, ""));
        }
        for (var ammo : Roster.AMMO) {
            all.add(new Row(6, ammo.id(), ammo.name(), new ItemStack(Reg.ammoItem(ammo.id())),
                    ammo.cost(), "Боеприпас ПЗРК", 1, "other", ammo.yield(), ""));
        }
        for (var attachment : Roster.ATTS) {
            all.add(new Row(1, attachment.id(), attachment.name(), new ItemStack(Reg.PARTS.get(attachment.id()).get()),
                    attachment.cost(), attachment.slot(), 2, "other", 1, ""));
        }
        // A gun held in the main hand adds one repair row (kind 2, id "held", group 6); its cost
        // comes from its wear, and the wear is shown as a rounded percentage, e.g. 0.374 gives
        // 37%.
        if (minecraft.player != null && minecraft.player.getMainHandItem().getItem() instanceof GunItem gun) {
            ItemStack held = minecraft.player.getMainHandItem();
            GunData data = GunItem.data(held);
            all.add(new Row(2, "held", gun.gun.name(), held.copy(), Wear.repairCost(gun.gun, data),
                    "Износ: " + Math.round(Wear.of(gun.gun, data) * 100f) + "%", 6, "other", 1, ""));
        }
        filter();
    }

    private void filter() {
        shown.clear();
        for (Row row : all) {
            if (row.group() != group) continue;
            // Category index 0 means no category filter; the length check keeps a category index
            // carried over from a group with more categories from going out of bounds.
            if (catIds() != null && category != 0 && category < catIds().length && !catIds()[category].equals(row.category())) continue;
            // The query is matched against the name, the id, and the readable category name joined
            // with the info text.
            if (BenchCatalogRules.matches(query, row.name(), row.id(), categoryText(row.category()) + " " + row.info())) shown.add(row);
        }
        // Ties in name are broken by id, so the order stays the same between refreshes.
        shown.sort(Comparator.comparing(Row::name, String.CASE_INSENSITIVE_ORDER).thenComparing(Row::id));
        // The index is clamped first; if selectedKey is still present in the new list, its
        // position then takes priority.
        selected = Math.clamp(selected, 0, Math.max(0, shown.size() - 1));
        if (selectedKey != null) {
            for (int index = 0; index < shown.size(); index++) {
                if (shown.get(index).key().equals(selectedKey)) {
                    selected = index;
                    break;
                }
            }
        }
        if (!shown.isEmpty()) selectedKey = shown.get(selected).key();
        // Scroll is capped so the last page stays full, e.g. 20 rows with 12 visible gives a
        // maximum of 8.
        listScroll = Math.clamp(listScroll, 0, Math.max(0, shown.size() - listH / 34));
    }

    private String[] catIds() {
        return group == 0 ? CATEGORY_IDS : group == 3 ? GEAR_IDS : null;
    }

    private String[] catNames() {
        return group == 0 ? CATEGORY_NAMES : group == 3 ? GEAR_NAMES : null;
    }

    /**
     * Resolves a category id to its label for search matching, checking gear ids before weapon ids
     * and falling back to the "other" label.
     */
    private static String categoryText(String id) {
        for (int i = 0; i < GEAR_IDS.length; i++) if (GEAR_IDS[i].equals(id)) return GEAR_NAMES[i];
        for (int i = 0; i < CATEGORY_IDS.length; i++) if (CATEGORY_IDS[i].equals(id)) return CATEGORY_NAMES[i];
        return "Прочее";
    }

    private Row selected() {
        return shown.isEmpty() ? null : shown.get(Math.clamp(selected, 0, shown.size() - 1));
    }

    private boolean countryAllowed(Row row) {
        // An empty row country has no restriction; the "*" and "gear" panels accept every row, and
        // the server repeats the country check.
        return row.country().isEmpty() || country.equals("*") || country.equals("gear") || country.equals(row.country());
    }

    /**
     * Rows with an empty cost map count as never affordable, so items with no recipe can never be
     * submitted; each cost key is counted in the player's inventory by BenchBlock.countKey.
     */
    private boolean enough(Row row) {
        if (Minecraft.getInstance().player == null || row.cost().isEmpty()) return false;
        for (var need : row.cost().entrySet()) {
            if (BenchBlock.countKey(Minecraft.getInstance().player, need.getKey()) < need.getValue()) return false;
        }
        return true;
    }

    // first press arms a confirmation for the row, a second press within the window sends the request
    private void submit() {
        // The same checks that enable the craft button are repeated here, because submit runs from
        // the button handler.
        Row row = selected();
        if (row == null || !countryAllowed(row) || !enough(row) || row.icon().isEmpty()) return;
        // The row must match the armed key and the 12-second window must still be open, otherwise
        // this press re-arms instead of sending.
        if (row.key().equals(confirmationKey) && System.currentTimeMillis() <= confirmationUntil) {
            confirmationKey = null;
            PacketDistributor.sendToServer(new Net.Craft(row.kind(), row.id()));
            status(Component.literal("Запрос отправлен. Результат и списание проверяет сервер."));
        } else {
            confirmationKey = row.key();
            confirmationUntil = System.currentTimeMillis() + 12_000L;
            // Arming switches to the craft tab, so the material list the player is asked to check
            // is the one on screen.
            detailTab = 0;
            detailScroll = 0;
            status(Component.literal("Проверьте материалы. «Подтвердить» — списать их и создать предмет."));
            screen.rebuildWorkbench();
        }
    }

    /**
     * Status messages stay visible for 12 seconds after statusAt, as checked in render.
     */
    void status(Component message) {
        status = message;
        statusAt = System.currentTimeMillis();
    }

    /**
     * A key starting with "#" names an item tag, and its icon is the first item the tag yields; a
     * missing tag, an empty tag or a parse failure gives an empty stack. Results are cached until
     * R is pressed.
     */
    private ItemStack material(String id) {
        return materialIcons.computeIfAbsent(id, key -> {
            if (!key.startsWith("#")) return new ItemStack(BenchBlock.itemOf(key));
            try {
                var set = BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, ResourceLocation.parse(key.substring(1)))).orElse(null);
                if (set != null) {
                    var first = set.iterator();
                    if (first.hasNext()) return new ItemStack(first.next().value());
                }
            } catch (RuntimeException ignored) {
            }
            return ItemStack.EMPTY;
        });
    }

    /**
     * Builds the detail text for one row; its content depends on detailTab and on whether the row
     * is a catalog weapon (kind 3).
     */
    private List<Line> lines(Row row) {
        List<Line> lines = new ArrayList<>();
        lines.add(new Line(row.name(), row.icon(), UiStyle.ACCENT, null));
        // The raw id line is added only for players with permission level 2 or higher.
        if (Minecraft.getInstance().player != null && Minecraft.getInstance().player.hasPermissions(2)) {
            lines.add(new Line(row.id(), ItemStack.EMPTY, UiStyle.DIM, null));
        }
        if (detailTab == 0) {
            if (!row.info().isBlank()) lines.add(new Line(row.info(), ItemStack.EMPTY, UiStyle.TEXT, null));
            lines.add(new Line("За одну сборку: " + row.yield() + " шт.", ItemStack.EMPTY, UiStyle.TEXT, null));
            lines.add(new Line(row.country().isEmpty() ? "Страна: без ограничений"
                    : "Нужна страна: " + Roster.COUNTRY_NAMES.getOrDefault(row.country(), row.country()),
                    ItemStack.EMPTY, countryAllowed(row) ? UiStyle.TEXT : UiStyle.BAD, null));
            if (country.equals("gear") && !row.country().isEmpty()) {
                lines.add(new Line("Вашу страну повторно проверит сервер.", ItemStack.EMPTY, UiStyle.WARN, null));
            }
            lines.add(new Line("МАТЕРИАЛЫ · есть / требуется", ItemStack.EMPTY, UiStyle.ACCENT, null));
            for (var need : row.cost().entrySet()) {
                int have = Minecraft.getInstance().player == null ? 0 : BenchBlock.countKey(Minecraft.getInstance().player, need.getKey());
                ItemStack icon = material(need.getKey());
                String name = need.getKey().startsWith("#") ? "Любой предмет тега " + need.getKey()
                        : icon.isEmpty() ? need.getKey() : icon.getHoverName().getString();
                // Each material line reads "have / need" and adds the shortfall when short, e.g. 3
                // of 5 gives a red line ending in "не хватает 2".
                lines.add(new Line(name + " · " + have + " / " + need.getValue()
                        + (have < need.getValue() ? " · не хватает " + (need.getValue() - have) : ""), icon,
                        have < need.getValue() ? UiStyle.BAD : UiStyle.OK, null));
            }
            if (row.cost().isEmpty()) lines.add(new Line("Нет доступного рецепта сборки.", ItemStack.EMPTY, UiStyle.WARN, null));
            lines.add(new Line("Материалы списываются только при успешной сборке.", ItemStack.EMPTY, UiStyle.DIM, null));
        } else if (row.kind() == Taz.GUN) {
            // Gun inspection is cached per id; the lambda uses this row's icon, so the cached view
            // stays tied to the first icon seen.
            BenchGunDetails.View details = gunDetails.computeIfAbsent(row.id(), id -> BenchGunDetails.inspect(id, row.icon()));
            if (detailTab == 1) {
                for (String stat : details.stats()) lines.add(new Line(stat, ItemStack.EMPTY, UiStyle.TEXT, null));
            } else {
                lines.add(new Line(details.attachmentStatus(), ItemStack.EMPTY, UiStyle.DIM, null));
                if (details.attachments().isEmpty()) {
                    // An empty attachment list is explained by the inspection status:
                    // compatibility was checked and nothing fits, or the data is not yet loaded.
                    lines.add(new Line(details.attachmentStatus().startsWith("Совместимость проверена")
                            ? "Совместимых обвесов в загруженных данных нет."
                            : "Список обвесов пока недоступен; повторите после синхронизации (R).", ItemStack.EMPTY, UiStyle.TEXT, null));
                }
                for (var attachment : details.attachments()) {
                    // Attachment links assume attachment rows use Taz.ATT; a line becomes a link
                    // only if a row with that key exists in all and the attachment is not built
                    // in.
                    String key = Taz.ATT + ":" + attachment.id();
                    boolean visible = all.stream().anyMatch(candidate -> candidate.key().equals(key));
                    lines.add(new Line(attachment.name() + " · " + attachment.type()
                            + (attachment.builtIn() ? " · встроено" : visible ? " · открыть крафт"
                            : " · нет рецепта в этом верстаке"), attachment.icon(), attachment.builtIn()
                            ? UiStyle.DIM : UiStyle.TEXT, !attachment.builtIn() && visible ? key : null));
                }
            }
        } else {
            lines.add(new Line(detailTab == 1 ? "Для этого предмета параметры TaCZ оружия не применяются."
                    : "Совместимость обвесов доступна при выборе оружия TaCZ.", ItemStack.EMPTY, UiStyle.DIM, null));
            if (!row.info().isBlank()) lines.add(new Line(row.info(), ItemStack.EMPTY, UiStyle.TEXT, null));
        }
        return lines;
    }

    /**
     * Draws the whole panel for the current frame and recomputes the craft button state, so the
     * button always follows the current selection and inventory.
     */
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ItemStack hoveredItem = ItemStack.EMPTY;
        UiStyle.panel(graphics, x, y, width, height);
        UiStyle.ds(graphics, font, "ОРУЖЕЙНЫЙ ВЕРСТАК", x + 10, y + 10, UiStyle.ACCENT, false);
        attachmentLinks.clear();

        // Each list card takes 34 px (32 plus a 2 px gap), so a 414 px list shows 12 rows.
        int rows = listH / 34;
        for (int visible = 0; visible < rows && visible + listScroll < shown.size(); visible++) {
            int index = visible + listScroll;
            int top = listY + visible * 34;
            Row row = shown.get(index);
            UiStyle.card(graphics, listX, top, listW, 32, inside(mouseX, mouseY, listX, top, listW, 32), selected == index);
            if (!row.icon().isEmpty()) graphics.renderItem(row.icon(), listX + 5, top + 8);
            if (inside(mouseX, mouseY, listX, top, 24, 32)) hoveredItem = row.icon();
            int textY = top + 5;
            for (var line : font.split(Component.literal(row.name()), listW - 34)) {
                UiStyle.ds(graphics, font, line, listX + 27, textY, UiStyle.TEXT, false);
                textY += 10;
            }
        }
        // The footer shows a 1-based visible range, e.g. listScroll 8 with 20 rows and 12 visible
        // gives "9–20 из 20".
        UiStyle.ds(graphics, font, shown.isEmpty() ? "Ничего не найдено" : (listScroll + 1) + "–"
                + Math.min(shown.size(), listScroll + rows) + " из " + shown.size(), listX, listY + listH + 4, UiStyle.DIM, false);
        if (shown.isEmpty()) {
            craft.active = false;
            UiStyle.ds(graphics, font, group == 6 ? "Возьмите ремонтируемое оружие в руку." : "Измените категорию или поисковый запрос.", detailX, detailY + 10, UiStyle.DIM, false);
            if (catalog.isEmpty() && group < 3) UiStyle.ds(graphics, font, "Сервер не прислал каталог TaCZ.", detailX, detailY + 27, UiStyle.WARN, false);
        } else {
            Row row = selected();
            List<Line> lines = lines(row);
            int contentHeight = 0;
            // Every line is measured before drawing: its height is the larger of 20 px when it has
            // an icon and 11 px per wrapped text line, plus 8; an icon line with one text line is
            // 28 px tall.
            for (Line line : lines) contentHeight += Math.max(line.icon().isEmpty() ? 0 : 20,
                    font.split(Component.literal(line.text()), detailW - 28).size() * 11) + 8;
            maxDetail = Math.max(0, contentHeight - detailH);
            detailScroll = Math.clamp(detailScroll, 0, maxDetail);
            // Clipping lets partly scrolled lines be drawn without spilling outside the detail
            // area; lines fully outside are skipped, and only drawn lines can become clickable
            // links.
            WorkspaceGraphics.scissor(graphics, detailX, detailY, detailX + detailW, detailY + detailH);
            int top = detailY - detailScroll;
            for (Line line : lines) {
                var chunks = font.split(Component.literal(line.text()), detailW - 28);
                int lineHeight = Math.max(line.icon().isEmpty() ? 0 : 20, chunks.size() * 11) + 8;
                if (top + lineHeight > detailY && top < detailY + detailH) {
                    if (!line.icon().isEmpty()) graphics.renderItem(line.icon(), detailX + 2, top + 2);
                    int textY = top + 3;
                    for (var chunk : chunks) {
                        UiStyle.ds(graphics, font, chunk, detailX + 24, textY, line.color(), false);
                        textY += 11;
                    }
                    if (line.craftLink() != null) attachmentLinks.add(new int[]{detailX, top, detailW, lineHeight, allIndex(line.craftLink())});
                    // The first check limits icon hover to the unclipped area, so an icon scrolled
                    // out of view cannot trigger a tooltip.
                    if (inside(mouseX, mouseY, detailX, detailY, detailW, detailH) && inside(mouseX, mouseY, detailX, top, 22, lineHeight) && !line.icon().isEmpty()) {
                        hoveredItem = line.icon();
                    }
                }
                top += lineHeight;
            }
            // Clipping must be switched off before the result line, the status line and the
            // tooltip are drawn outside the detail area.
            graphics.disableScissor();

            boolean ready = enough(row);
            boolean allowed = countryAllowed(row);
            craft.active = ready && allowed && !row.icon().isEmpty();
            // The label reads "confirm" only while this row is armed and the deadline has not
            // passed, so an expired confirmation falls back to the normal label on its own.
            craft.setMessage(Component.literal(row.key().equals(confirmationKey)
                    && System.currentTimeMillis() <= confirmationUntil ? "Подтвердить" : group == 6 ? "Починить" : "Создать"));
            // Reasons are checked in order country, missing item, materials, so only the first
            // failing one is shown.
            String result = !allowed ? "Недоступно для вашей страны"
                    : row.icon().isEmpty() ? "Предмет не загружен"
                    : !ready ? "Не хватает материалов"
                    : "Можно создать: " + row.yield() + " шт.";
            UiStyle.ds(graphics, font, result, detailX, y + height - 47, craft.active ? UiStyle.OK : UiStyle.BAD, false);
        }
        if (status != null && System.currentTimeMillis() - statusAt < 12_000L) {
            UiStyle.ds(graphics, font, UiStyle.clip(font, status.getString(), width - 172), x + 10, y + height - 23, UiStyle.TEXT, false);
        } else {
            UiStyle.ds(graphics, font, "Выбери предмет слева и нажми «Создать» · колесо мыши — прокрутка", x + 10, y + height - 23, UiStyle.DIM, false);
        }
        // If several hover checks matched during the frame, the last one wins.
        if (!hoveredItem.isEmpty()) {
            final ItemStack tip = hoveredItem;
            WorkspaceGraphics.nativeTooltip(graphics, mouseX, mouseY, (tipX, tipY) -> graphics.renderTooltip(font, tip, tipX, tipY));
        }
    }

    /**
     * Linear lookup of a key in all; -1 means absent, and click ignores such links.
     */
    private int allIndex(String key) {
        for (int index = 0; index < all.size(); index++) if (all.get(index).key().equals(key)) return index;
        return -1;
    }

    /**
     * Only the left button is handled; a click anywhere in the list area is consumed even if it
     * falls below the last row.
     */
    boolean click(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        if (inside(mouseX, mouseY, listX, listY, listW, listH)) {
            // The row is found from the offset in the list, e.g. 70 px down with listScroll 3
            // gives row 3 + 2 = 5.
            int index = listScroll + (int) ((mouseY - listY) / 34.0);
            if (index < shown.size()) {
                selected = index;
                selectedKey = shown.get(index).key();
                detailScroll = 0;
            }
            return true;
        }
        // The links come from the last render; a click also has to fall inside the detail area so
        // that clipped parts of a link do not respond.
        for (int[] link : attachmentLinks) {
            if (inside(mouseX, mouseY, detailX, detailY, detailW, detailH) && inside(mouseX, mouseY, link[0], link[1], link[2], link[3]) && link[4] >= 0) {
                Row row = all.get(link[4]);
                // Following a link jumps to the attachments group with cleared filters, and the
                // key set here lets filter select the linked row after the rebuild.
                group = 2;
                category = 0;
                query = "";
                selectedKey = row.key();
                detailTab = 0;
                listScroll = 0;
                detailScroll = 0;
                selected = 0;
                screen.rebuildWorkbench();
                return true;
            }
        }
        return false;
    }

    boolean scroll(double mouseX, double mouseY, double amount) {
        if (inside(mouseX, mouseY, listX, listY, listW, listH)) {
            // Each wheel notch moves the list by one row, whatever the delta size.
            listScroll = Math.clamp(listScroll - (int) Math.signum(amount), 0, Math.max(0, shown.size() - listH / 34));
            return true;
        }
        if (inside(mouseX, mouseY, detailX, detailY, detailW, detailH)) {
            // The detail pane scrolls 24 px per unit of wheel delta and is capped by maxDetail
            // from the last render.
            detailScroll = Math.clamp(detailScroll - (int) (amount * 24), 0, maxDetail);
            return true;
        }
        return false;
    }

    /**
     * Keys are ignored while the search box has focus, so typing "r" or using the arrow keys there
     * does not trigger panel actions.
     */
    boolean key(int keyCode) {
        if (search != null && search.isFocused()) return false;
        // R clears both caches and rebuilds every row, so catalog, inventory and held-item changes
        // show up.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_R) {
            gunDetails.clear();
            materialIcons.clear();
            refresh();
            status(Component.literal("Данные каталога обновлены."));
            return true;
        }
        if (keyCode != org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN && keyCode != org.lwjgl.glfw.GLFW.GLFW_KEY_UP) return false;
        selected = Math.clamp(selected + (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN ? 1 : -1), 0, Math.max(0, shown.size() - 1));
        if (!shown.isEmpty()) selectedKey = shown.get(selected).key();
        detailScroll = 0;
        int rows = listH / 34;
        // Keeps the selection visible: with 12 visible rows, moving down to row 12 from scroll 0
        // sets the scroll to 1.
        if (selected < listScroll) listScroll = selected;
        if (selected >= listScroll + rows) listScroll = selected - rows + 1;
        return true;
    }

    /**
     * Half-open rectangle test: the right and bottom edges fall outside, so neighbouring cards
     * never both match.
     */
    private static boolean inside(double mouseX, double mouseY, int rectX, int rectY, int rectW, int rectH) {
        return mouseX >= rectX && mouseY >= rectY && mouseX < rectX + rectW && mouseY < rectY + rectH;
    }

    private record Line(String text, ItemStack icon, int color, String craftLink) {
    }

    /**
     * kind tells the row sources apart and is sent to the server along with id; key() joins them
     * as "kind:id" for selection, confirmation and links.
     */
    private record Row(int kind, String id, String name, ItemStack icon, Map<String, Integer> cost, String info,
                       int group, String category, int yield, String country) {
        String key() {
            return kind + ":" + id;
        }
    }
}
