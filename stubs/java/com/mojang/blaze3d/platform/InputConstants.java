/* Stand-in for Minecraft 1.21.1's InputConstants (stubs/): key types, keys, and the set of held keys. */
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class InputConstants {
    public static final int KEY_B = 66;
    public static final int KEY_C = 67;
    public static final int KEY_G = 71;
    public static final int KEY_H = 72;
    public static final int KEY_J = 74;
    public static final int KEY_K = 75;
    public static final int KEY_M = 77;
    public static final int KEY_N = 78;
    public static final int KEY_O = 79;
    public static final int KEY_R = 82;
    public static final int KEY_U = 85;
    public static final int KEY_V = 86;
    public static final int KEY_X = 88;
    public static final int KEY_Y = 89;
    public static final int KEY_Z = 90;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /** Keys the host holds down now (GLFW key codes). */
    private static final Set<Integer> HELD = new HashSet<>();

    private InputConstants() {}

    /**
     * Ignores the window handle and reads only the keys marked through setKeyDown, where the real
     * method asks GLFW for that window's key state.
     */
    public static boolean isKeyDown(long window, int key) {
        synchronized (HELD) {
            return HELD.contains(key);
        }
    }

    /** Host side: marks a GLFW key as held or released. */
    public static void setKeyDown(int key, boolean down) {
        synchronized (HELD) {
            if (down) HELD.add(key);
            else HELD.remove(key);
        }
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            synchronized (keys) {
                return keys.computeIfAbsent(value, v -> new Key(this, v));
            }
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** The key's name as shown to the player (e.g. "R", "Left Button"). */
        public net.minecraft.network.chat.Component getDisplayName() {
            // Builds a fixed English name, where the real class takes the name from GLFW or the
            // language file.
            String name;
            if (value == -1) name = "Not bound";
            else if (type == Type.MOUSE) name = value == 0 ? "Left Button" : value == 1 ? "Right Button" : value == 2 ? "Middle Button" : "Button " + (value + 1);
            else if (value >= 32 && value <= 96) name = String.valueOf((char) value);
            else name = "Key " + value;
            return net.minecraft.network.chat.Component.literal(name);
        }
    }
}
