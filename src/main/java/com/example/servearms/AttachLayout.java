/*
 * Computes, for a gun's silhouette, where six attachment slot boxes sit on screen and which point
 * on the silhouette each box's leader line starts from. The index order is rail, muzzle, magazine,
 * grip, stock and laser, matching the pts array.
 */
package com.example.servearms;

import java.util.Arrays;

/**
 * Позиции слотов обвеса и их якоря на силуэте оружия (Shapes).
 */
final class AttachLayout {
    static final int W = 360, H = 244, WX = 104, INV_X = 149, INV_Y = 156, HOT_Y = 214;
    static final int CX = 229, CY = 84;                    // центр холста
    final Shapes.Shape sh;
    final int[][] pos = new int[6][2];                     // левый верх коробочки слота
    final int[][] anchor = new int[6][2];                  // точка на силуэте (вершина линии)
    final float sc, ox, oy;

    AttachLayout(String gunId) {
        sh = Shapes.of(gunId);
        // With no silhouette, every anchor is the canvas centre and the boxes use fixed spots; sc,
        // ox and oy are still set here because they are final.
        if (sh == null) {                                  // силуэта нет — раскладка по умолчанию
            sc = 4; ox = 169; oy = 64;
            int[][] def = {{229, 12}, {318, 66}, {229, 112}, {189, 112}, {112, 66}, {269, 112}};
            for (int i = 0; i < 6; i++) {
                pos[i] = def[i];
                anchor[i] = new int[]{CX, CY};
            }
            return;
        }
        float L = sh.x1() - sh.x0(), Hh = sh.y1() - sh.y0();
        // автомасштаб с потолком 7
        sc = Math.min(Math.min(150f / L, 60f / Hh), 7f);
        ox = CX - L * sc / 2;
        oy = CY - Hh * sc / 2;
        float[][] pts = {sh.rail(), sh.muzzle(), sh.mag(), sh.grip(), sh.stock(), sh.laser()};
        for (int i = 0; i < 6; i++) anchor[i] = new int[]{Math.round(mx(pts[i][0])), Math.round(my(pts[i][1]))};
        pos[0] = new int[]{clamp(anchor[0][0] - 8, 112, CX + 91), 10};          // планка / прицел
        pos[1] = new int[]{clamp(anchor[1][0] + 16, 112, CX + 97), clamp(anchor[1][1] - 8, 20, CY + 6)};  // дульное устройство
        pos[4] = new int[]{clamp(anchor[4][0] - 42, 112, CX + 31), clamp(anchor[4][1] - 8, 20, CY + 6)}; // приклад

        // Нижний ряд (магазин, рукоять, лазер): порядок по X якоря, соседи не ближе 42px,
        // правый край ряда не дальше 326.
        Integer[] order = {2, 3, 5};
        Arrays.sort(order, (a, b) -> Integer.compare(anchor[a][0], anchor[b][0]));
        int[] xs = new int[3];
        for (int k = 0; k < 3; k++) {
            int want = anchor[order[k]][0] - 8;
            xs[k] = k == 0 ? Math.max(want, 112) : Math.max(want, xs[k - 1] + 42);
        }
        // The backward pass caps the row at 326 while keeping 42px spacing: wanted x positions of
        // 300, 310 and 320 become 300, 342 and 384 after the forward pass, then 242, 284 and 326.
        for (int k = 2; k >= 0; k--) xs[k] = Math.min(xs[k], CX + 97 - 42 * (2 - k));
        for (int k = 0; k < 3; k++) pos[order[k]] = new int[]{xs[k], 112};
    }

    float mx(float x) {
        return ox + (x - sh.x0()) * sc;
    }

    /**
     * Flips Y, because silhouette Y points up and screen Y points down, so y1 maps to oy.
     */
    float my(float y) {
        return oy + (sh.y1() - y) * sc;
    } // ось Y силуэта направлена вверх

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
