/*
 * Client GUI for one howitzer block, built from a server state snapshot and split into five tabs.
 * Every button press becomes an action packet carrying the block position, an action kind, two
 * ints and three doubles. initCanvas rebuilds all widgets, keeps typed coordinates and tags each
 * widget with its tab; applyTab then switches visibility. renderCanvas refreshes a cached
 * ballistic solution and draws the current tab. update merges later server states, and a
 * reflectively opened map screen supplies the target X/Z, after which the server's terrain answer
 * fills Y.
 */
package com.example.servearty.client;

import com.example.servearms.CoordsHide;
import com.example.servearms.UiStyle;
import com.example.servearms.client.workspace.WorkspaceScreen;
import com.example.servearty.ArtyBallistics;
import com.example.servearty.ArtyConfig;
import com.example.servearty.ArtyNet;
import com.example.servearty.ArtyReg;
import com.example.servearty.ShellType;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/** Экран гаубицы: вкладки «Наведение / Корректировка / Улучшения / Состояние / Журнал». */
public class ArtyScreen extends WorkspaceScreen {

    /**
     * Index order is the tab number used by the Own records and the renderCanvas switch; index 4
     * (journal) also drives refresh and scrolling.
     */
    private static final String[] TABS = {
            "Наведение", "Корректировка", "Улучшения", "Состояние", "Журнал"};

    private static final int C_OK = UiStyle.OK;
    private static final int C_BAD = UiStyle.BAD;
    private static final int C_WARN = UiStyle.WARN;
    private static final int C_DIM = UiStyle.DIM;
    private static final int C_TXT = UiStyle.TEXT;
    private static final int C_ACC = UiStyle.ACCENT;

    /**
     * Snapshot given to the constructor; every tab, the header and the rights check read their
     * values from it.
     */
    private ArtyNet.AState st;
    private final BlockPos pos;
    /** Журнал огня, полученный с сервера. */
    private List<String> journal = new ArrayList<>();
    private int tab;
    /**
     * Indexes ArtyConfig.CHARGE_NAME, is sent as the int a of the aim action and is part of the
     * recalc cache key.
     */
    private int charge = 1;
    /**
     * Index into ShellType.ITEMS, advanced by the shell button and sent in b by the load button.
     */
    private int shell;
    /**
     * First journal row drawn; journalTab clamps it, so scrolling may push it out of range for one
     * frame.
     */
    private int jscroll;
    /**
     * Upgrade track waiting for its confirming second click, -1 when none; confirmAt holds the
     * UiStyle.now() time of the first click.
     */
    private int confirmTrack = -1;
    /**
     * High-trajectory flag, sent as bit 0 of b in the aim action.
     */
    private boolean high;
    private long confirmAt;
    /**
     * Panel geometry, recomputed on every initCanvas and shared by all drawing and widget
     * placement.
     */
    private int x0;
    private int y0;
    private int w;
    private int h;
    /**
     * Coordinate boxes; they are recreated on each rebuild with their previous text carried over.
     */
    private EditBox bx;
    private EditBox by;
    private EditBox bz;
    /** Цель задана явно (поправкой или выбором на карте). */
    private boolean targetSet;
    /** Цель поставлена с карты. */
    private boolean mapPick;
    /**
     * Last map-picked block column; aim treats the boxes as a map target only while their rounded
     * values still equal these.
     */
    private int mapX;
    private int mapZ;
    /** Ждём ответ сервера с высотой рельефа для выбранной точки. */
    private boolean terrainPending;
    /** Отложенное наведение после перестройки экрана. */
    private boolean autoAim;
    /** Шаг поправки кнопками (м). */
    private int offStep = 10;
    /** Кнопки поправок, скрытые в упрощённом режиме. */
    private final Set<AbstractWidget> hideOnly = new HashSet<>();
    /** Виджеты с номером своей вкладки. */
    private final List<Own> own = new ArrayList<>();

    /**
     * Pairs a widget with the tab index that owns it, so applyTab can show only the current tab's
     * widgets.
     */
    private record Own(AbstractWidget w, int tab) {}
    private Button bCharge;
    private Button bShell;
    private Button bHigh;
    private Button bUp0;
    private Button bUp1;
    private Button bUp2;
    /**
     * Cached solution, null when the inputs are unusable; calcKey is the input string it was
     * computed from.
     */
    private ArtyBallistics.Solution calc;
    private String calcKey = "";
    /** Сообщение внизу экрана. */
    private String shownMsg = "";
    private long openAt = UiStyle.now();
    /**
     * Tab under the mouse from the last render, -1 for none; clickCanvas reads it, so clicks act
     * on what was last drawn.
     */
    private int hoverTab = -1;

    @Override
    protected int minimumWidth() {
        return 560;
    }

    @Override
    protected int minimumHeight() {
        return 370;
    }

    public ArtyScreen(ArtyNet.AState st) {
        super(Component.literal("Гаубица"));
        this.st = st;
        // Kept separately so every later packet targets the same block.
        this.pos = st.pos();
        // Заряд: заряженный, иначе заряд наведения, иначе первый.
        this.charge = st.loadedShell() >= 0 ? st.loadedCharge()
                : st.aimed() ? st.aimCharge() : 1;
        this.high = st.aimHigh();
        // Сообщение сервера показываем, только если есть отметка или наведение.
        if (st.obs() || st.aimed()) {
            shownMsg = st.msg();
        }
    }

    public BlockPos pos() {
        return pos;
    }

    public void update(ArtyNet.AState st) {
        this.st = st;
        // Ответ на наведение: подхватываем заряд и траекторию из состояния.
        if (st.aimed() && !st.msg().isEmpty()
                && st.msg().startsWith("Наведение (")) {
            // Only a reply whose message starts with this prefix overwrites the local charge and
            // trajectory choice.
            this.charge = st.aimCharge();
            this.high = st.aimHigh();
        }
        // Журнал приходит только с флагом; без него прежний не стираем.
        if (st.hasJournal()) {
            this.journal = new java.util.ArrayList<>(st.journal());
        }
        // Пустое сообщение не стирает показанное.
        if (!st.msg().isEmpty()) {
            this.shownMsg = st.msg();
        }
        // Ответ сервера с высотой рельефа: подставляем её в поле Y,
        // если X/Z с тех пор не менялись.
        if (terrainPending && st.aimed() && by != null) {
            terrainPending = false;
            // Y is filled only if both boxes are within 0.5 of the server's point; e.g. box X 120
            // and server 120.3 accepts, but after editing X to 130 the answer is ignored. An empty
            // box gives NaN, which fails the comparison.
            if (Math.abs(st.ax() - num(bx)) < 0.5 && Math.abs(st.az() - num(bz)) < 0.5) {
                by.setValue(Integer.toString((int) Math.round(st.ay())));
                high = st.aimHigh();
            }
        }
    }

    /**
     * Builds a button of width bw and height bh, registers it with the screen and records it in
     * own, so applyTab controls its visibility.
     */
    private Button add(int tab, int x, int y, int bw, int bh, String label, Button.OnPress press) {
        Button button = UiStyle.btn(Component.literal(label), press).bounds(x, y, bw, bh).build();
        addRenderableWidget(button);
        own.add(new Own(button, tab));
        return button;
    }

    @Override
    protected void initCanvas() {
        // The panel is capped at 500×330 with a 4 px margin and centred; e.g. width 600 gives w
        // 500 and x0 50.
        w = Math.min(width - 8, 500);
        h = Math.min(height - 8, 330);
        x0 = (width - w) / 2;
        y0 = (height - h) / 2;
        // Texts are read before the boxes are replaced so typed values survive a resize; on the
        // first build the boxes are null and defaults apply.
        String sx = bx == null ? "" : bx.getValue();
        String sy = by == null ? "" : by.getValue();
        String sz = bz == null ? "" : bz.getValue();
        // Both lists are refilled below; entries from the previous build would otherwise point at
        // discarded widgets.
        own.clear();
        hideOnly.clear();
        int my = y0 + 48;
        int mx = x0 + 10;

        // ─── А: НАВЕДЕНИЕ ──────────────────────────────────────────────────
        bx = box(mx + 10, my, 62, sx.isEmpty() ? Integer.toString(pos.getX() + 200) : sx);
        by = box(mx + 92, my, 46, sy.isEmpty() ? Integer.toString(pos.getY()) : sy);
        // Empty boxes default to a point 200 blocks toward +X from the gun, at its own Y and Z.
        bz = box(mx + 156, my, 62, sz.isEmpty() ? Integer.toString(pos.getZ()) : sz);
        add(0, mx, my + 22, 230, 18, "Карта: выбрать и стрелять", btn -> pickOnMap());
        // Поправки по сторонам света, шаг переключается кнопкой
        int[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        // Letters pair with dirs: north is -Z, south +Z, west -X, east +X.
        String[] dn = {"С", "Ю", "З", "В"};
        for (int k = 0; k < 4; k++) {
            // Copied per iteration so each lambda keeps its own direction.
            int[] dv = dirs[k];
            hideOnly.add(add(0, mx + k * 34, my, 32, 18, dn[k], btn -> offset(dv[0], dv[1])));
        }
        hideOnly.add(add(0, mx + 140, my, 90, 18, "Шаг " + offStep + " м", btn -> {
            // Cycles 1 → 5 → 10 → 50 → 1, and any other value resets to 1.
            offStep = offStep == 1 ? 5 : offStep == 5 ? 10 : offStep == 10 ? 50 : 1;
            btn.setMessage(Component.literal("Шаг " + offStep + " м"));
        }));
        // The press does nothing; render overwrites the label with the charge name each frame, and
        // applyTab keeps the button hidden.
        bCharge = add(0, mx, my + 44, 112, 18, "Заряд: автоматически", btn -> {});
        // Wraps from the last shell index back to 0.
        bShell = add(0, mx + 118, my + 44, 112, 18, "", btn -> shell = (shell + 1) % ShellType.ITEMS.length);
        // Sends kind 2 with the selected shell index in b.
        add(0, mx, my + 88, 112, 18, "Загрузить", btn -> act(ArtyNet.LOAD, 0, shell, 0, 0, 0));
        add(0, mx + 118, my + 88, 112, 18, "Выгрузить", btn -> act(ArtyNet.UNLOAD, 0, 0, 0, 0, 0));

        // ─── Б: КОРРЕКТИРОВКА ──────────────────────────────────────────────
        add(1, mx, my + 4, 150, 18, "Отметить цель наведения", btn -> act(ArtyNet.MARK, 0, 0, num(bx), num(by), num(bz)));

        // ─── В: УЛУЧШЕНИЯ ──────────────────────────────────────────────────
        bUp0 = add(2, x0 + w - 130, y0 + 46 + 22, 116, 18, "", btn -> buy(0));
        // Buttons sit 72 px apart to match upgradeTab's card spacing, each 22 px into its card;
        // the tracks are 0, 1 and 2.
        bUp1 = add(2, x0 + w - 130, y0 + 46 + 22 + 72, 116, 18, "", btn -> buy(1));
        bUp2 = add(2, x0 + w - 130, y0 + 46 + 22 + 144, 116, 18, "", btn -> buy(2));

        // ─── Г: СОСТОЯНИЕ — контейнер и расчёт ─────────────────────────────
        int rowY = y0 + 46 + 150;
        // Both container actions carry no arguments; the labels suggest the server works out which
        // container the player is looking at.
        add(3, mx, rowY, 140, 16, "Привязать контейнер (взгляд)", btn -> act(ArtyNet.LINK, 0, 0, 0, 0, 0));
        add(3, mx + 146, rowY, 140, 16, "Отвязать контейнер", btn -> act(ArtyNet.UNLINK, 0, 0, 0, 0, 0));

        // Места в расчёте: наводчик, заряжающий или покинуть расчёт.
        add(3, mx + 300, rowY, 90, 16, "Наводчик", btn -> act(ArtyNet.CREW, 0, 0, 0, 0, 0));
        // All three crew buttons share kind 12 and differ only in a: 0, 1 or 2.
        add(3, mx + 300, rowY + 20, 90, 16, "Заряжающий", btn -> act(ArtyNet.CREW, 1, 0, 0, 0, 0));
        add(3, mx + 396, rowY, 84, 16, "Покинуть", btn -> act(ArtyNet.CREW, 2, 0, 0, 0, 0));

        // ─── Д: ЖУРНАЛ ─────────────────────────────────────────────────────
        add(4, mx, y0 + h - 40, 120, 16, "Обновить журнал", btn -> act(ArtyNet.JOURNAL, 0, 0, 0, 0, 0));
        // Applied before the first frame so the rebuilt widgets already match the current tab.
        applyTab();
        // Sent on every build, including each resize, with all arguments zero.
        act(ArtyNet.OPEN, 0, 0, 0, 0, 0);
        // Cleared before aiming so the deferred aim runs once, after the boxes exist.
        if (autoAim) {
            autoAim = false;
            aim();
        }
    }

    /**
     * The filter accepts an optional minus, digits and an optional dot with digits, so partial
     * input such as "-", "." or "12." passes and num must cope with it; input is limited to 9
     * characters and the box belongs to tab 0.
     */
    private EditBox box(int x, int y, int bw, String v) {
        EditBox eb = new EditBox(font, x, y, bw, 16, Component.literal(""));
        eb.setMaxLength(9);
        eb.setValue(v);
        eb.setFilter(s -> s.matches("-?\\d*(\\.\\d*)?"));
        addRenderableWidget(eb);
        own.add(new Own(eb, 0));
        return eb;
    }

    /**
     * Because simple is true, the effective rule is: visible only if on the current tab, not an
     * EditBox and not in hideOnly. active mirrors visible so hidden widgets take no clicks.
     */
    private void applyTab() {
        // Упрощённый режим: поля координат и кнопки поправок скрыты,
        // цель выбирается на карте.
        boolean simple = true;
        for (Own e : own) {
            boolean vis = e.tab() == tab && (!simple || !(e.w() instanceof EditBox))
                    && (simple || !hideOnly.contains(e.w()));
            if (hideOnly.contains(e.w())) {
                vis = false;
            }
            e.w().visible = vis;
            e.w().active = vis;
        }
        // Кнопка заряда всегда скрыта
        bCharge.visible = bCharge.active = false;
    }

    /**
     * Moves the target by one step; e.g. X 100 with step 10 and east (1, 0) gives X 110 and leaves
     * Z unchanged. Unparsable X or Z changes nothing.
     */
    private void offset(int dx, int dz) {
        double nx = num(bx);
        double nz = num(bz);
        if (Double.isNaN(nx) || Double.isNaN(nz)) {
            return;
        }
        bx.setValue(Integer.toString((int) Math.round(nx + dx * offStep)));
        bz.setValue(Integer.toString((int) Math.round(nz + dz * offStep)));
        targetSet = true; // поправка считается явно заданной целью
    }

    /**
     * Switching tabs drops the scroll position and any armed upgrade confirmation; entering the
     * journal also requests it with kind 14.
     */
    private void setTab(int tab) {
        this.tab = tab;
        this.jscroll = 0;
        confirmTrack = -1;
        applyTab();
        if (tab == 4) {
            act(ArtyNet.JOURNAL, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Every action uses this one packet type, always addressed to this screen's block.
     */
    private void act(int kind, int a, int b, double x, double y, double z) {
        PacketDistributor.sendToServer(new ArtyNet.AAct(pos, kind, a, b, x, y, z));
    }

    /**
     * Returns NaN for empty, "-", "." or unparsable text, and callers test for NaN instead of
     * catching exceptions; "12." parses as 12.0.
     */
    private static double num(EditBox e) {
        try {
            String s = e.getValue().trim();
            return s.isEmpty() || s.equals("-") || s.equals(".") ? Double.NaN : Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    private void aim() {
        double nx = num(bx);
        double ny = num(by);
        double nz = num(bz);
        // Цель с карты (или скрытые координаты): пустой Y допустим,
        // высоту рельефа подставит сервер.
        boolean mapTarget = CoordsHide.hidden() || mapPick
                && (int) Math.round(nx) == mapX && (int) Math.round(nz) == mapZ;
        if (mapTarget && Double.isNaN(ny)) {
            // A map target with an empty Y sends 0, and the server's terrain reply later replaces
            // it.
            ny = 0;
        }
        // Скрыты координаты — наводим только по выбранной цели.
        if (CoordsHide.hidden() && !targetSet) {
            shownMsg = "Сначала выберите цель на карте.";
        } else if (!Double.isNaN(nx) && !Double.isNaN(ny) && !Double.isNaN(nz)) {
            // Marks the request so update fills Y from the reply; b packs high in bit 0 and map
            // target in bit 1, e.g. low arc from the map gives 2.
            terrainPending = mapTarget;
            act(ArtyNet.AIM, charge, (high ? 1 : 0) | (mapTarget ? 2 : 0), nx, ny, nz);
        } else {
            shownMsg = "Введите числа в поля X, Y, Z.";
        }
    }

    /**
     * Needs two clicks on the same track within 4000 of UiStyle.now(): the first arms it and the
     * second sends kind 5. E.g. clicks at 1000 and 3500 buy, while 1000 and 6000 only re-arm. A
     * click on another track arms that track instead.
     */
    private void buy(int track) {
        long now = UiStyle.now();
        if (confirmTrack == track && now - confirmAt < 4000) {
            confirmTrack = -1;
            act(ArtyNet.UPGRADE, track, 0, 0, 0, 0);
        } else {
            confirmTrack = track;
            confirmAt = now;
        }
    }

    /**
     * The map screen is looked up by name so this screen still works without it; a Proxy
     * implements its callback interface.
     */
    private void pickOnMap() {
        try {
            Class<?> ms = Class.forName("com.example.serveconomyvisual.TMapScreen");
            Class<?> pc = Class.forName("com.example.serveconomyvisual.TMapScreen$PickCb");
            Object cb = Proxy.newProxyInstance(pc.getClassLoader(), new Class<?>[]{pc}, (p, m, a) -> {
                // Only "done" is handled; its first two arguments are read as the int X and Z of
                // the picked column, and every call returns null.
                if (m.getName().equals("done")) {
                    targetSet = true;
                    mapPick = true;
                    autoAim = true;
                    mapX = (int) a[0];
                    mapZ = (int) a[1];
                    bx.setValue(Integer.toString(mapX));
                    bz.setValue(Integer.toString(mapZ));
                    // Asks the server about the picked column with Y 0; the boxes already hold X
                    // and Z.
                    act(ArtyNet.MAP_FIRE, 0, 0, mapX, 0, mapZ);
                }
                return null;
            });
            // Opens the map as a child of this screen, passing the gun's X/Z and
            // ArtyBallistics.MAX_RANGE[2].
            ms.getMethod("openPickShot", Screen.class, int.class, int.class, double.class, pc)
                    .invoke(null, this, pos.getX(), pos.getZ(), ArtyBallistics.MAX_RANGE[2], cb);
        } catch (RuntimeException | ReflectiveOperationException e) {
            // Any reflective or runtime failure only sets the bottom message, and this screen
            // stays open.
            shownMsg = "Карта недоступна: обновите ServerVisual через лаунчер.";
        }
    }

    @Override
    public void removed() {
        // экран закрыт — сообщаем серверу
        act(ArtyNet.CLOSE, 0, 0, 0, 0, 0);
        super.removed();
    }

    /**
     * Sums stack counts over the player's main inventory list and returns 0 when there is no local
     * player.
     */
    private int have(Item it) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) {
            return 0;
        }
        int n = 0;
        for (ItemStack s : p.getInventory().items) {
            if (s.is(it)) {
                n += s.getCount();
            }
        }
        return n;
    }

    /** Инвентарь + привязанный контейнер. */
    private int haveShell(int i) {
        // The container count is added only when a container is linked and contIdx(i) fits inside
        // the cont array.
        return have(ArtyReg.SHELL_ITEMS.get(i).get())
                + (st.linked() && ShellType.contIdx(i) < st.cont().length ? st.cont()[ShellType.contIdx(i)] : 0);
    }

    private int havePowder() {
        // Slot 4 of the container counts is the powder value, the same slot stateTab labels as
        // powder.
        return have(Items.GUNPOWDER) + (st.linked() ? st.cont()[4] : 0);
    }

    /**
     * Runs every frame; the key holds the raw box texts, charge, high, targetSet and the hidden
     * flag, so an unchanged key skips the solve.
     */
    private void recalc() {
        double nx = num(bx);
        double ny = num(by);
        double nz = num(bz);
        String key = bx.getValue() + "|" + by.getValue() + "|" + bz.getValue() + "|" + charge + "|" + high + "|" + targetSet + "|" + CoordsHide.hidden();
        if (key.equals(calcKey)) {
            return;
        }
        calcKey = key;
        // Скрыты координаты — расчёт только от явно заданной цели.
        if (CoordsHide.hidden() && !targetSet) {
            calc = null;
            return;
        }
        if (Double.isNaN(nx) || Double.isNaN(ny) || Double.isNaN(nz)) {
            calc = null;
            return;
        }
        // Shots are solved from the block centre, 1.5 above its base.
        calc = ArtyBallistics.solveAuto(pos.getX() + 0.5, pos.getY() + ArtyConfig.PIVOT_Y, pos.getZ() + 0.5, nx, ny, nz, charge, high);
    }

    private static String f1(double d) {
        // Locale.ROOT keeps a dot as the decimal separator in every client locale.
        return String.format(java.util.Locale.ROOT, "%.1f", d);
    }

    private static double comp(double a) {
        // Reverses a bearing into [0, 360); the double % keeps the sign of a, hence the extra
        // +360. E.g. -170 gives 10, and 270 gives 90.
        return ((a + 180) % 360 + 360) % 360;
    }

    @Override
    public void renderCanvas(GuiGraphics g, int mx, int my, float pt) {
        UiStyle.backdrop(g, width, height);
        UiStyle.panel(g, x0, y0, w, h);
        UiStyle.header(g, font, x0, y0, w, "Гаубица · " + (st.country().isEmpty() ? "без страны" : st.country().toUpperCase(Locale.ROOT)),
                CoordsHide.hidden() ? "" : "" + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        if (!st.rights()) {
            g.drawCenteredString(font, "Нет прав на эту гаубицу", width / 2, y0 + h / 2, C_BAD);
            super.renderCanvas(g, mx, my, pt);
            return;
        }
        // Updated every frame, so clickCanvas uses the tab under the cursor at the last draw.
        hoverTab = UiStyle.tabs(g, font, x0 + 10, y0 + 26, TABS, tab, mx, my);

        // Refreshed before drawing so the labels and tabs see current inputs.
        recalc();
        bCharge.setMessage(
                Component.literal(ArtyConfig.CHARGE_NAME[charge]));
        bShell.setMessage(Component.literal(ShellType.of(shell).ru));

        switch (tab) {
            case 0 -> aimTab(g);
            case 1 -> spotTab(g, mx, my);
            case 2 -> upgradeTab(g);
            case 3 -> stateTab(g);
            default -> journalTab(g);
        }

        // сообщение сервера — внизу, на всех вкладках
        if (!shownMsg.isEmpty()) {
            // Clipped to the panel width minus 20 so long server text cannot overflow.
            UiStyle.ds(g, font, UiStyle.clip(font, shownMsg, w - 20), x0 + 10, y0 + h - 14,
                    C_WARN, false);
        }
        super.renderCanvas(g, mx, my, pt);
    }

    private void aimTab(GuiGraphics g) {
        int primaryX = x0 + 250;
        int primaryY = y0 + 52;
        UiStyle.ds(g, font, "1. Загрузите снаряд.", primaryX, primaryY, C_TXT, false);
        UiStyle.ds(g, font, "2. Выберите точку на карте.", primaryX, primaryY + 18, C_TXT, false);
        UiStyle.ds(g, font, "Орудие рассчитает и выполнит выстрел.", primaryX, primaryY + 36, C_DIM, false);
        // Reloading takes priority, so a loaded gun that is still reloading shows the reloading
        // text.
        String status = st.reloadLeft() > 0
                ? "Заряжается…"
                : st.loadedShell() >= 0 ? "Заряжено" : "Нет снаряда";
        UiStyle.ds(g, font, status, primaryX, primaryY + 64, C_ACC, false);
        UiStyle.ds(g, font, "Порох: " + havePowder(), primaryX, primaryY + 82, C_DIM, false);
    }

    private void spotTab(GuiGraphics g, int mx, int my) {
        int px = x0 + 10;
        int y = y0 + 48;
        UiStyle.field(g, px, y + 30, w - 20, 40);
        UiStyle.ds(g, font, st.obs()
                        ? (CoordsHide.hidden()
                        ? "Цель корректировщика: " + CoordsHide.rel(pos.getX() + 0.5, pos.getZ() + 0.5, st.ox(), st.oz())
                        : "Цель корректировщика: " + (int) st.ox() + " " + (int) st.oy() + " " + (int) st.oz())
                        : "Цель корректировщика не отмечена (бинокль или кнопка выше)",
                px + 6, y + 36, st.obs() ? C_OK : C_DIM, false);
        UiStyle.ds(g, font, st.aimed() && !st.obs() ? "Сравнение идёт с точкой наведения." : "Попадания сравниваются с отмеченной целью.", px + 6, y + 48, C_DIM, false);
        UiStyle.ds(g, font, "Последние попадания (новые сверху): промах относительно цели", px, y + 78, C_ACC, false);

        // по 5 чисел на попадание: x, z, Δx, Δz, секунд назад
        java.util.List<Double> sh = st.impacts();
        // Integer division drops an incomplete trailing group, and at most 10 entries are drawn.
        int n = sh.size() / 5;
        if (n == 0) {
            UiStyle.ds(g, font, "Попаданий пока нет.", px, y + 92, C_DIM, false);
        }
        for (int i = 0; i < n && i < 10; i++) {
            double ix = sh.get(i * 5);
            double iz = sh.get(i * 5 + 1);
            double ddx = sh.get(i * 5 + 2);
            double ddz = sh.get(i * 5 + 3);
            double ago = sh.get(i * 5 + 4);
            double miss = Math.hypot(ddx, ddz);
            // азимут промаха: 0° — север, по часовой стрелке
            double az = (Math.toDegrees(Math.atan2(ddx, -ddz)) % 360 + 360) % 360;
            int yy = y + 92 + i * 14;
            UiStyle.card(g, px, yy - 1, w - 20, 13, false, i == 0);
            // With hidden coordinates the absolute position and deltas are dropped, while distance
            // and azimuth stay.
            String dir = CoordsHide.hidden() ? "" : "(" + (int) ix + ", " + (int) iz
                    + ")  Δx " + (int) ddx + "  Δz " + (int) ddz + "  · ";
            String s = dir + "промах " + (int) miss
                    + " м, азимут " + (int) az + "°  · " + (int) ago + " с назад";
            // Colour by miss distance: under 15 good, under 60 warning, otherwise bad.
            UiStyle.ds(g, font, UiStyle.clip(font, s, w - 30), px + 4, yy + 1, miss < 15 ? C_OK : miss < 60 ? C_WARN : C_BAD, false);
        }
    }

    /**
     * Levels run from 0 to 4, shown as four pips; costs are for level lvl+1, and each item turns
     * green once the inventory alone holds enough.
     */
    private void upgradeTab(GuiGraphics g) {
        for (int t = 0; t < 3; t++) {
            int gy = y0 + 46 + t * 72;
            int lvl = st.upg()[t];
            UiStyle.card(g, x0 + 10, gy, w - 20, 66, false, false);
            UiStyle.ds(g, font, ArtyConfig.TRACK[t], x0 + 18, gy + 6, C_ACC, false);
            for (int k = 0; k < 4; k++) {
                g.fill(x0 + 18 + k * 18, gy + 20, x0 + 18 + k * 18 + 14, gy + 26, k < lvl ? C_OK : UiStyle.BORDER);
            }
            UiStyle.ds(g, font, UiStyle.clip(font, ArtyConfig.TRACK_EFFECT[t][0], w - 170), x0 + 18, gy + 32, C_DIM, false);
            if (lvl >= 4) {
                UiStyle.ds(g, font, "Максимальный уровень", x0 + 18, gy + 46, C_OK, false);
            } else {
                StringBuilder sb = new StringBuilder("Уровень " + (lvl + 1) + ": ");
                int xx = x0 + 18;
                int yy = gy + 46;
                UiStyle.ds(g, font, sb.toString(), xx, yy, C_DIM, false);
                xx += font.width(sb.toString()) + 2;
                for (ArtyConfig.Cost c : ArtyConfig.costs(t, lvl + 1)) {
                    int have = have(c.item());
                    String s = c.item().getDescription().getString() + " " + have + "/" + c.n();
                    UiStyle.ds(g, font, s, xx, yy, have >= c.n() ? C_OK : C_BAD, false);
                    xx += font.width(s) + 10;
                }
            }
        }
        long now = UiStyle.now();
        // Expires the armed track here so the label returns to normal after 4000 even without
        // another click.
        if (confirmTrack >= 0 && now - confirmAt >= 4000) {
            confirmTrack = -1;
        }
        Button[] bs = {bUp0, bUp1, bUp2};
        for (int t = 0; t < 3; t++) {
            bs[t].setMessage(
                    Component.literal(st.upg()[t] >= 4 ? "Максимум" : confirmTrack == t ? "Подтвердить?" : "Улучшить"));
            // Set every frame and overrides applyTab, so maxed tracks stay disabled.
            bs[t].active = tab == 2 && st.upg()[t] < 4;
        }
    }

    /**
     * Reload ticks are divided by 20 for seconds and scaled by 0.65 with the crew bonus; e.g. 200
     * ticks gives 10.0 s, or 6.5 s with crew. Slew is 1.2°/tick × multiplier (×1.25 with crew) ×
     * 20, e.g. 24.0 °/s at multiplier 1.
     */
    private void stateTab(GuiGraphics g) {
        int px = x0 + 10;
        int ww = w - 20;
        int gy = y0 + 46;
        UiStyle.kv(g, font, px, gy, ww, "Нагрев ствола", (int) st.heat() + "%" + (st.locked() ? " (огонь заблокирован до 60%)" : ""),
                st.heat() > 70 ? C_BAD : C_TXT);
        // The bar fills with heat/100; colour is bad above 70, warning above 40, otherwise good.
        UiStyle.progress(g, px, gy + 11, ww, 5, st.heat() / 100f, st.heat() > 70 ? C_BAD : st.heat() > 40 ? C_WARN : C_OK);
        UiStyle.kv(g, font, px, gy + 44, ww, "Разброс", "одинаковый для всех орудий (настройка сервера)", C_DIM);
        UiStyle.kv(g, font, px, gy + 56, ww, "Перезарядка",
                f1(ArtyConfig.RELOAD[st.upg()[1]] / 20.0 * (st.crewBonus() ? 0.65 : 1)) + " с" + (st.crewBonus() ? " (экипаж −35%)" : ""), C_TXT);
        UiStyle.kv(g, font, px, gy + 68, ww, "Скорость поворота", f1(ArtyConfig.SLEW_BASE * ArtyConfig.SLEW_MULT[st.upg()[0]] * (st.crewBonus() ? 1.25 : 1) * 20) + " °/с", C_TXT);
        UiStyle.kv(g, font, px, gy + 80, ww, "Мощность боеприпаса", "×" + f1(ArtyConfig.DMG_MULT[st.upg()[2]]) + ", радиус ×" + f1(ArtyConfig.RAD_MULT[st.upg()[2]]), C_TXT);

        // контейнер
        UiStyle.kv(g, font, px, gy + 92, ww, "Контейнер", st.linked()
                        ? "ОФ " + st.cont()[0] + " · БР " + st.cont()[1] + " · КАС " + st.cont()[2]
                        + " · ЗАЖ " + st.cont()[3] + " · порох " + st.cont()[4]
                        : "нет (ближайший сундук в 3 блоках подхватывается сам)",
                st.linked() ? C_OK : C_DIM);
        UiStyle.kv(g, font, px, gy + 104, ww, "Расчёт", "наводчик: " + (st.gunner().isEmpty() ? "—" : st.gunner())
                + " · заряжающий: " + (st.loader().isEmpty() ? "—" : st.loader()), st.crewBonus() ? C_OK : C_DIM);

        // таблица характеристик снарядов
        int ty = gy + 118;
        UiStyle.ds(g, font, "Снаряд", px, ty, C_ACC, false);
        UiStyle.ds(g, font, "радиус", px + 150, ty, C_ACC, false);
        UiStyle.ds(g, font, "урон центр", px + 210, ty, C_ACC, false);
        UiStyle.ds(g, font, "прямой", px + 290, ty, C_ACC, false);
        UiStyle.ds(g, font, "блоки", px + 350, ty, C_ACC, false);
        int yy = ty + 11;
        // Smoke and illumination rows are plain text, cluster shows BOMBLET stats, and the rest
        // scale radius and damage by the current power level, with "—" when there is no direct
        // damage.
        for (ShellType t : ShellType.ITEMS) {
            if (t == ShellType.SMOKE || t == ShellType.ILLUM) {
                UiStyle.ds(g, font, t.ru, px, yy, C_TXT, false);
                UiStyle.ds(g, font, t == ShellType.SMOKE
                        ? "дымовая завеса ~9 м, 45 с; снимает подсветку"
                        : "люстра 30 с, подсвечивает цели в радиусе 40 м", px + 150, yy, C_DIM, false);
            } else if (t == ShellType.CLUSTER) {
                UiStyle.ds(g, font, t.ru, px, yy, C_TXT, false);
                UiStyle.ds(g, font, "6× суббоеприпас: " + f1(ShellType.BOMBLET.radius * ArtyConfig.RAD_MULT[st.upg()[2]]) + " м, "
                                + (int) (ShellType.BOMBLET.blastDamage * ArtyConfig.DMG_MULT[st.upg()[2]]) + " ед. каждый",
                        px + 150, yy, C_DIM, false);
            } else {
                UiStyle.ds(g, font, t.ru, px, yy, C_TXT, false);
                UiStyle.ds(g, font, f1(t.radius * ArtyConfig.RAD_MULT[st.upg()[2]]) + " м", px + 150, yy, C_TXT, false);
                UiStyle.ds(g, font, "" + (int) (t.blastDamage * ArtyConfig.DMG_MULT[st.upg()[2]]), px + 210, yy, C_TXT, false);
                UiStyle.ds(g, font, t.direct > 0 ? "" + (int) (t.direct * ArtyConfig.DMG_MULT[st.upg()[2]]) : "—", px + 290, yy, C_TXT, false);
                UiStyle.ds(g, font, t.blocks.name().toLowerCase(Locale.ROOT), px + 350, yy, C_DIM, false);
            }
            yy += 11;
        }
    }

    private void journalTab(GuiGraphics g) {
        int px = x0 + 10;
        int y = y0 + 46;
        UiStyle.ds(g, font, "Журнал огня (последние 50 выстрелов): время · стрелок · снаряд/заряд · цель · результат",
                px, y, C_ACC, false);
        // One row per 12 px after 100 px of chrome; e.g. h 330 gives 19 rows, and with 50 entries
        // jscroll is clamped to at most 31.
        int rows = (h - 100) / 12;
        jscroll = Math.max(0, Math.min(jscroll, Math.max(0, journal.size() - rows)));
        for (int i = 0; i < rows && i + jscroll < journal.size(); i++) {
            UiStyle.ds(g, font, UiStyle.clip(font, journal.get(i + jscroll), w - 24), px, y + 14 + i * 12, C_TXT, false);
        }
        if (journal.isEmpty()) {
            UiStyle.ds(g, font, "Записей нет.", px, y + 14, C_DIM, false);
        }
    }

    @Override
    public boolean clickCanvas(double mx, double my, int button) {
        // Only a left click on a tab header is consumed here; everything else goes to the base
        // class.
        if (hoverTab >= 0 && button == 0) {
            setTab(hoverTab);
            return true;
        }
        return super.clickCanvas(mx, my, button);
    }

    @Override
    public boolean scrollCanvas(double mx, double my, double dx, double dy) {
        if (tab == 4) {
            // Each wheel step moves 3 rows regardless of its size; scrolling up lowers jscroll,
            // and journalTab clamps it on the next frame.
            jscroll -= (int) Math.signum(dy) * 3;
            return true;
        }
        return super.scrollCanvas(mx, my, dx, dy);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // фон рисует renderCanvas
    }
}
