/*
 * Keeps the items left at a grave in a 54-slot container along with the owner's UUID and name and
 * the game tick it was created. init must run after the block entity is placed so the owner and
 * timers are set; without it the owner stays null and anyone may open the grave. canOpen and tick
 * both work out the age in whole seconds from the created tick, compared against unlockSec for
 * access and against expireSec for dropping everything. Closing an empty menu, or the
 * once-a-second tick finding the container empty, removes the block. Contents and timers are saved
 * and loaded as NBT, each item keyed by its slot index.
 */
package com.example.servearmor.gear;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Могила — 54 слота, таймер unlockSec, через expireSec вываливает всё. */
public class GraveBE extends BlockEntity {
    /**
     * 54 is six rows of nine, which matches ChestMenu.sixRows in open.
     */
    public static final int SIZE = 54;
    /**
     * Forwarding setChanged marks the block entity dirty, so any edit made through the menu is
     * saved with the chunk.
     */
    private final SimpleContainer box = new SimpleContainer(SIZE) {
        @Override public void setChanged() { super.setChanged(); GraveBE.this.setChanged(); }
        @Override public boolean stillValid(Player p) {
            // 64 is the squared distance, so the menu stays valid within 8 blocks of the block
            // centre and only while the grave still exists.
            return level != null && !isRemoved() && p.distanceToSqr(worldPosition.getX() + 0.5,
                    worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64;
        }
        /** закрыли контейнер пустым → блок исчезает */
        @Override public void stopOpen(Player p) { super.stopOpen(p); afterClose(); }
    };

    /**
     * Null until init or a load supplies it, and canOpen treats null as open to everyone.
     */
    private UUID owner;
    private String ownerName = "";
    /**
     * Game tick at init; every age is worked out as (now - created) / 20.
     */
    private long created;
    /**
     * These defaults hold until init or loadAdditional replaces them.
     */
    private int unlockSec = 120;
    private int expireSec = 1800;

    public GraveBE(BlockPos pos, BlockState st) {
        super(GearReg.GRAVE_BE.get(), pos, st);
    }

    /**
     * setChanged makes sure the owner and timers set here are written on the next save.
     */
    public void init(ServerPlayer owner, long gameTime, int unlockSec, int expireSec) {
        this.owner = owner.getUUID();
        this.ownerName = owner.getGameProfile().getName();
        this.created = gameTime;
        this.unlockSec = unlockSec;
        this.expireSec = expireSec;
        setChanged();
    }

    /**
     * Returns whatever did not fit, which the caller must deal with.
     */
    public ItemStack add(ItemStack st) { return box.addItem(st); }

    /** владельцу и операторам — всегда; остальным — после окончания unlock-таймера. */
    public boolean canOpen(Player p) {
        // Owners and players with permission level 2 or higher skip the timer.
        if (owner == null || p.getUUID().equals(owner) || p.hasPermissions(2)) return true;
        return secondsLeft() <= 0;
    }

    /**
     * Example: created = 1000, now = 1600, so age = 30 s; with unlockSec = 120 this returns 90.
     * Integer division drops partial seconds.
     */
    public int secondsLeft() {
        // Returns 0 when not in a level, which reads as unlocked.
        if (level == null) return 0;
        long age = (level.getGameTime() - created) / 20;
        return (int) Math.max(0, unlockSec - age);
    }

    public String ownerName() { return ownerName; }

    /**
     * The menu works on the live container, so edits land directly in the grave, and closing it
     * reaches afterClose through stopOpen.
     */
    public void open(ServerPlayer sp) {
        sp.openMenu(new SimpleMenuProvider(
                (id, inv, pl) -> ChestMenu.sixRows(id, inv, box),
                Component.literal("Могила: " + ownerName)));
    }

    /**
     * Runs only on the server and removes the block only when empty; otherwise the grave waits for
     * tick to expire it.
     */
    void afterClose() {
        if (level != null && !level.isClientSide && box.isEmpty()) {
            level.removeBlock(worldPosition, false);
        }
    }

    public static void tick(Level level, BlockPos pos, BlockState state, GraveBE be) {
        // Called every tick, but does work only on ticks divisible by 20, once per second.
        if (level.isClientSide || level.getGameTime() % 20 != 0) return;
        /** пустая могила убирается при ближайшей секундной проверке */
        if (be.box.isEmpty()) { level.removeBlock(pos, false); return; }
        // Example: expireSec = 1800 is reached at 36000 ticks after created.
        long age = (level.getGameTime() - be.created) / 20;
        if (age >= be.expireSec) be.dump();
    }

    /**
     * Drops each non-empty stack at the block centre, leaving its slot empty, and then removes the
     * block; on the client nothing happens.
     */
    public void dump() {
        if (level == null || level.isClientSide) return;
        for (int i = 0; i < box.getContainerSize(); i++) {
            ItemStack st = box.removeItemNoUpdate(i);
            if (!st.isEmpty()) Containers.dropItemStack(level,
                    worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, st);
        }
        level.removeBlock(worldPosition, false);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        // Only non-empty slots are written, each with its index in "s"; indices 0 to 53 fit in a
        // byte.
        ListTag items = new ListTag();
        for (int i = 0; i < box.getContainerSize(); i++) {
            ItemStack st = box.getItem(i);
            if (!st.isEmpty()) {
                CompoundTag t = new CompoundTag();
                t.putByte("s", (byte) i);
                t.put("i", st.save(reg));
                items.add(t);
            }
        }
        tag.put("items", items);
        if (owner != null) tag.putUUID("owner", owner);
        tag.putString("name", ownerName);
        tag.putLong("t", created);
        tag.putInt("unlock", unlockSec);
        tag.putInt("expire", expireSec);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        // Cleared first so that slots missing from the tag do not keep earlier items.
        box.clearContent();
        // 10 is the NBT compound type id, so entries of any other type are skipped.
        ListTag items = tag.getList("items", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag t = items.getCompound(i);
            int s = t.getByte("s");
            // Indices outside 0 to SIZE-1 are ignored.
            if (s >= 0 && s < SIZE) box.setItem(s, ItemStack.parseOptional(reg, t.getCompound("i")));
        }
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        ownerName = tag.getString("name");
        created = tag.getLong("t");
        unlockSec = tag.getInt("unlock");
        // A missing "expire" falls back to 1800, the same value as the field default.
        expireSec = tag.contains("expire") ? tag.getInt("expire") : 1800;
    }
}
