/*
 * Wraps a menu slot to draw it at another position. Slot coordinates are final, so the wrapper is
 * a new Slot over the same container and index; every rule (placement, pick-up, stack size,
 * taking and crafting hooks, the empty-slot icon) is delegated to the original, so result, armor
 * and offhand slots keep working. CharacterSlots puts the original back when the character screen closes.
 */
package com.example.servearmor.client;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

class PositionedSlot extends Slot {
	final Slot original;

	PositionedSlot(Slot original, int x, int y) {
		super(original.container, original.getContainerSlot(), x, y);
		this.original = original;
		this.index = original.index;
	}

	@Override
	public ItemStack getItem() {
		return original.getItem();
	}

	@Override
	public boolean hasItem() {
		return original.hasItem();
	}

	@Override
	public void set(ItemStack stack) {
		original.set(stack);
	}

	@Override
	public void setByPlayer(ItemStack stack) {
		original.setByPlayer(stack);
	}

	@Override
	public void setByPlayer(ItemStack stack, ItemStack previous) {
		original.setByPlayer(stack, previous);
	}

	@Override
	public void setChanged() {
		original.setChanged();
	}

	@Override
	public boolean mayPlace(ItemStack stack) {
		return original.mayPlace(stack);
	}

	@Override
	public boolean mayPickup(Player player) {
		return original.mayPickup(player);
	}

	@Override
	public int getMaxStackSize() {
		return original.getMaxStackSize();
	}

	@Override
	public int getMaxStackSize(ItemStack stack) {
		return original.getMaxStackSize(stack);
	}

	@Override
	public void onTake(Player player, ItemStack stack) {
		original.onTake(player, stack);
	}

	@Override
	public ItemStack remove(int amount) {
		return original.remove(amount);
	}

	@Override
	public void onQuickCraft(ItemStack stack, ItemStack other) {
		original.onQuickCraft(stack, other);
	}

	@Override
	public boolean isActive() {
		return original.isActive();
	}

	@Override
	public boolean allowModification(Player player) {
		return original.allowModification(player);
	}

	@Override
	public boolean isHighlightable() {
		return original.isHighlightable();
	}

	@Override
	public boolean isFake() {
		return original.isFake();
	}

	@Override
	public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
		return original.getNoItemIcon();
	}
}
