/* Stand-in for Minecraft 1.21.1's GuiEventListener (stubs/): mouse and key input a screen passes to its children. */
package net.minecraft.client.gui.components.events;

/**
 * Every input default here ignores the event and returns false, so a listener handles only what it
 * overrides.
 */
public interface GuiEventListener {
    default void mouseMoved(double x, double y) {}

    default boolean mouseClicked(double x, double y, int button) {
        return false;
    }

    default boolean mouseReleased(double x, double y, int button) {
        return false;
    }

    default boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return false;
    }

    default boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return false;
    }

    default boolean keyPressed(int key, int scanCode, int modifiers) {
        return false;
    }

    default boolean keyReleased(int key, int scanCode, int modifiers) {
        return false;
    }

    default boolean charTyped(char c, int modifiers) {
        return false;
    }

    default boolean isMouseOver(double x, double y) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
