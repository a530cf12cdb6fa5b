/* Stand-in for Minecraft 1.21.1's MouseHandler (stubs/): mouse clicks and scrolls into the screen or the key mappings. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.neoforged.neoforge.client.event.InputEvent;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Host side: moves the pointer, in GUI-scaled coordinates; with a button held the open screen gets a drag. */
    public void moveTo(double x, double y) {
        double dx = x - xpos;
        double dy = y - ypos;
        this.xpos = x;
        this.ypos = y;
        var screen = minecraft.screen;
        if (screen == null) return;
        screen.mouseMoved(x, y);
        if (activeButton != -1) screen.mouseDragged(x, y, activeButton, dx, dy);
    }

    /** Host side: a button press (true) or release (false) at the pointer. */
    public void onPress(int button, boolean press) {
        activeButton = press ? button : -1;
        var screen = minecraft.screen;
        if (screen != null) {
            if (press) screen.mouseClickedWithEvents(xpos, ypos, button);
            else screen.mouseReleased(xpos, ypos, button);
            return;
        }
        InputConstants.Key k = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(k, press);
        if (press) KeyMapping.click(k);
    }

    /** Host side: a scroll of the wheel. */
    public void onScroll(double dx, double dy) {
        var screen = minecraft.screen;
        if (screen != null) {
            screen.mouseScrolled(xpos, ypos, dx, dy);
            return;
        }
        InputEvent.MouseScrollingEvent e = Minecraft.post(new InputEvent.MouseScrollingEvent(dx, dy, xpos, ypos));
        if (e.isCanceled()) return;
        if (minecraft.player != null) {
            var inv = minecraft.player.getInventory();
            int step = dy > 0 ? -1 : dy < 0 ? 1 : 0;
            inv.selected = Math.floorMod(inv.selected + step, 9);
        }
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }
}
