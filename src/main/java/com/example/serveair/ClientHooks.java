/*
 * Opens the factory screen by name and passes a scout id to ClientScout.state, both through client
 * classes.
 */
package com.example.serveair;

import net.minecraft.client.Minecraft;

/** Client-only calls kept out of common code so that it never loads client classes. */
final class ClientHooks {
    private ClientHooks() {}

    static void openFactory(String name) {
        Minecraft.getInstance().setScreen(new FactoryScreen(name));
    }

    static void scoutState(int id) {
        ClientScout.state(id);
    }
}
