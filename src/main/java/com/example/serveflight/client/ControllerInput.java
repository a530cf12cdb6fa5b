package com.example.serveflight.client;

import net.minecraft.client.KeyMapping;

/**
 * Analog controller input: a lookup for the held strength of a mapped control.
 */
@FunctionalInterface
public interface ControllerInput {
    /** Held strength of {@code key}. */
    float strength(KeyMapping key);
}
