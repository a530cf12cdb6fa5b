/*
 * The handheld radio servearms:radio. It has no use action of its own: the radio rules look for
 * it in the hotbar, the offhand and the radio slot, so the item only has to exist and stack to 1.
 */
package com.example.serveradio;

import net.minecraft.world.item.Item;

/** Рация. */
public class RadioItem extends Item {
    public RadioItem() {
        super(new Item.Properties().stacksTo(1));
    }
}
