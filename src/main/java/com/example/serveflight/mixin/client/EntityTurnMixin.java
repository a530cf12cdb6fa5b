/*
 * Hooks the start of Entity.turn for the local player only. One hook rewrites the yaw argument
 * before vanilla uses it, and the other forwards the pitch input to MouseFlight while it captures.
 */
package com.example.serveflight.mixin.client;

import com.example.serveflight.client.MouseFlight;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the mouse-flight yaw sign to the local player's turn input and reports the
 * raw pitch input to mouse flight.
 */
@Mixin(Entity.class)
public abstract class EntityTurnMixin {
    /**
     * ordinal 0 with argsOnly selects the first double parameter, yRot, which is multiplied by
     * MouseFlight.yawSign(); other entities pass it through unchanged.
     */
    @ModifyVariable(method = "turn", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private double serveflight$yawSign(double yRot) {
        return (Object) this instanceof LocalPlayer ? yRot * MouseFlight.yawSign() : yRot;
    }

    @Inject(method = "turn", at = @At("HEAD"))
    private void serveflight$rawPitch(double yRot, double xRot, CallbackInfo ci) {
        // Runs at HEAD, before the turn is applied. The 0.15 mirrors Entity.turn's own xRot scale.
        if ((Object) this instanceof LocalPlayer && MouseFlight.captures()) {
            MouseFlight.onMousePitch((float) xRot * 0.15F);
        }
    }
}
