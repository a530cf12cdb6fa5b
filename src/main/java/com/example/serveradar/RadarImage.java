/*
 * Renders the radar scope as software pixels. draw first makes sure the per-pixel polar geometry
 * for the current size is cached. It then fills a reused int buffer pass by pass (background,
 * rings, crosshair, edge ticks, sweep and trail), overlays either contacts or, when the data is
 * stale, static, and finally copies the buffer into the NativeImage. All state is static: the
 * geometry cache, the R/TH arrays selected by prepare and the pixel buffer. Each draw therefore
 * reads whatever its own earlier prepare call selected.
 */
package com.example.serveradar;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Рисует экран радара в NativeImage: тёмный фон, кольца сетки, перекрестие, деления
 * через 10° у края, вращающийся луч с затухающим шлейфом и контакты; при потере связи — помеха.
 */
final class RadarImage {
    private RadarImage() {}

    /** Геометрия (r, θ) кэширована по размеру: на каждый тик — только пиксели. */
    private static float[] R, TH;
    // LRU-кэш геометрии не более чем на 6 размеров.
    private static final java.util.LinkedHashMap<Long, float[][]> GEOM =
            new java.util.LinkedHashMap<>(8, 0.75f, true) {
                @Override protected boolean removeEldestEntry(java.util.Map.Entry<Long, float[][]> e) {
                    return size() > 6;
                }
            };
    private static void prepare(int w, int h) {
        // Width goes in the high 32 bits and height in the low ones, masked so the int is not
        // sign-extended; for example, 128×64 gives 0x0000008000000040.
        long k = ((long) w << 32) | (h & 0xffffffffL);
        float[][] rt = GEOM.get(k);
        if (rt == null) {
            float[] r = new float[w * h], t = new float[w * h];
            float cx = w / 2f, cy = h / 2f;
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
                r[y * w + x] = (float) Math.sqrt(dx * dx + dy * dy);
                // Screen y grows downward, so atan2(dx, -dy) is 0 straight up and π/2 for a pixel
                // to the right, which makes the angle run clockwise. Negative angles are shifted
                // into [0, 2π).
                float th = (float) Math.atan2(dx, -dy);       // 0 = север, по часовой
                t[y * w + x] = th < 0 ? th + 6.2831855f : th;
            }
            rt = new float[][]{r, t};
            GEOM.put(k, rt);
        }
        R = rt[0]; TH = rt[1];
    }

    static float radiusTex(int w, int h, float scaleTex) {
        // Leaves a margin of twice the scale for the rim; for example, 128×128 at scale 1 gives 64
        // − 2 = 62.
        return Math.min(w, h) / 2f - 2f * Math.max(1f, scaleTex);
    }

    static float elapsed(long now, long timeMs) {
        // Age of the snapshot in 50 ms ticks, capped at 40 (2 s) so extrapolated contacts stop
        // drifting; for example, 1000 ms gives 20.
        return Math.min(40f, (now - timeMs) / 50f);
    }

    private static int cl(int v) { return v < 0 ? 0 : Math.min(v, 255); }
    private static int abgr(int r, int g, int b) {
        // Packs in ABGR order with red in the lowest byte. Clamping each channel keeps the
        // additive brightening from spilling into the next channel.
        return (0xff << 24) | (cl(b) << 16) | (cl(g) << 8) | cl(r);
    }

    static void draw(NativeImage img, int w, int h, ClientRadar.Data data, long now, float range,
                     long localEchoId) {
        // Convenience overload that draws at scale 1.
        draw(img, w, h, data, now, range, localEchoId, 1f);
    }

    static void draw(NativeImage img, int w, int h, ClientRadar.Data data, long now, float range,
                     long localEchoId, float scaleTex) {
        prepare(w, h);
        float S = Math.max(0.5f, scaleTex);
        float L = Math.max(1f, S);                 // толщина всех линий масштабируется вместе с радаром
        float cx = w / 2f, cy = h / 2f, rad = radiusTex(w, h, S);
        float gridHalf = 0.9f * L, crossHalf = 0.7f * L;
        float fadeW = 5f * L;
        // At scale 1 or below, tick marks get a fixed 0.7° half-width. At larger scales the
        // half-width is the angle that 0.66·L pixels subtend at the rim, so the marks keep a
        // constant pixel thickness.
        float ticksDeg = S <= 1f ? 0.7f : (float) Math.toDegrees((0.66f * L) / Math.max(1f, rad));
        float epsilon = 1.5f * L;
        int lw = Math.max(1, Math.round(S));
        // Луч делает полный оборот за 3.2 с.
        float beam = ((now % 3200L) / 3200f) * (float) (Math.PI * 2);
        float TWO = (float) (Math.PI * 2);
        // Data older than 4 s counts as lost: the sweep is not drawn and static replaces the
        // contacts.
        boolean live = data != null && now - data.timeMs < 4000L;
        // The buffer is reallocated only when the pixel count changes; otherwise the loop below
        // overwrites every pixel of the previous frame.
        if (pix == null || pix.length != w * h) pix = new int[w * h];
        int[] out = pix;
        for (int i = 0; i < out.length; i++) {
            float r = R[i], th = TH[i];
            float dx = (i % w) + 0.5f - cx, dy = (i / w) + 0.5f - cy;
            int R_ = 3, G = 16, B = 9;                     // фон
            if (r <= rad) {
                G += (int) (10 * (1 - r / rad));           // лёгкое свечение к центру
                // m is the nearest of four evenly spaced rings. For example, rad 62 gives ro 15.5,
                // and r 31.2 picks ring 2 with d 0.2 and k ≈ 0.78. The outer ring (m = 4) is drawn
                // brighter than the inner ones.
                float ro = rad / 4f, m = Math.round(r / ro);
                if (m >= 1 && m <= 4) {
                    float d = Math.abs(r - m * ro);
                    if (d < gridHalf) {
                        float k = 1 - d / gridHalf;
                        boolean outer = m == 4;
                        R_ += (int) ((outer ? 40 : 14) * k);
                        G += (int) ((outer ? 160 : 80) * k);
                        B += (int) ((outer ? 90 : 45) * k);
                    }
                }
                if (Math.abs(dx) < crossHalf || Math.abs(dy) < crossHalf) { G += 50; B += 28; R_ += 10; }
                // деления через каждые 10° у края
                if (r > rad - fadeW) {
                    // 57.29578 converts radians to degrees. A pixel within ticksDeg of a multiple
                    // of 10° lies on a mark.
                    float ang10 = th * 57.29578f % 10f;
                    if (ang10 < ticksDeg || ang10 > 10f - ticksDeg) { G += 110; B += 60; R_ += 25; }
                }
                if (live) {
                    // d is how far the pixel lies behind the beam. The trail fades as e^(−2.2d) ×
                    // 0.55, which is about 0.017 at a quarter turn. Only pixels with d under 0.03
                    // rad get the bright sector line.
                    float d = (beam - th) % TWO;
                    if (d < 0) d += TWO;                   // угол позади луча
                    float fade = (float) Math.exp(-d * 2.2) * 0.55f;
                    G += (int) (255 * fade); B += (int) (110 * fade); R_ += (int) (20 * fade);
                    if (d < 0.03f) { G += 120; B += 80; R_ += 80; }   // линия сектора
                }
            } else if (r < rad + epsilon) {
                G += 60; B += 30;                          // кант шкалы
            }
            out[i] = abgr(R_, G, B);
        }

        if (live) {
            // scale is pixels per block, so a contact at exactly range lands on the outer ring.
            float scale = rad / range;
            float dt = elapsed(now, data.timeMs);
            int dot = Math.max(1, Math.round((w / S >= 128f ? 2 : 1) * S));  // размер метки
            for (Contact c : data.list) {
                // Positions are extrapolated by velocity times the elapsed ticks before being
                // clipped to the disc.
                float px = cx + (c.dx() + c.vx() * dt) * scale;   // +X = восток = +X на экране
                float py = cy + (c.dz() + c.vz() * dt) * scale;   // +Z = юг = вниз на экране
                float fx = px - cx, fy = py - cy;
                if (fx * fx + fy * fy > rad * rad) continue;
                float th = (float) Math.atan2(fx, -fy);
                if (th < 0) th += TWO;
                float fd = (beam - th) % TWO;
                if (fd < 0) fd += TWO;
                // Contacts brighten as the beam passes: brightness is 1.0 just after the sweep and
                // falls toward 0.35 almost a full turn later.
                float brightness = 0.35f + 0.65f * (float) Math.exp(-fd * 1.2);
                // The class index is clamped to the three colours, so out-of-range values draw
                // with the first or last colour.
                int[] rgb = COL[Math.min(2, Math.max(0, c.cls()))];
                int r0 = (int) (rgb[0] * brightness), g0 = (int) (rgb[1] * brightness),
                        b0 = (int) (rgb[2] * brightness);
                int ix = Math.round(px), iy = Math.round(py);
                // Air contacts get a half-bright tail to their position 20 ticks ahead, and a
                // diamond-shaped dot instead of a square one.
                if (c.air()) {
                    float tx = px + c.vx() * 20f * scale, ty = py + c.vz() * 20f * scale;
                    line(out, w, h, px, py, tx, ty, abgr(r0 / 2, g0 / 2, b0 / 2), lw);
                }
                for (int ddy = -dot; ddy <= dot; ddy++) for (int ddx = -dot; ddx <= dot; ddx++) {
                    if (c.air() && Math.abs(ddx) + Math.abs(ddy) > dot) continue;
                    set(out, w, h, ix + ddx, iy + ddy, abgr(r0, g0, b0));
                }
                // When both apply, the white frame for the local echo takes precedence over the
                // red frame for a locked contact. Frames are lw pixels thick and start 3·S pixels
                // outside the dot.
                boolean mine = c.locked() || c.id() == localEchoId; // локальная — белая рамка, захваченная — красная
                if (mine) {
                    int m = dot + Math.round(3f * S);
                    int mark = c.id() == localEchoId ? abgr(255, 255, 255) : abgr(255, 60, 60);
                    for (int t = 0; t < lw; t++) {
                        int n = m + t;
                        for (int i = -n; i <= n; i++) {
                            set(out, w, h, ix + i, iy - n, mark);
                            set(out, w, h, ix + i, iy + n, mark);
                            set(out, w, h, ix - n, iy + i, mark);
                            set(out, w, h, ix + n, iy + i, mark);
                        }
                    }
                }
            }
        } else {
            // Потеря связи: редкий статический снег.
            long seed = now / 90L;
            for (int i = 0; i < out.length; i += 3) {
                // The seed changes every 90 ms. Every third pixel is hashed, and about one in
                // eight lights up with a green level of 40 to 99.
                long hh = (i * 2654435761L + seed * 40503L) & 0xffffL;
                if ((hh & 7) == 0) {
                    int g = 40 + (int) (hh >> 8) % 60;
                    out[i] = abgr(g / 3, g, g / 2);
                }
            }
        }
        // The image is written once, after all passes on the buffer are complete.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setPixelRGBA(x, y, out[y * w + x]);
    }

    // переиспользуемый буфер пикселей: без аллокации w*h int'ов на каждую отрисовку
    private static int[] pix;
    private static final int[][] COL = {
            {255, 70, 55}, {90, 255, 130}, {255, 205, 70}};

    private static void set(int[] p, int w, int h, int x, int y, int c) {
        if (x >= 0 && y >= 0 && x < w && y < h) p[y * w + x] = c;
    }

    private static void line(int[] p, int w, int h, float x0, float y0, float x1, float y1, int c, int t) {
        int n = (int) Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        // o centres the t×t brush on each step; for example, t = 3 gives offsets −1 to 1. The step
        // count follows the longer axis, so n = 0 still plots one point.
        int o = -((t - 1) / 2);
        for (int i = 0; i <= n; i++) {
            float u = n == 0 ? 0 : (float) i / n;
            int px = Math.round(x0 + (x1 - x0) * u), py = Math.round(y0 + (y1 - y0) * u);
            for (int a = 0; a < t; a++) for (int b = 0; b < t; b++) set(p, w, h, px + o + a, py + o + b, c);
        }
    }
}
