/* Stand-in for Minecraft 1.21.1's KeyboardHandler (stubs/): key events into mappings and the screen; a clipboard string. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key event as GLFW would report it (action GLFW_PRESS, GLFW_RELEASE or GLFW_REPEAT). */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        InputConstants.setKeyDown(key, action != GLFW.GLFW_RELEASE);
        var screen = minecraft.screen;
        if (screen != null) {
            if (action != GLFW.GLFW_RELEASE) screen.keyPressed(key, scanCode, modifiers);
            else screen.keyReleased(key, scanCode, modifiers);
        } else if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS) {
            minecraft.pauseGame(false);
        } else {
            InputConstants.Key k = InputConstants.Type.KEYSYM.getOrCreate(key);
            if (action == GLFW.GLFW_RELEASE) {
                KeyMapping.set(k, false);
            } else {
                KeyMapping.set(k, true);
                if (action == GLFW.GLFW_PRESS) KeyMapping.click(k);
            }
        }
    }

    /** A typed character, passed to the open screen. */
    public void charTyped(long window, int codePoint, int modifiers) {
        if (minecraft.screen != null) minecraft.screen.charTyped((char) codePoint, modifiers);
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        this.clipboard = text;
    }
}
