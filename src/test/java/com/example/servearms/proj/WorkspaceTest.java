package com.example.servearms.proj;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.servearms.GuideScreen;

import net.minecraft.client.Minecraft;
import standin.Host;

/** A workspace screen scales its canvas into the window; without the workspace companion it has no chrome bar. */
class WorkspaceTest {
    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @Test
    void canvasIsScaledIntoTheWindowAndTheBarNeedsTheCompanion() {
        Minecraft mc = Minecraft.getInstance();
        GuideScreen screen = new GuideScreen();
        try {
            mc.setScreen(screen);
            // the guide asks for a 480x300 canvas, larger than the window, which is scaled to fit
            int w = mc.getWindow().getGuiScaledWidth();
            assertTrue(screen.width >= 480 && screen.height >= 300 && w < 480, screen.width + "x" + screen.height);
            Host.frame();
            // a click at the top of the window (where the chrome bar would be) leaves the screen open
            screen.mouseClicked(5, 2, 0);
            screen.mouseReleased(5, 2, 0);
            assertSame(screen, mc.screen);
        } finally {
            mc.setScreen(null);
        }
    }
}
