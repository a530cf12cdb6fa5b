/* Stand-in for Minecraft 1.21.1's SimpleContainer (stubs/): a list of stacks with change listeners. */
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public void addListener(ContainerListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }

    @Override public int getContainerSize() { return size; }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= items.size() || items.get(slot).isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack out = items.get(slot).split(amount);
        // Puts EMPTY back into a slot the split has drained, whereas vanilla leaves the drained
        // zero-count stack object in the slot.
        if (items.get(slot).isEmpty()) items.set(slot, ItemStack.EMPTY);
        if (!out.isEmpty()) setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = items.get(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    /** Merges into matching stacks, then empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack left = stack.copy();
        for (int i = 0; i < size && !left.isEmpty(); i++) {
            ItemStack cur = items.get(i);
            if (!cur.isEmpty() && ItemStack.isSameItemSameComponents(cur, left)) {
                int n = Math.min(left.getCount(), getMaxStackSize(cur) - cur.getCount());
                if (n > 0) { cur.grow(n); left.shrink(n); setChanged(); }
            }
        }
        for (int i = 0; i < size && !left.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, left.split(Math.min(left.getCount(), getMaxStackSize(left))));
                setChanged();
            }
        }
        return left.isEmpty() ? ItemStack.EMPTY : left;
    }

    @Override
    public void setChanged() {
        // Notifies over a copy of the list, so a listener may add listeners during the call,
        // whereas vanilla iterates the live list.
        if (listeners != null) for (ContainerListener l : new ArrayList<>(listeners)) l.containerChanged(this);
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }
}
