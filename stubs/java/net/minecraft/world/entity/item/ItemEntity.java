/* Stand-in for Minecraft 1.21.1's ItemEntity (stubs/): a dropped stack with a pickup delay, picked up by
   a player touching it. */
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }

    @Override
    public void tick() {
        super.tick();
        // Counts down with no age or despawn timer and no never-pickup value, unlike Minecraft,
        // where a delay of 32767 stops the countdown and items despawn.
        if (pickupDelay > 0) pickupDelay--;
        if (item.isEmpty()) discard();
    }

    /** NeoForge's pickup: ItemEntityPickupEvent.Pre may forbid it (FALSE) or allow it despite the delay (TRUE). */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (level().isClientSide || item.isEmpty()) return;
        var can = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Pre(player, this)).canPickup();
        if (can == net.neoforged.neoforge.common.util.TriState.FALSE) return;
        if (pickupDelay > 0 && can != net.neoforged.neoforge.common.util.TriState.TRUE) return;
        // No owner check and no ItemEntityPickupEvent.Post here, unlike NeoForge's ItemEntity.
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        pickupDelay = tag.getShort("PickupDelay");
        if (tag.contains("Item")) item = ItemStack.parseOptional(registryAccess(), tag.getCompound("Item"));
    }
}
