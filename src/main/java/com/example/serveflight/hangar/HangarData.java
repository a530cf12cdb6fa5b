/*
 * Persists the hangar state for the whole server as SavedData in the overworld's data storage:
 * each owner's planes with their state and position, each owner's trusted players, and one shared
 * list of bases. get() returns the stored instance, which load() rebuilds from NBT and save()
 * writes back. Callers change the public collections directly. save() skips owners with no planes
 * and owners with empty trust sets, so entries that are only created and never filled do not
 * persist.
 */
package com.example.serveflight.hangar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Сохранённые данные ангара: самолёты владельцев (с состоянием и позицией),
 * доверенные игроки и базы.
 */
public final class HangarData extends SavedData {
    private static final String NAME = "serveflight_hangar";

    /**
     * The state is stored by constant name, so a renamed or removed constant makes older records
     * load as STORED.
     */
    public enum State { STORED, OUT, WRECK }

    /** Один самолёт владельца. */
    public static final class Plane {
        /**
         * A fresh random id is drawn for every new Plane; load() replaces it whenever the record
         * has a "sid".
         */
        public UUID sid = UUID.randomUUID();   // стабильный id записи
        public String type = "";               // id типа (serveflight:biplane ...)
        public State state = State.STORED;
        /**
         * Null when no NBT is stored; save() writes a copy of it.
         */
        public CompoundTag data;               // сохранённый NBT самолёта
        /**
         * May be null; it is saved only when set.
         */
        public UUID entity;                    // UUID живой entity
        public String dim = "minecraft:overworld";
        public double x, y, z;
        public String name = "";
    }

    /** Точка базы. */
    public static final class Base {
        public String name = "";
        public String dim = "minecraft:overworld";
        public double x, y, z;
        public float yaw;
        /** Радиус базы. */
        public int radius = 64;
        /** Страна базы. */
        public String country = "";
    }

    /**
     * Keyed by owner UUID. Insertion order is kept, so save() writes owners in the order they were
     * first added.
     */
    public final Map<UUID, List<Plane>> planes = new LinkedHashMap<>();
    /** Доверенные игроки владельца. */
    public final Map<UUID, Set<UUID>> trust = new HashMap<>();
    /**
     * Bases are not tied to an owner; every base shares this one list.
     */
    public final List<Base> bases = new ArrayList<>();

    /** true, если who числится в доверенных у owner. */
    public boolean isTrusted(UUID owner, UUID who) {
        // An owner with no trust set yields false.
        Set<UUID> s = trust.get(owner); return s != null && s.contains(who);
    }

    public static SavedData.Factory<HangarData> factory() {
        // A new empty HangarData is built when nothing is stored yet. The lookup argument is
        // ignored by load.
        return new SavedData.Factory<>(HangarData::new, (tag, lookup) -> load(tag), null);
    }

    public static HangarData get(MinecraftServer server) {
        // Always uses the overworld's storage, so every dimension sees the same instance.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), NAME);
    }

    public List<Plane> of(UUID owner) {
        // Creates and stores an empty list for an unknown owner. save() drops that entry again
        // while it stays empty.
        return planes.computeIfAbsent(owner, k -> new ArrayList<>());
    }

    /** Найти самолёт по sid среди всех владельцев. */
    public Plane bySid(UUID sid) {
        // Linear scan over every owner's list that returns the first plane with that sid, or null
        // if none matches.
        for (List<Plane> l : planes.values())
            for (Plane p : l) if (p.sid.equals(sid)) return p;
        return null;
    }

    private static HangarData load(CompoundTag root) {
        HangarData d = new HangarData();
        ListTag owners = root.getList("owners", Tag.TAG_COMPOUND);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag o = owners.getCompound(i);
            // Owner entries without an "id" are dropped along with their planes.
            if (!o.hasUUID("id")) continue;
            List<Plane> list = new ArrayList<>();
            ListTag pl = o.getList("planes", Tag.TAG_COMPOUND);
            for (int j = 0; j < pl.size(); j++) {
                CompoundTag t = pl.getCompound(j);
                Plane p = new Plane();
                if (t.hasUUID("sid")) p.sid = t.getUUID("sid");   // legacy: останется дефолтный рандом
                p.type = t.getString("type");
                // A missing state reads as "", and valueOf throws on it, so both a missing and an
                // unknown state become STORED.
                try { p.state = State.valueOf(t.getString("state")); } catch (IllegalArgumentException ex) { p.state = State.STORED; }
                if (t.contains("data", Tag.TAG_COMPOUND)) p.data = t.getCompound("data");
                if (t.hasUUID("entity")) p.entity = t.getUUID("entity");
                // A missing "dim" reads as "", which replaces the overworld default.
                p.dim = t.getString("dim");
                p.x = t.getDouble("x"); p.y = t.getDouble("y"); p.z = t.getDouble("z");
                p.name = t.getString("name");
                // Records with an empty type are discarded rather than kept as blank planes.
                if (!p.type.isEmpty()) list.add(p);
            }
            // If the same owner id appears twice, the later list replaces the earlier one.
            d.planes.put(o.getUUID("id"), list);
        }
        ListTag tr = root.getList("trust", Tag.TAG_COMPOUND);
        for (int i = 0; i < tr.size(); i++) {
            CompoundTag o = tr.getCompound(i);
            if (!o.hasUUID("id")) continue;
            Set<UUID> s = new HashSet<>();
            ListTag l = o.getList("who", Tag.TAG_COMPOUND);
            // Entries without a "u" UUID are skipped, and the set removes duplicates.
            for (int j = 0; j < l.size(); j++) if (l.getCompound(j).hasUUID("u")) s.add(l.getCompound(j).getUUID("u"));
            d.trust.put(o.getUUID("id"), s);
        }
        ListTag bs = root.getList("bases", Tag.TAG_COMPOUND);
        for (int i = 0; i < bs.size(); i++) {
            CompoundTag t = bs.getCompound(i);
            Base b = new Base();
            b.name = t.getString("name"); b.dim = t.getString("dim");
            b.x = t.getDouble("x"); b.y = t.getDouble("y"); b.z = t.getDouble("z");
            b.yaw = t.getFloat("yaw");
            // A missing radius reads as 0 and becomes 4, not the field default of 64.
            b.radius = Math.max(4, t.getInt("radius"));   // не меньше 4
            b.country = t.getString("country");           // legacy: отсутствует → ""
            d.bases.add(b);
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider lookup) {
        ListTag owners = new ListTag();
        for (Map.Entry<UUID, List<Plane>> e : planes.entrySet()) {
            // Skips owners whose list is empty, such as those created only by of().
            if (e.getValue().isEmpty()) continue;
            CompoundTag o = new CompoundTag();
            o.putUUID("id", e.getKey());
            ListTag pl = new ListTag();
            for (Plane p : e.getValue()) {
                CompoundTag t = new CompoundTag();
                t.putUUID("sid", p.sid);
                t.putString("type", p.type);
                t.putString("state", p.state.name());
                // Writes a copy, so later changes to p.data do not alter the saved tag.
                if (p.data != null) t.put("data", p.data.copy());
                if (p.entity != null) t.putUUID("entity", p.entity);
                t.putString("dim", p.dim);
                t.putDouble("x", p.x); t.putDouble("y", p.y); t.putDouble("z", p.z);
                t.putString("name", p.name);
                pl.add(t);
            }
            o.put("planes", pl);
            owners.add(o);
        }
        root.put("owners", owners);
        ListTag tr = new ListTag();
        for (Map.Entry<UUID, Set<UUID>> e : trust.entrySet()) {
            // Owners with an empty trust set are not written.
            if (e.getValue().isEmpty()) continue;
            CompoundTag o = new CompoundTag();
            o.putUUID("id", e.getKey());
            ListTag l = new ListTag();
            for (UUID u : e.getValue()) { CompoundTag c = new CompoundTag(); c.putUUID("u", u); l.add(c); }
            o.put("who", l);
            tr.add(o);
        }
        root.put("trust", tr);
        ListTag bs = new ListTag();
        for (Base b : bases) {
            CompoundTag t = new CompoundTag();
            t.putString("name", b.name); t.putString("dim", b.dim);
            t.putDouble("x", b.x); t.putDouble("y", b.y); t.putDouble("z", b.z);
            t.putFloat("yaw", b.yaw);
            // Written as it is; a radius below 4 that is set in memory is raised to 4 on the next
            // load.
            t.putInt("radius", b.radius);
            t.putString("country", b.country);
            bs.add(t);
        }
        root.put("bases", bs);
        return root;
    }
}
