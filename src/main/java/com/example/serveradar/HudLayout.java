/*
 * Computes every HUD rectangle from the window size so the three views (`Air`, `Scout`, `Console`)
 * can share one source of geometry. Each builder derives a main square (radar, map or scope)
 * first, clamps it against fixed-size side panels and the window edges, and then places the other
 * panels relative to it. The results are immutable records that renderers and hit tests read.
 */
package com.example.serveradar;

import com.example.serveradar.UiScale.Rect;

/**
 * All HUD widget rectangles in one place; each panel is clamped against
 * the others and the screen edges.
 */
public final class HudLayout {
    private HudLayout() {}

    public record Air(Rect radar, Rect label, Rect spo, int lampX, int lampSplit,
                      Rect leftCol, Rect rightCol, Rect hint) {}

    public record Scout(Rect map, Rect left, Rect right, int hintY) {}

    public record Console(Rect radar, Rect panel, Rect fire, int listTop, int listRows,
                          int hintY) {
        /** Row hit-rect for draw row i (row valid only when i < listRows). */
        public Rect row(int i) {
            // The hit rect sits on an 11 px pitch and starts 1 px above the text line and 2 px
            // left of the panel, so adjacent rows touch without overlapping.
            return new Rect(panel.x() - 2, listTop + i * 11 - 1, panel.w() + 2, 11);
        }
    }

    /** Radar square on the left under the field-actions card, with its label
     *  above and the SPO strip below; a side panel on the right at mid-height;
     *  a centered hint bar at the top. */
    public static Air air(int w, int h, float scale) {
        final int pad = 8;
        // The preferred size is clamped to at most h − 130, but never below 48; e.g. h = 300 caps
        // it at 170.
        int req = UiScale.square(w, h, 0.30f * scale, 72, 200, pad);
        int size = Math.max(48, Math.min(req, h - 130));
        // tiny windows: keep the radar column clear of the right panel
        if (size + 2 + pad + 10 + 118 + 4 > w - 156 && h - 46 - size - 66 < 50)
            size = Math.max(48, Math.min(size, h - 162));
        Rect left = new Rect(pad, pad, 118, 60);                 // field-actions card band
        // Shrink so the label, radar and SPO strip fit below the left card.
        size = Math.max(48, Math.min(size, h - left.bottom() - 12 - 22 - 70));
        Rect label = new Rect(pad + 2, left.bottom() + 6, size, 9);
        Rect radar = new Rect(pad + 2, label.bottom() + 3, size, size);
        Rect spo = new Rect(radar.x() - 2, radar.bottom() + 4, size + 4, 22);
        int lampX = radar.x() + 28;
        int lampSplit = lampX + (radar.right() - lampX) / 2 + 2;
        // The 148 px right panel sits 8 px from the right edge, centred near mid-height but never
        // above y = 40.
        Rect right = new Rect(w - 156, Math.max(40, h / 2 - 55), 148, 110);
        // The hint bar takes the width left after mirroring the left column's right edge plus
        // padding on both sides, capped at 360; e.g. w = 640 with a column ending at 200 gives
        // 224.
        int hintW = Math.min(w - 2 * (Math.max(radar.right(), left.right()) + pad), 360);
        Rect hint = hintW >= 120 ? new Rect(w / 2 - hintW / 2, 38, hintW, 18)
                : new Rect(w / 2, 38, 0, 18);            // zero width when there is no room
        return new Air(radar, label, spo, lampX, lampSplit, left, right, hint);
    }

    /** Square map in the lower-left; a compact control block above it when
     *  there is room, otherwise beside it; a side panel on the right. */
    public static Scout scout(int w, int h, float scale) {
        final int pad = 8;
        final int compactH = 31;
        final int rightH = 44;
        // The map side is bounded by both height (h − 98) and the width left after the 168 px
        // right panel (w − 200), with a floor of 40.
        int size = Math.max(40, Math.min(
                UiScale.square(w, h, 0.28f * scale, 64, 180, pad),
                Math.min(h - 26 - 12 - 60, w - 168 - 24 - pad)));
        Rect map = new Rect(24, h - 26 - size, size, size);
        Rect right = new Rect(w - 168, Math.max(44, h / 2 - 34),
                160, rightH);
        int gapTop = map.y() - pad - 4;
        Rect left;
        // The compact block goes above the map only if it fits with a 6 px gap and still starts at
        // or below y = 44; otherwise it sits right of the map, bottom-aligned with it.
        if (gapTop - 6 - compactH >= 44) {
            left = new Rect(30, UiScale.above(h / 2 - 34,
                    compactH, gapTop, 6, 44), 120, compactH);
        } else {
            left = new Rect(map.right() + 10, h - 26 - compactH, 120, compactH);
        }
        return new Scout(map, left, right, h - 16);
    }

    /** Square scope with the fire-control panel beside it, or below it when
     *  the window is too small for side by side. */
    public static Console console(int w, int h) {
        final int outer = 10, gap = 10, minSide = 130, maxSide = 200, maxScope = 480;
        // The panel width is 32% of the window, clamped to 130–200; the scope gets the smaller of
        // the height and width left over, capped at 480. E.g. 800×600 gives side 200 and scope
        // 480.
        int side = UiScale.clamp(Math.round(w * 0.32f), minSide, maxSide);
        int scopeMax = Math.min(Math.min(h - outer * 2 - 8, w - outer * 2 - 8 - gap - side), maxScope);
        Rect radar;
        Rect panel;
        if (scopeMax >= 120) {
            int total = scopeMax + 8 + gap + side;
            // Centres the scope-plus-panel group horizontally.
            int left = (w - total) / 2 + 4;
            int top = (h - scopeMax) / 2;
            radar = new Rect(left, top, scopeMax, scopeMax);
            panel = new Rect(left + scopeMax + 4 + gap, top, side, scopeMax);
        } else {
            // Stacked layout: the radar is centred above a panel at least 110 px tall and at least
            // as wide as the radar or 220 px, limited to the window less the margins.
            final int basePanelMin = 110;
            int radarMax = Math.max(64, Math.min(w - outer * 2 - 8,
                    h - outer * 2 - 8 - basePanelMin - gap));
            int top = Math.max(outer + 4, (h - (radarMax + 8 + gap + basePanelMin)) / 2 + 4);
            radar = new Rect((w - radarMax) / 2, top, radarMax, radarMax);
            int panelW = Math.min(w - outer * 2, Math.max(radarMax, 220));
            panel = new Rect((w - panelW) / 2, radar.bottom() + 4 + gap,
                    panelW, Math.max(basePanelMin, h - outer - (radar.bottom() + 4 + gap)));
        }
        Rect fire = new Rect(panel.x(), panel.bottom() - 20, panel.w(), 20);
        // The list starts 52 px below the panel top and ends 24 px above the fire button; that end
        // line doubles as `hintY`.
        int listTop = panel.y() + 52, end = fire.y() - 24;
        // Whole 11 px rows that fit, never negative; e.g. a 480 px panel leaves (436 − 4 − 52)/11
        // = 34 rows.
        int rows = Math.max(0, (end - 4 - listTop) / 11);
        return new Console(radar, panel, fire, listTop, rows, end);
    }
}
