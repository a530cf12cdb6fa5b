/* Stand-in for TaCZ's GunItemBuilder (stubs/): a gun stack for a gun id with its magazine count. */
package com.tacz.guns.api.item.builder;

import com.tacz.guns.GunMod;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.item.TaczData;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GunItemBuilder {
    private ResourceLocation id;
    private int count = 1;
    private int ammoCount;

    private GunItemBuilder() {
    }

    public static GunItemBuilder create() {
        return new GunItemBuilder();
    }

    public GunItemBuilder setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    public GunItemBuilder setCount(int count) {
        this.count = Math.max(1, count);
        return this;
    }

    public GunItemBuilder setAmmoCount(int ammoCount) {
        this.ammoCount = Math.max(0, ammoCount);
        return this;
    }

    /** Empty when the id names no gun in the index. */
    public ItemStack build(HolderLookup.Provider registries) {
        if (id == null || TimelessAPI.getCommonGunIndex(id).isEmpty()) {
            return ItemStack.EMPTY;
        }
        return forceBuild(registries);
    }

    /** Builds the stack without checking the index. */
    public ItemStack forceBuild(HolderLookup.Provider registries) {
        ItemStack stack = new ItemStack(GunMod.GUN.get(), count);
        TaczData.putId(stack, "GunId", id);
        TaczData.putInt(stack, "GunCurrentAmmoCount", ammoCount);
        return stack;
    }
}
