/* Stand-in for Minecraft 1.21.1's ServerPlayer (stubs/): a player on the integrated server with its server,
   connection, level, statistics and camera, falling as its client would report it (a server-side move is a
   teleport for the client). */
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

    /** The server placing its player (a teleport, respawn, dismount) reaches the client as a position packet: the
     *  client's motion starts over there, and the fall is counted from there. */
    @Override
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        super.moveTo(x, y, z, yRot, xRot);
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        resetFallDistance();
    }

    /** The movement the player's client reports, straight down only: one that stands on nothing, rides nothing, neither
     *  flies nor swims falls (gravity 0.08 a tick, drag 0.98; under slow falling 0.01, and the fall is not counted);
     *  move() counts the fall and lands it, and one that stands keeps pressing on its floor. */
    private void fall() {
        if (isPassenger() || getAbilities().flying || isSpectator() || isNoGravity() || isDeadOrDying() || isInWater()) {
            if (isInWater()) resetFallDistance();
            return;
        }
        double dy = getDeltaMovement().y;
        boolean slow = dy <= 0 && hasEffect(net.minecraft.world.effect.MobEffects.SLOW_FALLING);
        if (slow) resetFallDistance();
        move(net.minecraft.world.entity.MoverType.SELF, new net.minecraft.world.phys.Vec3(0, dy, 0));
        dy = ((onGround() ? 0 : dy) - (slow ? 0.01 : 0.08)) * 0.98;
        setDeltaMovement(getDeltaMovement().x, dy, getDeltaMovement().z);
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

    /** The player whose connection the host drives: the server twin of the client's local player. */
    private boolean isLocalTwin() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        return connection != null && mc.player != null && mc.player.getUUID().equals(getUUID());
    }

    /** Opens the menu on the server and, for the local player's twin, its client copy (built by the menu type from
        the extra data written to a buffer) with the screen registered for it, as the open-screen packet does. */
    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        return openMenu(provider, null);
    }

    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider,
            java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        java.util.OptionalInt id = super.openMenu(provider);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (id.isPresent() && isLocalTwin()) {
            net.minecraft.world.inventory.MenuType<?> type = containerMenu.getType();
            net.minecraft.world.inventory.AbstractContainerMenu copy;
            if (extraData == null) {
                copy = type.create(id.getAsInt(), mc.player.getInventory());
            } else {
                var buf = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), registryAccess());
                extraData.accept(buf);
                copy = type.create(id.getAsInt(), mc.player.getInventory(), buf);
            }
            net.minecraft.client.gui.screens.MenuScreens.open(copy, provider.getDisplayName());
        }
        return id;
    }

    /** Closes the menu; for the local player's twin the client closes its menu and screen too, as the close packet does. */
    @Override
    public void closeContainer() {
        doCloseContainer();
        if (isLocalTwin()) net.minecraft.client.Minecraft.getInstance().player.clientSideCloseContainer();
    }

    /** The menu closes on the server alone (what the client's close packet runs). */
    public void doCloseContainer() {
        super.closeContainer();
    }

    /** The connection's part: a message for the player whose client twin is the local player reaches that client. */
    @Override
    protected void record(net.minecraft.network.chat.Component message, boolean actionBar) {
        super.record(message, actionBar);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (isLocalTwin() && mc.getConnection() != null)
            mc.getConnection().handleSystemChat(message, actionBar);
    }

    @Override
    public void tick() {
        super.tick();
        fall();
        stats.increment(Stats.CUSTOM.get(Stats.PLAY_TIME), 1);
        // the connection-driven tick's touch (box grown by 1, 0.5, 1): item entities offer themselves for pickup
        if (isLocalTwin() && isAlive() && !isSpectator()) {
            for (net.minecraft.world.entity.item.ItemEntity e : level().getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                e.playerTouch(this);
            }
        }
        if (camera != this && (camera.isRemoved() || camera.level() != level())) setCamera(this);
    }
}
