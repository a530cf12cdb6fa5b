/* Stand-in for Minecraft 1.21.1's SynchedEntityData (stubs/): the values an entity defines per accessor, with
   get/set and the owner's onSyncedDataUpdated call on change. Nothing is sent over a network. */
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final SyncedDataHolder entity;
    private final Map<Integer, DataItem<?>> items;

    private SynchedEntityData(SyncedDataHolder entity, Map<Integer, DataItem<?>> items) {
        this.entity = entity;
        this.items = items;
    }

    /** A new accessor id for the class: one past the last id of the class or its nearest superclass. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_ID.containsKey(clazz)) {
            id = LAST_ID.get(clazz) + 1;
        } else {
            int base = -1;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (LAST_ID.containsKey(c)) { base = LAST_ID.get(c); break; }
            }
            id = base + 1;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_ID.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<T> it = (DataItem<T>) items.get(key.id());
        if (it == null) throw new IllegalArgumentException("Unknown synched data id " + key.id() + " for " + entity);
        return it;
    }

    public <T> T get(EntityDataAccessor<T> key) { return item(key).value; }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> it = item(key);
        if (force || !Objects.equals(value, it.value)) {
            it.value = value;
            entity.onSyncedDataUpdated(key);
        }
    }

    /** Host side, as a data packet would: takes every value of the same entity type's data that differs, each
     *  reported to the owner through onSyncedDataUpdated. */
    @SuppressWarnings("unchecked")
    public void assignFrom(SynchedEntityData from) {
        for (Map.Entry<Integer, DataItem<?>> e : items.entrySet()) {
            DataItem<Object> it = (DataItem<Object>) e.getValue();
            DataItem<?> src = from.items.get(e.getKey());
            if (src != null && !Objects.equals(src.value, it.value)) {
                it.value = src.value;
                entity.onSyncedDataUpdated(new EntityDataAccessor<>(e.getKey(), null));
            }
        }
    }

    private static final class DataItem<T> {
        T value;

        DataItem(T value) { this.value = value; }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> items = new LinkedHashMap<>();

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (items.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            items.put(key.id(), new DataItem<>(value));
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(entity, items); }
    }
}
