/* Stand-in for Minecraft 1.21.1's RemotePlayer (stubs/): another player as the client sees it (a copy of its server
   twin, made by the host's client level). */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) { super(level, profile); }
}
