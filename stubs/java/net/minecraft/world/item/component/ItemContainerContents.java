/* Stand-in for Minecraft 1.21.1's ItemContainerContents (stubs/): the container component, an immutable list of stacks by slot. */
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    /** Saved as [{slot, item}] for the non-empty slots. */
    public static final Codec<ItemContainerContents> CODEC = new Codec<>() {
        @Override public Tag encodeTag(ItemContainerContents value) {
            ListTag l = new ListTag();
            for (int i = 0; i < value.items.size(); i++) {
                if (value.items.get(i).isEmpty()) continue;
                CompoundTag e = new CompoundTag();
                e.putInt("slot", i);
                e.put("item", value.items.get(i).save(null));
                l.add(e);
            }
            return l;
        }
        @Override public ItemContainerContents decodeTag(Tag tag) {
            if (!(tag instanceof ListTag l)) throw new IllegalArgumentException("Not a list: " + tag);
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < l.size(); i++) {
                CompoundTag e = l.getCompound(i);
                int slot = e.getInt("slot");
                // Out-of-range slots are skipped here; Minecraft's codec rejects them, and more
                // than 256 entries, as errors.
                if (slot < 0 || slot > 255) continue;
                while (items.size() <= slot) items.add(ItemStack.EMPTY);
                items.set(slot, ItemStack.parseOptional(null, e.getCompound("item")));
            }
            return fromItems(items);
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC = StreamCodec.of(
            (buf, c) -> {
                buf.writeVarInt(c.items.size());
                for (ItemStack s : c.items) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s);
            },
            buf -> {
                // No cap on the count read here; Minecraft's list codec stops at 256 stacks.
                int n = buf.readVarInt();
                List<ItemStack> l = new ArrayList<>();
                for (int i = 0; i < n; i++) l.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                return new ItemContainerContents(l);
            });

    /** Slot-ordered copies; trailing empty stacks are dropped. */
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        int end = items.size();
        while (end > 0 && items.get(end - 1).isEmpty()) end--;
        List<ItemStack> l = new ArrayList<>(end);
        for (int i = 0; i < end; i++) l.add(items.get(i).copy());
        this.items = List.copyOf(l);
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        return items.isEmpty() ? EMPTY : new ItemContainerContents(items);
    }

    /** Copies each stored stack into the list at its slot; other positions become empty. */
    public void copyInto(NonNullList<ItemStack> list) {
        for (int i = 0; i < list.size(); i++) list.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    /**
     * Hashes only the length, where Minecraft hashes the stacks themselves; equal contents still
     * hash alike.
     */
    @Override public int hashCode() { return items.size(); }
}
