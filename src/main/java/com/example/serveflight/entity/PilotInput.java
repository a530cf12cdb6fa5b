/*
 * Immutable three-axis input value; NONE holds every axis at zero.
 */
package com.example.serveflight.entity;

public record PilotInput(float x, float y, float z) {
    public static final PilotInput NONE = new PilotInput(0.0F, 0.0F, 0.0F);
}
