/*
 * Keeps a persistent map from owner key to recorded silo sites, each a dimension name plus a
 * position. The map is stored in the overworld's data storage under one name, so every dimension
 * shares it. Callers fetch it with get and change it through list, put and removeAt. save flattens
 * the map into one tag list, and load regroups that list by key.
 */
package com.example.servecruise;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class SiloData extends SavedData {

    private static final String NAME = "servemil_silos";

    public record Site(String dim, BlockPos pos) {}

    /**
     * Insertion-ordered, so save writes keys in the order they were first seen.
     */
    private final Map<String, List<Site>> sites = new LinkedHashMap<>();

    public static SavedData.Factory<SiloData> factory() {
        return new SavedData.Factory<>(SiloData::new, (t, l) -> load(t), null);
    }

    public static SiloData get(MinecraftServer s) {
        return s.overworld().getDataStorage().computeIfAbsent(factory(), NAME);
    }

    public List<Site> list(String key) {
        // Creates and stores an empty list for an unknown key and returns the live list, so
        // callers' edits change the saved data.
        return sites.computeIfAbsent(key, k -> new ArrayList<>());
    }

    public void put(String key, String dim, BlockPos pos) {
        List<Site> l = list(key);
        l.removeIf(s -> s.pos().equals(pos));
        l.add(new Site(dim, pos.immutable()));
        setDirty();
    }

    public void removeAt(BlockPos pos) {
        boolean ch = false;
        // Removes the position from every key's list; ch tracks whether anything changed, so a
        // call that changes nothing doesn't mark the data dirty.
        for (List<Site> l : sites.values()) ch |= l.removeIf(s -> s.pos().equals(pos));
        if (ch) setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider r) {
        ListTag out = new ListTag();
        for (Map.Entry<String, List<Site>> e : sites.entrySet())
            for (Site s : e.getValue()) {
                CompoundTag c = new CompoundTag();
                c.putString("K", e.getKey());
                c.putString("Dim", s.dim());
                c.putLong("P", s.pos().asLong());
                out.add(c);
            }
        t.put("Sites", out);
        return t;
    }

    static SiloData load(CompoundTag t) {
        SiloData d = new SiloData();
        // Only a list of compounds is read.
        for (Tag x : t.getList("Sites", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) x;
            d.list(c.getString("K")).add(new Site(c.getString("Dim"), BlockPos.of(c.getLong("P"))));
        }
        return d;
    }
}
