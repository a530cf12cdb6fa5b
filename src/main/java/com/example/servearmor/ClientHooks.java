/*
 * Opens ArmorScreen on the client for the given country id, replacing whatever screen is open.
 */
package com.example.servearmor;

import net.minecraft.client.Minecraft;

/** Клиентские хуки (загружаются только на клиенте — вызываются из обработчиков пакетов). */
final class ClientHooks {
    private ClientHooks() {}

    static void openBench(String country) {
        Minecraft.getInstance().setScreen(new ArmorScreen(country));
    }
}
