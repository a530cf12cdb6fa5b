/*
 * Sends mouse-wheel input to CameraDistance while the player rides a VehicleEntity in third person
 * with no screen open, and cancels the event so the game does not also act on that scroll. Any
 * other scroll passes through untouched. After every client tick, CameraDistance.flushIfIdle is
 * called whether or not the player is riding.
 */
package com.example.serveflight.neoforge;

import com.example.serveflight.client.CameraDistance;
import com.example.serveflight.entity.VehicleEntity;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

@EventBusSubscriber(modid = "serveflight", value = Dist.CLIENT)
public final class CameraDistanceEvents {
    private CameraDistanceEvents() {}

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only when in third person, riding one of our vehicles, and no screen is open.
        if (mc.player == null || mc.screen != null) {
            return;
        }
        if (mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        if (!(mc.player.getVehicle() instanceof VehicleEntity)) {
            return;
        }
        CameraDistance.scroll(event.getScrollDeltaY());
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        CameraDistance.flushIfIdle();
    }
}
