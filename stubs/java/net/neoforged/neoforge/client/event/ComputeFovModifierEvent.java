/* Stand-in for NeoForge 21.1's ComputeFovModifierEvent (stubs/): lets handlers change the player's FOV modifier. */
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public class ComputeFovModifierEvent extends Event {
    /**
     * In this stub, player and fovModifier have no getters, unlike NeoForge's getPlayer() and
     * getFovModifier().
     */
    private final Player player;
    private final float fovModifier;
    private float newFovModifier;

    public ComputeFovModifierEvent(Player player, float fovModifier) {
        this.player = player;
        this.fovModifier = fovModifier;
        this.newFovModifier = fovModifier;
    }

    public float getNewFovModifier() {
        return newFovModifier;
    }

    public void setNewFovModifier(float v) {
        this.newFovModifier = v;
    }
}
