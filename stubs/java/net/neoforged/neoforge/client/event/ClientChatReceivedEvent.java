/* Stand-in for NeoForge 21.1's ClientChatReceivedEvent (stubs/): a chat or system message reaching the client;
   cancelling hides it. */
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private final Component message;
    private final ChatType.Bound boundChatType;

    public ClientChatReceivedEvent(ChatType.Bound boundChatType, Component message) {
        this.boundChatType = boundChatType;
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public ChatType.Bound getBoundChatType() {
        return boundChatType;
    }

    /** A system message (no chat type), shown in chat or, with overlay, on the action bar. */
    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(null, message);
            this.overlay = overlay;
        }

        public boolean isOverlay() {
            return overlay;
        }
    }
}
