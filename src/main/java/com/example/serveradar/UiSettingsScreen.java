/*
 * Edits overlay settings live: radar HUD scale, radar texture limit and, when EconBridge is
 * available, the economy map mode, side and scale. Widget callbacks write each value straight into
 * RadarClientConfig or EconBridge and set a dirty flag. save() persists only the dirty stores, on
 * slider release, reset, close or removal. Each widget is mapped to a Group. Every frame, the
 * hovered or focused widget's group, or else the last changed one, picks which preview frame
 * pulses. Previews are drawn after the scaled canvas, in real screen coordinates, so they sit
 * where the overlays actually render.
 */
package com.example.serveradar;

import com.example.servearms.client.workspace.WorkspaceScreen;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Экран настроек оверлеев в общем масштабе WorkspaceScreen; превью подсвечивает группу,
 * которую сейчас меняют.
 */
public class UiSettingsScreen extends WorkspaceScreen {
    /** По умолчанию F7. */
    static final KeyMapping KEY = new KeyMapping("key.serveradar.ui_settings",
            InputConstants.Type.KEYSYM, 296, "key.categories.dralevio");

    /**
     * Panel content width; every row and button pair spans it.
     */
    private static final int W = 300;
    private static final int PAD = 8;
    /**
     * A 20 px widget plus a 4 px gap.
     */
    private static final int ROW = 24;
    private static final int HDR = 12;
    private static final int TITLE = 22;
    /**
     * Preview colours for the air radar, scout map and economy map frames.
     */
    private static final int C_AIR = 0xFF7CFFB0;
    private static final int C_SCOUT = 0xFF4FC3F7;
    private static final int C_ECON = 0xFFFFD54F;

    /**
     * NONE highlights nothing; AIR covers HUD scale, TEX the radar texture limit, and ECON every
     * economy widget.
     */
    private enum Group { NONE, AIR, TEX, ECON }

    private final Screen parent;
    private final boolean econ;
    /**
     * Keyed by widget identity; cleared on each initCanvas because the widgets are recreated.
     */
    private final Map<AbstractWidget, Group> groups = new IdentityHashMap<>();

    private Group last = Group.NONE;    // последняя затронутая группа — для предпросмотра
    /** Группа, подсвеченная в превью: под курсором или в фокусе, иначе последняя изменённая. */
    private Group active = Group.NONE;
    /**
     * Set by widget callbacks and cleared by save(), so repeated saves write nothing new.
     */
    private boolean dirtyRadar, dirtyEcon;
    /**
     * Header y positions recorded by initCanvas and read by renderCanvas, so init must run before
     * drawing.
     */
    private int hdrMil, hdrEcon;

    @Override protected int workspaceCategory() { return 4; }
    @Override protected int minimumWidth() { return 360; }
    @Override protected int minimumHeight() { return 260; }

    public UiSettingsScreen(Screen parent) {
        super(Component.translatable("serveradar.ui.title"));
        this.parent = parent;
        // Read once; the layout and contentH() depend on it for the screen's life.
        this.econ = EconBridge.available();
    }

    private int contentH() {
        // With economy: 22+12+48+60+6+20 = 168. Without it, two 12 px lines replace the economy
        // rows: 22+12+48+24+6+20 = 132.
        return TITLE + HDR + ROW * 2 + (econ ? HDR + ROW * 2 : HDR * 2) + 6 + 20;
    }

    private int top() { return height / 2 - contentH() / 2; }

    /**
     * Target box is 316 × (contentH()+16), i.e. the panel with its padding.
     */
    private float fit() { return UiScale.fit(width, height, W + PAD * 2, contentH() + 16, 4); }
    private double ux(double m) { return UiScale.unscale(m, width / 2.0, fit()); }
    private double uy(double m) { return UiScale.unscale(m, height / 2.0, fit()); }

    @Override
    protected void initCanvas() {
        groups.clear();
        int x = width / 2 - W / 2, y = top() + TITLE;
        // 148 px each, so two side-by-side widgets leave a 4 px gap: x..x+148 and x+152..x+300.
        int half = (W - 4) / 2;

        // — ПВО —
        hdrMil = y; y += HDR;
        // Range 0.5–2.0 in 0.05 steps, shown as a percentage. The setting changes during the drag
        // and is saved on release.
        add(new Slider(x, y, W, "serveradar.ui.minimap", RadarClientConfig.HUD_SCALE_MIN, RadarClientConfig.HUD_SCALE_MAX, 0.05,
                RadarClientConfig.hudScale(), v -> Math.round(v * 100) + "%",
                v -> { RadarClientConfig.setHudScale(v); dirtyRadar = true; last = Group.AIR; }, this::save), Group.AIR);
        y += ROW;
        // Range 128–512 in steps of 64, stored as an int.
        add(new Slider(x, y, W, "serveradar.ui.radar_tex", RadarClientConfig.TEX_MIN, RadarClientConfig.TEX_MAX, 64,
                RadarClientConfig.radarMaxTex(), v -> String.valueOf((int) Math.round(v)),
                v -> { RadarClientConfig.setRadarMaxTex((int) Math.round(v)); dirtyRadar = true; last = Group.TEX; }, this::save), Group.TEX);
        y += ROW;

        // — Экономика —
        hdrEcon = y; y += HDR;
        if (econ) {
            // Values 0–2; the stored mode is clamped so an out-of-range value still opens. The
            // value picks the translation key suffix.
            add(CycleButton.builder(v -> Component.translatable("serveradar.ui.map_mode." + v))
                    .withValues(0, 1, 2).withInitialValue(Math.max(0, Math.min(2, EconBridge.mapMode())))
                    .create(x, y, half, 20, Component.translatable("serveradar.ui.map_mode"),
                            (btn, v) -> { EconBridge.setMapMode(v); dirtyEcon = true; last = Group.ECON; }), Group.ECON);
            // true shows the "right" label and false the "left" one.
            add(CycleButton.booleanBuilder(Component.translatable("serveradar.ui.map_side.right"),
                            Component.translatable("serveradar.ui.map_side.left"))
                    .withInitialValue(EconBridge.mapRight())
                    .create(x + W - half, y, half, 20, Component.translatable("serveradar.ui.map_side"),
                            (btn, v) -> { EconBridge.setMapRight(v); dirtyEcon = true; last = Group.ECON; }), Group.ECON);
            y += ROW;
            add(new Slider(x, y, W, "serveradar.ui.map_scale", 0.5, 2.0, 0.05,
                    EconBridge.mapScale(), v -> Math.round(v * 100) + "%",
                    v -> { EconBridge.setMapScale(v); dirtyEcon = true; last = Group.ECON; }, this::save), Group.ECON);
            y += ROW;
        } else {
            // Space for the missing-economy line that renderCanvas draws at hdrEcon+HDR.
            y += HDR;   // место под надпись об отсутствии экономики
        }
        y += 6;
        addRenderableWidget(com.example.servearms.UiStyle.btn(Component.translatable("serveradar.ui.reset"), b -> reset())
                .bounds(x, y, half, 20).build());
        addRenderableWidget(com.example.servearms.UiStyle.btn(Component.translatable("gui.done"), b -> onClose())
                .bounds(x + W - half, y, half, 20).build());
    }

    /**
     * Every grouped widget must go through here, or hovering it won't move the preview highlight.
     */
    private void add(AbstractWidget w, Group g) {
        addRenderableWidget(w);
        groups.put(w, g);
    }

    /**
     * Restores defaults (scale 1.0, texture 256, map mode 1, scale 1.0, left side) and saves. The
     * widgets are then rebuilt so their constructors reread the new values.
     */
    private void reset() {
        RadarClientConfig.setHudScale(RadarClientConfig.HUD_SCALE_DEF);
        RadarClientConfig.setRadarMaxTex(RadarClientConfig.TEX_DEF);
        dirtyRadar = true;
        if (econ) {
            EconBridge.setMapMode(1);
            EconBridge.setMapScale(1.0);
            EconBridge.setMapRight(false);
            dirtyEcon = true;
        }
        save();
        rebuildWidgets();
    }

    private void save() {
        // Only changed stores are written.
        if (dirtyRadar) { RadarClientConfig.save(); dirtyRadar = false; }
        if (dirtyEcon) { EconBridge.save(); dirtyEcon = false; }
    }

    @Override
    public void renderCanvas(GuiGraphics g, int mx0, int my0, float pt) {
        // Dims the world, since renderBackground draws nothing.
        g.fill(0, 0, width, height, 0x60000000);
        float sc = fit();
        int mx = (int) ux(mx0), my = (int) uy(my0);
        g.pose().pushPose();
        g.pose().translate(width / 2f, height / 2f, 0); g.pose().scale(sc, sc, 1f); g.pose().translate(-width / 2f, -height / 2f, 0);

        int x = width / 2 - W / 2, y = top();
        UiStyle.panel(g, x - PAD, y - PAD, W + PAD * 2, contentH() + PAD * 2);
        // A 2 px accent strip along the top edge of the panel.
        g.fill(x - PAD, y - PAD, x + W + PAD, y - PAD + 2, UiStyle.ACCENT);
        UiStyle.centeredFit(g, font, title.getString(), width / 2, y + 2, W, UiStyle.ACCENT);

        int hx = x, hw = W;
        UiStyle.textFit(g, font, Component.translatable("serveradar.ui.section_mil").getString(),
                hx, hdrMil + 1, hw, UiStyle.WARN, false);
        UiStyle.textFit(g, font, Component.translatable("serveradar.ui.section_econ").getString(),
                hx, hdrEcon + 1, hw, UiStyle.WARN, false);
        if (!econ) UiStyle.textFit(g, font, Component.translatable("serveradar.ui.econ_missing").getString(),
                hx, hdrEcon + HDR + 1, hw, UiStyle.DIM, false);

        super.renderCanvas(g, mx, my, pt);
        g.pose().popPose();

        // Takes the group of the first hovered or focused widget found; with none, the last edited
        // group stays lit.
        Group hov = Group.NONE;
        for (Map.Entry<AbstractWidget, Group> e : groups.entrySet()) {
            if (e.getKey().isHoveredOrFocused()) { hov = e.getValue(); break; }
        }
        active = hov != Group.NONE ? hov : last;
        // Called after popPose, so the frames use unscaled screen coordinates, like the real HUD.
        previews(g);
    }

    /** Рамки-превью оверлеев поверх экрана; активная группа пульсирует. */
    private void previews(GuiGraphics g) {
        // Swings between 0.1 and 1.0, one cycle about every 1.38 s (2π·220 ms).
        float pulse = 0.55f + 0.45f * (float) Math.sin(Util.getMillis() / 220.0);
        float hs = RadarClientConfig.hudScale();
        // The radar frame lights up for both its size and its texture setting.
        boolean air = active == Group.AIR || active == Group.TEX;

        // The scout-map rectangle at the current HUD scale; it pulses only for AIR.
        UiScale.Rect sr = HudLayout.scout(width, height, hs).map();
        frame(g, sr, C_SCOUT, active == Group.AIR ? pulse : 0.35f, 1);
        label(g, Component.translatable("serveradar.ui.preview_scout").getString(), sr.x() + 3,
                sr.bottom() - 11, C_SCOUT, active == Group.AIR);

        HudLayout.Air a = HudLayout.air(width, height, hs);
        UiScale.Rect ar = a.radar();
        frame(g, ar, C_AIR, air ? pulse : 0.35f, 2);
        label(g, Component.translatable("serveradar.ui.preview_air").getString(),
                a.label().x(), a.label().y(), C_AIR, air);
        // Shows the texture size crispTex derives from the radar's on-screen width, the GUI scale
        // (at least 1) and the configured limit.
        if (active == Group.TEX) {
            int gs = Math.max(1, (int) Minecraft.getInstance().getWindow().getGuiScale());
            int tex = UiScale.crispTex(ar.w(), gs, RadarClientConfig.radarMaxTex());
            label(g, Component.translatable("serveradar.ui.preview_tex", tex, tex).getString(),
                    ar.x() + 3, ar.y() + 3, C_AIR, true);
        }

        if (econ) {
            int[] r = EconBridge.mapRect(width, height);
            // With no map rectangle, the economy preview is skipped; r[2] is used for both sides,
            // so the frame is square.
            if (r != null) {
                UiScale.Rect er = new UiScale.Rect(r[0], r[1], r[2], r[2]);
                frame(g, er, C_ECON, active == Group.ECON ? pulse : 0.35f, 2);
                label(g, Component.translatable("serveradar.ui.preview_econ").getString(),
                        er.x() + 3, er.y() + 3, C_ECON, active == Group.ECON);
            }
        }
    }

    private static int alpha(int rgb, float a) {
        // Clamps a to 0..1 and puts a·255 in the top byte, keeping the RGB. Example: 0.35 → 89 →
        // 0x59.
        return ((int) (UiScale.clamp(a, 0, 1) * 255) << 24) | (rgb & 0xFFFFFF);
    }

    private void frame(GuiGraphics g, UiScale.Rect r, int rgb, float a, int out) {
        // The faint 10% fill appears only above alpha 0.5, so only during the bright half of a
        // pulse; inactive frames at 0.35 never fill.
        if (a > 0.5f) g.fill(r.x(), r.y(), r.right(), r.bottom(), alpha(rgb, 0.10f));
        // Two outlines, out and out+1 pixels outside the rectangle.
        for (int i = 0; i < 2; i++)
            g.renderOutline(r.x() - out - i, r.y() - out - i, r.w() + 2 * (out + i),
                    r.h() + 2 * (out + i), alpha(rgb, a));
    }

    private void label(GuiGraphics g, String s, int x, int y, int rgb, boolean bright) {
        // Inactive labels are drawn at 55% alpha, with a shadow.
        g.drawString(font, s, x, y, bright ? rgb : alpha(rgb, 0.55f), true);
    }

    @Override public boolean clickCanvas(double mx, double my, int b) { return super.clickCanvas(ux(mx), uy(my), b); }
    @Override public boolean releaseCanvas(double mx, double my, int b) { return super.releaseCanvas(ux(mx), uy(my), b); }
    @Override public boolean dragCanvas(double mx, double my, int b, double dx, double dy) {
        // Drag deltas are divided by the scale so the slider tracks the cursor in canvas units.
        float sc = fit(); return super.dragCanvas(ux(mx), uy(my), b, dx / sc, dy / sc);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The same key binding closes the screen.
        if (KEY.matches(key, scan)) { onClose(); return true; }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}  // мир под оверлеями видим

    @Override
    public void onClose() {
        // Saves before returning to the parent screen.
        save();
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public void removed() { save(); }

    /** Ползунок с реальным диапазоном значений, округлённым до шага. */
    private static final class Slider extends AbstractSliderButton {
        private final String key;
        private final double min, max, step;
        private final DoubleFunction<String> fmt;
        private final DoubleConsumer set;
        private final Runnable release;

        Slider(int x, int y, int w, String key, double min, double max, double step, double cur,
               DoubleFunction<String> fmt, DoubleConsumer set,
               Runnable release) {
            // The start position is the normalised current value, e.g. HUD scale 1.0 →
            // (1.0−0.5)/1.5 ≈ 0.333.
            super(x, y, w, 20, Component.empty(),
                    UiScale.clamp((float) ((cur - min) / (max - min)), 0, 1));
            this.key = key; this.min = min; this.max = max; this.step = step;
            this.fmt = fmt; this.set = set; this.release = release;
            updateMessage();
        }

        /**
         * Maps the knob to the range, snaps it to the nearest step counted from min, then clamps.
         * Example texture slider at 0.4: 128+0.4·384 = 281.6 → 2.4 steps → 2 → 256.
         */
        private double real() {
            double v = min + value * (max - min);
            v = min + Math.round((v - min) / step) * step;
            return Math.max(min, Math.min(max, v));
        }

        @Override protected void updateMessage() {
            setMessage(Component.translatable(key, fmt.apply(real())));
        }

        @Override protected void applyValue() {
            double v = real();
            // Moves the knob onto the snapped position.
            value = (v - min) / (max - min);   // положение ползунка привязывается к шагу
            // Runs on every move while dragging, so the setting changes live; saving waits for
            // release.
            set.accept(v);
        }

        /**
         * Runs the release callback, save() in every slider here, after normal release handling.
         */
        @Override public void onRelease(double mx, double my) {
            super.onRelease(mx, my);
            release.run();
        }
    }
}
