/* Stand-in for TaCZ's attachment item (stubs/): one item for every attachment, the id kept in custom data. */
package com.tacz.guns.item;

import net.minecraft.world.item.Item;

public class AttachmentItem extends Item {
    public AttachmentItem(Properties properties) {
        super(properties);
    }
}
