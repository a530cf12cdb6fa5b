/*
 * Key mappings of serveflight's one-shot vehicle commands (read by ModuleKeys), registered on the
 * client mod bus.
 */
package com.example.serveflight.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * The mappings are created when the class loads; ClientSetup.keys registers them, and other client
 * code polls the public fields.
 */
public final class KeyBindings {
    private KeyBindings() {}

    /**
     * Translation key of the controls-screen category that groups all fourteen mappings.
     */
    private static final String CATEGORY = "key.categories.serveflight";

    /**
     * Default keys can be rebound by the player; the translation key becomes
     * "key.serveflight.module_flare".
     */
    public static final KeyMapping moduleFlare = key("module_flare", InputConstants.KEY_X);
    public static final KeyMapping moduleAtgm = key("module_atgm", InputConstants.KEY_V);
    /**
     * Z and C are the default roll keys, beside the vanilla movement keys.
     */
    public static final KeyMapping rollLeft = key("roll_left", InputConstants.KEY_Z);
    public static final KeyMapping rollRight = key("roll_right", InputConstants.KEY_C);
    public static final KeyMapping moduleArm = key("module_arm", InputConstants.KEY_B);
    public static final KeyMapping moduleGun = key("module_gun", InputConstants.KEY_G);
    public static final KeyMapping moduleNar = key("module_nar", InputConstants.KEY_N);
    public static final KeyMapping moduleAam = key("module_aam", InputConstants.KEY_M);
    public static final KeyMapping moduleExt = key("module_ext", InputConstants.KEY_K);
    public static final KeyMapping moduleChute = key("module_chute", InputConstants.KEY_J);
    public static final KeyMapping afterburner = key("afterburner", InputConstants.KEY_R);
    public static final KeyMapping headlights = key("headlights", InputConstants.KEY_H);
    public static final KeyMapping nvg = key("nvg", InputConstants.KEY_U);
    public static final KeyMapping camera = key("camera", InputConstants.KEY_O);

    /**
     * KEYSYM marks code as a keyboard key code rather than a mouse button or scancode.
     */
    private static KeyMapping key(String name, int code) {
        return new KeyMapping("key.serveflight." + name, InputConstants.Type.KEYSYM, code, CATEGORY);
    }

    /**
     * A mapping shows up in the controls screen and receives input only if it is in this array;
     * all fourteen fields are listed.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        for (KeyMapping k : new KeyMapping[]{moduleFlare, moduleAtgm, rollLeft, rollRight, moduleArm, moduleGun,
                moduleNar, moduleAam, moduleExt, moduleChute, afterburner, headlights, nvg, camera}) {
            event.register(k);
        }
    }
}
