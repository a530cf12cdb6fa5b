/*
 * Changes one attachment slot of the gun in the player's main hand, on the server. It first checks
 * the slot and the part, then removes the new part from the inventory. Only after that does it
 * hand back the old part and store the new part data. The gun's effective stats are then
 * recomputed, and rounds that no longer fit the magazine are returned as ammo items.
 */
package com.example.servearms;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Swaps a part on the held gun: the removed part goes back to the inventory,
 * the new one is taken from the inventory (creative mode needs none).
 * Ammo above the new magazine size goes to the inventory, or is dropped if it does not fit.
 */
final class Refit {
    private Refit() {}

    static void apply(ServerPlayer sp, int slot, String partId) {
        ItemStack gs = sp.getMainHandItem();
        // Any non-gun item or out-of-range slot index makes the call do nothing, without a
        // message.
        if (!(gs.getItem() instanceof GunItem gi) || slot < 0 || slot >= GunData.SLOTS.length) return;
        String kind = GunData.SLOTS[slot];
        if (!gi.gun.arch().slots().contains(kind)) return;
        GunData d = GunItem.data(gs);
        String cur = d.get(kind);
        // An empty partId means removing the current part. If the slot is already empty, nothing
        // happens.
        if (partId.isEmpty()) {
            if (cur.isEmpty()) return;
            give(sp, cur);
            d = d.with(kind, "");
        } else {
            var h = Reg.PARTS.get(partId);
            if (h == null || partId.equals(cur)) return;
            if (!AttachMenu.fits(gi.gun, kind, new ItemStack(h.get()))) {
                sp.displayClientMessage(Component.literal("§cНе подходит к этому оружию."), true);
                return;
            }
            boolean have = sp.getAbilities().instabuild;
            if (!have) {
                Inventory inv = sp.getInventory();
                // The loop stops at the first stack of the part and takes just one item from it.
                for (int i = 0; i < inv.getContainerSize() && !have; i++) {
                    ItemStack s = inv.getItem(i);
                    if (s.is(h.get())) { s.shrink(1); have = true; }
                }
            }
            // The old part is still attached at this point, so a failed lookup leaves the gun
            // unchanged.
            if (!have) { sp.displayClientMessage(Component.literal("§cОбвеса нет в инвентаре."), true); return; }
            if (!cur.isEmpty()) give(sp, cur);
            d = d.with(kind, partId);
        }
        Stats.Eff e = Stats.of(gi.gun, d);
        // The magazine size comes from stats computed with the new parts, so a smaller magazine
        // part can lower the allowed ammo count.
        if (d.ammo() > e.mag()) {
            int extra = d.ammo() - e.mag();
            d = d.withAmmo(e.mag());
            ItemStack back = new ItemStack(Reg.ammoItem(gi.gun.arch().ammo()), extra);
            if (!sp.getInventory().add(back)) sp.drop(back, false);
        }
        // The updated data is written back to the held stack, and the menu is synced to the
        // client.
        gs.set(Reg.GUN.get(), d);
        sp.inventoryMenu.broadcastChanges();
    }

    private static void give(ServerPlayer sp, String id) {
        var h = Reg.PARTS.get(id);
        // Creative players get nothing back, just as apply takes nothing from them. Unknown part
        // ids are skipped.
        if (h == null || sp.getAbilities().instabuild) return;
        ItemStack it = new ItemStack(h.get());
        if (!sp.getInventory().add(it)) sp.drop(it, false);
    }
}
