/* Stand-in for Minecraft 1.21.1's Window (stubs/): a fixed-size window with a GUI scale, no real GL window. */
package com.mojang.blaze3d.platform;

public final class Window {
    /**
     * A fixed handle of 1, where the real class holds the GLFW window's pointer.
     */
    private final long handle = 1L;
    private int width;
    private int height;
    private double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long getWindow() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        int w = (int) (width / guiScale);
        return width / guiScale > w ? w + 1 : w;
    }

    public int getGuiScaledHeight() {
        int h = (int) (height / guiScale);
        return height / guiScale > h ? h + 1 : h;
    }
}
