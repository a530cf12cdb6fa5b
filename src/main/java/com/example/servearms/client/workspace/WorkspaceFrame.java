/*
 * Pairs the optional chrome object with the viewport sized for it and draws the chrome around the
 * canvas. begin leaves the pose pushed, scaled and translated to the content origin, so each begin
 * must be matched by end; the screens do this in a finally block.
 */
package com.example.servearms.client.workspace;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

final class WorkspaceFrame {
    final WorkspaceViewport view;
    private final Object chrome;

    WorkspaceFrame(int physicalWidth, int physicalHeight, int minWidth, int minHeight, IntConsumer consumer) {
        chrome = WorkspaceBridge.create(consumer);
        view = new WorkspaceViewport(physicalWidth, physicalHeight, minWidth, minHeight, chrome != null);
    }

    void begin(GuiGraphics graphics, Font font, int category, String title, int accent, int mx, int my) {
        graphics.fill(0, 0, view.physicalWidth, view.physicalHeight, 0xB0080A0E);
        graphics.pose().pushPose();
        graphics.pose().translate(view.offsetX, view.offsetY, 0);
        graphics.pose().scale(view.scale, view.scale, 1);
        if (chrome != null && !WorkspaceBridge.render(
            chrome, graphics, font, view.outerWidth, view.outerHeight,
            category, title, accent, (int) view.outerX(mx), (int) view.outerY(my))) {
            // Opaque fallback panel used when the chrome's render call fails.
            graphics.fill(0, 0, view.outerWidth, view.outerHeight, 0xFF101820);
        }
        graphics.pose().translate(view.x, view.y, 0);
    }

    void end(GuiGraphics graphics) {
        graphics.pose().popPose();
    }

    boolean click(double x, double y, int button) {
        // Chrome clicks use outer coordinates, which include the strip above the content.
        return WorkspaceBridge.click(chrome, view.outerX(x), view.outerY(y), button);
    }
}
