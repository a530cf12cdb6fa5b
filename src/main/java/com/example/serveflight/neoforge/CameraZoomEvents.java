/*
 * Scales the field of view the game computed by CameraZoom's factor whenever its level is
 * positive, calling validate before the level is read on each computation.
 */
package com.example.serveflight.neoforge;

import com.example.serveflight.client.CameraZoom;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "serveflight", value = Dist.CLIENT)
public final class CameraZoomEvents {
    private CameraZoomEvents() {}

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        CameraZoom.validate(Minecraft.getInstance());
        // A level of zero or below leaves the computed FOV unchanged.
        if (CameraZoom.level() > 0) {
            event.setFOV(event.getFOV() * CameraZoom.fovScale());
        }
    }
}
