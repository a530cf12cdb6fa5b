/* Stand-in for Minecraft 1.21.1's Ingredient (stubs/): a set of items a stack is tested against. */
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    private final List<Item> items;

    private Ingredient(List<Item> items) { this.items = items; }

    public static Ingredient of(ItemLike... items) {
        Item[] a = new Item[items.length];
        for (int i = 0; i < items.length; i++) a[i] = items[i].asItem();
        return new Ingredient(List.of(a));
    }

    @Override
    public boolean test(ItemStack stack) {
        // An ingredient of no items matches nothing here; Minecraft's matches an empty stack.
        return stack != null && !stack.isEmpty() && items.contains(stack.getItem());
    }
}
