/*
 * Routes silo state packets to the screen: the panel already showing is updated in place, or a new
 * one opens only for packets marked open.
 */
package com.example.servecruise.client;

import com.example.servecruise.CruiseNet;

import net.minecraft.client.Minecraft;

/** Opens/updates the silo panel on state packets. */
public final class CruiseClient {
    private CruiseClient() {}

    public static void state(CruiseNet.SState s) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof SiloScreen sc) {
            // A matching position updates the panel even when the packet is not marked open.
            if (sc.pos().equals(s.pos())) {
                sc.update(s);
                return;
            }
            // different silo → switch only if it's explicitly "open"
            if (s.open()) mc.setScreen(new SiloScreen(s));
            return;
        }
        if (s.open()) mc.setScreen(new SiloScreen(s));
    }
}
