/*
 * Lays out a vehicle inventory as consecutive runs of typed slots: weapons, modules, then storage.
 * getSlots lists the slots of one type and getInventorySize gives the container size.
 */
package com.example.serveflight.entity.inventory;

import com.example.serveflight.entity.inventory.slots.SlotDescription;

import java.util.ArrayList;
import java.util.List;

public class VehicleInventoryDescription {
    public static final String WEAPON = "weapon";
    public static final String MODULE = "module";
    public static final String STORAGE = "storage";

    private final List<SlotDescription> slots = new ArrayList<>();

    public VehicleInventoryDescription(int weapons, int modules, int storage) {
        add(WEAPON, weapons);
        add(MODULE, modules);
        add(STORAGE, storage);
    }

    private void add(String type, int count) {
        for (int i = 0; i < count; i++) {
            slots.add(new SlotDescription(type, slots.size()));
        }
    }

    public List<SlotDescription> getSlots(String type) {
        List<SlotDescription> out = new ArrayList<>();
        for (SlotDescription s : slots) {
            if (s.type().equals(type)) out.add(s);
        }
        return out;
    }

    public int getInventorySize() {
        return slots.size();
    }
}
