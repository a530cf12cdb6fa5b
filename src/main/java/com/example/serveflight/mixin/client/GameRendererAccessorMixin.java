/*
 * Cast a GameRenderer to this interface to call its getFov; Mixin generates the method body, which
 * forwards the same arguments to the vanilla method.
 */
package com.example.serveflight.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes GameRenderer's FOV query.
 */
@Mixin(GameRenderer.class)
public interface GameRendererAccessorMixin {
    @Invoker("getFov")
    double immersiveAircraft$getFov(Camera camera, float tickDelta, boolean changingFov);
}
