/*
 * Persists the server's ballistic state as one saved-data record: the flights keyed by id, and the
 * nuclear grants mapping a country key to an expiry time in milliseconds. get creates the record
 * through factory on first use or loads it from NBT through load, and save writes it back whenever
 * it has been marked dirty. Finished flights are dropped on both save and load. Loading also drops
 * flights with non-finite coordinates and clamps counts and durations into valid ranges, so a
 * loaded flight always has total of at least 1.
 */
package com.example.servearms.ballistic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Состояние баллистики на сервере: активные полёты и разрешения ядерной БЧ. */
public final class BalData extends SavedData {
    /**
     * Storage name of the record; changing it would leave existing saves unread.
     */
    private static final String NAME = "servemil_ballistic";

    /** Один полёт ракеты. */
    public static final class Fl {
        public java.util.UUID id = java.util.UUID.randomUUID();
        public java.util.UUID owner;
        public String ownerName = "";
        public String country = "";
        public String dim = "minecraft:overworld";
        /**
         * Launch point s, target point t and the apex height of the arc, in block coordinates.
         */
        public double sx, sy, sz, tx, ty, tz, apex;
        /**
         * total is the flight length in ticks, compared with elapsed ticks in the status command;
         * load forces it to at least 1.
         */
        public int total;
        public long start;
        public net.minecraft.core.BlockPos launcher = net.minecraft.core.BlockPos.ZERO;
        public int alertIdx = -2;
        public boolean detected = true;     // обнаружена радарами
        public int engagements;             // кол-во запущенных ответов ПВО
        public long interceptAt = -1;       // момент поражения; -1 — не назначен
        public boolean interceptOk;         // сбита?
        public boolean finished;
        public String warhead = "HE";       // профиль БЧ
        public int warheads = 1;
        public boolean split;
        public int decoys;                  // кол-во ложных целей
        public boolean silo;                // шахтный пуск
        public int exitTicks;               // тиков подземного старта
        public boolean underwater;
        public int soloKills;
    }

    /**
     * Insertion-ordered, so status listings and saved NBT keep flights in the order they were
     * added.
     */
    public final Map<java.util.UUID, Fl> flights = new LinkedHashMap<>();
    /** Разрешения ядерной БЧ: страна → срок действия (мс). */
    public final Map<String, Long> nukeGrant = new LinkedHashMap<>();

    public static SavedData.Factory<BalData> factory() {
        // The registry lookup argument is ignored; no data fixer type is passed, as the world
        // file's fixes do not apply to this tag.
        return new SavedData.Factory<>(BalData::new, (t, p) -> load(t), null);
    }

    public static BalData get(MinecraftServer s) {
        // The record always lives in the overworld's storage, so every dimension shares one
        // record. computeIfAbsent either loads the saved file or builds an empty instance.
        return s.overworld().getDataStorage().computeIfAbsent(factory(), NAME);
    }

    private static BalData load(CompoundTag t) {
        BalData d = new BalData();
        // Entries of any type other than TAG_COMPOUND produce an empty list.
        ListTag fl = t.getList("flights", Tag.TAG_COMPOUND);
        for (int i = 0; i < fl.size(); i++) {
            CompoundTag c = fl.getCompound(i);
            // Entries without an id are skipped, and once the map holds more than 512 flights the
            // remaining entries are ignored.
            if (!c.hasUUID("id") || d.flights.size() > 512) {
                continue;
            }
            Fl f = new Fl();
            f.id = c.getUUID("id");
            if (c.hasUUID("owner")) {
                f.owner = c.getUUID("owner");
            }
            f.ownerName = c.getString("ownerName");
            f.country = c.getString("country");
            f.dim = c.getString("dim");
            f.sx = c.getDouble("sx");
            f.sy = c.getDouble("sy");
            f.sz = c.getDouble("sz");
            f.tx = c.getDouble("tx");
            f.ty = c.getDouble("ty");
            f.tz = c.getDouble("tz");
            f.apex = c.getDouble("apex");
            // total is raised to at least 1, so a missing or zero value never leaves a flight with
            // zero length.
            f.total = Math.max(1, c.getInt("total"));
            f.start = c.getLong("start");
            f.launcher = net.minecraft.core.BlockPos.of(c.getLong("launcher"));
            f.alertIdx = c.getInt("alertIdx");
            // Absent keys keep their defaults: detected is true when missing, interceptAt is -1,
            // and warheads is 1.
            f.detected = !c.contains("detected") || c.getBoolean("detected");
            f.engagements = c.getInt("eng");
            f.interceptAt = c.contains("icAt") ? c.getLong("icAt") : -1;
            f.interceptOk = c.getBoolean("icOk");
            f.finished = c.getBoolean("fin");
            if (c.contains("wh")) {
                f.warhead = c.getString("wh");
            }
            f.warheads = c.contains("whn") ? Math.max(1, c.getInt("whn")) : 1;
            f.split = c.getBoolean("split");
            f.decoys = c.getInt("decoys");
            f.silo = c.getBoolean("silo");
            // exitTicks is clamped to 0..total/4, so with total 400 a stored 250 becomes 100.
            f.exitTicks = Math.max(0, Math.min(f.total / 4, c.getInt("exitTicks")));
            f.underwater = c.getBoolean("uw");
            f.soloKills = c.getInt("kills");
            // The sum is finite only if all four coordinates are, so a single NaN or infinity
            // drops the flight. Finished flights are dropped too.
            if (!f.finished && Double.isFinite(f.tx + f.tz + f.sx + f.sz)) {
                d.flights.put(f.id, f);
            }
        }
        CompoundTag ng = t.getCompound("nukeGrant");
        for (String key : ng.getAllKeys()) {
            // Grants are restored as stored, including expired ones; expiry is compared at the
            // time of a permission check.
            d.nukeGrant.put(key, ng.getLong(key));
        }
        // Старые ключи quota/unlock удаляются при следующем сохранении.
        if (t.contains("quota") || t.contains("unlock")) {
            d.setDirty();
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider r) {
        ListTag fl = new ListTag();
        for (Fl f : flights.values()) {
            // Finished flights are not written, so they disappear after a reload.
            if (f.finished) {
                continue;
            }
            CompoundTag c = new CompoundTag();
            c.putUUID("id", f.id);
            if (f.owner != null) {
                c.putUUID("owner", f.owner);
            }
            c.putString("ownerName", f.ownerName);
            c.putString("country", f.country);
            c.putString("dim", f.dim);
            c.putDouble("sx", f.sx);
            c.putDouble("sy", f.sy);
            c.putDouble("sz", f.sz);
            c.putDouble("tx", f.tx);
            c.putDouble("ty", f.ty);
            c.putDouble("tz", f.tz);
            c.putDouble("apex", f.apex);
            c.putInt("total", f.total);
            c.putLong("start", f.start);
            c.putLong("launcher", f.launcher.asLong());
            c.putInt("alertIdx", f.alertIdx);
            c.putBoolean("detected", f.detected);
            c.putInt("eng", f.engagements);
            // interceptAt is written even when it is -1, and load reads that back as unassigned.
            c.putLong("icAt", f.interceptAt);
            c.putBoolean("icOk", f.interceptOk);
            c.putBoolean("fin", f.finished);
            c.putString("wh", f.warhead);
            c.putInt("whn", f.warheads);
            c.putBoolean("split", f.split);
            c.putInt("decoys", f.decoys);
            c.putBoolean("silo", f.silo);
            c.putInt("exitTicks", f.exitTicks);
            c.putBoolean("uw", f.underwater);
            c.putInt("kills", f.soloKills);
            fl.add(c);
        }
        t.put("flights", fl);
        // Removing the retired keys here completes what load set up by marking the record dirty.
        t.remove("quota");
        t.remove("unlock");
        CompoundTag ng = new CompoundTag();
        for (var en : nukeGrant.entrySet()) {
            ng.putLong(en.getKey(), en.getValue());
        }
        t.put("nukeGrant", ng);
        return t;
    }

    public List<Fl> active() {
        // Returns a snapshot copy, so callers may iterate while flights are added or removed.
        return new ArrayList<>(flights.values());
    }
}
