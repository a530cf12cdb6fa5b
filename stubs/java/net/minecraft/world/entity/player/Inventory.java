/* Stand-in for Minecraft 1.21.1's Inventory (stubs/): a player's 36 main slots, 4 armor slots and offhand, with the selected hotbar slot. */
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    private static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    /** Puts the whole stack in (merging first, then free slots); true if all of it went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // First onto matching stacks (the selected slot, then the offhand, then the main slots in order),
        // then into free main slots in order.
        mergeInto(items, selected, stack);
        mergeInto(offhand, 0, stack);
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) mergeInto(items, i, stack);
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) items.set(i, stack.split(Math.min(stack.getCount(), getMaxStackSize(stack))));
        }
        setChanged();
        // True only when the whole stack went in, unlike Minecraft, where add returns true when
        // any of it was taken.
        return stack.isEmpty();
    }

    private void mergeInto(NonNullList<ItemStack> list, int i, ItemStack stack) {
        if (stack.isEmpty() || i < 0 || i >= list.size()) return;
        ItemStack cur = list.get(i);
        if (cur.isEmpty() || !ItemStack.isSameItemSameComponents(cur, stack)) return;
        int n = Math.min(stack.getCount(), getMaxStackSize(cur) - cur.getCount());
        if (n > 0) { cur.grow(n); stack.shrink(n); }
    }

    /** Adds the stack, dropping what does not fit at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (stack.isEmpty()) return;
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    /**
     * Removes up to max matching items (all when max is negative; with max 0 only counts) from this inventory,
     * then the given crafting container, then the carried stack; returns how many matched.
     */
    public int clearOrCountMatchingItems(Predicate<ItemStack> match, int max, Container craftSlots) {
        boolean count = max == 0;
        int total = clearOrCount(this, match, max, count);
        if (craftSlots != null) total += clearOrCount(craftSlots, match, max - total, count);
        if (player.containerMenu != null) {
            ItemStack carried = player.containerMenu.getCarried();
            total += clearOrCount(carried, match, max - total, count);
            if (carried.isEmpty()) player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        return total;
    }

    private static int clearOrCount(Container c, Predicate<ItemStack> match, int max, boolean count) {
        int total = 0;
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            int n = clearOrCount(s, match, max - total, count);
            if (n > 0 && !count) {
                c.setChanged();
                if (s.isEmpty()) c.setItem(i, ItemStack.EMPTY);
            }
            total += n;
        }
        return total;
    }

    private static int clearOrCount(ItemStack s, Predicate<ItemStack> match, int max, boolean count) {
        if (s.isEmpty() || !match.test(s)) return 0;
        int n = count || max < 0 ? s.getCount() : Math.min(max, s.getCount());
        if (!count) s.shrink(n);
        return n;
    }

    private NonNullList<ItemStack> listFor(int slot) {
        if (slot < items.size()) return items;
        if (slot < items.size() + armor.size()) return armor;
        return offhand;
    }

    private int localIndex(int slot) {
        if (slot < items.size()) return slot;
        if (slot < items.size() + armor.size()) return slot - items.size();
        return slot - items.size() - armor.size();
    }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> l : compartments) for (ItemStack s : l) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        return listFor(slot).get(localIndex(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(amount);
        if (s.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        listFor(slot).set(localIndex(slot), ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) return;
        listFor(slot).set(localIndex(slot), stack);
    }

    /**
     * Does nothing here, whereas Minecraft's Inventory counts each change in a change counter.
     */
    @Override public void setChanged() {}

    @Override
    public boolean stillValid(Player p) { return !player.isRemoved() && p.distanceToSqr(player) <= 64.0; }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> l : compartments) l.clear();
    }
}
