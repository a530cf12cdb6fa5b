/* Stand-in for Minecraft 1.21.1's ClientLevel (stubs/): the client's view of a level. In this single-player host it
   can mirror the server's level: entity, block and time lookups read through to it, with the client's own player
   in place of its server twin and entities added to it directly (client copies) found by id first. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Level mirror;
    /** Client-side entities added to this level itself (a client's own copies), found by id before mirrored ones. */
    private final java.util.Map<Integer, Entity> own = new java.util.HashMap<>();

    /** A client level of its own (entities and blocks set on it directly). */
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
        this.mirror = null;
    }

    /** A client level that reads the given (server) level. */
    public ClientLevel(Level mirror) {
        super(mirror.dimension(), true);
        this.mirror = mirror;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        own.put(entity.getId(), entity);
        return true;
    }

    public Iterable<Entity> entitiesForRendering() {
        return entityList();
    }

    /** Ticks one entity that rides nothing, then its passengers. */
    public void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        entity.tick();
        for (Entity p : entity.getPassengers()) {
            if (p.isRemoved() || p.getVehicle() != entity) continue;
            p.setOldPosAndRot();
            p.rideTick();
        }
    }

    /** The client's own player when it lives in this level (it stands in for its server twin of the same UUID). */
    private Entity local() {
        Entity p = Minecraft.getInstance().player;
        return p != null && p.level() == this && !p.isRemoved() ? p : null;
    }

    @Override
    public List<Entity> entityList() {
        if (mirror == null) return super.entityList();
        Entity local = local();
        List<Entity> out = new ArrayList<>();
        for (Entity e : mirror.entityList()) {
            if (local != null && e.getUUID().equals(local.getUUID())) continue;
            out.add(e);
        }
        if (local != null) out.add(local);
        return out;
    }

    @Override
    public Entity getEntity(int id) {
        if (mirror == null) return super.getEntity(id);
        Entity copy = own.get(id);
        if (copy != null && !copy.isRemoved()) return copy;
        Entity local = local();
        if (local != null && local.getId() == id) return local;
        Entity e = mirror.getEntity(id);
        return e != null && local != null && e.getUUID().equals(local.getUUID()) ? local : e;
    }

    @Override
    public Entity getEntity(UUID uuid) {
        if (mirror == null) return super.getEntity(uuid);
        Entity local = local();
        return local != null && local.getUUID().equals(uuid) ? local : mirror.getEntity(uuid);
    }

    /** The mirrored level's entity with this UUID (the local player's server twin); null without a mirror. */
    public Entity serverTwin(UUID uuid) {
        return mirror == null ? null : mirror.getEntity(uuid);
    }

    /** Blocks, block entities, heights and time read through to the mirrored level. */
    @Override
    protected Level readLevel() {
        return mirror != null ? mirror : this;
    }
}
