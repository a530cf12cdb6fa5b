/* Stand-in for Minecraft 1.21.1's ItemStack (stubs/): an item, a count and a map of data components;
   saved as {id, count, components} and sent over the wire by its stream codec. */
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ItemLike;

/**
 * Holds an item, a count and a map of components, with EMPTY, a null or air item and a count of
 * zero or less all reading as empty; save and parse turn a stack into NBT and back, and the stream
 * codec does the same with bytes.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** Count 0 for an empty stack, else count, item id and the components. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
            StreamCodec.of(ItemStack::writeTo, ItemStack::readFrom);

    private final Item item;
    private int count;
    /**
     * Holds only what was set on this stack, with no defaults from its item, unlike Minecraft,
     * where a stack's components patch its item's defaults. So get returns null for anything not
     * set, and max stack size and max damage come from the Item, not from components.
     */
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    // ---- item and count ----

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }

    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack out = copyWithCount(k);
        shrink(k);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.components.putAll(components);
        return c;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }

    /** NeoForge's stack extension: the item's crafting remainder. */
    public ItemStack getCraftingRemainingItem() { return getItem().getCraftingRemainingItem(this); }

    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    // ---- data components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return isEmpty() ? null : (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (isEmpty()) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public net.minecraft.core.component.DataComponentMap getComponents() {
        return new net.minecraft.core.component.DataComponentMap(components);
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> op) {
        return set(type, op.apply(getOrDefault(type, fallback)));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return isEmpty() ? null : (T) components.remove(type);
    }

    // ---- damage ----

    public int getMaxDamage() { return isEmpty() ? 0 : item.getMaxDamage(); }

    public boolean isDamageableItem() { return getMaxDamage() > 0; }

    public int getDamageValue() {
        Integer d = get(DataComponents.DAMAGE);
        return d == null ? 0 : Math.max(0, Math.min(d, getMaxDamage()));
    }

    public void setDamageValue(int d) { set(DataComponents.DAMAGE, Math.max(0, Math.min(d, getMaxDamage()))); }

    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    /** Adds wear; a stack worn past its durability loses one item (its damage resets). */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof net.minecraft.world.entity.player.Player p && p.getAbilities().instabuild) return;
        // The amount is added as given, with no Unbreaking reduction, no client-side check and no
        // broken-item sound or particles, unlike Minecraft, which scales wear by the stack's
        // enchantments and calls the entity's broken-item effect.
        int d = getDamageValue() + amount;
        if (d >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(d);
        }
    }

    // ---- names ----

    public Component getHoverName() { return getItem().getName(this); }

    // ---- comparisons ----

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- save / load ----

    /** Writes {id, count, components} into the given tag; an empty stack cannot be saved. */
    public Tag save(HolderLookup.Provider registries, Tag into) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag t = into instanceof CompoundTag c ? c : new CompoundTag();
        t.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        t.putInt("count", count);
        CompoundTag comps = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            if (id == null) continue;
            Tag v = saveComponent(e.getKey(), e.getValue());
            if (v != null) comps.put(id.toString(), v);
        }
        if (!comps.isEmpty()) t.put("components", comps);
        return t;
    }

    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }

    /** An empty stack saves as an empty compound. */
    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag());
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag t) || !t.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(t.getString("id"));
        if (id == null) return Optional.empty();
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        if (item.isEmpty() || item.get() == Items.AIR) return Optional.empty();
        // Any count is taken, and a count of zero or less then gives empty, unlike Minecraft,
        // whose codec rejects counts outside 1 to 99.
        int count = t.contains("count") ? t.getInt("count") : 1;
        ItemStack s = new ItemStack(item.get(), count);
        CompoundTag comps = t.getCompound("components");
        for (String key : comps.getAllKeys()) {
            ResourceLocation cid = ResourceLocation.tryParse(key);
            DataComponentType<?> type = cid == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(cid);
            if (type == null) continue;
            Object v = type.loadValue(comps.get(key));
            if (v != null) s.components.put(type, v);
        }
        return s.isEmpty() ? Optional.empty() : Optional.of(s);
    }

    /** An empty compound (or anything unreadable) gives EMPTY. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag saveComponent(DataComponentType<T> type, Object value) {
        return type.saveValue((T) value);
    }

    // ---- network ----

    private static void writeTo(RegistryFriendlyByteBuf buf, ItemStack s) {
        if (s.isEmpty()) { buf.writeVarInt(0); return; }
        buf.writeVarInt(s.count);
        // Item and component types are written as id strings, unlike Minecraft, which sends
        // registry entries as numeric network ids, so these bytes do not match its format.
        buf.writeUtf(BuiltInRegistries.ITEM.getKey(s.item).toString());
        int n = 0;
        for (DataComponentType<?> t : s.components.keySet()) if (sendable(t)) n++;
        buf.writeVarInt(n);
        for (Map.Entry<DataComponentType<?>, Object> e : s.components.entrySet()) {
            if (!sendable(e.getKey())) continue;
            buf.writeUtf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()).toString());
            encodeComponent(buf, e.getKey(), e.getValue());
        }
    }

    /** Registered types with a network codec are sent; the rest stay on the side that set them. */
    private static boolean sendable(DataComponentType<?> t) {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(t) != null && t.streamCodec() != null;
    }

    @SuppressWarnings("unchecked")
    private static <T> void encodeComponent(RegistryFriendlyByteBuf buf, DataComponentType<T> type, Object value) {
        type.streamCodec().encode(buf, (T) value);
    }

    private static ItemStack readFrom(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf()));
        ItemStack s = new ItemStack(item, count);
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(buf.readUtf()));
            s.components.put(type, type.streamCodec().decode(buf));
        }
        return s.isEmpty() ? EMPTY : s;
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
