/* Stand-in for Minecraft 1.21.1's ChunkMap (stubs/): only the entity tracker type that mixins name; all
   entities are seen by every player in the same process, so nothing is tracked. */
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

public class ChunkMap {
    public class TrackedEntity {
        final ServerEntity serverEntity;
        final Entity entity;
        final Set<ServerPlayerConnection> seenBy = new HashSet<>();

        TrackedEntity(Entity entity, ServerEntity serverEntity) {
            this.entity = entity;
            this.serverEntity = serverEntity;
        }

        public void updatePlayer(ServerPlayer player) {}
    }
}
