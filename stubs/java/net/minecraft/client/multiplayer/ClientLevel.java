/* Stand-in for Minecraft 1.21.1's ClientLevel (stubs/): the client's view of a level. In this single-player host it
   can mirror the server's level: block and time lookups read through to it, and, as the server's entity packets
   would, sync() gives each of its entities a client copy (other players as RemotePlayers; the local player stands
   in for its server twin) that takes the twin's state and riders. As the server's player packets would, the local
   player takes its twin's health, the inventory and open-menu slots that changed, the carried stack and a selected
   slot the server changed. Entities added to it directly are client-side. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Level mirror;
    /** Client-side entities by id: copies of the mirrored level's entities and entities added here directly. */
    private final Map<Integer, Entity> own = new HashMap<>();
    /** Ids of the entities in own that copy a mirrored entity. */
    private final Set<Integer> copies = new HashSet<>();
    /** What the server last sent about the local player: inventory slots, selected slot (or the client's own choice
     *  it took), open menu id and slots (null: not sent yet), carried stack. */
    private final ItemStack[] sentInventory = new ItemStack[Inventory.SLOT_OFFHAND + 1];
    int sentSelected;
    private int sentMenuId = -1;
    private final List<ItemStack> sentMenu = new ArrayList<>();
    private ItemStack sentCarried = ItemStack.EMPTY;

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

    /** Adds a client-side entity; one with the id of a copy takes the copy's place (and is kept in step with the
     *  copy's twin). */
    @Override
    public boolean addFreshEntity(Entity entity) {
        Entity old = own.get(entity.getId());
        if (old != null && old != entity && copies.contains(entity.getId())) drop(old);
        if (!super.addFreshEntity(entity)) return false;
        own.put(entity.getId(), entity);
        return true;
    }

    private void drop(Entity copy) {
        if (!copy.isRemoved()) copy.discard();
        own.remove(copy.getId());
        removeEntityFromLevel(copy);
    }

    /** Host side, after each server tick and before payloads reach the client: copies for new entities of the
     *  mirrored level, their state and riders taken from their twins, copies of removed twins dropped. */
    public void sync() {
        if (mirror == null) return;
        Entity local = local();
        List<Entity> twins = mirror.entityList();
        Set<Integer> live = new HashSet<>();
        for (Entity e : twins) {
            if (local != null && e.getUUID().equals(local.getUUID())) continue;
            live.add(e.getId());
            Entity c = own.get(e.getId());
            if (c == null || c.isRemoved() || c.getType() != e.getType()) {
                c = e instanceof Player p ? new RemotePlayer(this, p.getGameProfile()) : e.getType().create(this);
                if (c == null) continue;
                c.setId(e.getId());
                c.setUUID(e.getUUID());
                c.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
                c.copyFrom(e);
                if (!addFreshEntity(c)) continue;
                copies.add(e.getId());
            } else {
                copies.add(e.getId());
                c.copyFrom(e);
            }
        }
        for (Entity e : twins) {
            Entity c = counterpart(e, local);
            if (c == null) continue;
            if (e.getVehicle() == null && c.getVehicle() != null) c.stopRiding();
            List<Entity> want = new ArrayList<>();
            for (Entity p : e.getPassengers()) {
                Entity cp = counterpart(p, local);
                if (cp != null) want.add(cp);
            }
            if (c.getPassengers().equals(want)) continue;
            c.ejectPassengers();
            for (Entity cp : want) cp.startRiding(c, true);
        }
        for (Integer id : new ArrayList<>(copies)) {
            if (!live.contains(id)) {
                copies.remove(id);
                Entity c = own.get(id);
                if (c != null) drop(c);
            }
        }
        if (local instanceof Player p && mirror.getEntity(p.getUUID()) instanceof Player twin && twin != p) syncPlayer(p, twin);
    }

    /** The local player takes what changed on its server twin since last sent. */
    private void syncPlayer(Player p, Player twin) {
        if (p.getHealth() != twin.getHealth()) p.setHealth(twin.getHealth());
        Inventory from = twin.getInventory();
        for (int i = 0; i < sentInventory.length; i++) {
            ItemStack s = from.getItem(i);
            if (sentInventory[i] == null || !ItemStack.matches(s, sentInventory[i])) {
                p.getInventory().setItem(i, s.copy());
                sentInventory[i] = s.copy();
            }
        }
        if (from.selected != sentSelected) p.getInventory().selected = sentSelected = from.selected;
        AbstractContainerMenu menu = twin.containerMenu, own = p.containerMenu;
        if (menu != twin.inventoryMenu && menu.containerId == own.containerId) {
            if (menu.containerId != sentMenuId) sentMenu.clear();
            sentMenuId = menu.containerId;
            for (int i = 0; i < Math.min(menu.slots.size(), own.slots.size()); i++) {
                ItemStack s = menu.getSlot(i).getItem();
                if (i == sentMenu.size()) sentMenu.add(null);
                if (sentMenu.get(i) == null || !ItemStack.matches(s, sentMenu.get(i))) {
                    own.getSlot(i).set(s.copy());
                    sentMenu.set(i, s.copy());
                }
            }
        }
        if (!ItemStack.matches(menu.getCarried(), sentCarried)) {
            own.setCarried(menu.getCarried().copy());
            sentCarried = menu.getCarried().copy();
        }
    }

    /** The client entity standing for a mirrored one: the local player for its twin, else the copy. */
    private Entity counterpart(Entity twin, Entity local) {
        if (local != null && twin.getUUID().equals(local.getUUID())) return local;
        Entity c = own.get(twin.getId());
        return c != null && !c.isRemoved() && copies.contains(twin.getId()) ? c : null;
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

    /** Client-side entities (copies in the mirrored level's order, then those added here) and the local player. */
    @Override
    public List<Entity> entityList() {
        if (mirror == null) return super.entityList();
        Entity local = local();
        List<Entity> out = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (Entity e : mirror.entityList()) {
            if (local != null && e.getUUID().equals(local.getUUID())) continue;
            Entity c = getEntity(e.getId());
            if (c != null && seen.add(c.getId())) out.add(c);
        }
        for (Entity e : own.values()) if (!e.isRemoved() && seen.add(e.getId())) out.add(e);
        if (local != null) out.add(local);
        return out;
    }

    /** The client-side entity with this id: the local player, a copy or one added here; a mirrored entity that has no
     *  copy yet is read through. */
    @Override
    public Entity getEntity(int id) {
        if (mirror == null) return super.getEntity(id);
        Entity local = local();
        if (local != null && local.getId() == id) return local;
        Entity c = own.get(id);
        if (c != null && !c.isRemoved()) return c;
        Entity e = mirror.getEntity(id);
        return e != null && local != null && e.getUUID().equals(local.getUUID()) ? local : e;
    }

    @Override
    public Entity getEntity(UUID uuid) {
        if (mirror == null) return super.getEntity(uuid);
        Entity local = local();
        if (local != null && local.getUUID().equals(uuid)) return local;
        Entity e = mirror.getEntity(uuid);
        return e == null ? null : getEntity(e.getId());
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
