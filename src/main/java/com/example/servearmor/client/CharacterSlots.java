/*
 * Replaces slots of an InventoryMenu with repositioned wrappers at CharacterLayout coordinates and
 * can put the originals back. install() always restores first, so calling it twice never wraps a
 * wrapper.
 */
package com.example.servearmor.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;

final class CharacterSlots {
	/**
	 * Holds the wrappers this instance put into the menu; restore() clears it.
	 */
	private final List<PositionedSlot> installed = new ArrayList<>();

	void install(InventoryMenu menu) {
		restore(menu);
		for (int id = 0; id < menu.slots.size(); id++) {
			int[] p = CharacterLayout.slot(id);
			if (p == null) continue;
			Slot original = menu.slots.get(id);
			PositionedSlot replacement = new PositionedSlot(original, p[0] - CharacterLayout.MENU_ORIGIN_X,
				p[1] - CharacterLayout.MENU_ORIGIN_Y);
			menu.slots.set(id, replacement);
			installed.add(replacement);
		}
	}

	void restore(InventoryMenu menu) {
		for (PositionedSlot replacement : installed) {
			// A slot is reverted only while the wrapper is still at that position, so a slot that
			// other code replaced in the meantime is left alone.
			if (replacement.index >= 0 && replacement.index < menu.slots.size() && menu.slots.get(replacement.index) == replacement) {
				menu.slots.set(replacement.index, replacement.original);
			}
		}
		installed.clear();
	}
}
