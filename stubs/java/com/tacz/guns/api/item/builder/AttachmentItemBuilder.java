/* Stand-in for TaCZ's AttachmentItemBuilder (stubs/): an attachment stack for an attachment id. */
package com.tacz.guns.api.item.builder;

import com.tacz.guns.GunMod;
import com.tacz.guns.item.TaczData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class AttachmentItemBuilder {
    private ResourceLocation id;
    private int count = 1;

    private AttachmentItemBuilder() {
    }

    public static AttachmentItemBuilder create() {
        return new AttachmentItemBuilder();
    }

    public AttachmentItemBuilder setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    public AttachmentItemBuilder setCount(int count) {
        this.count = Math.max(1, count);
        return this;
    }

    public ItemStack build() {
        ItemStack stack = new ItemStack(GunMod.ATTACHMENT.get(), count);
        TaczData.putId(stack, "AttachmentId", id);
        return stack;
    }
}
