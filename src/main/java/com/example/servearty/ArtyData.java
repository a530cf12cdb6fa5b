/*
 * Keeps the server-wide record of placed howitzers, mapping each slot key to a dimension and
 * position, and persists it as saved data. get always uses the overworld's data storage, so one
 * map covers every dimension. Mutators call setDirty, so save writes the map and load rebuilds it.
 */
package com.example.servearty;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Учёт установленных гаубиц: ключ (страна или её слот "ключ#N") → измерение и позиция. */
public final class ArtyData extends SavedData {

    /** Измерение и позиция установки. */
    public record Site(String dim, BlockPos pos) {}

    private static final String NAME = "servemil_artillery";

    /** ключ -> установка (см. {@link ArtyBlock#key}). */
    private final Map<String, Site> sites = new LinkedHashMap<>();

    public static SavedData.Factory<ArtyData> factory() {
        return new SavedData.Factory<>(ArtyData::new, (tag, lookup) -> load(tag), null);
    }
    public static ArtyData get(MinecraftServer s) { return s.overworld().getDataStorage().computeIfAbsent(factory(), NAME); }

    /** Установка по ключу или null. */
    public Site site(String key) { return sites.get(key); }

    /** Записать установку по ключу. */
    public void put(String key, String dim, BlockPos pos) {
        // The position is stored immutable, so a mutable BlockPos passed in cannot change the
        // record later. An existing key is overwritten.
        sites.put(key, new Site(dim, pos.immutable()));
        setDirty();
    }

    /** Освободить ключ, только если запись указывает именно на этот блок. */
    public void release(String key, BlockPos pos) {
        Site s = sites.get(key);
        // The position check keeps an old block from releasing a newer gun recorded under the same
        // key.
        if (s != null && s.pos().equals(pos)) { sites.remove(key); setDirty(); }
    }

    /** Убрать все записи с этой позицией. */
    public void releaseAt(BlockPos pos) {
        if (sites.values().removeIf(s -> s.pos().equals(pos))) setDirty();
    }

    @Override public CompoundTag save(CompoundTag t, HolderLookup.Provider p) {
        ListTag lst = new ListTag();
        for (var e : sites.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putString("K", e.getKey());
            // The position is packed into one long with BlockPos.asLong and restored with
            // BlockPos.of in load.
            c.putString("Dim", e.getValue().dim()); c.putLong("P", e.getValue().pos().asLong());
            lst.add(c);
        }
        t.put("Sites", lst); return t;
    }
    static ArtyData load(CompoundTag t) {
        ArtyData d = new ArtyData();
        for (Tag raw : t.getList("Sites", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) raw;
            d.sites.put(c.getString("K"), new Site(c.getString("Dim"), BlockPos.of(c.getLong("P"))));
        }
        return d;
    }
}
