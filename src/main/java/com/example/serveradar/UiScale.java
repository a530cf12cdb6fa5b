/*
 * GUI geometry helpers shared by the radar, turret and factory screens and serveair's cockpit:
 * rectangles with half-open hit tests, HUD square sizing against the window, placement above a
 * limit, scale-to-fit and its inverse about a pivot, crisp texture sizes for the GUI scale and
 * the text shrink factor for a width. Everything is pure integer or float arithmetic.
 */
package com.example.serveradar;

/** Геометрия интерфейса: прямоугольники, масштаб и размеры текстур. */
public final class UiScale {
    private UiScale() {
    }

    /** Прямоугольник в пикселях GUI; попадание полуоткрытое, соседние строки не пересекаются. */
    public record Rect(int x, int y, int w, int h) {
        public int right() {
            return x + w;
        }

        public int bottom() {
            return y + h;
        }

        public boolean contains(double px, double py) {
            return px >= x && px < right() && py >= y && py < bottom();
        }
    }

    /** Сторона квадрата HUD: доля {@code frac} меньшей стороны окна в пределах [min, max],
     *  но не больше окна за вычетом отступов. */
    public static int square(int w, int h, float frac, int min, int max, int pad) {
        int side = clamp(Math.round(frac * Math.min(w, h)), min, max);
        return Math.min(side, Math.min(w, h) - 2 * pad);
    }

    /** Верх блока высотой {@code height}: желаемый Y, но над границей {@code limitY} с зазором. */
    public static int above(int preferredY, int height, int limitY, int gap, int minY) {
        return Math.max(minY, Math.min(preferredY, limitY - gap - height));
    }

    public static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    public static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Масштаб, при котором блок {@code boxW}×{@code boxH} помещается в экран с полями; не больше 1. */
    public static float fit(int screenW, int screenH, int boxW, int boxH, int margin) {
        return Math.min(1f, Math.min((screenW - margin) / (float) boxW, (screenH - margin) / (float) boxH));
    }

    /** Обратное к масштабу вокруг точки {@code pivot}: координата мыши в единицах до масштаба. */
    public static double unscale(double v, double pivot, float scale) {
        return (v - pivot) / scale + pivot;
    }

    /** Сторона текстуры в реальных пикселях для {@code guiPx} пикселей GUI, не больше {@code cap}. */
    public static int crispTex(int guiPx, int guiScale, int cap) {
        return Math.max(1, Math.min(cap, guiPx * Math.max(1, guiScale)));
    }

    /** Пикселей текстуры на один пиксель GUI. */
    public static float unit(int texPx, int guiPx) {
        return texPx / (float) Math.max(1, guiPx);
    }

    /** Множитель текста: 1, если строка влезает, иначе сжатие до ширины, но не меньше {@code minScale}. */
    public static float textScale(int textW, int maxW, float minScale) {
        if (textW <= maxW) {
            return 1f;
        }
        return Math.max(minScale, maxW / (float) textW);
    }
}
