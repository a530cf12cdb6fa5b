/* Stand-in for Minecraft 1.21.1's Screen (stubs/): title, size, widgets (children and renderables), and mouse,
   scroll and key input dispatched to them; init/removed are run by Minecraft.setScreen. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Keeps the drawn widgets (renderables) and the input receivers (children), sends clicks to the
 * first child that accepts one, and sends keys to the focused child; init(Minecraft, width,
 * height) clears the widgets and rebuilds them between the NeoForge init events.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    public final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private boolean isFocusedScreen;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    /** Run by Minecraft.setScreen: sets size, clears the widgets, runs init() and posts the init events. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgetsWithEvents();
    }

    private void rebuildWidgetsWithEvents() {
        clearWidgets();
        focused = null;
        if (!Minecraft.post(new ScreenEvent.Init.Pre(this, children, this::addEventWidget, this::removeWidget)).isCanceled()) {
            init();
            Minecraft.post(new ScreenEvent.Init.Post(this, children, this::addEventWidget, this::removeWidget));
        }
    }

    private void addEventWidget(GuiEventListener l) {
        if (l instanceof Renderable r) renderables.add(r);
        children.add(l);
    }

    protected void init() {}

    public void resize(Minecraft minecraft, int width, int height) {
        this.width = width;
        this.height = height;
        repositionElements();
    }

    protected void repositionElements() {
        rebuildWidgets();
    }

    protected void rebuildWidgets() {
        clearWidgets();
        focused = null;
        init();
    }

    public void tick() {}

    public void removed() {}

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener l) {
        if (l instanceof Renderable r) renderables.remove(r);
        children.remove(l);
        if (focused == l) focused = null;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    public void setFocused(GuiEventListener l) {
        if (focused != null && focused != l) focused.setFocused(false);
        if (l != null) l.setFocused(true);
        focused = l;
    }

    @Override
    public void setFocused(boolean f) {
        isFocusedScreen = f;
    }

    @Override
    public boolean isFocused() {
        return isFocusedScreen;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    // ---- drawing (dropped) ----

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        for (Renderable r : new ArrayList<>(renderables)) r.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Empty, so no background is drawn, where Minecraft draws the menu background or dims the
     * world behind the screen.
     */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    /** What the frame runs: render, then the render event. */
    public void renderWithTooltip(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        render(g, mouseX, mouseY, partialTick);
        Minecraft.post(new ScreenEvent.Render.Post(this, g, mouseX, mouseY, partialTick));
    }

    // ---- input ----

    /** What the mouse handler runs for a press: the cancellable pre event, then mouseClicked. */
    public boolean mouseClickedWithEvents(double x, double y, int button) {
        if (Minecraft.post(new ScreenEvent.MouseButtonPressed.Pre(this, x, y, button)).isCanceled()) return true;
        return mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        for (GuiEventListener l : new ArrayList<>(children)) {
            if (l.mouseClicked(x, y, button)) {
                setFocused(l);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.mouseReleased(x, y, button);
        }
        for (GuiEventListener l : new ArrayList<>(children))
            if (l.isMouseOver(x, y) && l.mouseReleased(x, y, button)) return true;
        return false;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (GuiEventListener l : new ArrayList<>(children))
            if (l.isMouseOver(x, y) && l.mouseScrolled(x, y, scrollX, scrollY)) return true;
        return false;
    }

    @Override
    public void mouseMoved(double x, double y) {
        for (GuiEventListener l : new ArrayList<>(children)) l.mouseMoved(x, y);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Only Escape is handled before the focused widget gets the key; Minecraft's Screen also
        // moves focus with Tab and the arrow keys, which this stub does not.
        if (key == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int key, int scanCode, int modifiers) {
        return focused != null && focused.keyReleased(key, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        return focused != null && focused.charTyped(c, modifiers);
    }

    // ---- modifier keys, from the held-key set ----

    private static boolean held(int key) {
        // Passes window handle 0 where Minecraft passes the game window's handle.
        return com.mojang.blaze3d.platform.InputConstants.isKeyDown(0L, key);
    }

    public static boolean hasShiftDown() {
        return held(GLFW.GLFW_KEY_LEFT_SHIFT) || held(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    /**
     * Checks only the Control keys, while Minecraft checks the Command keys instead on macOS.
     */
    public static boolean hasControlDown() {
        return held(GLFW.GLFW_KEY_LEFT_CONTROL) || held(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public static boolean hasAltDown() {
        return held(GLFW.GLFW_KEY_LEFT_ALT) || held(GLFW.GLFW_KEY_RIGHT_ALT);
    }

    public static boolean isPaste(int key) {
        return key == GLFW.GLFW_KEY_V && hasControlDown() && !hasShiftDown() && !hasAltDown();
    }
}
