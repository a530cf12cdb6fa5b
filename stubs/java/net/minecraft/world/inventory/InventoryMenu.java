/* Stand-in for Minecraft 1.21.1's InventoryMenu (stubs/): the player's own menu — craft result 0, 2x2 grid 1-4,
   armor 5-8, main 9-35, hotbar 36-44, offhand 45. Crafting itself is not run. */
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private static final EquipmentSlot[] ARMOR_ORDER =
            {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private final SimpleContainer craftSlots = new SimpleContainer(4);
    private final SimpleContainer resultSlots = new SimpleContainer(1);

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        addSlot(new Slot(resultSlots, 0, 154, 28) {
            @Override public boolean mayPlace(ItemStack s) { return false; }
        });
        for (int r = 0; r < 2; r++)
            for (int c = 0; c < 2; c++)
                addSlot(new Slot(craftSlots, c + r * 2, 98 + c * 18, 18 + r * 18));
        for (int i = 0; i < 4; i++) {
            EquipmentSlot piece = ARMOR_ORDER[i];
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
                @Override public int getMaxStackSize() { return 1; }
                // Only an ArmorItem for this piece fits here; Minecraft also accepts other
                // wearables such as elytra and carved pumpkins, and refuses to let items cursed
                // with binding be taken out.
                @Override public boolean mayPlace(ItemStack s) { return armorSlotOf(s) == piece; }
            });
        }
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inventory, c + (r + 1) * 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, 142));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    private static EquipmentSlot armorSlotOf(ItemStack s) {
        return s.getItem() instanceof ArmorItem a ? a.getEquipmentSlot() : null;
    }

    public Container getCraftSlots() { return craftSlots; }

    @Override public boolean stillValid(Player player) { return true; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack out = stack.copy();
        boolean moved;
        EquipmentSlot piece = armorSlotOf(stack);
        int armorIndex = piece == null ? -1 : 8 - piece.getIndex();
        // Unlike Minecraft, the result slot does not fill from the hotbar end first, and shields
        // are not sent to an empty offhand slot.
        if (index >= 9 && armorIndex >= 5 && !slots.get(armorIndex).hasItem()) moved = moveItemStackTo(stack, armorIndex, armorIndex + 1, false);
        else if (index < 9) moved = moveItemStackTo(stack, 9, 45, false);
        else if (index < 36) moved = moveItemStackTo(stack, 36, 45, false);
        else if (index < 45) moved = moveItemStackTo(stack, 9, 36, false);
        else moved = moveItemStackTo(stack, 9, 45, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return out;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack s = craftSlots.removeItemNoUpdate(i);
            if (!s.isEmpty()) player.getInventory().placeItemBackInInventory(s);
        }
    }
}
