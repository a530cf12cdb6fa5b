/*
 * Builds the control screen for one missile silo from a server state snapshot (CruiseNet.SState)
 * and turns every button press into a CruiseNet.SAct packet that carries the silo position, an op
 * code and up to three numbers. The screen never changes the silo itself. It sends requests, and
 * whatever is shown comes from the latest snapshot passed to the constructor or to update. init
 * creates the widgets, refresh enables or disables them from the snapshot, tick sends op 8 every
 * tenth tick and times out the launch confirmation, and render draws the panel and moves the load
 * buttons into place.
 */
package com.example.servecruise.client;

import com.example.servearms.CoordsHide;
import com.example.servearms.UiStyle;
import com.example.servecruise.CruiseConfig;
import com.example.servecruise.CruiseNet;

import java.lang.reflect.Proxy;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Экран шахты крылатой ракеты: зарядка, маршрут и пуск. */
public class SiloScreen extends Screen {

    /**
     * Latest snapshot; update swaps it wholesale, so every read goes through st rather than
     * caching fields.
     */
    private CruiseNet.SState st;
    private final BlockPos pos;
    private int x0;
    private int y0;
    /**
     * Defaults only; init shrinks them to fit the window before anything is laid out.
     */
    private int w = 390;
    private int h = 252;

    private final long openAt = UiStyle.now();
    private int ticks;

    private final EditBox[] bx = new EditBox[4];
    private final EditBox[] bz = new EditBox[4];

    private final Button[] bLoad = new Button[3];
    private Button bHatch;
    private Button bUnload;
    private Button bLaunch;
    private Button bClear;
    private Button bPrev;
    private Button bNext;

    /**
     * Time of the first launch press, or 0 when no confirmation is pending.
     */
    private long confirmAt;
    /**
     * Status line; a server message replaces it only when non-empty, and local validation errors
     * also write here.
     */
    private String shown = "";

    public SiloScreen(CruiseNet.SState state) {
        super(Component.literal("Шахта"));
        this.st = state;
        this.pos = state.pos();
        this.shown = state.msg();
    }

    public BlockPos pos() {
        return pos;
    }

    /**
     * Boxes that have focus, or whose partner box has focus, keep their text so a snapshot
     * arriving mid-edit does not wipe the player's typing. Only indices below s.n() are
     * overwritten, so extra rows keep whatever they held.
     */
    public void update(CruiseNet.SState s) {
        this.st = s;
        if (!s.msg().isEmpty()) {
            shown = s.msg();
        }
        for (int i = 0; i < 4; i++) {
            if (i < s.n() && bx[i] != null && !bx[i].isFocused()
                    && (bz[i] == null || !bz[i].isFocused())) {
                bx[i].setValue(Integer.toString(s.wps()[i * 2]));
                bz[i].setValue(Integer.toString(s.wps()[i * 2 + 1]));
            }
        }
        // Runs every time, but refresh returns early until init has created the buttons.
        refresh();
    }

    private void act(int op, int a, int x, int z) {
        PacketDistributor.sendToServer(
                new CruiseNet.SAct(pos, op, a, x, z));
    }

    @Override
    protected void init() {
        // Clamps to the window with a 4-pixel margin on each side, e.g. width 300 gives w 292 and
        // x0 4.
        this.w = Math.min(width - 8, 390);
        this.h = Math.min(height - 8, 252);
        this.x0 = (width - w) / 2;
        this.y0 = (height - h) / 2;

        int lx = x0 + 10;
        int rx = x0 + 200;

        // Rows are 40 pixels apart to match the cards drawn in render, which also re-sets each
        // button's Y every frame.
        for (int t = 0; t < 3; t++) {
            final int tt = t;
            this.bLoad[t] = addRenderableWidget(UiStyle
                    .btn(Component.literal("Заряд."), b -> act(4, tt, 0, 0))
                    .bounds(lx + 120, y0 + 52 + t * 40, 54, 16).build());
        }

        for (int i = 0; i < 4; i++) {
            final int ii = i;
            int ry = y0 + 52 + i * 24;
            bx[i] = addRenderableWidget(
                    new EditBox(font, rx + 34, ry, 52, 14, Component.literal("X")));
            bz[i] = addRenderableWidget(
                    new EditBox(font, rx + 90, ry, 52, 14, Component.literal("Z")));
            // Nine characters keep parseInt in int range: the largest value, 999999999, is below
            // Integer.MAX_VALUE.
            bx[i].setMaxLength(9);
            bz[i].setMaxLength(9);
            if (i < st.n()) {
                bx[i].setValue(Integer.toString(st.wps()[i * 2]));
                bz[i].setValue(Integer.toString(st.wps()[i * 2 + 1]));
            }
            addRenderableWidget(UiStyle.btn(Component.literal("◎"), b -> pick(ii))
                    .bounds(rx + 146, ry - 1, 18, 16).build());
            addRenderableWidget(UiStyle.btn(Component.literal("✓"), b -> setWp(ii))
                    .bounds(rx + 166, ry - 1, 18, 16).build());
        }

        int by = y0 + h - 26;
        bHatch = addRenderableWidget(UiStyle.btn(Component.literal("Люк"), b -> act(3, 0, 0, 0))
                .bounds(lx, by, 52, 18).build());
        bUnload = addRenderableWidget(UiStyle.btn(Component.literal("Выгрузить"), b -> act(5, 0, 0, 0))
                .bounds(lx + 56, by, 70, 18).build());
        bClear = addRenderableWidget(UiStyle.btn(Component.literal("Сброс маршрута"), b -> act(2, 0, 0, 0))
                .bounds(lx + 130, by, 94, 18).build());
        bLaunch = addRenderableWidget(UiStyle.btn(Component.literal("ПУСК"), b -> launch())
                .bounds(x0 + w - 130, by, 120, 18).build());

        bPrev = addRenderableWidget(UiStyle.btn(Component.literal("◀"), b -> act(7, -1, 0, 0))
                .bounds(x0 + w - 62, y0 + 4, 18, 14).build());
        bNext = addRenderableWidget(UiStyle.btn(Component.literal("▶"), b -> act(7, 1, 0, 0))
                .bounds(x0 + w - 42, y0 + 4, 18, 14).build());

        // Needed here because update may have run before the buttons existed.
        refresh();
    }

    /**
     * Parses row i and sends op 1 with the row index and both coordinates. On text like "12a"
     * nothing is sent and only the status line changes.
     */
    private void setWp(int i) {
        try {
            int x = Integer.parseInt(bx[i].getValue().trim());
            int z = Integer.parseInt(bz[i].getValue().trim());
            act(1, i, x, z);
        } catch (NumberFormatException e) {
            shown = "Введите целые координаты X и Z.";
        }
    }

    /**
     * Two-press confirmation: the first press stores now and returns, and a second press no more
     * than 3000 later sends op 6. With presses at 10000 and 11500 the gap of 1500 fires the
     * launch. Resetting confirmAt to 0 makes the next press start over.
     */
    private void launch() {
        long now = UiStyle.now();
        if (now - confirmAt > 3000) {
            confirmAt = now;
            shown = "Нажмите ещё раз в течение 3 с, чтобы подтвердить пуск.";
            return;
        }
        confirmAt = 0;
        act(6, 0, 0, 0);
    }

    /** Открывает карту другого мода через рефлексию, если она доступна. */
    private void pick(int i) {
        try {
            Class<?> sc = Class.forName(
                    "com.example.serveconomyvisual.TMapScreen");
            Class<?> cbc = Class.forName(
                    "com.example.serveconomyvisual.TMapScreen$PickCb");
            // The callback interface exists only in the other mod, so a dynamic proxy implements
            // it. Calls to "done" take the first two arguments as the picked X and Z, fill row i
            // and submit it through setWp, and every other method returns null.
            Object cb = Proxy.newProxyInstance(
                    cbc.getClassLoader(), new Class[]{cbc}, (proxy, m, a) -> {
                        if (m.getName().equals("done")) {
                            bx[i].setValue(Integer.toString((Integer) a[0]));
                            bz[i].setValue(Integer.toString((Integer) a[1]));
                            setWp(i);
                        }
                        return null;
                    });
            // Passes this screen, the silo's X and Z, and maxRange as a double; a missing class or
            // method lands in the catch and leaves manual entry.
            sc.getMethod("openPick", Screen.class, int.class, int.class,
                            double.class, cbc)
                    .invoke(null, this, pos.getX(), pos.getZ(),
                            (double) st.maxRange(), cb);
        } catch (ReflectiveOperationException | RuntimeException e) {
            shown = "Карта недоступна: введите координаты вручную.";
        }
    }

    /**
     * Every action also requires rights and no pending request. Loading needs an empty silo (tier
     * below 0) and at least one item of that tier. Unloading needs a loaded silo, and launch
     * additionally needs a nonzero n() and zero cooldown.
     */
    private void refresh() {
        if (bHatch == null) {
            return;
        }
        boolean r = st.rights();
        boolean idle = !st.pending();
        for (int t = 0; t < 3; t++) {
            bLoad[t].active = r && idle
                    && st.tier() < 0 && st.have()[t] > 0;
        }
        bHatch.active = r && idle;
        bUnload.active = r && idle && st.tier() >= 0;
        bClear.active = r && idle && st.n() > 0;
        bLaunch.active = r && idle && st.tier() >= 0
                && st.n() > 0 && st.cdSec() == 0;
        // Key arrows appear only when there is more than one key to cycle through with op 7.
        bPrev.visible = bNext.visible = st.keyCount() > 1;
        for (int i = 0; i < 4; i++) {
            bx[i].setEditable(r && idle);
            bz[i].setEditable(r && idle);
            // When coordinates are hidden the boxes disappear and render draws relative text in
            // their place.
            bx[i].visible = bz[i].visible = !CoordsHide.hidden();
        }
    }

    @Override
    public void tick() {
        ticks++;
        // Sends op 8 every tenth tick while the screen is open.
        if (ticks % 10 == 0) {
            act(8, 0, 0, 0);
        }
        // Expires an unanswered confirmation so the button label returns to normal.
        if (confirmAt != 0 && UiStyle.now() - confirmAt > 3000) {
            confirmAt = 0;
        }
        if (bLaunch != null) {
            bLaunch.setMessage(Component.literal(
                    confirmAt != 0 ? "ПОДТВЕРДИТЬ ПУСК"
                            : st.pending() ? "ПУСК..." : "ПУСК"));
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        UiStyle.backdrop(g, width, height);
        // The opening animation factor wraps everything drawn up to animEnd, including the widgets
        // from super.render.
        float t = UiStyle.openT(openAt);
        UiStyle.animBegin(g, t);
        UiStyle.panel(g, x0, y0, w, h);
        UiStyle.header(g, font, x0, y0, w - 70, "Шахта крылатой ракеты",
                (st.country().isEmpty() ? "" : st.country().toUpperCase() + " · ")
                        + "шахт " + st.used() + "/" + st.max());

        int lx = x0 + 10;
        int rx = x0 + 200;
        int bxp = lx;
        // Each badge call returns its width, so bxp advances left to right with 4 pixels between
        // badges.
        bxp += UiStyle.badge(g, font, bxp, y0 + 28,
                st.hatchOpen() ? "ЛЮК ОТКРЫТ" : "ЛЮК ЗАКРЫТ",
                st.hatchOpen() ? UiStyle.WARN : UiStyle.DIM) + 4;
        bxp += UiStyle.badge(g, font, bxp, y0 + 28,
                st.tier() >= 0 ? "РАКЕТА: " + CruiseConfig.tier(st.tier()).name().toUpperCase()
                        : "ШАХТА ПУСТА",
                st.tier() >= 0 ? UiStyle.OK : UiStyle.DIM) + 4;
        if (st.cdSec() > 0) {
            UiStyle.badge(g, font, bxp, y0 + 28,
                    "ПЕРЕЗАРЯДКА " + st.cdSec() + " с", UiStyle.WARN);
        } else if (!st.sky()) {
            UiStyle.badge(g, font, bxp, y0 + 28, "НЕБО ЗАКРЫТО", UiStyle.BAD);
        }

        UiStyle.ds(g, font, "Боевые части (ракеты в инвентаре)", lx, y0 + 42,
                UiStyle.DIM, false);
        for (int i = 0; i < 3; i++) {
            CruiseConfig.Tier tr = CruiseConfig.tier(i);
            int cy = y0 + 52 + i * 40;
            boolean loaded = st.tier() == i;
            UiStyle.card(g, lx, cy, 174, 34,
                    mx >= lx && mx < lx + 174 && my >= cy && my < cy + 34,
                    loaded);
            UiStyle.ds(g, font, tr.name(), lx + 6, cy + 4,
                    loaded ? UiStyle.OK : UiStyle.TEXT, false);
            UiStyle.ds(g, font, "R " + (int) tr.radius() + " · урон " + (int) tr.blastDamage()
                            + " · прям. " + (int) tr.direct(),
                    lx + 6, cy + 15, UiStyle.DIM, false);
            UiStyle.ds(g, font, "в инвентаре: " + st.have()[i], lx + 6, cy + 25,
                    st.have()[i] > 0 ? UiStyle.TEXT : UiStyle.DIM, false);
            // Keeps each load button aligned with its card even after the layout changes.
            bLoad[i].setY(cy + 2);
        }

        UiStyle.ds(g, font, "Маршрут (последняя точка — цель)", rx, y0 + 42,
                UiStyle.DIM, false);
        for (int i = 0; i < 4; i++) {
            int ry = y0 + 52 + i * 24;
            // The row at index n()-1 gets the target label, lower set rows are numbered, and rows
            // at or above n() are numbered and dimmed.
            String lab = i < st.n() ? (i == st.n() - 1 ? "ЦЕЛЬ" : "T" + (i + 1)) : "T" + (i + 1);
            UiStyle.ds(g, font, lab, rx, ry + 3,
                    i < st.n() ? UiStyle.ACCENT : UiStyle.DIM, false);
            if (CoordsHide.hidden()) {
                UiStyle.ds(g, font,
                        i < st.n() ? UiStyle.clip(font, CoordsHide.rel(
                                pos.getX() + 0.5, pos.getZ() + 0.5,
                                st.wps()[i * 2] + 0.5, st.wps()[i * 2 + 1] + 0.5), 108)
                                : "не задана", rx + 34, ry + 3,
                        i < st.n() ? UiStyle.TEXT : UiStyle.DIM, false);
            }
        }

        // The zero check avoids division by zero. Route 900 of 1000 gives frac 0.9, above 0.85, so
        // it shows the warning colour, and route 1100 exceeds the range and shows the error
        // colour.
        float frac = st.maxRange() > 0 ? (float) st.route() / st.maxRange() : 0;
        int col = st.route() > st.maxRange() ? UiStyle.BAD
                : frac > 0.85f ? UiStyle.WARN : UiStyle.OK;
        UiStyle.kv(g, font, rx, y0 + 152, 184, "Длина маршрута",
                st.route() + " / " + st.maxRange() + " блоков", col);
        UiStyle.progress(g, rx, y0 + 164, 184, 5, frac, col);

        UiStyle.kv(g, font, rx, y0 + 174, 184, "Скорость",
                String.format("%.1f бл/тик", CruiseConfig.speed()), UiStyle.TEXT);
        // Seconds are route divided by blocks per second (speed times 20 ticks) plus 3, truncated:
        // route 600 at speed 2.0 gives 15 + 3 = 18.
        UiStyle.kv(g, font, rx, y0 + 186, 184, "Время полёта",
                st.route() > 0 ? (int) (st.route() / (CruiseConfig.speed() * 20.0) + 3) + " с"
                        : "—", UiStyle.TEXT);

        if (!shown.isEmpty()) {
            // The colour is chosen by matching text: messages starting with one prefix or
            // containing one substring are drawn as errors, all others as warnings.
            UiStyle.ds(g, font, UiStyle.clip(font, shown, w - 20), lx,
                    y0 + h - 44, shown.startsWith("Нет") || shown.contains("невозможен")
                            ? UiStyle.BAD : UiStyle.WARN, false);
        }
        if (st.keyCount() > 1) {
            UiStyle.ds(g, font, "ключ " + (st.keyIdx() + 1) + "/" + st.keyCount(),
                    x0 + w - 108, y0 + 8, UiStyle.DIM, false);
        }
        if (!st.rights()) {
            UiStyle.ds(g, font, "Нет прав на эту шахту: только просмотр.",
                    lx, y0 + h - 56, UiStyle.BAD, false);
        }
        super.render(g, mx, my, pt);
        UiStyle.animEnd(g, t, x0, y0, w, h);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }
}
