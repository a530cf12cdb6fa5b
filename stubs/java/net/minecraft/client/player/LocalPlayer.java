/* Stand-in for Minecraft 1.21.1's LocalPlayer (stubs/): the client's own player with its connection and movement input;
   closing its menu closes the server player's too, as the close packet does. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public Input input = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    @Override public boolean isLocalPlayer() { return true; }

    /** As the server's passenger packets would: without a vehicle of its own, the player rides what its server twin rides. */
    @Override
    public net.minecraft.world.entity.Entity getVehicle() {
        net.minecraft.world.entity.Entity own = super.getVehicle();
        if (own != null || !(level() instanceof ClientLevel cl)) return own;
        net.minecraft.world.entity.Entity twin = cl.serverTwin(getUUID());
        net.minecraft.world.entity.Entity v = twin == null || twin == this ? null : twin.getVehicle();
        return v == null ? null : cl.getEntity(v.getId());
    }
    public boolean isReducedDebugInfo() { return false; }

    /** As the close packet does: the server player's menu closes, then the client's menu and screen. */
    @Override
    public void closeContainer() {
        if (net.neoforged.neoforge.network.registration.NetworkRegistry.connectedServerPlayer()
                instanceof net.minecraft.server.level.ServerPlayer sp) sp.doCloseContainer();
        clientSideCloseContainer();
    }

    /** The client's menu closes (back to the inventory menu) and its screen with it. */
    public void clientSideCloseContainer() {
        super.closeContainer();
        net.minecraft.client.Minecraft.getInstance().setScreen(null);
    }

    @Override
    public void tick() {
        super.tick();
        setShiftKeyDown(input.shiftKeyDown);
    }
}
