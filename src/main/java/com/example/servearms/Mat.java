/*
 * Decides whether an inventory stack counts as a given material for a bench cost or for ammo. A
 * stack matches its own item; the aluminium ingot also accepts any ingot in the common
 * c:ingots/aluminum item tag, so ingots from other mods pay for recipes. Empty stacks never match.
 */
package com.example.servearms;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Сопоставление материалов: свой предмет или алюминиевый слиток из общего тега. */
public final class Mat {
    private static final TagKey<Item> ALUMINUM_INGOTS =
            TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "ingots/aluminum"));

    private Mat() {
    }

    public static boolean is(ItemStack stack, Item item) {
        if (stack.isEmpty()) return false;
        if (stack.is(item)) return true;
        return item == Reg.ALU_INGOT.get() && stack.is(ALUMINUM_INGOTS);
    }
}
