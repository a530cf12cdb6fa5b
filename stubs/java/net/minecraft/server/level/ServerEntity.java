/* Stand-in for Minecraft 1.21.1's ServerEntity (stubs/): an entity's tracking state on the server; pairing with a
   viewer is recorded (nothing is sent). */
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.entity.Entity;

public class ServerEntity {
    private final Entity entity;
    private final Set<ServerPlayer> paired = new HashSet<>();

    public ServerEntity(Entity entity) { this.entity = entity; }

    public void addPairing(ServerPlayer player) { paired.add(player); }
    public void removePairing(ServerPlayer player) { paired.remove(player); }
}
