/*
 * Keeps the shared HUD colours as public static ARGB ints that drawing code reads directly.
 * applyNight reassigns only the background and the two foreground colours. The shadow, light,
 * heading and layer colours keep their values in both modes.
 */
package com.example.serveflight.client.hud;

import net.minecraft.util.FastColor;

/**
 * Central palette for all HUD. Colors are plain ARGB ints, a {@code night} flag swaps
 * the background and foreground colors to the night set.
 */
public class Colors {
    // Base accents
    public static int colorBG = FastColor.ARGB32.color(255, 215, 215, 215);
    /**
     * The day values set here also appear in the else branch of applyNight, so a change to a day
     * colour must be made in both places.
     */
    public static int colorFG = FastColor.ARGB32.color(255, 31, 31, 31);
    public static int colorFG2 = FastColor.ARGB32.color(255, 191, 31, 31);
    public static int colorSD = FastColor.ARGB32.color(127, 0, 0, 0);
    public static int colorG  = FastColor.ARGB32.color(191, 255, 255, 255);

    public static int colorLt0 = FastColor.ARGB32.color(255, 127, 127, 127);
    public static int colorLt1 = FastColor.ARGB32.color(255, 255, 0, 0);
    public static int colorLt2 = FastColor.ARGB32.color(255, 255, 191, 0);
    public static int colorLt3 = FastColor.ARGB32.color(255, 191, 191, 191);

    public static int colorHD1 = FastColor.ARGB32.color(255, 191, 0, 0);
    public static int colorHD2 = FastColor.ARGB32.color(255, 191, 127, 0);

    public static int colorL1 = FastColor.ARGB32.color(255,188,212,245);
    public static int colorL2 = FastColor.ARGB32.color(255,201,144,100);
    public static int colorL3 = FastColor.ARGB32.color(255,172,230,130);

    // True while the night palette is active
    private static boolean night = false;

    /** Switch the background and foreground colors to the night palette or back to the day palette. Idempotent. */
    public static void applyNight(boolean on) {
        // Because of the early return, a call in the current mode writes nothing, so any value
        // assigned to these public fields elsewhere stays in place.
        if (on == night) return;
        night = on;
        if (on) {
            colorBG  = FastColor.ARGB32.color(255, 22, 30, 26);
            colorFG  = FastColor.ARGB32.color(255, 140, 235, 165);
            colorFG2 = FastColor.ARGB32.color(255, 255, 110, 80);
        } else {
            // These restore the day colours from the initializers above.
            colorBG  = FastColor.ARGB32.color(255, 215, 215, 215);
            colorFG  = FastColor.ARGB32.color(255, 31, 31, 31);
            colorFG2 = FastColor.ARGB32.color(255, 191, 31, 31);
        }
    }
}
