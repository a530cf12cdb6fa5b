/*
 * Builds a container menu that pairs six single-item attachment slots with the player's 36
 * inventory slots. The hotbar slot holding the gun can be neither taken from nor placed into. The
 * constructor fills the six slots from the gun's stored data while a loading flag holds back
 * write-back. After that, every change to the attachment container runs onChanged, which on the
 * server rebuilds the gun data from the slot contents, trims loaded ammo to the new magazine size,
 * hands back the excess as ammo items and stores the result on the held stack.
 */
package com.example.servearms;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Attachment workspace. Six attachment slots plus the player's inventory and hotbar (the gun's hotbar
 *  slot is locked). The server-side menu applies the result (attachments + magazine) back to the held
 *  stack on change. Slot positions are fixed at construction from the gun id. */
public class AttachMenu extends AbstractContainerMenu {
    /**
     * Canvas size the screen uses as its image size; the inventory and hotbar origins below are in
     * the same canvas pixels, 18 pixels per slot.
     */
    static final int W = 360, H = 244;
    static final int INV_X = 149, INV_Y = 156, HOT_Y = 214;

    final AttachLayout layout;
    /**
     * Hotbar index 0–8 of the gun, fixed for the menu's lifetime; the gun is always read through
     * inv.getItem(sel), so code sees the live stack.
     */
    final int sel;
    private final Inventory inv;
    private final SimpleContainer cont;
    /**
     * Stays true only during construction, so filling the slots from the stored data does not run
     * onChanged and write the same data straight back.
     */
    private boolean loading = true;

    public AttachMenu(int id, Inventory inv, int sel) {
        super(Reg.ATTACH_MENU.get(), id);
        this.inv = inv;
        this.sel = sel;
        // Every container mutation (slot set, player insert or removal, quick-move) ends in
        // setChanged, so overriding it routes all of them into onChanged.
        this.cont = new SimpleContainer(6) {
            @Override public void setChanged() { super.setChanged(); onChanged(); }
        };

        ItemStack gunStack = inv.getItem(sel);
        // A non-gun stack gives a null gun, so fits rejects every part in all six slots and the
        // layout gets an empty id.
        Roster.Gun gun = gunStack.getItem() instanceof GunItem gi ? gi.gun : null;
        this.layout = new AttachLayout(gun == null ? "" : gun.id());

        for (int i = 0; i < 6; i++) {
            final String kind = GunData.SLOTS[i];
            // Menu indices 0–5 are these attachment slots in GunData.SLOTS order; quickMoveStack
            // and the screen both treat index < 6 as an attachment slot.
            addSlot(new Slot(cont, i, layout.pos[i][0], layout.pos[i][1]) {
                @Override public boolean mayPlace(ItemStack st) { return fits(gun, kind, st); }
                @Override public int getMaxStackSize() { return 1; }
            });
        }
        // player inventory (rows 1-3) + hotbar (row 4, locked when it's the gun's slot)
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++)
            addSlot(new Slot(inv, 9 + r * 9 + c, INV_X + c * 18, INV_Y + r * 18));
        // Hotbar slots come last, at menu indices 33–41, mapping to inventory indices 0–8.
        for (int c = 0; c < 9; c++) {
            final int idx = c;
            addSlot(new Slot(inv, c, INV_X + c * 18, HOT_Y) {
                // Locking both pickup and placement on the gun's slot keeps the stack that
                // onChanged writes to in place while the menu is open.
                @Override public boolean mayPickup(Player p) { return idx != sel; }
                @Override public boolean mayPlace(ItemStack st) { return idx != sel; }
            });
        }

        if (gun != null) {
            // Each stored slot id is looked up in Reg.PARTS; an id with no registered part leaves
            // that slot empty.
            GunData d = GunItem.data(gunStack);
            for (int i = 0; i < 6; i++) {
                var h = Reg.PARTS.get(d.get(GunData.SLOTS[i]));
                if (h != null) cont.setItem(i, new ItemStack(h.get()));
            }
        }
        loading = false;
    }

    /**
     * A part fits only if its own slot kind equals kind, the gun's archetype offers that slot,
     * and, for optics, its tier is at most the archetype's maxOptic (tier 3 on a maxOptic 2 gun is
     * rejected). The screen calls this too for its highlights and preview.
     */
    static boolean fits(Roster.Gun gun, String kind, ItemStack st) {
        if (gun == null || !(st.getItem() instanceof PartItem p)) return false;
        if (!p.att.slot().equals(kind) || !gun.arch().slots().contains(kind)) return false;
        if (kind.equals("optic") && p.att.tier() > gun.arch().maxOptic()) return false;
        return true;
    }

    /** Recompute the gun from the current container and write it back to the held stack. Idempotent —
     *  re-running with no changes writes an identical GunData. */
    private void onChanged() {
        // Only the server instance writes, and never during construction.
        if (loading || inv.player.level().isClientSide) return;
        ItemStack gs = inv.getItem(sel);
        if (!(gs.getItem() instanceof GunItem gi)) return;
        GunData d = GunItem.data(gs);
        for (int i = 0; i < 6; i++) {
            ItemStack s = cont.getItem(i);
            // An empty slot writes "" for its kind, which clears that attachment.
            d = d.with(GunData.SLOTS[i], s.getItem() instanceof PartItem p ? p.att.id() : "");
        }
        Stats.Eff e = Stats.of(gi.gun, d);
        // Example: 30 loaded rounds and a new magazine of 20 set ammo to 20 and return 10 ammo
        // items, dropped at the player if the inventory cannot take them.
        if (d.ammo() > e.mag()) {
            int extra = d.ammo() - e.mag();
            d = d.withAmmo(e.mag());
            ItemStack back = new ItemStack(Reg.ammoItem(gi.gun.arch().ammo()), extra);
            if (!inv.add(back)) inv.player.drop(back, false);
        }
        gs.set(Reg.GUN.get(), d);
        broadcastChanges();
    }

    /**
     * Shift-click sends an attachment slot's item to the inventory slots, filling from the end,
     * and an inventory item to the first attachment slot that accepts it. moveItemStackTo respects
     * mayPlace, so the fits rules and the locked hotbar slot still hold. EMPTY is returned when
     * nothing moved, otherwise a copy of the original stack.
     */
    @Override public ItemStack quickMoveStack(Player p, int idx) {
        Slot s = slots.get(idx);
        if (s == null || !s.hasItem()) return ItemStack.EMPTY;
        ItemStack in = s.getItem(), copy = in.copy();
        if (idx < 6) { if (!moveItemStackTo(in, 6, slots.size(), true)) return ItemStack.EMPTY; }
        else { if (!moveItemStackTo(in, 0, 6, false)) return ItemStack.EMPTY; }
        // Both branches reach the source container's setChanged, so taking a part out of an
        // attachment slot also rewrites the gun.
        if (in.isEmpty()) s.setByPlayer(ItemStack.EMPTY); else s.setChanged();
        return copy;
    }

    /** Valid while the item in the locked hotbar slot is still a gun. */
    @Override public boolean stillValid(Player p) { return inv.getItem(sel).getItem() instanceof GunItem; }

    /** A number-key swap aimed at the gun's hotbar slot is ignored, so the locked slot stays put. */
    @Override public void clicked(int slotId, int button, ClickType type, Player p) {
        if (type == ClickType.SWAP && button == sel) return;
        super.clicked(slotId, button, type, p);
    }

    /** Opens the workspace for the gun in the selected hotbar slot. */
    static void open(ServerPlayer p) {
        // Requires the gun in the main hand; since sel is the selected hotbar index, the main hand
        // item and inv.getItem(sel) are the same stack.
        if (!(p.getMainHandItem().getItem() instanceof GunItem)) return;
        int sel = p.getInventory().selected;
        // The same sel is captured by the server menu and written to the opening buffer.
        p.openMenu(new SimpleMenuProvider((id, inv, pl) -> new AttachMenu(id, inv, sel),
                Component.literal("Обвесы")), buf -> buf.writeVarInt(sel));
    }
}
