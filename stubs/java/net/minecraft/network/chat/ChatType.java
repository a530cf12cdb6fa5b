/* Stand-in for Minecraft 1.21.1's ChatType (stubs/): the kind of a chat message; Bound names it for one sender. */
package net.minecraft.network.chat;

public class ChatType {
    public record Bound(Component name) {}
}
