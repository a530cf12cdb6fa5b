/*
 * Builds the admin control panel: tabbed groups of server settings, plus player, violation,
 * economy, war and ballistics action views, all read from static lists in AdminClient. Changes go
 * to the server as AdmAct packets made of an op string and an argument. refresh() derives the tab
 * list, and rebuild() discards and recreates every dynamic widget for the current tab.
 * renderCanvas redraws the matching text each frame from the same layout helpers, so the drawn
 * rows line up with their buttons. Destructive buttons need two clicks within 4000 ms, tracked in
 * confirm/confirmAt. The scroll and tab offsets are shared by the click, wheel and render
 * handlers.
 */
package com.example.serveadmin.client;

import com.example.serveadmin.AdminNet;
import com.example.servearms.UiStyle;
import com.example.servearms.client.workspace.WorkspaceScreen;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Admin control panel built on the shared workspace screen.
 */
public class AdminScreen extends WorkspaceScreen {
    /**
     * Formats the epoch-millisecond times of log and violation entries as hours:minutes:seconds in
     * the system default zone.
     */
    private static final DateTimeFormatter TF = DateTimeFormatter.ofPattern("HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    /**
     * Pixel height of one setting row; row positions are multiples of it, and cards are drawn ROW
     * - 2 high so a 2 px gap separates them.
     */
    private static final int ROW = 22;
    
    // Tab names
    private static final String PLAYERS = "Игроки";
    /**
     * refresh() always adds this tab. current() ignores the group filter on it, so it lists
     * settings from every group, with preset buttons and the change log.
     */
    private static final String BALANCE = "Баланс";
    /**
     * Always present in the tab list; its view shows the violation log and the lock rows.
     */
    private static final String VIOL = "Нарушения";
    /**
     * BAL, ECO and WAR appear only when some setting's group has that exact name, and they are the
     * only tabs that get an action view.
     */
    private static final String BAL = "Баллистика";
    private static final String ECO = "Экономика";
    private static final String WAR = "Война и рейды";
    /**
     * Panel rectangle, computed in initCanvas; every layout helper below is derived from it.
     */
    private int x0, y0, w, h;

    @Override protected int workspaceCategory() { return 4; }
    @Override protected int minimumWidth() { return 600; }
    @Override protected int minimumHeight() { return 380; }

    /**
     * tab indexes groups, tabOff is the first visible tab chip, and scroll is the first visible
     * row. The settings and players views share scroll, and it is reset on every tab change.
     */
    private int tab, tabOff, scroll;
    /**
     * Widgets created by rebuild(), kept so the next rebuild can remove exactly them; the four
     * edit boxes are never in this list.
     */
    private final List<AbstractWidget> dyn = new ArrayList<>();
    private List<String> groups = new ArrayList<>();

    private EditBox searchBox, argBox, xBox, zBox;
    private String q = "";
    /**
     * showLog switches the BALANCE tab between its settings and the change log; showAct selects
     * the action view over the settings view on action tabs.
     */
    private boolean showLog, showAct = true;
    /**
     * Key of the armed destructive button and the time it was armed; a matching second click
     * within 4000 ms goes through.
     */
    private String confirm; private long confirmAt;
    /**
     * Starts at construction time, so the first "open" poll from renderCanvas fires only once 3000
     * ms have passed.
     */
    private long lastPoll = UiStyle.now();

    /**
     * Stores the name rather than a list index, so the selection follows the player when the list
     * reorders; while it is empty the player buttons are disabled.
     */
    private String selPlayer = ""; // selected player in player-tab
    private String selCountry = ""; // selected country in econ-tab
    /**
     * Last tab seen by rebuild(), used to detect a tab change and reset per-tab state.
     */
    private String lastTab = "";

    AdminScreen() { super(Component.literal("Админ-панель")); }

    @Override
    protected void initCanvas() {
        // Up to 560 px wide, but never narrower than min(width - 4, 300). For width 800: max(300,
        // 560) = 560. For width 320: max(300, 308) = 308.
        w = Math.max(Math.min(width - 4, 300), Math.min(width - 12, 560));
        // Same rule for the height, capped at 340 and never below min(height - 4, 150).
        h = Math.max(Math.min(height - 4, 150), Math.min(height - 12, 340));
        x0 = (width - w) / 2; y0 = (height - h) / 2;
        // The boxes are created only once, so their typed text survives later initCanvas calls,
        // such as after a resize.
        if (searchBox == null) {
            searchBox = new EditBox(font, 0, 0, 100, 14, Component.literal("Поиск"));
            searchBox.setHint(Component.literal("Поиск…"));
            searchBox.setMaxLength(40);
            // Each keystroke stores the query, resets scroll and rebuilds, so the filtered rows
            // update immediately.
            searchBox.setResponder(s -> { q = s; scroll = 0; rebuild(); });
            argBox = new EditBox(font, 0, 0, 100, 14, Component.literal("Значение"));
            argBox.setMaxLength(80);
            // X/Z coordinate fields, up to 9 characters each
            xBox = new EditBox(font, 0, 0, 60, 14, Component.literal("X")); xBox.setMaxLength(9); xBox.setHint(Component.literal("X"));
            zBox = new EditBox(font, 0, 0, 60, 14, Component.literal("Z")); zBox.setMaxLength(9); zBox.setHint(Component.literal("Z"));
        }
        // Context widgets (search, args, x/z) persist across rebuilds: re-added on each init, hidden here
        // and shown by rebuild() where needed.
        for (EditBox b : new EditBox[]{searchBox, argBox, xBox, zBox}) {
            // Removing first keeps a box from being registered twice when it is still in the
            // widget list.
            removeWidget(b); addRenderableWidget(b); b.visible = false;
        }
        refresh();
    }

    /**
     * Tab order is PLAYERS, then setting groups in first-seen order, then BALANCE and VIOL. The
     * LinkedHashSet drops duplicates and keeps each name's first position. The tab index falls
     * back to 0 when the list shrinks below it.
     */
    void refresh() {
        LinkedHashSet<String> g = new LinkedHashSet<>();
        g.add(PLAYERS);
        for (var s : AdminClient.settings) g.add(s.group());
        g.add(BALANCE); g.add(VIOL);
        groups = new ArrayList<>(g);
        if (tab >= groups.size()) tab = 0;
        rebuild();
    }

    /**
     * Clamps the index and returns "" when there are no groups, so every tab predicate below is
     * then false.
     */
    private String cur() { return groups.isEmpty() ? "" : groups.get(Math.min(tab, groups.size() - 1)); }
    private boolean isPlayers() { return PLAYERS.equals(cur()); }
    private boolean isViol() { return VIOL.equals(cur()); }
    private boolean isBal() { return BALANCE.equals(cur()); }
    private boolean hasActions() { return BAL.equals(cur()) || ECO.equals(cur()) || WAR.equals(cur()); }
    private boolean actView() { return hasActions() && showAct; }
    private boolean tessTab() { return "Tessellate".equals(cur()); }
    /**
     * Vertical space reserved above the rows for the info lines of a group named "Tessellate": 11
     * px per line plus 4.
     */
    private int tessH() { return tessTab() ? AdminClient.tess.size() * 11 + 4 : 0; }
    private int cx() { return x0 + 8; }
    private int cw() { return w - 16; }
    private int tabY() { return y0 + 26; }
    /**
     * Content starts 46 px below the panel top on PLAYERS and VIOL, and 20 px lower elsewhere to
     * leave room for the toolbar row at y0 + 46.
     */
    private int top() { return y0 + 46 + (!hasActions() && !isBal() && (isPlayers() || isViol()) ? 0 : 20); }
    private int bottom() { return y0 + h - 16; }
    /**
     * At least one row. For example, h = 340 on a settings tab: (y0 + 324 - (y0 + 66)) / 22 = 11
     * rows.
     */
    private int rows() { return Math.max(1, (bottom() - top() - tessH()) / ROW); }

    /**
     * Empty on PLAYERS and VIOL. With search text, every group is searched; otherwise BALANCE
     * lists all groups and other tabs only their own. The match is case-insensitive on title, id
     * or group.
     */
    private List<AdminClient.Setting> current() {
        List<AdminClient.Setting> out = new ArrayList<>();
        if (groups.isEmpty() || isViol() || isPlayers()) return out;
        String l = q.trim().toLowerCase(Locale.ROOT);
        for (var s : AdminClient.settings)
            if ((isBal() || !l.isEmpty() || s.group().equals(cur()))
                    && (l.isEmpty() || s.title().toLowerCase(Locale.ROOT).contains(l)
                    || s.id().toLowerCase(Locale.ROOT).contains(l) || s.group().toLowerCase(Locale.ROOT).contains(l)))
                out.add(s);
        return out;
    }

    private void act(String op, String arg) { PacketDistributor.sendToServer(new AdminNet.AdmAct(op, arg)); }
    /**
     * Returns true only on a second call with the same key within 4000 ms, and clears the arm. Any
     * other call arms this key, stamps the time and rebuilds so the button shows its confirm
     * label; arming another key replaces the first.
     */
    private boolean ask(String key) { if (key.equals(confirm) && UiStyle.now() - confirmAt < 4000) { confirm = null; return true; } confirm = key; confirmAt = UiStyle.now(); rebuild(); return false; }

    /**
     * Boolean settings ignore dir and flip: a value of 0.5 or more becomes 0, anything else 1.
     * Other kinds move by step, or ten steps with Shift. For step 0.5, Shift held and dir -1, the
     * value 3 becomes -2.0, sent as "id=-2.0".
     */
    private void step(AdminClient.Setting s, int dir) {
        double mul = s.step() * (hasShiftDown() ? 10 : 1);
        double v = s.kind() == 'b' ? (s.value() >= 0.5 ? 0 : 1) : s.value() + dir * mul;
        act("set", s.id() + "=" + v);
    }

    /**
     * Registers a widget both for rendering and in dyn, so the next rebuild removes it.
     */
    private AbstractWidget add(AbstractWidget w) { dyn.add(w); return addRenderableWidget(w); }

    // ===== Compact buttons =====
    private int btnW(String t) { return Math.max(34, font.width(t) + 12); }

    /**
     * Lays out {label, action, active, armKey} entries left to right, wrapping 18 px down when a
     * button would pass maxW. The first button on a row never wraps. Returns the y below the last
     * row. For startX 0, maxW 100 and two 60 px buttons, the second starts at x = 63, 123 > 100
     * wraps it, and the result is y + 36. With dry set, it only measures.
     */
    private int flow(List<Object[]> btns, int startX, int y, int maxW, boolean dry) {
        int x = startX, row = y;
        for (var o : btns) {
            String t = (String) o[0];
            // Armed only if this entry's key is the pending confirm and it has not expired; the
            // label grows, so its width is measured after the prefix.
            boolean armed = o.length > 3 && o[3] instanceof String k && k.equals(confirm) && UiStyle.now() - confirmAt < 4000;
            String lab = armed ? "Точно? " + t : t;
            int bw = btnW(lab);
            if (x + bw > startX + maxW && x > startX) { x = startX; row += 18; }
            if (!dry) {
                Runnable act = (Runnable) o[1];
                var b = add(UiStyle.btn(Component.literal(lab), btn -> act.run()).bounds(x, row, bw, 16).build());
                // Only B entries can be disabled; BC passes true, so confirm buttons stay
                // clickable even with no selection.
                if (o.length > 2 && o[2] instanceof Boolean active) b.active = active;
            }
            x += bw + 3;
        }
        return row + 18;
    }

    /**
     * Packs the entry layout flow() reads; BC adds the arm key that flow() uses for the confirm
     * label.
     */
    private static Object[] B(String t, Runnable a) { return new Object[]{t, a, true, null}; }
    private static Object[] B(String t, boolean active, Runnable a) { return new Object[]{t, a, active, null}; }
    private static Object[] BC(String t, String armKey, Runnable a) { return new Object[]{t, a, true, armKey}; }

    /**
     * Moves and shows one of the persistent edit boxes, with a width of at least 40.
     */
    private void place(EditBox b, int x, int y, int width) { b.setPosition(x, y); b.setWidth(Math.max(40, width)); b.visible = true; }

    /**
     * Every dynamic widget is dropped and all boxes are hidden first, so each builder shows only
     * what its view needs. It does nothing before initCanvas has created the boxes.
     */
    private void rebuild() {
        for (AbstractWidget w : dyn) removeWidget(w);
        dyn.clear();
        for (EditBox b : new EditBox[]{searchBox, argBox, xBox, zBox}) if (b != null) b.visible = false;
        if (groups.isEmpty() || searchBox == null) return;
        // On a tab change, scroll and the log view reset and tabOff moves so the selected chip is
        // in view. Action tabs open on their action view and all others on settings; the net
        // effect is showAct = hasActions().
        if (!cur().equals(lastTab)) {
            lastTab = cur(); scroll = 0; showLog = false;
            showAct = !isBal(); if (!hasActions()) showAct = false; if (hasActions()) showAct = true;
            if (tab < tabOff) tabOff = tab;
            while (tab >= tabOff + visibleTabs() && tabOff < tab) tabOff++;
        }

        // The chevrons shift tabOff by one within [0, size - 1], and the strip stays there until
        // the selection changes.
        add(UiStyle.btn(Component.literal("‹"), b -> { tabOff = Math.max(0, tabOff - 1); rebuild(); }).bounds(x0 + w - 36, tabY(), 14, 16).build());
        add(UiStyle.btn(Component.literal("›"), b -> { tabOff = Math.min(groups.size() - 1, tabOff + 1); rebuild(); }).bounds(x0 + w - 20, tabY(), 14, 16).build());
        int cx = cx(); int by = y0 + 46;

        if (isViol()) {
            buildViol();
        } else if (isPlayers()) {
            buildPlayers();
        } else {
            int ax = cx;
            if (hasActions()) {
                // A two-button view switch; only the button for the view not shown is enabled. The
                // rest of the toolbar starts 148 px in.
                var b1 = add(UiStyle.btn(Component.literal("Действия"), b -> { showAct = true; scroll = 0; rebuild(); }).bounds(cx, by, 70, 16).build());
                b1.active = !showAct;
                var b2 = add(UiStyle.btn(Component.literal("Настройки"), b -> { showAct = false; scroll = 0; rebuild(); }).bounds(cx + 72, by, 70, 16).build());
                b2.active = showAct;
                ax = cx + 148;
            }
            if (!actView()) {
                if (isBal()) {
                    for (String key : new String[]{"easy", "standard", "hard"}) {
                        String name = key.equals("easy") ? "Лёгкий" : key.equals("hard") ? "Хардкор" : "Стандарт";
                        String lab = ("preset:" + key).equals(confirm) && UiStyle.now() - confirmAt < 4000 ? "Точно? " + name : name;
                        int bw = btnW(lab);
                        // Stops adding preset buttons once the next would come within 110 px of
                        // the right edge, which keeps room for the search box.
                        if (ax + bw > x0 + w - 8 - 110) break;
                        // The argument sent is the display name, not the key.
                        add(UiStyle.btn(Component.literal(lab), b -> { if (ask("preset:" + key)) act("preset", name); }).bounds(ax, by, bw, 16).build());
                        ax += bw + 3;
                    }
                    int jw = btnW("JSON");
                    // The JSON button is added only if it ends more than 90 px before the right
                    // edge.
                    if (ax + jw + 3 < x0 + w - 8 - 90) { add(UiStyle.btn(Component.literal("JSON"), b -> copyJson()).bounds(ax, by, jw, 16).build()); ax += jw + 3; }
                    // The label names the view a click switches to.
                    add(UiStyle.btn(Component.literal(showLog ? "Настр." : "Журнал"), b -> { showLog = !showLog; scroll = 0; rebuild(); }).bounds(ax, by, btnW(showLog ? "Настр." : "Журнал"), 16).build());
                }
                // The search box is right-aligned with width cw()/3 clamped to 70..130; for cw() =
                // 544 that gives 181, so 130.
                place(searchBox, x0 + w - 8 - Math.max(70, Math.min(130, cw() / 3)), by + 1, Math.max(70, Math.min(130, cw() / 3)));
                if (!isBal() || !showLog) buildSettingRows();
            } else {
                buildActions();
            }
        }
    }

    private void buildSettingRows() {
        List<AdminClient.Setting> list = current();
        // Clamps scroll so the last page is full. For 15 settings and 11 rows the range is 0..4.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - rows())));
        int rx = x0 + w - 8;
        // Sliders appear only on the BAL tab; BALANCE lists the same settings with −/+ buttons.
        boolean slider = BAL.equals(cur()) && !isBal();
        for (int i = 0; i < rows() && scroll + i < list.size(); i++) {
            AdminClient.Setting s = list.get(scroll + i);
            // Same y formula as renderRows, so each button sits on its drawn card.
            int y = top() + tessH() + i * ROW;
            if (s.kind() == 'b') add(UiStyle.btn(Component.literal(s.value() >= 0.5 ? "ВКЛ" : "ВЫКЛ"), b -> step(s, 1)).bounds(rx - 150, y + 2, 60, 16).build());
            else if (slider) add(new Sl(rx - 150, y + 2, 102, 16, s));
            else {
                // The − and + buttons sit at rx - 150 and rx - 66; renderRows centres the value
                // text at rx - 99, between them.
                add(UiStyle.btn(Component.literal("−"), b -> step(s, -1)).bounds(rx - 150, y + 2, 18, 16).build());
                add(UiStyle.btn(Component.literal("+"), b -> step(s, 1)).bounds(rx - 66, y + 2, 18, 16).build());
            }
            // Reset is enabled only for settings whose ovr flag is set.
            add(UiStyle.btn(Component.literal("Сброс"), b -> act("reset", s.id())).bounds(rx - 44, y + 2, 44, 16).build()).active = s.ovr();
        }
        // BALANCE has no group reset because it lists every group at once; elsewhere the current
        // group name is sent.
        if (!isBal()) add(UiStyle.btn(Component.literal("Сбросить группу"), b -> act("resetg", cur())).bounds(x0 + w - 128, y0 + h - 17, 120, 14).build());
    }

    private void buildPlayers() {
        // The argument box sits one row above the two button rows that start at bottom() - 36.
        place(argBox, cx(), bottom() - 2 - 36 - 18, Math.min(cw(), 360));
        argBox.setHint(Component.literal("сумма, либо предмет: minecraft:bread 16"));
        List<Object[]> btns = new ArrayList<>();
        // A copy taken at build time; the lambdas send the player selected then, and selecting
        // another player rebuilds them.
        String sel = selPlayer;
        btns.add(B("К игроку", !sel.isEmpty(), () -> act("pl", "tp|" + sel)));
        btns.add(B("Игрока ко мне", !sel.isEmpty(), () -> act("pl", "bring|" + sel)));
        btns.add(B("Деньги", !sel.isEmpty(), () -> act("pl", "give|" + sel + "|" + argBox.getValue().trim())));
        // Splits on whitespace: "minecraft:bread 16" sends item|name|minecraft:bread|16, and the
        // count defaults to 1 when none is typed.
        btns.add(B("Предмет", !sel.isEmpty(), () -> { String[] p = argBox.getValue().trim().split("\\s+"); act("pl", "item|" + sel + "|" + p[0] + "|" + (p.length > 1 ? p[1] : "1")); }));
        btns.add(B("Вылечить", !sel.isEmpty(), () -> act("pl", "heal|" + sel)));
        btns.add(B("Заморозить", !sel.isEmpty(), () -> act("pl", "freeze|" + sel)));
        // The arm key includes the name, so arming a kick for one player cannot confirm a kick for
        // another.
        btns.add(BC("Кик", "kick:" + sel, () -> { if (ask("kick:" + sel)) act("pl", "kick|" + sel); }));
        flow(btns, cx(), bottom() - 36, cw(), false);
    }

    private void buildActions() {
        int t = top();
        String tab = cur();
        if (BAL.equals(tab)) {
            List<Object[]> btns = new ArrayList<>();
            // Ballistics presets; as with the balance presets, the display name is the argument.
            for (String key : new String[]{"arcade", "normal", "real"}) {
                String name = key.equals("arcade") ? "Аркадно" : key.equals("real") ? "Реалистично" : "Обычно";
                btns.add(BC("Пресет: " + name, "bp:" + key, () -> { if (ask("bp:" + key)) act("balpreset", name); }));
            }
            int ty = flow(btns, cx(), t + 12, cw(), false);
            // The X and Z boxes go below the preset rows; the second button row starts 132 px in,
            // just past both boxes.
            place(xBox, cx(), ty + 14, 62); place(zBox, cx() + 66, ty + 14, 62);
            List<Object[]> b2 = new ArrayList<>();
            b2.add(B("Цель на карте", this::pickOnMap));
            // After confirmation, nothing is sent unless both X and Z are non-empty, but the arm
            // is used up either way.
            b2.add(BC("Тестовый пуск", "baltest", () -> { if (ask("baltest")) { String xs = xBox.getValue().trim(), zs = zBox.getValue().trim(); if (!xs.isEmpty() && !zs.isEmpty()) act("baltest", xs + "|" + zs); } }));
            flow(b2, cx() + 132, ty + 12, cw() - 132, false);
        } else if (ECO.equals(tab)) {
            // Height of the country list at 20 px per row, with at least one row so the empty
            // message has room; renderActions and clickCanvas use the same rows.
            int ch = Math.max(1, AdminClient.countries.size()) * 20;
            place(argBox, cx(), t + ch + 18, Math.min(cw(), 160));
            argBox.setHint(Component.literal("сумма"));
            String s = selCountry;
            List<Object[]> btns = new ArrayList<>();
            btns.add(B("+ в казну", !s.isEmpty(), () -> act("k", "tr|" + s + "|" + argBox.getValue().trim())));
            // Any leading minus is stripped and one is always prefixed, so "50" and "-50" both
            // send "-50".
            btns.add(BC("− из казны", "neg:" + s, () -> { if (ask("neg:" + s)) { String a = argBox.getValue().trim(); act("k", "tr|" + s + "|-" + (a.startsWith("-") ? a.substring(1) : a)); } }));
            btns.add(B("Выдать старт. казну", !s.isEmpty(), () -> act("k", "grant|" + s)));
            btns.add(B("Стартовый дом", !s.isEmpty(), () -> act("k", "house|" + s)));
            btns.add(BC("Дом заново", "houseF:" + s, () -> { if (ask("houseF:" + s)) act("k", "houseF|" + s); }));
            btns.add(B("Точка страны", () -> act("k", "spawn")));
            // Runs a chat command as the local player, and only when the client sees permission
            // level 2 or more.
            btns.add(B("Блоки старым городам", () -> {
                LocalPlayer p = Minecraft.getInstance().player;
                if (p != null && p.hasPermissions(2)) p.connection.sendCommand("territorymigration");
            }));
            flow(btns, cx(), t + ch + 36, cw(), false);
        } else if (WAR.equals(tab)) {
            // Same offset renderActions uses for the raid lines, so the controls follow the list
            // of pairs.
            int ty = t + 12 + pairCount() * 20 + 4; // below the wars list
            int ly = 0;
            for (String[] p : pairs()) {
                boolean war = atWar(p[0], p[1]);
                // The two ids are joined with no separator to form the confirm key.
                String key = "war:" + p[0] + p[1];
                String lab = key.equals(confirm) && UiStyle.now() - confirmAt < 4000 ? "Точно?" : (war ? "Мир" : "Война");
                // Sized for the confirm label, so the button does not move or resize when it is
                // armed.
                int bw = btnW("Точно?");
                // The war state is read at build time: sends 0 to make peace if at war, otherwise
                // 1 to declare war.
                add(UiStyle.btn(Component.literal(lab), btn -> { if (ask(key)) act("w", "war|" + p[0] + "|" + p[1] + "|" + (war ? "0" : "1")); }).bounds(cx() + cw() - bw - 2, t + 12 + ly * 20 + 1, bw, 16).build());
                ly++;
            }
            // raids and season controls
            int maxR = Math.max(1, AdminClient.raids.size());
            // Below the raid lines plus the season line, (maxR + 1) × 11 px, matching where
            // renderActions draws them.
            place(argBox, cx(), ty + (maxR + 1) * 11 + 4, Math.min(cw(), 130));
            argBox.setHint(Component.literal("дней / награда"));
            List<Object[]> btns = new ArrayList<>();
            btns.add(BC("Отменить рейды", "rc", () -> { if (ask("rc")) act("w", "rcancel|"); }));
            btns.add(B("Старт сезона", () -> act("w", "sstart|" + argBox.getValue().trim())));
            btns.add(BC("Завершить сезон", "se", () -> { if (ask("se")) act("w", "send"); }));
            btns.add(B("Награда сезона", () -> act("w", "sreward|" + argBox.getValue().trim())));
            flow(btns, cx(), ty + (maxR + 1) * 11 + 22, cw(), false);
        }
    }

    private void buildViol() {
        // Unlock buttons use renderViol's ty, 18 px spacing and y0 + h - 30 cutoff, so each lines
        // up with its lock text.
        add(UiStyle.btn(Component.literal("Очистить журнал"), b -> act("clear", "")).bounds(x0 + w - 128, y0 + h - 18, 120, 14).build());
        int ty = y0 + 46 + (rowsViol() + 1) * 12 + 4;
        for (int i = 0; i < AdminClient.locks.size(); i++) {
            AdminClient.Lock l = AdminClient.locks.get(i);
            if (ty + i * 18 > y0 + h - 30) break;
            String uuid = l.uuid();
            add(UiStyle.btn(Component.literal("Снять"), b -> act("unlock", uuid)).bounds(x0 + w - 68, ty + i * 18, 60, 14).build());
        }
    }

    // ===== Wars helpers =====
    private List<String[]> pairs() {
        // Every unordered pair with i < j, as {idA, idB, nameA, nameB}; n countries give n(n-1)/2
        // pairs, so 4 give 6.
        List<String[]> out = new ArrayList<>();
        List<AdminClient.CountryInfo> cs = AdminClient.countries;
        for (int i = 0; i < cs.size(); i++) for (int j = i + 1; j < cs.size(); j++)
            out.add(new String[]{cs.get(i).id(), cs.get(j).id(), cs.get(i).name(), cs.get(j).name()});
        return out;
    }
    private int pairCount() { return pairs().size(); }
    /**
     * Order-insensitive: a war stored as (b, a) also matches (a, b).
     */
    private boolean atWar(String a, String b) { for (var w : AdminClient.wars) if ((w.a().equals(a) && w.b().equals(b)) || (w.a().equals(b) && w.b().equals(a))) return true; return false; }

    // ===== Map pick for tests =====
    private void pickOnMap() {
        // Finds the map screen by reflection, so the panel still works when that class is absent.
        // The proxy implements its callback type: on "done" it writes the first two Integer
        // arguments into X and Z, and every other method returns null. The map opens at the
        // player's block position.
        try {
            Class<?> mapCls = Class.forName("com.example.serveconomyvisual.TMapScreen");
            Class<?> cbCls = Class.forName("com.example.serveconomyvisual.TMapScreen$PickCb");
            Object cb = Proxy.newProxyInstance(cbCls.getClassLoader(), new Class[]{cbCls}, (p, m, args) -> {
                if (m.getName().equals("done")) { xBox.setValue(Integer.toString((Integer) args[0])); zBox.setValue(Integer.toString((Integer) args[1])); } return null;
            });
            int pcx = minecraft != null && minecraft.player != null ? minecraft.player.getBlockX() : 0;
            int pcz = minecraft != null && minecraft.player != null ? minecraft.player.getBlockZ() : 0;
            mapCls.getMethod("openPick", Screen.class, int.class, int.class, double.class, cbCls).invoke(null, this, pcx, pcz, 0.0, cb);
        } catch (RuntimeException | ReflectiveOperationException e) {
            // Any failure, reflective or thrown by the map itself, leaves a message asking for
            // manual X/Z entry.
            AdminClient.message = "Карта недоступна: введите X и Z вручную";
        }
    }

    private void copyJson() {
        StringBuilder sb = new StringBuilder("{\n");
        for (int i = 0; i < AdminClient.settings.size(); i++) {
            var s = AdminClient.settings.get(i);
            // Kind 'd' prints three decimals and every other kind a rounded integer, so booleans
            // become 0/1 and 2.5 becomes 3.
            sb.append("  \"").append(s.id()).append("\": ").append(s.kind() == 'd' ? String.format(Locale.ROOT, "%.3f", s.value()) : Long.toString(Math.round(s.value())));
            // A comma after every entry except the last.
            sb.append(i + 1 < AdminClient.settings.size() ? ",\n" : "\n");
        }
        sb.append("}");
        if (minecraft != null) minecraft.keyboardHandler.setClipboard(sb.toString());
        AdminClient.message = "JSON скопирован: " + AdminClient.settings.size() + " настроек";
    }

    /**
     * Violation lines shown: at least 1, at most the list size and (h - 120) / 12, which is 18 for
     * h = 340.
     */
    private int rowsViol() { return Math.max(1, Math.min(AdminClient.viols.size(), (h - 120) / 12)); }

    /**
     * Boolean text switches at 0.5, kind 'i' rounds, and other kinds show two decimals.
     */
    private static String fmt(AdminClient.Setting s, double v) {
        if (s.kind() == 'b') return v >= 0.5 ? "вкл" : "выкл";
        return s.kind() == 'i' ? Long.toString(Math.round(v)) : String.format(Locale.ROOT, "%.2f", v);
    }

    @Override
    public void renderCanvas(GuiGraphics g, int mx, int my, float pt) {
        UiStyle.backdrop(g, width, height);
        UiStyle.panel(g, x0, y0, w, h);
        UiStyle.header(g, font, x0, y0, w, "Админ-панель", AdminClient.message.isEmpty() ? "изменения применяются сразу" : AdminClient.message);
        renderTabs(g, mx, my);
        long now = UiStyle.now();
        // An expired arm is cleared here and the widgets are rebuilt so the confirm label goes
        // away without a click.
        if (confirm != null && now - confirmAt >= 4000) { confirm = null; rebuild(); }
        if (isPlayers() || hasActions() && showAct) {
            // Sends "open" at most once every 3000 ms, and only while the player list or an action
            // view is shown.
            if (now - lastPoll > 3000) { lastPoll = now; act("open", ""); }
        }
        // Picks the body view in the same priority order that rebuild() uses to build its widgets.
        if (isViol()) renderViol(g);
        else if (isPlayers()) renderPlayers(g, mx, my);
        else if (actView()) renderActions(g, mx, my);
        else if (isBal() && showLog) renderLog(g);
        else renderRows(g, mx, my);
        super.renderCanvas(g, mx, my, pt);
    }

    /** How many tab chips fit from {@code tabOff} before the right edge. */
    private int visibleTabs() {
        // Each chip is text width plus 14, with a 2 px gap; 40 px are reserved for the chevrons,
        // yet at least one chip always counts.
        int x = cx(), count = 0;
        int end = x0 + w - 8 - 40; // leave room for the chevron buttons
        for (int i = tabOff; i < groups.size(); i++) {
            int cw = font.width(groups.get(i)) + 14;
            if (x + cw > end && count > 0) break;
            x += cw + 2; count++;
        }
        return count;
    }

    private void renderTabs(GuiGraphics g, int mx, int my) {
        // Clamps tabOff; rebuild moves it to the selected chip when the selection changes.
        tabOff = Math.max(0, Math.min(tabOff, groups.size() - 1));
        List<String> visible = groups.subList(tabOff, Math.min(groups.size(), tabOff + visibleTabs()));
        // The highlight index is relative to the first visible chip.
        UiStyle.tabs(g, font, cx(), tabY(), visible.toArray(new String[0]), tab - tabOff, mx, my);
    }

    private void line(GuiGraphics g, String s, int px, int py, int mw, int c) { UiStyle.ds(g, font, UiStyle.clip(font, s, mw), px, py, c, false); }

    private void renderRows(GuiGraphics g, int mx, int my) {
        // tessellate info block
        if (tessTab()) {
            int y = top();
            for (String l : AdminClient.tess) { line(g, l, cx() + 2, y, cw() - 4, UiStyle.DIM); y += 11; }
        }
        List<AdminClient.Setting> list = current();
        for (int i = 0; i < rows() && scroll + i < list.size(); i++) {
            AdminClient.Setting s = list.get(scroll + i);
            int y = top() + tessH() + i * ROW;
            // The hover band stops 2 px short of the next row, matching the card height.
            boolean hov = mx >= cx() && mx < x0 + w - 8 && my >= y && my < y + ROW - 2;
            UiStyle.card(g, cx(), y, cw(), ROW - 2, hov, s.ovr());
            // BALANCE mixes groups, so it prefixes the group name; the title is clipped to leave
            // 170 px for the controls.
            line(g, isBal() ? s.group() + " · " + s.title() : s.title(), cx() + 6, y + 7, Math.max(60, cw() - 170), UiStyle.TEXT);
            String val = fmt(s, s.value());
            // The number is hidden on the BAL tab, where the slider shows its own label.
            String nm = BAL.equals(cur()) && !isBal() ? null : val;
            // Booleans show a changed/default marker instead of a value, since the toggle button
            // already shows the state.
            if (s.kind() == 'b') line(g, s.ovr() ? "изм." : "умолч.", x0 + w - 8 - 84, y + 7, 40, s.ovr() ? UiStyle.WARN : UiStyle.DIM);
            else if (nm != null) g.drawCenteredString(font, nm, x0 + w - 8 - 99, y + 7, s.ovr() ? UiStyle.WARN : UiStyle.ACCENT);
        }
        if (list.isEmpty()) line(g, "Ничего не найдено.", cx() + 2, top() + 4, cw(), UiStyle.DIM);
        // Counts the settings below the current page.
        if (list.size() > rows()) line(g, "колесо мыши: ещё " + (list.size() - rows() - scroll) + " · Shift — шаг ×10", cx() + 2, y0 + h - 12, cw() - 130, UiStyle.DIM);
        else line(g, "Shift — шаг ×10", cx() + 2, y0 + h - 12, cw() - 130, UiStyle.DIM);
    }

    private void renderPlayers(GuiGraphics g, int mx, int my) {
        int t = y0 + 46;
        // Space for the list between the header and the argument box; the header takes one of the
        // n rows, so n - 1 players are shown.
        int ph = bottom() - 36 - 18 - 4 - t;
        int rowh = 16; int n = Math.max(1, ph / rowh);
        line(g, "Игроков онлайн: " + AdminClient.players.size() + "   (клик — выбрать)", cx() + 2, t, cw() - 4, UiStyle.DIM);
        scroll = Math.max(0, Math.min(scroll, Math.max(0, AdminClient.players.size() - (n - 1))));
        for (int i = 0; i < n - 1 && scroll + i < AdminClient.players.size(); i++) {
            AdminClient.Player p = AdminClient.players.get(scroll + i);
            int ry = t + 12 + i * rowh;
            boolean sel = p.name().equals(selPlayer);
            boolean hov = mx >= cx() && mx < cx() + cw() && my >= ry && my < ry + rowh - 1;
            UiStyle.card(g, cx(), ry, cw(), rowh - 1, hov, sel);
            line(g, p.name(), cx() + 6, ry + 4, Math.max(50, cw() / 3), UiStyle.TEXT);
            int ax = cx() + cw() / 3 + 6;
            // Ping colour: above 200 ms bad, above 100 ms warn, otherwise ok.
            line(g, p.ping() + " мс", ax, ry + 4, 50, p.ping() > 200 ? UiStyle.BAD : p.ping() > 100 ? UiStyle.WARN : UiStyle.OK);
            line(g, p.country().isEmpty() ? "—" : p.country(), ax + 54, ry + 4, 40, UiStyle.ACCENT);
            line(g, p.rank(), ax + 98, ry + 4, Math.max(30, cx() + cw() - ax - 100), UiStyle.DIM);
        }
        if (AdminClient.players.isEmpty()) line(g, "Нет данных (нужен ServerCore) или игроков нет.", cx() + 2, t + 14, cw(), UiStyle.DIM);
        line(g, "Заморозка — замедление на 30 с.", cx() + 2, y0 + h - 12, cw() - 4, UiStyle.DIM);
    }

    private void renderActions(GuiGraphics g, int mx, int my) {
        int t = top();
        String tab = cur();
        if (BAL.equals(tab)) {
            line(g, "Пресеты меняют скорость, дальность, радиус, урон и остывание. Тонкая настройка — во вкладке «Настройки».", cx() + 2, t, cw() - 4, UiStyle.DIM);
            line(g, "Тест-пуск: цель на карте (или X и Z вручную), вставьте не дальше 48 блоков от установки.", cx() + 2, t + 56 + 0, cw() - 4, UiStyle.DIM);
        } else if (ECO.equals(tab)) {
            int y = t;
            int i = 0;
            for (AdminClient.CountryInfo c : AdminClient.countries) {
                // The rows are 20 px, which is the same division clickCanvas uses to find the
                // clicked country.
                int ry = y + i * 20;
                boolean hov = mx >= cx() && mx < cx() + cw() && my >= ry && my < ry + 19;
                UiStyle.card(g, cx(), ry, cw(), 19, hov, c.id().equals(selCountry));
                line(g, c.name() + " · казна " + c.treasury(), cx() + 6, ry + 6, Math.max(60, cw() / 2), UiStyle.TEXT);
                line(g, (c.spawn() ? "точка" : "без точки") + " · " + (c.granted() ? "казна выдана" : "казна нет") + " · " + (c.house() ? "дом есть" : "дома нет") + " · " + c.members() + " чел.", cx() + cw() / 2 + 4, ry + 6, cw() / 2 - 10, UiStyle.DIM);
                i++;
            }
            if (AdminClient.countries.isEmpty()) line(g, "Нет данных (нужен ServerCore).", cx() + 2, y + 4, cw(), UiStyle.DIM);
        } else if (WAR.equals(tab)) {
            line(g, "Войны между странами (администратор объявляет и заключает мир без ограничений):", cx() + 2, t, cw() - 4, UiStyle.DIM);
            int i = 0; int maxPair = pairCount();
            for (String[] p : pairs()) {
                int ry = t + 12 + i * 20;
                boolean war = atWar(p[0], p[1]);
                // The card is 56 px narrower to leave room for the war/peace button placed by
                // buildActions.
                UiStyle.card(g, cx(), ry, cw() - 56, 19, false, war);
                line(g, p[2] + " — " + p[3], cx() + 6, ry + 6, cw() / 2, UiStyle.TEXT);
                line(g, war ? "ВОЙНА" : "мир", cx() + cw() - 56 - 50, ry + 6, 44, war ? UiStyle.BAD : UiStyle.OK);
                i++;
            }
            int ry = t + 12 + maxPair * 20 + 4;
            int j = 0;
            for (String r : AdminClient.raids) { line(g, r, cx() + 2, ry + j * 11, cw() - 4, UiStyle.WARN); j++; }
            // j is set to 1 so the season line goes below the placeholder.
            if (AdminClient.raids.isEmpty()) { line(g, "Рейдов нет", cx() + 2, ry, cw() - 4, UiStyle.DIM); j = 1; }
            line(g, AdminClient.season.isEmpty() ? "Сезон: нет данных" : AdminClient.season, cx() + 2, ry + j * 11, cw() - 4, UiStyle.ACCENT);
        }
    }

    private void renderLog(GuiGraphics g) {
        // Lines are 12 px apart, and drawing stops once a line would start below bottom().
        int t = top() + 2;
        line(g, "Журнал изменений и действий администраторов (последние 20):", cx() + 2, t, cw() - 4, UiStyle.DIM);
        int i = 0;
        for (AdminClient.Change c : AdminClient.changes) {
            int y = t + 14 + i * 12;
            if (y > bottom()) break;
            line(g, TF.format(Instant.ofEpochMilli(c.time())), cx() + 2, y, 50, UiStyle.DIM);
            line(g, c.name(), cx() + 54, y, 70, UiStyle.ACCENT);
            line(g, c.text(), cx() + 128, y, cw() - 130, UiStyle.TEXT);
            i++;
        }
        if (AdminClient.changes.isEmpty()) line(g, "Изменений с запуска сервера не было.", cx() + 2, t + 14, cw(), UiStyle.OK);
    }

    private void renderViol(GuiGraphics g) {
        int t = y0 + 46;
        line(g, "Последние подозрительные события (до 200):", cx() + 2, t, cw() - 4, UiStyle.DIM);
        int n = rowsViol();
        for (int i = 0; i < n && i < AdminClient.viols.size(); i++) {
            AdminClient.Viol v = AdminClient.viols.get(i);
            int y = t + 12 + i * 12;
            line(g, TF.format(Instant.ofEpochMilli(v.time())), cx() + 2, y, 50, UiStyle.DIM);
            line(g, v.name(), cx() + 54, y, 70, UiStyle.TEXT);
            line(g, v.system(), cx() + 128, y, 54, UiStyle.ACCENT);
            // Repeat counts above 3 are drawn in the bad colour.
            line(g, v.reason() + (v.count() > 1 ? " ×" + v.count() : ""), cx() + 184, y, cw() - 186, v.count() > 3 ? UiStyle.BAD : UiStyle.WARN);
        }
        if (AdminClient.viols.isEmpty()) line(g, "Нарушений нет.", cx() + 2, t + 12, cw(), UiStyle.OK);
        // Same formula as buildViol, so the lock lines match their unlock buttons.
        int ty = t + (n + 1) * 12 + 4;
        for (int i = 0; i < AdminClient.locks.size(); i++) {
            AdminClient.Lock l = AdminClient.locks.get(i);
            if (ty + i * 18 > y0 + h - 30) break;
            // Only the first 8 characters of the uuid are shown.
            line(g, "Блокировка: " + l.uuid().substring(0, Math.min(8, l.uuid().length())) + "… · " + l.system() + " · " + l.minutes() + " мин", cx() + 2, ty + i * 18 + 3, cw() - 70, UiStyle.BAD);
        }
    }

    @Override
    public boolean clickCanvas(double mx, double my, int b) {
        // Widgets get the click first; only unhandled clicks reach the tab and row hit tests.
        if (super.clickCanvas(mx, my, b)) return true;
        int ty = (int) my - tabY();
        if (ty >= 0 && ty < 16 && mx >= cx()) {
            int x = cx();
            // The chip widths match visibleTabs(), so the hit test agrees with what renderTabs
            // draws.
            for (int i = tabOff; i < groups.size() && i < tabOff + visibleTabs(); i++) {
                int tw = font.width(groups.get(i)) + 14;
                if (mx >= x && mx < x + tw) { tab = i; scroll = 0; rebuild(); return true; }
                x += tw + 2;
            }
        }
        if (isPlayers()) {
            int t = y0 + 46;
            // Integer division truncates toward zero, so clicks up to 15 px above the first row
            // would give idx 0; the my >= t + 12 check rejects them.
            int idx = ((int) my - (t + 12)) / 16;
            if (my >= t + 12 && idx >= 0 && idx < Math.max(1, (bottom() - 36 - 18 - 4 - t) / 16) - 1 && mx >= cx() && mx < cx() + cw() && scroll + idx < AdminClient.players.size()) {
                selPlayer = AdminClient.players.get(scroll + idx).name(); rebuild(); return true;
            }
        } else if (actView() && ECO.equals(cur())) {
            // Same truncation guard; each country row is 20 px from top().
            int i = ((int) my - top()) / 20;
            if (my >= top() && i >= 0 && i < AdminClient.countries.size() && mx >= cx() && mx < cx() + cw())
                { selCountry = AdminClient.countries.get(i).id(); rebuild(); return true; }
        }
        return false;
    }

    @Override
    public boolean scrollCanvas(double mx, double my, double dx, double dy) {
        // The wheel over the tab strip moves tabOff opposite to the wheel direction; elsewhere
        // scroll moves one row, clamped later by buildSettingRows or renderPlayers.
        if (my >= tabY() && my < tabY() + 16) { tabOff = Math.max(0, Math.min(groups.size() - 1, tabOff - (int) Math.signum(dy))); rebuild(); return true; }
        scroll -= (int) Math.signum(dy); rebuild(); return true;
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty because renderCanvas draws its own backdrop.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    /**
     * A slider over [min, max] for one setting. The start position is normalised, with the range
     * floored at 1e-9 so equal bounds do not divide by zero.
     */
    private final class Sl extends AbstractSliderButton {
        private final AdminClient.Setting s;
        Sl(int x, int y, int w, int h, AdminClient.Setting s) {
            super(x, y, w, h, Component.empty(), (s.value() - s.min()) / Math.max(1.0e-9, s.max() - s.min()));
            this.s = s; updateMessage();
        }
        private double val() {
            // Maps the position to the range, snaps it to step and clamps it. For min 0, max 10,
            // step 0.5 and position 0.33: 3.3 snaps to round(6.6) × 0.5 = 3.5.
            double r = s.min() + value * (s.max() - s.min());
            if (s.step() > 0) r = Math.round(r / s.step()) * s.step();
            return Math.max(s.min(), Math.min(s.max(), r));
        }
        protected void updateMessage() { setMessage(Component.literal(AdminScreen.fmt(s, val()))); }
        /**
         * Nothing is sent while dragging; onRelease sends the final snapped value once.
         */
        protected void applyValue() {}
        @Override public void onRelease(double mx, double my) { super.onRelease(mx, my); act("set", s.id() + "=" + val()); }
    }
}
