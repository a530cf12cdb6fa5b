/*
 * Routes the launcher, flights and works network records to their client screens. Each handler
 * reads the currently open screen: it refreshes a matching screen in place, or opens a new one
 * when the record asks for it or when no matching screen is open.
 */
package com.example.servearms.ballistic.client;

import com.example.servearms.ballistic.BNet;

import net.minecraft.client.Minecraft;

/**
 * Screen dispatch for the ballistic network records: open the launcher
 * when the state asks for it and otherwise refresh it in place, refresh
 * an open flights screen or open one on request, and refresh or open
 * the works screen.
 */
public final class BClient {
    private BClient() {
    }

    public static void launcher(BNet.LState s) {
        Minecraft mc = Minecraft.getInstance();
        // A request to open always replaces whatever screen is showing, even an open launcher
        // screen for the same block.
        if (s.open()) {
            mc.setScreen(new LauncherScreen(s));
            return;
        }
        // Refreshes only a launcher screen bound to the same block position; an update for another
        // launcher, or one arriving with no launcher screen open, is dropped.
        if (mc.screen instanceof LauncherScreen ls && ls.pos().equals(s.pos()))
            ls.update(s);
    }

    public static void flights(BNet.FlightsView v) {
        Minecraft mc = Minecraft.getInstance();
        // Any open flights screen is refreshed, whatever v.open() says; a closed one is reopened
        // only on request.
        if (mc.screen instanceof FlightsScreen fs) {
            fs.update(v.flights());
            return;
        }
        if (v.open())
            mc.setScreen(new FlightsScreen(v.flights()));
    }

    public static void works(BNet.WState s) {
        Minecraft mc = Minecraft.getInstance();
        // Unlike the launcher, a works record with no matching screen always opens one, replacing
        // any other screen.
        if (mc.screen instanceof WorksScreen ws && ws.pos().equals(s.pos()))
            ws.update(s);
        else
            mc.setScreen(new WorksScreen(s));
    }
}
