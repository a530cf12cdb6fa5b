/* Stand-in for Minecraft 1.21.1's ClientPacketListener (stubs/): the client's connection; knows which payload channels
   NeoForge's network registry knows; commands typed by the player. */
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A payload channel is known when NeoForge's network registry has it (and the connection is up). */
    public boolean hasChannel(ResourceLocation id) {
        return NetworkRegistry.hasChannel(id);
    }

    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> type) {
        return hasChannel(type.id());
    }

    /** Where typed commands go (the host sets it to run them on the server as the player). */
    public static java.util.function.Consumer<String> commandSink = c -> System.out.println("[client command] /" + c);

    /** Sends a command (without the slash) to the server, as the player typing it. */
    public void sendCommand(String command) {
        commandSink.accept(command);
    }

    /** A system message reaching the client: posts ClientChatReceivedEvent.System; returns false when a handler
        cancelled it (the message is then not shown). */
    public boolean handleSystemChat(net.minecraft.network.chat.Component message, boolean overlay) {
        return !Minecraft.post(new net.neoforged.neoforge.client.event.ClientChatReceivedEvent.System(message, overlay))
                .isCanceled();
    }
}
