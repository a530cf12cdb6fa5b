/* Stand-in for Minecraft 1.21.1's AbstractContainerMenu (stubs/): slots over containers, the carried (cursor) stack,
   clicks (pick up / place / swap / quick move / throw / collect). */
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected static void checkContainerSize(Container container, int min) {
        if (container.getContainerSize() < min)
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + min);
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) { return false; }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { this.carried = stack; }

    // ---- synchronisation ----
    // These send nothing: the host copies the server menu's changed slots to the client's (ClientLevel.sync), and
    // clicks reach each side's menu directly (MultiPlayerGameMode).

    public void sendAllDataToRemote() {}

    public void broadcastChanges() {}

    // ---- clicks ----

    public void clicked(int slotId, int button, ClickType type, Player player) {
        Inventory inv = player.getInventory();
        // CLONE and QUICK_CRAFT clicks do nothing here, while Minecraft copies a stack in creative
        // mode and spreads the cursor stack over dragged slots.
        if (type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) {
            if (button != 0 && button != 1) return;
            ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    if (action == ClickAction.PRIMARY) {
                        player.drop(carried, true);
                        carried = ItemStack.EMPTY;
                    } else {
                        player.drop(carried.split(1), true);
                    }
                }
                return;
            }
            if (slotId < 0 || slotId >= slots.size()) return;
            Slot slot = slots.get(slotId);
            if (type == ClickType.QUICK_MOVE) {
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
                return;
            }
            ItemStack inSlot = slot.getItem();
            ItemStack held = carried;
            if (held.getItem().overrideStackedOnOther(held, slot, action, player)
                    || inSlot.getItem().overrideOtherStackedOnMe(inSlot, held, slot, action, player, carriedAccess())) {
                return;
            }
            if (inSlot.isEmpty()) {
                if (!held.isEmpty()) {
                    int n = action == ClickAction.PRIMARY ? held.getCount() : 1;
                    setCarried(slot.safeInsert(held, n));
                }
            } else if (slot.mayPickup(player)) {
                if (held.isEmpty()) {
                    int n = action == ClickAction.PRIMARY ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                    slot.tryRemove(n, Integer.MAX_VALUE, player).ifPresent(t -> {
                        setCarried(t);
                        slot.onTake(player, t);
                    });
                } else if (slot.mayPlace(held)) {
                    if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                        int n = action == ClickAction.PRIMARY ? held.getCount() : 1;
                        setCarried(slot.safeInsert(held, n));
                    } else if (held.getCount() <= slot.getMaxStackSize(held)) {
                        setCarried(inSlot);
                        slot.setByPlayer(held);
                    }
                } else if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                    slot.tryRemove(inSlot.getCount(), held.getMaxStackSize() - held.getCount(), player).ifPresent(t -> {
                        held.grow(t.getCount());
                        slot.onTake(player, t);
                    });
                }
            }
            slot.setChanged();
        } else if (type == ClickType.SWAP && slotId >= 0 && slotId < slots.size()) {
            if ((button < 0 || button >= 9) && button != 40) return;
            Slot slot = slots.get(slotId);
            ItemStack fromInv = inv.getItem(button);
            ItemStack inSlot = slot.getItem();
            if (fromInv.isEmpty() && inSlot.isEmpty()) return;
            if (fromInv.isEmpty()) {
                if (slot.mayPickup(player)) {
                    inv.setItem(button, inSlot);
                    slot.setByPlayer(ItemStack.EMPTY);
                    slot.onTake(player, inSlot);
                }
            } else if (inSlot.isEmpty()) {
                if (slot.mayPlace(fromInv)) {
                    int max = slot.getMaxStackSize(fromInv);
                    if (fromInv.getCount() > max) slot.setByPlayer(fromInv.split(max));
                    else { inv.setItem(button, ItemStack.EMPTY); slot.setByPlayer(fromInv); }
                }
            } else if (slot.mayPickup(player) && slot.mayPlace(fromInv) && fromInv.getCount() <= slot.getMaxStackSize(fromInv)) {
                // Only a whole inventory stack that fits the slot is swapped here; Minecraft also
                // takes a larger one by placing what fits and moving the slot's old stack into the
                // inventory or dropping it.
                inv.setItem(button, inSlot);
                slot.setByPlayer(fromInv);
                slot.onTake(player, inSlot);
            }
        } else if (type == ClickType.THROW && carried.isEmpty() && slotId >= 0 && slotId < slots.size()) {
            Slot slot = slots.get(slotId);
            int n = button == 0 ? 1 : slot.getItem().getCount();
            ItemStack t = slot.safeTake(n, Integer.MAX_VALUE, player);
            if (!t.isEmpty()) player.drop(t, true);
        } else if (type == ClickType.PICKUP_ALL && slotId >= 0 && slotId < slots.size() && !carried.isEmpty()) {
            Slot clickedSlot = slots.get(slotId);
            if (clickedSlot.hasItem() && clickedSlot.mayPickup(player)) return;
            // Slots are always scanned from the start here; Minecraft scans from the end when
            // button is 1.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i++) {
                    Slot s = slots.get(i);
                    ItemStack st = s.getItem();
                    if (!s.hasItem() || !ItemStack.isSameItemSameComponents(st, carried) || !s.mayPickup(player)) continue;
                    if (pass == 0 && st.getCount() == st.getMaxStackSize()) continue;
                    ItemStack t = s.safeTake(st.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                    carried.grow(t.getCount());
                }
            }
        }
    }

    private SlotAccess carriedAccess() {
        return new SlotAccess() {
            @Override public ItemStack get() { return getCarried(); }
            @Override public boolean set(ItemStack stack) { setCarried(stack); return true; }
        };
    }

    /** The menu closed: the cursor stack goes back to the player (or drops). */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            if (player.isAlive()) player.getInventory().placeItemBackInInventory(carried);
            else player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * Moves the stack into the slots [start, end) (backwards if reverse): first onto matching stacks, then into
     * empty slots that accept it; true if anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack cur = slot.getItem();
                if (cur.isEmpty() || !ItemStack.isSameItemSameComponents(stack, cur)) continue;
                int max = slot.getMaxStackSize(cur);
                int total = cur.getCount() + stack.getCount();
                if (total <= max) {
                    stack.setCount(0);
                    cur.setCount(total);
                    slot.setChanged();
                    moved = true;
                } else if (cur.getCount() < max) {
                    stack.shrink(max - cur.getCount());
                    cur.setCount(max);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (slot.hasItem() || !slot.mayPlace(stack)) continue;
            int max = slot.getMaxStackSize(stack);
            slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
            slot.setChanged();
            moved = true;
            break;
        }
        return moved;
    }
}
