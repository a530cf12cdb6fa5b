/*
 * begin and end must bracket the screen's rendering. Mouse handlers must convert positions with x
 * and y using the same design size, so that clicks land where the scaled widgets are drawn.
 */
package com.example.servearms;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * Вписывает вёрстку экрана заданного размера в окно: если она не влезает,
 * рендер пропорционально сжимается относительно центра (не меньше 0.35),
 * а координаты мыши для хит-тестов пересчитываются через x()/y().
 */
public final class Fit {
    private Fit() {}

    public static float s(Screen screen, int designW, int designH) {
        // Leaves a 3-pixel margin on each side and never enlarges. A 400×300 screen with a 500×300
        // design gives min(394/500, 294/300) = 0.788.
        return Math.max(0.35f, Math.min(1f,
            Math.min((screen.width - 6f) / designW, (screen.height - 6f) / designH)));
    }

    /** Мышь (нативные координаты) → координаты в вёрстке экрана. */
    public static double x(Screen s, double mx, int dw, int dh) {
        // This is the inverse of begin's transform: with width 400 and scale 0.5, mouse x 100 maps
        // to (100 - 200) / 0.5 + 200 = 0.
        return (mx - s.width / 2.0) / s(s, dw, dh) + s.width / 2.0;
    }

    public static double y(Screen s, double my, int dw, int dh) {
        return (my - s.height / 2.0) / s(s, dw, dh) + s.height / 2.0;
    }

    /** Вписать весь рендер экрана в окно (только если не влезает). */
    public static void begin(GuiGraphics g, Screen screen, int designW, int designH) {
        float s = s(screen, designW, designH);
        g.pose().pushPose();
        g.pose().translate(screen.width / 2f, screen.height / 2f, 0f);
        g.pose().scale(s, s, 1f);
        g.pose().translate(-screen.width / 2f, -screen.height / 2f, 0f);
    }

    public static void end(GuiGraphics g) {
        g.pose().popPose();
    }
}
