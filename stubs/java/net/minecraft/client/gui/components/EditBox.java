/* Stand-in for Minecraft 1.21.1's EditBox (stubs/): a text field with value, cursor, max length, filter and
   responder, that takes typed characters and editing keys while focused. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Unlike the game's field, this one keeps no selection, so select-all, copy, cut and
 * Shift-extended cursor moves are not handled.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange();
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int max) {
        this.maxLength = max;
        if (value.length() > max) {
            value = value.substring(0, max);
            onValueChange();
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (c >= ' ' && c != 127) clean.append(c);
        int room = maxLength - value.length();
        String add = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String next = value.substring(0, cursorPos) + add + value.substring(cursorPos);
        if (!filter.test(next)) return;
        value = next;
        cursorPos += add.length();
        onValueChange();
    }

    private void deleteChars(int n) {
        int a = Math.max(0, Math.min(cursorPos, cursorPos + n));
        int b = Math.min(value.length(), Math.max(cursorPos, cursorPos + n));
        if (a == b) return;
        String next = value.substring(0, a) + value.substring(b);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = a;
        onValueChange();
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        if (c < ' ' || c == 127) return false;
        insertText(Character.toString(c));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only single-character moves and deletes exist here. The game's Ctrl-held word jumps and
        // word deletes are not handled.
        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE:
                deleteChars(-1);
                return true;
            case GLFW.GLFW_KEY_DELETE:
                deleteChars(1);
                return true;
            case GLFW.GLFW_KEY_LEFT:
                cursorPos = Math.max(0, cursorPos - 1);
                return true;
            case GLFW.GLFW_KEY_RIGHT:
                cursorPos = Math.min(value.length(), cursorPos + 1);
                return true;
            case GLFW.GLFW_KEY_HOME:
                cursorPos = 0;
                return true;
            case GLFW.GLFW_KEY_END:
                cursorPos = value.length();
                return true;
            default:
                if (Screen.isPaste(key)) {
                    insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
                    return true;
                }
                return false;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean inside = visible && mouseX >= getX() && mouseX < getX() + width && mouseY >= getY() && mouseY < getY() + height;
        if (canLoseFocus || inside) setFocused(inside);
        if (inside && isFocused() && button == 0) {
            // The cursor goes to the clicked offset divided by 6 pixels, counted from the field's
            // left edge, while the game counts from the first character shown, so the two differ
            // once the text has scrolled.
            int rel = (int) mouseX - getX() - (bordered ? 4 : 0);
            cursorPos = Math.max(0, Math.min(value.length(), rel / Font.CHAR_WIDTH));
            presses++;
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}
}
