/* Stand-in for NeoForge's ServerAboutToStartEvent (stubs/): posted before the integrated server loads its levels. */
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
