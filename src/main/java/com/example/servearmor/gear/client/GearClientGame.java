/*
 * Clears GearView's client-side state when the local player logs out, so nothing from one
 * connection carries into the next.
 */
package com.example.servearmor.gear.client;

import com.example.servearmor.gear.GearView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "servearmor", value = Dist.CLIENT)
public final class GearClientGame {
    private GearClientGame() {}

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        GearView.clear();
    }
}
