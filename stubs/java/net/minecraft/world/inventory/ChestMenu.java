/* Stand-in for Minecraft 1.21.1's ChestMenu (stubs/): 9 x rows container slots over the player's inventory. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        checkContainerSize(container, rows * 9);
        this.container = container;
        this.containerRows = rows;
        container.startOpen(inventory.player);
        int shift = (rows - 4) * 18;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + shift));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, 161 + shift));
    }

    /** A client-side chest menu over a blank container of the type's size. */
    static ChestMenu blank(MenuType<ChestMenu> type, int id, Inventory inv, int rows) {
        return new ChestMenu(type, id, inv, new SimpleContainer(rows * 9), rows);
    }

    public static ChestMenu threeRows(int id, Inventory inv, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x3, id, inv, container, 3);
    }

    public static ChestMenu sixRows(int id, Inventory inv, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x6, id, inv, container, 6);
    }

    public int getRowCount() { return containerRows; }

    @Override
    public boolean stillValid(Player player) { return container.stillValid(player); }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack out = stack.copy();
        int boxEnd = containerRows * 9;
        if (index < boxEnd) {
            if (!moveItemStackTo(stack, boxEnd, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, boxEnd, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return out;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
