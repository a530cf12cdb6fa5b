/* Stand-in for TaCZ's AmmoItemBuilder (stubs/): an ammo stack for an ammo id. */
package com.tacz.guns.api.item.builder;

import com.tacz.guns.GunMod;
import com.tacz.guns.item.TaczData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class AmmoItemBuilder {
    private ResourceLocation id;
    private int count = 1;

    private AmmoItemBuilder() {
    }

    public static AmmoItemBuilder create() {
        return new AmmoItemBuilder();
    }

    public AmmoItemBuilder setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    public AmmoItemBuilder setCount(int count) {
        this.count = Math.max(1, count);
        return this;
    }

    public ItemStack build() {
        ItemStack stack = new ItemStack(GunMod.AMMO.get(), count);
        TaczData.putId(stack, "AmmoId", id);
        return stack;
    }
}
