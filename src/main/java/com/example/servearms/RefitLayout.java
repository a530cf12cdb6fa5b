/*
 * Computes pixel rectangles for the refit screen from the window size once, in the constructor.
 * The side columns are sized from the width within fixed bounds, and the middle area is what is
 * left. The stat grid goes in the middle when at least two 72-pixel columns fit there; otherwise
 * it moves below the list and shortens the list. The hit-test methods use the same fields, so
 * drawing and clicks always agree.
 */
package com.example.servearms;

/**
 * Layout of the Refit screen: slots on the left, part list on the right, gun and stat
 * grid in between. If the middle is too narrow for the stat grid, the grid extends
 * to the right edge below the list. Render and input share these coordinates.
 */
final class RefitLayout {
    final int margin, top, bottom;
    final int slotX, slotW, slotH, slotGap; final boolean compact;
    final int listX, listW, listBottom;
    static final int RH = 24;
    final int gunX0, gunX1, gunY0, gunY1;
    /** Stat grid: 8 tiles in statCols columns and statRows rows, below the gun. */
    final int statX, statY, statCols, statCell, statRows;
    final int width, height;

    RefitLayout(int width, int height) {
        this.width = width; this.height = height;
        margin = width < 500 ? 8 : 18;                      // wide enough → air from screen edges
        top = height < 300 ? 36 : 40; bottom = height - 20;
        slotX = margin;
        // For example, an 800×400 screen gives margin 18, slotW 150, listW 190 and listX 592,
        // which leaves a middle from 180 to 580 (cw 400).
        slotW = clamp(Math.round(width * 0.30f), 112, 150);
        listW = clamp(Math.round(width * 0.32f), 120, 190);
        listX = width - listW - margin;
        int cx0 = slotX + slotW + 12, cx1 = listX - 12, cw = cx1 - cx0;
        // In that example, 400/72 is 5, which is capped at 4 columns of 78 pixels, in 2 rows. That
        // gives statX 228 and statY 314.
        int cols = Math.min(4, cw / 72);
        int lb;
        if (cols >= 2) {                                    // three columns
            statCols = cols; statCell = Math.min(78, cw / statCols);
            statRows = (8 + statCols - 1) / statCols;
            statX = cx0 + (cw - statCols * statCell) / 2 + 4;
            statY = bottom - statRows * 30 - 6;
            lb = bottom; gunX0 = cx0; gunX1 = cx1;
        } else {                                            // stacked: stat grid extends below the list
            // In the stacked case, the grid may run from the middle's left edge to the screen's
            // right margin. For example, at width 320 that is bw 180, giving 2 columns of 78
            // pixels in 4 rows.
            int bw = width - margin - cx0;
            statCols = clamp(bw / 72, 2, 4); statCell = Math.min(78, bw / statCols);
            statRows = (8 + statCols - 1) / statCols;
            statX = cx0 + 6; statY = bottom - statRows * 30 - 6;
            // The gun area keeps at least 20 pixels of width, even when the side columns overlap.
            lb = statY - 12; gunX0 = cx0; gunX1 = Math.max(cx0 + 20, cx1);
        }
        listBottom = lb;
        gunY0 = top - 6; gunY1 = Math.max(gunY0 + 20, statY - 10);           // gun: top → grid start
        // Six slots: sh = (avail − 5*gap)/6; gaps shrink when slots get too short.
        int avail = bottom - top, gap = 6, sh = (avail - 5 * gap) / 6;
        // For example, at height 200 the available height is 144, so a 6-pixel gap gives sh 19.
        // Reducing the gap to 3 gives sh 21, which ends up compact.
        if (sh < 26) { gap = 3; sh = (avail - 5 * gap) / 6; }            // on small screens
        if (sh < 18) { gap = 2; sh = (avail - 5 * gap) / 6; }
        // The clamp can push six slots past the bottom on very short screens, because the height
        // may be raised to 14 after the gaps are chosen.
        slotGap = gap; slotH = clamp(sh, 14, 30); compact = slotH < 26;
    }

    int slotY(int i) { return top + i * (slotH + slotGap); }
    /**
     * Each row takes 24 plus a 3-pixel gap. The +3 lets the last row fit without its trailing gap.
     * For example, 380 − 40 + 3 = 343 gives 12 rows.
     */
    int listRows() { return Math.max(1, (listBottom - top + 3) / (RH + 3)); }
    int rowY(int row) { return top + row * (RH + 3); }
    int statPanelW() { return statCols * statCell; }                     // grid: statCols × statRows cells
    int statPanelH() { return statRows * 30; }
    /**
     * The slot and row tests include the top and left edges but exclude the bottom and right
     * edges. inGun excludes all four edges.
     */
    boolean inSlot(int i, double mx, double my) {
        int y = slotY(i); return mx >= slotX && mx < slotX + slotW && my >= y && my < y + slotH;
    }
    boolean inRow(int row, double mx, double my) {
        int y = rowY(row); return mx >= listX && mx < listX + listW && my >= y && my < y + RH;
    }
    boolean inGun(double mx, double my) { return mx > gunX0 && mx < gunX1 && my > gunY0 && my < gunY1; }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
