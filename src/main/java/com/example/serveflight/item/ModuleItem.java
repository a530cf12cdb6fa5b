/*
 * Plain item carrying a module id string, which it exposes and also uses to pick a translated
 * tooltip line, followed by a shared slot hint.
 */
package com.example.serveflight.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Item standing for a vehicle module, identified by its module id.
 */
public class ModuleItem extends Item {
	private final String id;

	public ModuleItem(Properties props, String id) {
		super(props);
		this.id = id;
	}

	/** Id of the module this item stands for. */
	public String moduleId() {
		return this.id;
	}

	/**
	 * The id is spliced into the translation key, so id x reads item.serveflight.module_x.desc; an
	 * id with no matching lang entry shows the raw key.
	 */
	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<net.minecraft.network.chat.Component> tooltip, TooltipFlag flag) {
		// Translated description of the module, followed by the slot hint.
		tooltip.add(net.minecraft.network.chat.Component.translatable("item.serveflight.module_" + this.id + ".desc").withStyle(ChatFormatting.GRAY));
		tooltip.add(net.minecraft.network.chat.Component.translatable("item.serveflight.module.slot").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
	}
}
