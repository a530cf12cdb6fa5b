/* Stand-in for Minecraft 1.21.1's KeyMapping (stubs/): a named key with held state and counted clicks. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Every mapping made so far (vanilla ones from Options and the mods' own). */
    public static List<KeyMapping> all() {
        synchronized (ALL) {
            return Collections.unmodifiableList(new ArrayList<>(ALL));
        }
    }

    /** A key press as the keyboard handler reports it: marks every mapping on that key down and counts a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : all()) {
            if (m.key.equals(key)) m.clickCount++;
        }
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : all()) {
            if (m.key.equals(key)) m.setDown(down);
        }
    }

    public static void releaseAll() {
        for (KeyMapping m : all()) m.setDown(false);
    }

    /** Host side: presses this mapping once (down, one click); a keyboard key also counts as held. */
    public void press() {
        setDown(true);
        clickCount++;
        if (key.getType() == InputConstants.Type.KEYSYM) InputConstants.setKeyDown(key.getValue(), true);
    }

    public void release() {
        setDown(false);
        if (key.getType() == InputConstants.Type.KEYSYM) InputConstants.setKeyDown(key.getValue(), false);
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public net.minecraft.network.chat.Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(int keysym, int scancode) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym && keysym != -1;
    }
}
