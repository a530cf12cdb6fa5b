/* Stand-in for Minecraft 1.21.1's ServerPlayer (stubs/): a player on the integrated server with its server,
   connection, level, statistics and camera. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private ServerStatsCounter stats = new ServerStatsCounter();
    private Entity camera = this;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    public ServerStatsCounter getStats() { return stats; }

    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(position(), serverLevel(), getPermissionLevel(),
                getGameProfile().getName(), getDisplayName(), server, this);
    }

    public Entity getCamera() { return camera == null ? this : camera; }
    public void setCamera(Entity e) { this.camera = e == null ? this : e; }

    /** Moves the player, into another level when it differs (the levels' entity lists are the level's to update). */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setCamera(this);
        stopRiding();
        if (level != level()) setLevel(level);
        moveTo(x, y, z, yRot, xRot);
    }

    /** Respawn: the new player takes over the old one's state (inventory only when kept), as vanilla's respawn does. */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        boolean keepInv = keepEverything || serverLevel().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY);
        if (keepInv) {
            for (int i = 0; i < old.getInventory().getContainerSize(); i++) getInventory().setItem(i, old.getInventory().getItem(i).copy());
            getInventory().selected = old.getInventory().selected;
        }
        if (keepEverything) setHealth(old.getHealth());
        setGameMode(old.isCreative(), old.isSpectator());
        setPermissionLevel(old.getPermissionLevel());
        stats = old.stats;
        connection = old.connection;
        if (connection != null) connection.player = this;
        var persisted = old.getPersistentData().getCompound("PlayerPersisted");
        if (!persisted.isEmpty()) getPersistentData().put("PlayerPersisted", persisted.copy());
    }

    @Override
    public void tick() {
        super.tick();
        stats.increment(Stats.CUSTOM.get(Stats.PLAY_TIME), 1);
        if (camera != this && (camera.isRemoved() || camera.level() != level())) setCamera(this);
    }
}
