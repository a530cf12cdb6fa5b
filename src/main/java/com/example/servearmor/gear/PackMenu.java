/*
 * Chest-style menu over the backpack stack a player is wearing. The constructor copies the stack's
 * CONTAINER component into a SimpleContainer sized to whole rows. A listener then writes every
 * change back to the stack, but only while it is still that player's backpack. Slots past the
 * capacity are locked, and a med bag accepts only MedItem stacks. The player inventory slots come
 * after the pack slots, shifted down by the number of rows.
 */
package com.example.servearmor.gear;

import com.example.servearmor.combat.MedItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/**
 * Контейнер 9×rows для надетого рюкзака: содержимое хранится в компоненте CONTAINER
 * предмета, слоты сверх вместимости заблокированы.
 */
public final class PackMenu extends AbstractContainerMenu {
    private final ServerPlayer sp;
    private final ItemStack pack;
    private final SimpleContainer box;
    private final int rows;

    /**
     * Any row count outside 1 to 5 maps to 9x6; rowsFor keeps values within 1 to 6.
     */
    private static MenuType<?> type(int rows) {
        return switch (rows) {
            case 1 -> MenuType.GENERIC_9x1;
            case 2 -> MenuType.GENERIC_9x2;
            case 3 -> MenuType.GENERIC_9x3;
            case 4 -> MenuType.GENERIC_9x4;
            case 5 -> MenuType.GENERIC_9x5;
            default -> MenuType.GENERIC_9x6;
        };
    }

    /**
     * Ceiling division clamped to 1 to 6: a capacity of 10 gives 18/9 = 2 rows, 0 gives 1, and 60
     * gives 6.
     */
    public static int rowsFor(int capacity) {
        return Math.max(1, Math.min(6, (capacity + 8) / 9));
    }

    public PackMenu(int id, Inventory inv, ServerPlayer sp, ItemStack pack, int capacity) {
        super(type(rowsFor(capacity)), id);
        this.sp = sp;
        this.pack = pack;
        this.rows = rowsFor(capacity);
        this.box = new SimpleContainer(rows * 9);
        NonNullList<ItemStack> items = NonNullList.withSize(rows * 9, ItemStack.EMPTY);
        // Stored items fill the list by position, and positions with no stored item stay empty.
        pack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(items);
        // Only indices below capacity are loaded into the container.
        for (int i = 0; i < capacity && i < items.size(); i++) box.setItem(i, items.get(i));
        // The listener is added after the initial fill, so loading does not trigger writeBack.
        box.addListener(c -> writeBack());

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < 9; c++) {
                int idx = c + r * 9;
                // Slots at or beyond capacity still fill the grid so it matches the menu type's
                // layout, but they refuse both placing and taking items.
                if (idx < capacity) {
                    addSlot(new PackSlot(box, idx, 8 + c * 18, 18 + r * 18, pack.getItem() instanceof MedBagItem));
                } else {
                    addSlot(new Slot(box, idx, 8 + c * 18, 18 + r * 18) {
                        @Override public boolean mayPlace(ItemStack s) { return false; }
                        @Override public boolean mayPickup(Player pl) { return false; }
                    });
                }
            }
        }
        // Example: 6 rows gives a shift of 36, putting the main inventory at y = 139 and the
        // hotbar at y = 197.
        int shift = (rows - 4) * 18;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inv, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + shift));
        // Hotbar indices run from 0 to 8.
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 8 + c * 18, 161 + shift));
    }

    private void writeBack() {
        // A reference check: once the backpack slot holds a different stack, writes stop, so that
        // stack is not overwritten with this menu's contents.
        if (Gear.get(sp, GearSlot.BACKPACK) != pack) return;
        List<ItemStack> items = new ArrayList<>();
        // Copies keep the stored component from sharing stacks with the live container.
        for (int i = 0; i < box.getContainerSize(); i++) items.add(box.getItem(i).copy());
        pack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
        Gear.touch(sp);
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes when the player dies or the backpack slot no longer holds this same
        // stack.
        return player == sp && sp.isAlive() && Gear.get(sp, GearSlot.BACKPACK) == pack;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int idx) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = slots.get(idx);
        if (slot != null && slot.hasItem()) {
            ItemStack stack = slot.getItem();
            result = stack.copy();
            int boxEnd = rows * 9;
            if (idx < boxEnd) {
                // Returning EMPTY tells the caller that nothing moved.
                if (!moveItemStackTo(stack, boxEnd, this.slots.size(), true)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(stack, 0, boxEnd, false)) {
                return ItemStack.EMPTY;
            }
            // setChanged on the container fires the listener, so the moved amount is written back
            // to the backpack.
            if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
            else slot.setChanged();
        }
        return result;
    }

    /** Слот контейнера рюкзака. В сумке медика (medOnly) — только медикаменты. */
    static final class PackSlot extends Slot {
        private final boolean medOnly;
        PackSlot(Container c, int idx, int x, int y, boolean medOnly) {
            super(c, idx, x, y);
            this.medOnly = medOnly;
        }
        @Override
        public boolean mayPlace(ItemStack st) {
            // The medicine-only rule is checked first and applies only in a med bag.
            if (medOnly && !(st.getItem() instanceof MedItem)) return false;
            /** рюкзак в рюкзак не кладётся */
            if (st.getItem() instanceof GearItem g && g.slot == GearSlot.BACKPACK) return false;
            /** шалкеры — тоже хранилище, в рюкзак не кладутся */
            if (st.getItem() instanceof BlockItem bi
                    && bi.getBlock() instanceof ShulkerBoxBlock) return false;
            return true;
        }
    }
}
