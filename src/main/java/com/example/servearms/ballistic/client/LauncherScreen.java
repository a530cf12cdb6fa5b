/*
 * Drives the client screen for one launcher, working from the latest server state snapshot
 * (BNet.LState). The snapshot is turned into a ten-stage chain of done, current, blocked or
 * pending cells with one reason per blocked cell (computeChain) and into enabled flags and labels
 * for the buttons (refresh). Both run again whenever update delivers a new snapshot. Button clicks
 * only send BNet.LAct packets with a numeric action code; the screen never changes the state
 * itself. Mouse input is mapped into the fixed layout's coordinates and offered to the buttons and
 * the BalMap view. Closing the screen sends BNet.LClose.
 */
package com.example.servearms.ballistic.client;

import com.example.servearms.CoordsHide;
import com.example.servearms.Fit;
import com.example.servearms.UiStyle;
import com.example.servearms.ballistic.BNet;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Launcher control screen. Fixed 510x256 layout: stage chain and conditions
 * on the left, interactive map and target entry on the right, actions below
 * the map.
 */
public class LauncherScreen extends Screen {
    private static final int W = 510, H = 256;
    private static final int MAP_X = 192, MAP_Y = 26, MAP_W = 308, MAP_H = 116; // top 26..142

    /**
     * Cell states stored in cs; drawChain picks a colour and marker from them, and the tooltip
     * looks up the servearms.bal.ui2.s.<n> key by the same number.
     */
    private static final int S_PEND = 0, S_DONE = 1, S_CUR = 2, S_BLOCK = 3;

    /**
     * Replaced whole by update; every draw and enable check reads it fresh, so nothing here caches
     * server values except the derived chain fields below.
     */
    private BNet.LState st;

    private EditBox xBox, zBox;
    private Button setT, clrT, step, abort, unload, load;
    private Button zoomIn, zoomOut, center;
    private Button whBtn, camBtn;

    /**
     * Keeps a re-run of init, for example after a window resize, from overwriting whatever the
     * operator has typed.
     */
    private boolean prefilled;
    /**
     * Open timestamp passed to UiStyle.openT for the opening animation in renderInner.
     */
    private final long t0 = UiStyle.now();

    /**
     * Per-stage cell state, one S_ constant for each of the ten chain rows; written only by
     * computeChain.
     */
    private final int[] cs = new int[10];
    /**
     * Reason shown for a blocked stage; null for stages that are not blocked. Cleared at the start
     * of every computeChain.
     */
    private final MutableComponent[] cwhy = new MutableComponent[10];
    /**
     * Index of the single S_CUR stage, or -1 when no stage is current (something is blocked,
     * everything is done, or the operator is away on a late stage).
     */
    private int curIdx = -1;
    private Component curSub = Component.empty();

    private final BalMap map = new BalMap();

    LauncherScreen(BNet.LState s) {
        super(Component.translatable("servearms.bal.ui.title"));
        this.st = s;
        computeChain();
    }

    BlockPos pos() { return st.pos(); }

    /**
     * The chain must be recomputed before refresh, because refresh and the next frame read the new
     * snapshot together with cs and cwhy.
     */
    void update(BNet.LState s) { this.st = s; computeChain(); refresh(); }

    /**
     * Centres the 510x256 panel; every widget and draw position is an offset from left() and
     * top().
     */
    private int left() { return (width - W) / 2; }

    private int top() { return (height - H) / 2; }

    @Override
    protected void init() {
        int x = left(), y = top();
        int x0 = x + MAP_X;
        map.setRect(x0, y + MAP_Y, MAP_W, MAP_H);
        // The map's fitted flag survives re-init, so a resize keeps the operator's zoom and pan;
        // only the first init centres on the launcher block and fits the maximum range.
        if (!map.fitted) {
            map.centerOn(st.pos().getX() + 0.5, st.pos().getZ() + 0.5);
            map.fit(st.maxR());
        }
        // Target entry below the map.
        String ox = xBox != null ? xBox.getValue() : "", oz = zBox != null ? zBox.getValue() : "";
        xBox = new EditBox(font, x0 + 10, y + 158, 70, 16, Component.literal("X"));
        zBox = new EditBox(font, x0 + 98, y + 158, 70, 16, Component.literal("Z"));
        for (EditBox b : new EditBox[]{xBox, zBox}) {
            b.setMaxLength(9);
            // Allows an optional minus sign and up to nine digits, including the empty string, so
            // a partial entry such as "-" can be typed. That entry parses to 0 in parse and to
            // null in parse2. Nine digits always fits in an int.
            b.setFilter(s -> s.matches("-?\\d{0,9}"));
            addRenderableWidget(b);
        }
        if (!prefilled) {
            prefilled = true;
            // Prefills with the server's accepted target, or else with the launcher's own X/Z.
            xBox.setValue(Integer.toString(st.hasTarget() ? st.tx() : st.pos().getX()));
            zBox.setValue(Integer.toString(st.hasTarget() ? st.tz() : st.pos().getZ()));
        } else {
            xBox.setValue(ox);
            zBox.setValue(oz);
        }
        // Opens an external map picker that fills the entry fields.
        addRenderableWidget(new UiStyle.FlatButton(x0 + 3, y + MAP_Y + 3, 78, 14,
                Component.literal("На карте…"), b -> pickOnMap()));
        setT = addRenderableWidget(new UiStyle.FlatButton(x0 + 176, y + 157, 80, 18,
                Component.translatable("servearms.bal.ui.set_target"),
                b -> send(0, parse(xBox), parse(zBox))));
        clrT = addRenderableWidget(new UiStyle.FlatButton(x0 + 260, y + 157, 48, 18,
                Component.translatable("servearms.bal.ui.clear_target"), UiStyle.WARN,
                b -> send(1, 0, 0)));
        // Action buttons.
        step = addRenderableWidget(new UiStyle.FlatButton(x0, y + 212, 150, 20,
                Component.empty(), b -> send(nextAct(), 0, 0)));
        abort = addRenderableWidget(new UiStyle.FlatButton(x0 + 154, y + 212, 74, 20,
                Component.translatable("servearms.bal.ui.abort"), UiStyle.BAD,
                b -> send(7, 0, 0)));
        unload = addRenderableWidget(new UiStyle.FlatButton(x0 + 232, y + 212, 76, 20,
                Component.translatable("servearms.bal.ui.unload"),
                b -> send(8, 0, 0)));
        load = addRenderableWidget(new UiStyle.FlatButton(x0, y + 235, 100, 16,
                Component.translatable("servearms.bal.ui.load"),
                b -> send(9, 0, 0)));
        whBtn = addRenderableWidget(new UiStyle.FlatButton(x0 + 104, y + 235, 144, 16,
                Component.empty(), b -> send(10, 0, 0)));
        camBtn = addRenderableWidget(new UiStyle.FlatButton(x0 + 252, y + 235, 56, 16,
                Component.translatable("servearms.bal.ui.camera"), b -> {
                    send(11, 0, 0);
                    onClose();
                }));
        // Map zoom / center buttons (in the map header row).
        int bx = x0 + MAP_W - 48 - 1, by = y + MAP_Y + 3;
        zoomIn = addRenderableWidget(new UiStyle.FlatButton(bx, by, 14, 14, Component.literal("+"),
                b -> map.zoom(0.7)));
        zoomOut = addRenderableWidget(new UiStyle.FlatButton(bx + 16, by, 14, 14, Component.literal("-"),
                b -> map.zoom(1.43)));
        center = addRenderableWidget(new UiStyle.FlatButton(bx + 32, by, 14, 14, Component.literal("o"),
                b -> { map.centerOn(st.pos().getX() + 0.5, st.pos().getZ() + 0.5); map.fit(st.maxR()); }));
        refresh();
    }

    /**
     * Used for sending and for the distance readout; any text that is not a number gives 0 rather
     * than an error.
     */
    private static int parse(EditBox b) {
        try { return Integer.parseInt(b.getValue().trim()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Unlike parse, returns null when either box is not a number, so the map draws no
     * pending-input pin instead of one at 0.
     */
    private static int[] parse2(EditBox a, EditBox b) {
        try { return new int[] {Integer.parseInt(a.getValue().trim()), Integer.parseInt(b.getValue().trim())}; }
        catch (NumberFormatException e) { return null; }
    }

    /**
     * Opens the optional map picker from another mod via reflection; the
     * picked point is written into xBox/zBox.
     */
    private void pickOnMap() {
        // Both classes are looked up by name, so this screen works when the other mod is absent.
        // The callback interface is implemented with a dynamic proxy.
        try {
            Class<?> sc = Class.forName("com.example.serveconomyvisual.TMapScreen");
            Class<?> cbc = Class.forName("com.example.serveconomyvisual.TMapScreen$PickCb");
            Object cb = Proxy.newProxyInstance(cbc.getClassLoader(),
                    new Class<?>[] {cbc}, (p, m, a) -> {
                        // Only the "done" callback is handled, reading two Integer arguments as X
                        // and Z. Every other interface method returns null.
                        if (m.getName().equals("done")) {
                            xBox.setValue(Integer.toString((Integer) a[0]));
                            zBox.setValue(Integer.toString((Integer) a[1]));
                        }
                        return null;
                    });
            sc.getMethod("openPick", Screen.class, int.class, int.class, double.class, cbc)
                    .invoke(null, this, st.pos().getX(), st.pos().getZ(), (double) st.maxR(), cb);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Picker unavailable: the X/Z fields remain the fallback.
        }
    }

    /**
     * The launcher position identifies which launcher the server should act on. x and z matter
     * only for action 0; other calls pass 0.
     */
    private void send(int act, int x, int z) {
        PacketDistributor.sendToServer(new BNet.LAct(st.pos(), act, x, z));
    }

    /** The next forward action implied by the controller state. */
    private int nextAct() {
        // Maps a waiting controller state to the action code that advances it, for example state 4
        // gives action 3. The result also indexes the labels array in refresh, so codes 2 to 6
        // must stay in step with it.
        return switch (st.state()) {
            case 2 -> 2;
            case 4 -> 3;
            case 6 -> 4;
            case 8 -> 5;
            case 11 -> 6;
            default -> -1;               // no manual step available
        };
    }

    /**
     * The same set of states as timed(), read as "wait for the server" in the step label and the
     * tooltip.
     */
    private boolean busy() {
        int s = st.state();
        return s == 3 || s == 5 || s == 7 || s == 9 || s == 10 || s == 12;
    }

    /** Can a target be entered right now? */
    private boolean pre() {
        // States 1 and 2 are the only ones where the target boxes are editable, a map click fills
        // them, and the pending pin is drawn.
        return st.state() == 1 || st.state() == 2;
    }

    private void refresh() {
        // update can run before init has created the widgets; this guard skips refresh until then.
        if (step == null) return;
        int act = nextAct();
        boolean r = st.rights();
        String[] labels = {"", "", "servearms.bal.ui.step.hatch", "servearms.bal.ui.step.erect",
                "servearms.bal.ui.step.fuel", "servearms.bal.ui.step.guidance", "servearms.bal.ui.step.confirm"};
        // Labels are only read for act 2..6. For act -1 the text tells a timed server phase apart
        // from a state with nothing to do.
        step.setMessage(act >= 2 ? Component.translatable(labels[act])
                : Component.translatable(busy() ? "servearms.bal.ui.step.busy" : "servearms.bal.ui.step.none"));
        // The step button also needs no pad block (block() == 0) and the operator nearby, on top
        // of a valid action.
        step.active = r && act >= 2 && st.near() && st.block() == 0;
        if (whBtn != null) {
            String[] names = {"he", "mirv", "nuke"};
            String site = st.site() == 1 ? " · " + Component.translatable("servearms.bal.site.silo").getString()
                    : st.site() == 2 ? " · " + Component.translatable("servearms.bal.site.uw").getString() : "";
            whBtn.setMessage(Component.literal(Component.translatable("servearms.bal.warhead."
                    + names[Math.max(0, Math.min(2, st.warhead()))]).getString() + site));
            whBtn.active = r && st.state() <= 2 && st.near();
            camBtn.active = st.flightLeft() > 0;
        }
        boolean pre = pre();
        setT.active = r && pre && st.near() && st.block() == 0;
        clrT.active = r && st.state() == 2;
        // Abort is offered from state 2 up to 12, so not after launch (13) and not before a target
        // (0 or 1).
        abort.active = r && st.state() >= 2 && st.state() < 13;
        unload.active = r && st.hasMissile() && st.state() <= 2;
        load.active = r && !st.hasMissile() && st.state() <= 2;
        xBox.setEditable(pre && r);
        zBox.setEditable(pre && r);
        // When coordinates are hidden the boxes are not drawn at all; they still keep their values
        // for sending.
        xBox.visible = zBox.visible = !CoordsHide.hidden();
    }

    private static String fmtTime(int ticks) {
        // Rounds ticks up to whole seconds at 20 ticks per second and clamps at 0. For example, 1
        // tick gives "1 с", 1250 ticks gives 1269/20 = 63 s = "1:03", and -40 ticks gives -21/20 =
        // -1, clamped to "0 с".
        int s = Math.max(0, (ticks + 19) / 20);
        return s >= 60 ? (s / 60) + ":" + String.format("%02d", s % 60) : s + " с";
    }

    /**
     * Fault ordinals outside the reason table fall back to the "none" key.
     */
    private static MutableComponent fault(int ord) {
        return Component.translatable("servearms.bal.fault." + reason(ord));
    }

    private static MutableComponent stageName(int i) {
        return Component.translatable("servearms.bal.ui2.st." + (i + 1));
    }

    /** Derives the stage chain display state from the server snapshot. */
    private void computeChain() {
        // Stages 1 to 3 come from pad conditions, 4 and 5 from the target check, and 6 to 10 from
        // thresholds on the controller state.
        int s = st.state(), blk = st.block(), chk = st.check();
        boolean[] done = new boolean[10];
        boolean[] bad = new boolean[10];
        for (int i = 0; i < 10; i++) cwhy[i] = null;
        done[0] = st.rights();
        if (!done[0]) { bad[0] = true; cwhy[0] = fault(5); }
        done[1] = st.hasMissile();
        if (!done[1]) { bad[1] = true; cwhy[1] = fault(2); }
        // Stage 3 combines power, health, clearance, cooldown and the disabled block.
        boolean cool = st.cooldown() > 0 || blk == 12;
        done[2] = st.powered() && st.hp() >= 40 && st.clear() && !cool && blk != 13;
        if (!done[2]) {
            bad[2] = true;
            // The first failing cause wins: power, then damage or clearance, then cooldown. For
            // example, powered with hp 30 gives fault(3). The last branch is reached only when blk
            // is 13.
            cwhy[2] = !st.powered() ? fault(1)
                    : st.hp() < 40 || !st.clear() ? fault(3)
                    : cool ? fault(12) : fault(blk != 0 ? blk : 13);
        }
        // Any other block lands on stage 3 once the earlier stages are fine.
        if (blk != 0 && !bad[0] && !bad[1] && !bad[2]) {
            bad[2] = true;
            done[2] = false;
            cwhy[2] = fault(blk);
        }
        // Target stages count as done once the target is accepted; before that
        // a failed check is shown on the stage it belongs to.
        boolean targetOpen = s >= 2;
        done[3] = targetOpen;
        // Check codes 1, 2 and 5 belong to stage 4 and codes 3 and 4 to stage 5. They are shown
        // only while a target exists and is not yet accepted (state below 2).
        if (!targetOpen && st.hasTarget()
                && (chk == 1 || chk == 2 || chk == 5)) {
            bad[3] = true;
            cwhy[3] = Component.translatable("servearms.bal.ui.check." + chk);
        }
        done[4] = targetOpen;
        if (!targetOpen && st.hasTarget() && (chk == 3 || chk == 4)) {
            bad[4] = true;
            cwhy[4] = Component.translatable("servearms.bal.ui.check." + chk);
        }
        // State thresholds: state 6 completes stage 6, and state 13 (launched) completes stage 10.
        done[5] = s >= 6;
        done[6] = s >= 10;
        done[7] = s >= 11;
        done[8] = s >= 12;
        done[9] = s == 13;
        // The first stage that is neither done nor blocked, and not after a block, is current.
        boolean gate = false;
        curIdx = -1;
        // Done stages keep S_DONE even after a block. Example: with no missile, stage 2 is
        // blocked, stage 3 may still be done, and every later stage that is not done becomes
        // pending instead of current.
        for (int i = 0; i < 10; i++) {
            if (done[i]) cs[i] = S_DONE;
            else if (bad[i]) { cs[i] = S_BLOCK; gate = true; }
            else if (gate || curIdx >= 0) cs[i] = S_PEND; // after a block or the current stage
            else { cs[i] = S_CUR; curIdx = i; }
        }
        // Later stages need the operator nearby.
        if (curIdx >= 5 && !st.near()) {
            cs[curIdx] = S_BLOCK;
            cwhy[curIdx] = fault(4);
            curIdx = -1;
        }
        // The state is clamped to 0..12, so launched (13) reuses sub-status 12.
        curSub = Component.translatable("servearms.bal.ui2.sub." + Math.max(0, Math.min(12, s)));
    }

    private static boolean timed(int s) {
        return s == 3 || s == 5 || s == 7
                || s == 9 || s == 10 || s == 12;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // The whole window is dimmed in real screen coordinates before Fit.begin. The mouse is
        // mapped with Fit.x and Fit.y so every inner hit test uses layout coordinates.
        g.fill(0, 0, width, height, 0x90000000);
        Fit.begin(g, this, W, H);
        renderInner(g, (int) Fit.x(this, mx, W, H), (int) Fit.y(this, my, W, H), pt);
        Fit.end(g);
    }

    private void renderInner(GuiGraphics g, int mx, int my, float pt) {
        UiStyle.backdrop(g, width, height);
        float t = UiStyle.openT(t0);
        int x = left(), y = top();
        UiStyle.animBegin(g, t);
        UiStyle.panel(g, x, y, W, H);
        UiStyle.ds(g, font, Component.translatable("servearms.bal.ui.title").withStyle(ChatFormatting.BOLD), x + 10, y + 8, UiStyle.ACCENT, false);
        String cty = st.country().isEmpty() ? "—" : st.country().toUpperCase();
        Component own = Component.translatable("servearms.bal.ui.owner", cty);
        UiStyle.ds(g, font, own, x + W - 10 - font.width(own), y + 8, UiStyle.DIM, false);
        drawChain(g, x, y);
        drawConds(g, x, y);
        drawMapBlock(g, mx, my, x, y);
        drawTarget(g, x, y);
        // The widgets are drawn after the custom panels so they sit on top, and the tooltips come
        // last so they cover everything.
        super.render(g, mx, my, pt);
        drawTooltips(g, mx, my, x, y);
        UiStyle.animEnd(g, t, x, y, W, H);
    }

    private void drawChain(GuiGraphics g, int x, int y) {
        int s = st.state();
        for (int i = 0; i < 10; i++) {
            // Rows are 13 px high starting at y+24; drawTooltips uses the same geometry to find
            // the hovered row.
            int ry = y + 24 + i * 13;
            int c = cs[i];
            int col = c == S_DONE ? UiStyle.ACCENT : c == S_CUR ? UiStyle.pulse(UiStyle.WARN)
                    : c == S_BLOCK ? UiStyle.BAD : UiStyle.DIM;
            // connector to the next stage
            if (i < 9) g.fill(x + 13, ry + 9, x + 15, ry + 14,
                    cs[i] == S_DONE ? UiStyle.lerp(UiStyle.OK, UiStyle.BORDER, 0.55f) : UiStyle.BORDER);
            g.fill(x + 10, ry + 1, x + 18, ry + 9, col);
            if (c == S_PEND) g.fill(x + 11, ry + 2, x + 17, ry + 8, UiStyle.PANEL);
            if (c == S_BLOCK) g.fill(x + 12, ry + 4, x + 16, ry + 6, UiStyle.PANEL);
            UiStyle.ds(g, font, UiStyle.clip(font, stageName(i).getString(), 108), x + 22, ry + 1,
                    col, false);
            // A countdown and a progress bar appear only on the current late stage during a timed
            // state. State 12 uses the warning-red colour.
            if (c == S_CUR && i >= 5 && timed(s)) {
                String tm = fmtTime(st.remaining());
                UiStyle.ds(g, font, tm, x + 182 - font.width(tm), ry + 1, s == 12 ? UiStyle.BAD : UiStyle.WARN, false);
                if (st.total() > 0) {
                    int bw = 100;
                    UiStyle.progress(g, x + 22, ry + 10, bw, 2, (float) st.progress() / st.total(),
                            s == 12 ? UiStyle.BAD : UiStyle.WARN);
                }
            } else if (c == S_CUR && i >= 5 && s == 11) {
                String tm = fmtTime(st.remaining());
                UiStyle.ds(g, font, tm, x + 182 - font.width(tm), ry + 1, UiStyle.WARN, false);
            } else if (c == S_DONE && i == 9) {
                UiStyle.ds(g, font, "OK", x + 182 - font.width("OK"), ry + 1, UiStyle.ACCENT, false);
            }
        }
        // Status line below the chain.
        MutableComponent line = null;
        int lc = UiStyle.WARN;
        // The first blocked stage gives the status line and turns it red; without a block, the
        // current stage's sub-status is shown.
        for (int i = 0; i < 10; i++) if (cs[i] == S_BLOCK) {
            line = Component.translatable("servearms.bal.ui2.blockline", stageName(i), cwhy[i]);
            lc = UiStyle.BAD;
            break;
        }
        if (line == null && curIdx >= 0) {
            line = Component.translatable("servearms.bal.ui2.now", curSub);
            if (timed(s) && curIdx >= 5)
                line = Component.translatable("servearms.bal.ui2.now_t", curSub, fmtTime(st.remaining()));
        }
        if (line == null && s == 13)
            line = Component.translatable("servearms.bal.ui2.launched");
        int ly = y + 157;
        if (line != null) {
            for (FormattedCharSequence l : font.split(line, 172)) {
                // Lines sit at y+157 and y+167; a third would start at y+177 and is cut off.
                if (ly > y + 175) break;
                UiStyle.ds(g, font, l, x + 10, ly, lc, false);
                ly += 10;
            }
        }
        // The last server fault is shown only when nothing is blocked, before a target is
        // accepted, and while at most one status line was printed (ly is still at most y+167).
        if (lc != UiStyle.BAD && st.fault() != 0 && s <= 2 && ly <= y + 167) {
            UiStyle.ds(g, font, UiStyle.clip(font, Component.translatable("servearms.bal.ui.last",
                    fault(st.fault())).getString(), 172), x + 10, ly, UiStyle.DIM, false);
        }
    }

    private void drawConds(GuiGraphics g, int x, int y) {
        int cy = y + 182;
        cond(g, x + 10, cy, st.hasMissile(), "servearms.bal.ui.c.missile"); cy += 11;
        cond(g, x + 10, cy, st.powered(), "servearms.bal.ui.c.power"); cy += 11;
        cond(g, x + 10, cy, st.clear(), "servearms.bal.ui.c.clear"); cy += 11;
        cond(g, x + 10, cy, st.near(), "servearms.bal.ui.c.operator"); cy += 11;
        // The 40% threshold matches stage 3 in computeChain.
        cond(g, x + 10, cy, st.hp() >= 40, "servearms.bal.ui.c.hp");
        UiStyle.ds(g, font, st.hp() + "%", x + 112, cy, st.hp() >= 40 ? UiStyle.TEXT : UiStyle.BAD, false);
        if (st.cooldown() > 0)
            UiStyle.ds(g, font, Component.translatable("servearms.bal.ui.cooldown", fmtTime(st.cooldown())),
                    x + 10, y + 240, UiStyle.WARN, false);
    }

    /** Map block (always present): server target pin and pending entry. */
    private void drawMapBlock(GuiGraphics g, int mx, int my, int x, int y) {
        int[] srv = st.hasTarget() ? new int[] {st.tx(), st.tz()} : null;
        // The pending pin is drawn only while entry is allowed; parse2's null hides it when a box
        // is incomplete.
        int[] pend = pre() ? parse2(xBox, zBox) : null;
        map.render(g, font, mx, my, st.pos(), st.minR(), st.maxR(), srv, pend);
        // Cursor coordinates strip at the bottom edge of the map.
        int hy = map.y + map.h - 11;
        Component hov;
        int hc = UiStyle.TEXT;
        if (map.hovering) {
            int d = BalMap.dist(st.pos(), map.hoverX, map.hoverZ);
            hov = CoordsHide.hidden()
                    ? Component.literal("Курсор: "
                        + CoordsHide.rel(st.pos().getX() + 0.5, st.pos().getZ() + 0.5,
                            map.hoverX + 0.5, map.hoverZ + 0.5))
                    : Component.translatable("servearms.bal.ui2.map.cursor",
                        map.hoverX, map.hoverZ, d);
            // A hovered point outside the minR..maxR ring is drawn in the warning colour.
            if (d < st.minR() || d > st.maxR()) hc = UiStyle.WARN;
        } else hov = Component.translatable("servearms.bal.ui2.map.help");
        int hw = font.width(hov) + 6;
        g.fill(map.x, hy - 1, map.x + hw, map.y + map.h, 0xB0000000);
        UiStyle.ds(g, font, hov, map.x + 3, hy + 1, hc, false);
        // Colour legend under the map.
        int lx = map.x, ly = map.y + map.h + 5;
        lx = legend(g, lx, ly, UiStyle.ACCENT, "servearms.bal.ui2.map.l_launcher");
        lx = legend(g, lx, ly, 0xFF55D8FF, "servearms.bal.ui2.map.l_you");
        lx = legend(g, lx, ly, UiStyle.BAD, "servearms.bal.ui2.map.l_target");
        legend(g, lx, ly, UiStyle.WARN, "servearms.bal.ui2.map.l_input");
        Component rng = Component.translatable("servearms.bal.ui2.map.rings", st.minR(), st.maxR());
        UiStyle.ds(g, font, rng, map.x + map.w - font.width(rng), ly, UiStyle.DIM, false);
    }

    /**
     * Returns the x where the next legend item starts, so the items chain left to right.
     */
    private int legend(GuiGraphics g, int x, int y, int col, String key) {
        g.fill(x, y + 1, x + 6, y + 7, col);
        Component c = Component.translatable(key);
        UiStyle.ds(g, font, c, x + 9, y, UiStyle.DIM, false);
        return x + 9 + font.width(c) + 8;
    }

    private void drawTarget(GuiGraphics g, int x, int y) {
        int x0 = x + MAP_X;
        int s = st.state();
        if (!CoordsHide.hidden()) {
            UiStyle.ds(g, font, "X", x0 + 1, y + 162, UiStyle.DIM, false);
            UiStyle.ds(g, font, "Z", x0 + 89, y + 162, UiStyle.DIM, false);
        }
        if (st.hasTarget()) {
            // Adding 0.5 to both ends cancels out, so this is the plain block distance from the
            // launcher to the target.
            double d = Math.hypot(st.tx() + 0.5 - (st.pos().getX() + 0.5), st.tz() + 0.5 - (st.pos().getZ() + 0.5));
            boolean ok = st.check() == 0;
            UiStyle.ds(g, font, CoordsHide.hidden()
                    ? Component.literal("Цель задана · "
                        + CoordsHide.rel(st.pos().getX() + 0.5, st.pos().getZ() + 0.5,
                            st.tx() + 0.5, st.tz() + 0.5))
                    : Component.translatable("servearms.bal.ui.target_set", st.tx(), st.tz(), (int) d),
                    x0, y + 181, ok ? UiStyle.ACCENT : UiStyle.BAD, false);
            if (!ok)
                UiStyle.ds(g, font, Component.translatable("servearms.bal.ui.check." + st.check()), x0, y + 192, UiStyle.BAD, false);
        } else {
            UiStyle.ds(g, font, Component.translatable("servearms.bal.ui.target_none"), x0, y + 181, UiStyle.DIM, false);
        }
        if (xBox != null && (s == 1 || s == 2)) {
            // The distance of the typed input is recomputed every frame from the boxes, so it
            // changes as the operator types; unparsable text counts as 0.
            double d = Math.hypot(parse(xBox) - st.pos().getX(), parse(zBox) - st.pos().getZ());
            int col = d < st.minR() || d > st.maxR() ? UiStyle.WARN : UiStyle.TEXT;
            Component c = Component.translatable("servearms.bal.ui.input_range", (int) d);
            UiStyle.ds(g, font, c, x0 + MAP_W - font.width(c), y + 181, col, false);
        }
        // flightLeft() of 0 still shows the readout, but the camera button needs a value above 0.
        if (st.flightLeft() >= 0) {
            UiStyle.ds(g, font, Component.translatable("servearms.bal.ui.flight", fmtTime(st.flightLeft())),
                    x0, y + 202, UiStyle.WARN, false);
        }
    }

    private void drawTooltips(GuiGraphics g, int mx, int my, int x, int y) {
        List<Component> tip = new ArrayList<>();
        // The hover area covers exactly the ten rows (130 px), so i is always 0 to 9.
        if (mx >= x + 10 && mx < x + 182 && my >= y + 24 && my < y + 24 + 130) {
            int i = (my - (y + 24)) / 13;
            int c = cs[i];
            tip.add(stageName(i).withStyle(ChatFormatting.BOLD));
            tip.add(Component.translatable("servearms.bal.ui2.s." + c));
            if (c == S_BLOCK && cwhy[i] != null)
                tip.add(Component.empty().append(cwhy[i]).withStyle(ChatFormatting.RED));
            tip.add(Component.translatable("servearms.bal.ui2.st." + (i + 1) + ".d")
                    .withStyle(ChatFormatting.GRAY));
        } else if (over(zoomIn, mx, my)) {
            tip.add(Component.translatable("servearms.bal.ui2.map.zoom_in"));
        } else if (over(zoomOut, mx, my)) {
            tip.add(Component.translatable("servearms.bal.ui2.map.zoom_out"));
        } else if (over(center, mx, my)) {
            tip.add(Component.translatable("servearms.bal.ui2.map.center"));
        } else {
            for (Button b : new Button[] {setT, clrT, step, abort, unload, load, whBtn}) {
                // Only a disabled button under the cursor gets an explanation; the first match
                // ends the search.
                if (b.active || !over(b, mx, my)) continue;
                MutableComponent w = whyOff(b);
                if (w != null) tip.add(w.withStyle(ChatFormatting.RED));
                break;
            }
        }
        if (!tip.isEmpty()) g.renderComponentTooltip(font, tip, mx, my);
    }

    private static boolean over(Button b, int mx, int my) {
        return mx >= b.getX() && mx < b.getX() + b.getWidth()
                && my >= b.getY() && my < b.getY() + b.getHeight();
    }

    /** One cause per disabled button. */
    private MutableComponent whyOff(Button b) {
        // Missing rights explain every disabled button before any button-specific reason.
        if (!st.rights()) return fault(5);
        int s = st.state();
        if (b == load)
            return st.hasMissile() ? Component.translatable("servearms.bal.ui2.why.loaded")
                    : s > 2 ? fault(9) : null;
        if (b == unload)
            return !st.hasMissile() ? fault(2) : fault(9);
        if (b == whBtn)
            return s > 2 ? fault(9)
                    : !st.near() ? fault(4) : null;
        if (b == abort)
            return Component.translatable("servearms.bal.ui2.why.nothing_to_abort");
        if (b == clrT)
            return s > 2 ? fault(9)
                    : Component.translatable("servearms.bal.ui2.why.no_target_set");
        // A pad block wins over "no operator".
        if (st.block() != 0) return fault(st.block());
        if (!st.near() && (b == step || b == setT)) return fault(4);
        if (b == setT) return fault(9);
        // For step, a missing forward action is described as busy or as no step; a valid action
        // that is still disabled reports wrong_state (fault 8).
        if (b == step)
            return nextAct() < 2
                    ? Component.translatable(busy() ? "servearms.bal.ui.step.busy" : "servearms.bal.ui2.why.no_step")
                    : fault(8);
        return null;
    }

    /**
     * Ordinals index this table for fault and localisation keys; the order must match the numbers
     * used throughout this screen.
     */
    private static String reason(int ord) {
        String[] r = {"none", "no_power", "no_missile", "damaged", "no_operator", "no_rights",
            "no_target", "target_invalid", "wrong_state", "busy", "aborted", "confirm_timeout",
            "cooldown", "disabled"};
        return ord >= 0 && ord < r.length ? r[ord] : "none";
    }

    private void cond(GuiGraphics g, int x, int y, boolean ok, String key) {
        g.fill(x, y + 2, x + 5, y + 7, ok ? UiStyle.ACCENT : UiStyle.BAD);
        UiStyle.ds(g, font, Component.translatable(key), x + 9, y, ok ? UiStyle.TEXT : UiStyle.BAD, false);
    }

    // --- input ---

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The buttons get the click first. A click the map takes clears focus, so the text boxes
        // stop receiving keys.
        mx = Fit.x(this, mx, W, H); my = Fit.y(this, my, W, H);
        if (super.mouseClicked(mx, my, button)) return true;
        if (map.mouseClicked(mx, my, button)) { setFocused(null); return true; }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        mx = Fit.x(this, mx, W, H); my = Fit.y(this, my, W, H);
        // The map gets the drag first so panning is not taken by a widget.
        if (map.mouseDragged(mx, my, button, dx, dy)) return true;
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        mx = Fit.x(this, mx, W, H); my = Fit.y(this, my, W, H);
        // A non-zero result means the map consumed the release. A result of 2 also picks a point,
        // and its floored world coordinates are written into the boxes only while entry is allowed
        // and the player has rights.
        int r = map.mouseReleased(mx, my, button);
        if (r == 2 && pre() && st.rights()) {
            xBox.setValue(Integer.toString((int) Math.floor(map.toWx(mx))));
            zBox.setValue(Integer.toString((int) Math.floor(map.toWz(my))));
        }
        if (r != 0) return true;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        mx = Fit.x(this, mx, W, H); my = Fit.y(this, my, W, H);
        if (map.mouseScrolled(mx, my, sy)) return true;
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void removed() {
        // Sent on every close, including the camera button path.
        PacketDistributor.sendToServer(new BNet.LClose());
        super.removed();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Left empty so no default background is drawn; render dims the screen itself.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}
}
