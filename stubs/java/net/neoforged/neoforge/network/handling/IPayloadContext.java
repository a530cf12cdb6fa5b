/* Stand-in for NeoForge's IPayloadContext (stubs/): the receiving side's player, direction and work queue for one payload. */
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The server player for a server-bound payload, the client's local player for a client-bound one. */
    Player player();

    PacketFlow flow();

    /** Handlers already run on the main thread, so the work runs at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
