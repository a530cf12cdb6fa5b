/* Stand-in for Minecraft 1.21.1's AbstractClientPlayer (stubs/): a player as the client sees it. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    /**
     * A fixed wide default skin; Minecraft looks up the player's own.
     */
    public net.minecraft.client.resources.PlayerSkin getSkin() {
        return new net.minecraft.client.resources.PlayerSkin(
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"),
                net.minecraft.client.resources.PlayerSkin.Model.WIDE);
    }
}
