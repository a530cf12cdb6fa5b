/* Stand-in for TaCZ's ammo item (stubs/): one item for every ammo type, the id kept in custom data. */
package com.tacz.guns.item;

import net.minecraft.world.item.Item;

public class AmmoItem extends Item {
    public AmmoItem(Properties properties) {
        super(properties);
    }
}
