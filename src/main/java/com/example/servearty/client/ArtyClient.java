/*
 * Routes server AState messages to the firing screen. An open ArtyScreen for the same position is
 * updated in place; otherwise a new one opens only when open() is true.
 */
package com.example.servearty.client;

import com.example.servearty.ArtyNet;

import net.minecraft.client.Minecraft;

public final class ArtyClient {

    private ArtyClient() {}

    /** Открыть или обновить GUI стрельбы по состоянию от сервера. */
    public static void state(ArtyNet.AState s) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof ArtyScreen sc && sc.pos().equals(s.pos())) {
            sc.update(s);
            return;
        }
        if (s.open()) mc.setScreen(new ArtyScreen(s));
    }
}
