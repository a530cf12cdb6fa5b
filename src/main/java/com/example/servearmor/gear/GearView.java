/*
 * Caches, per entity id, one stack per GearSlot as delivered by GearSync; unknown ids read as
 * empty, and clear drops every entry.
 */
package com.example.servearmor.gear;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.ItemStack;

/** Клиентский кэш экипировки сущностей, заполняется пакетом GearSync. */
public final class GearView {

    private GearView() {}

    private static final Map<Integer, ItemStack[]> byEntity = new ConcurrentHashMap<>();

    /**
     * Copies into a fresh array of GearSlot length, padding short lists with EMPTY, so the ordinal
     * index in get is always in range.
     */
    public static void apply(int entityId, List<ItemStack> items) {
        ItemStack[] arr = new ItemStack[GearSlot.values().length];
        for (int i = 0; i < arr.length; i++) arr[i] = i < items.size() ? items.get(i) : ItemStack.EMPTY;
        byEntity.put(entityId, arr);
    }

    public static ItemStack get(int entityId, GearSlot slot) {
        ItemStack[] arr = byEntity.get(entityId);
        return arr == null ? ItemStack.EMPTY : arr[slot.ordinal()];
    }

    public static void clear() {
        byEntity.clear();
    }
}
