/*
 * Builds the turret control screen from a single Net.OpenTurret snapshot, plus chain bits read
 * live from the client entity each frame. The screen shows status lines, an optional chain table,
 * a drive button and, for the owner, an unlink button, a paged list of station buttons and a
 * pick-up button. Every button sends a Net.TurretAct with an action code and then closes the
 * screen at once. contentH() holds the one layout height that initCanvas, renderCanvas,
 * minimumHeight and fit() all depend on. The whole canvas is scaled about the screen centre by
 * fit(), and mouse coordinates are converted back before they reach the widgets.
 */
package com.example.serveradar;

import com.example.servearms.client.workspace.WorkspaceScreen;
import com.example.serveradar.link.ChainView;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Экран установки: статус, посадка за управление, привязка к станции. */
public class TurretScreen extends WorkspaceScreen {

    @Override protected int minimumWidth() { return 380; }
    /**
     * The extra 48 leaves margin around the panel, which is itself contentH() plus 20 tall.
     */
    @Override protected int minimumHeight() { return Math.max(360, contentH() + 48); }

    private final long openAt = Util.getMillis();
    private final Net.OpenTurret open;
    private static final int STATIONS_PER_PAGE = 6;
    /**
     * Index of the first station shown on the current page; scrollCanvas keeps it between 0 and
     * size minus STATIONS_PER_PAGE.
     */
    private int stationScroll;
    private static final int ROW_H = 11;

    TurretScreen(Net.OpenTurret open) {
        super(Component.literal("Установка ПВО"));
        this.open = open;
    }

    /**
     * Codes used by the buttons: 0 carries the chosen station position, while 1, 2 and 3 send
     * BlockPos.ZERO. The screen closes without waiting for any answer.
     */
    private void act(int action, BlockPos link) {
        PacketDistributor.sendToServer(
                new Net.TurretAct(open.entity(), action, link));
        onClose();
    }

    /** Цепочка показывается для привязанной установки и для дальнего типа. */
    private boolean showChain() {
        // The kind arrives as an int, so it is compared with the enum ordinal.
        return open.linked() || open.kind() == TSpec.Kind.LONG.ordinal();
    }

    /**
     * Room for the chain table, whose dark backing runs from 2 px above to 47 px below its first
     * row; the same height is added in initCanvas and in the page-label position.
     */
    private int chainH() { return showChain() ? 52 : 0; }

    /** Биты цепочки берутся у сущности установки в клиентском мире. */
    private int chainBits() {
        ClientLevel lv = Minecraft.getInstance().level;
        // Yields 0 when there is no client level or the entity is not a loaded TurretEntity, so
        // the table still draws from empty bits.
        return lv != null && lv.getEntity(open.entity()) instanceof TurretEntity t ? t.chainBits() : 0;
    }

    private int contentH() {
        // Must advance exactly as initCanvas does. Example: owned, linked, chain shown, 8
        // stations: 66+52+24 +24 +6·22 +14 +4 +20 = 336.
        int h = 66 + chainH() + 24;
        if (open.mine()) {
            h += (open.linked() ? 24 : 0) + 22 * Math.min(STATIONS_PER_PAGE, open.stations().size())
                    + (open.stations().size() > STATIONS_PER_PAGE ? 14 : 0) + 4 + 20;
        }
        return h;
    }

    private int top() { return height / 2 - contentH() / 2; }

    /**
     * The same factor drives the render transform and ux/uy, so clicks land on the scaled buttons.
     */
    private float fit() { return UiScale.fit(width, height, 340, contentH() + 24, 6); }
    private double ux(double m) { return UiScale.unscale(m, width / 2.0, fit()); }
    private double uy(double m) { return UiScale.unscale(m, height / 2.0, fit()) - 0.0; }

    @Override
    protected void initCanvas() {
        int cx = width / 2, y = top(), w = 240;
        // Clamps the kind index into the enum range so an out-of-range value cannot throw.
        TSpec.Kind k = TSpec.Kind.values()[Math.max(0, Math.min(open.kind(), TSpec.Kind.values().length - 1))];
        // Над кнопками оставлено место под статус и цепочку.
        y += 66 + chainH();
        Button drive = com.example.servearms.UiStyle.btn(Component.literal(open.drive()
                ? "▶ Сесть и ехать (W/S/A/D)" : "Управление — только через пульт ПВО"),
                b -> act(2, BlockPos.ZERO)).bounds(cx - w / 2, y, w, 20).build();
        // Left visible but disabled when driving is not allowed, so the label explains why.
        drive.active = open.drive();
        addRenderableWidget(drive);
        y += 24;
        if (open.mine()) {
            if (open.linked()) {
                addRenderableWidget(com.example.servearms.UiStyle.btn(Component.literal("✕ Отвязать от станции"),
                        b -> act(1, BlockPos.ZERO)).bounds(cx - w / 2, y, w, 20).build());
                y += 24;
            }
            // Leaves room for the page label that renderCanvas draws at this same height.
            if (open.stations().size() > STATIONS_PER_PAGE) y += 14;
            // The window is [stationScroll, min(size, stationScroll+6)); the scroll clamp keeps
            // both bounds valid.
            for (Net.St s : open.stations().subList(stationScroll,
                    Math.min(open.stations().size(), stationScroll + STATIONS_PER_PAGE))) {
                // The current station gets a check mark and a disabled button, so relinking to it
                // is impossible.
                boolean cur = open.linked() && s.pos().equals(open.link());
                String t = (cur ? "✓ " : "Привязать: ") + s.pos().getX() + " " + s.pos().getY() + " "
                        + s.pos().getZ() + " · " + s.dist() + " м · ракет " + s.missiles();
                addRenderableWidget(com.example.servearms.UiStyle.btn(Component.literal(t), b -> act(0, s.pos()))
                        .bounds(cx - w / 2, y, w, 20).build()).active = !cur;
                y += 22;
            }
            y += 4;
            addRenderableWidget(com.example.servearms.UiStyle.btn(Component.literal("Забрать установку"),
                    b -> act(3, BlockPos.ZERO)).bounds(cx - w / 2, y, w, 20).build());
        }
    }

    @Override
    public void renderCanvas(GuiGraphics g, int mx0, int my0, float pt) {
        UiStyle.backdrop(g, width, height);
        float sc = fit();
        int mx = (int) ux(mx0), my = (int) uy(my0);
        // Translate, scale, translate back: scales about the screen centre, which stays fixed.
        g.pose().pushPose();
        g.pose().translate(width / 2f, height / 2f, 0);
        g.pose().scale(sc, sc, 1f);
        g.pose().translate(-width / 2f, -height / 2f, 0);
        g.pose().translate(0, 0, 0);
        // Text width measured in scaled units, so labels fill the visible width.
        int cx = width / 2, y = top(), tw = (int) (width / sc) - 12;  // ширина текста в масштабированных координатах
        TSpec.Kind k = TSpec.Kind.values()[Math.max(0, Math.min(open.kind(), TSpec.Kind.values().length - 1))];
        UiStyle.panel(g, cx - 132, y - 10, 264, contentH() + 20);
        UiStyle.centeredFit(g, font, k.ru, cx, y, tw, UiStyle.ACCENT);
        UiStyle.centeredFit(g, font, "Прочность " + (int) open.hp() + "/" + (int) open.maxHp(), cx, y + 14, tw,
                open.hp() < open.maxHp() * 0.3f ? UiStyle.BAD : UiStyle.TEXT);
        // The separator appears only when both gun and missiles exist; with neither, the line is
        // empty.
        String am = (k.hasGun() ? "Патроны " + open.ammo() : "")
                + (k.hasGun() && k.missiles > 0 ? "   " : "")
                + (k.missiles > 0 ? "Ракеты " + open.missiles() + "/" + open.maxMissiles() : "");
        UiStyle.centeredFit(g, font, am, cx, y + 26, tw, UiStyle.TEXT);
        UiStyle.centeredFit(g, font, open.linked()
                        ? "Привязана к станции " + open.link().getX() + " " + open.link().getY() + " "
                          + open.link().getZ() + " — цели и боезапас оттуда"
                        : "Автономна (датчики и ближние радары)",
                cx, y + 40, tw, open.linked() ? 0xFF9CCC65 : 0xFF78909C);
        UiStyle.centeredFit(g, font,
                "Боезапас: ПКМ ракетой/порохом по установке или по станции (склад)", cx, y + 52, tw,
                0xFF607D8B);
        // Таблица цепочки: подпись и значение, цвет значения по уровню.
        if (showChain()) {
            int ry = y + 66, lx = cx - 120;
            g.fill(lx - 4, ry - 2, lx + 244, ry + 44 + 3, 0x66000000);
            for (ChainView.Row row : ChainView.rows(chainBits())) {
                // Level 1 green, 2 amber, 3 red, anything else grey.
                int col = switch (row.level()) {
                    case 1 -> 0xFF9CCC65;
                    case 2 -> 0xFFFFCA28;
                    case 3 -> 0xFFEF5350;
                    default -> 0xFF90A4AE;
                };
                // Labels are cut to 92 px and values start at +94, so the two columns never
                // overlap.
                g.drawString(font, font.plainSubstrByWidth(row.label(), 92), lx, ry, 0xFFB0BEC5, false);
                g.drawString(font, font.plainSubstrByWidth(row.value(), 148), lx + 94, ry, col, false);
                ry += 11;
            }
        }
        // Указатель страницы списка станций.
        if (open.mine() && open.stations().size() > STATIONS_PER_PAGE) {
            // Example: scroll 2 with 9 stations reads "Станции 3–8/9".
            UiStyle.centeredFit(g, font,
                    "Станции " + (stationScroll + 1) + "–" + Math.min(open.stations().size(),
                        stationScroll + STATIONS_PER_PAGE) + "/" + open.stations().size()
                    + " · колесо мыши", cx, y + 66 + chainH() + 24 + (open.linked() ? 24 : 0), 240, UiStyle.DIM);
        }
        // Widgets are drawn inside the scaled pose, with the mouse already converted.
        super.renderCanvas(g, mx, my, pt);
        g.pose().popPose();
    }

    @Override public boolean clickCanvas(double mx, double my, int b) { return super.clickCanvas(ux(mx), uy(my), b); }
    @Override public boolean releaseCanvas(double mx, double my, int b) { return super.releaseCanvas(ux(mx), uy(my), b); }
    /**
     * Wheel up (dy > 0) moves one station back. With 9 stations the scroll stays within 0..3. The
     * buttons are rebuilt because each one captures its station when created. The event is
     * consumed even at either end.
     */
    @Override public boolean scrollCanvas(double mx, double my, double dx, double dy) {
        if (open.mine() && open.stations().size() > STATIONS_PER_PAGE) {
            stationScroll = Math.max(0, Math.min(open.stations().size() - STATIONS_PER_PAGE,
                    stationScroll - (int) Math.signum(dy)));
            clearWidgets();            // пересоздать кнопки под новую страницу
            init();
            return true;
        }
        return super.scrollCanvas(ux(mx), uy(my), dx, dy);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}  // фон не рисуется, мир остаётся видимым

    @Override
    public boolean isPauseScreen() {
        // The world keeps running while the screen is open.
        return false;
    }
}
