/*
 * Holds one static zoom level shared across the client; ModuleKeys advances it with cycle,
 * fovScale turns it into a field-of-view multiplier, and validate or reset drop it back to 0.
 */
package com.example.serveflight.client;

import com.example.serveflight.entity.InventoryVehicleEntity;

import net.minecraft.client.Minecraft;

/**
 * Camera zoom level, cycling 0→1→2→0, applied as an FOV scale.
 */
public final class CameraZoom {
    private static int level;

    private CameraZoom() {}

    public static int level() {
        return level;
    }

    /** → 1→2→0; returns the new level. */
    public static int cycle() {
        // The modulo makes level 2 wrap back to 0.
        level = (level + 1) % 3;
        return level;
    }

    public static void reset() {
        level = 0;
    }

    /** FOV multiplicative: 1× / 2× / 4× zoom at levels 0 / 1 / 2. */
    public static double fovScale() {
        return switch (level) {
            case 1 -> 0.5;
            case 2 -> 0.25;
            default -> 1.0;
        };
    }

    /** Drops the zoom unless the player rides a vehicle without being its controlling passenger. */
    public static void validate(Minecraft mc) {
        if (level == 0) return;
        if (mc.player == null || !(mc.player.getVehicle() instanceof InventoryVehicleEntity iv)
                || iv.getControllingPassenger() == mc.player) {
            // Zoom survives only for a rider who is not the controlling passenger; with no player,
            // a different vehicle type or the pilot seat it resets.
            level = 0;
        }
    }
}
