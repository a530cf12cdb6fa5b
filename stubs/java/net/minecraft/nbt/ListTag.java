/* Stand-in for Minecraft 1.21.1's ListTag (stubs/): a list of tags of one type with typed getters. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    @Override public byte getId() { return TAG_LIST; }
    public int getElementType() { return type; }

    @Override public ListTag copy() {
        ListTag l = new ListTag();
        l.type = type;
        for (Tag t : list) l.list.add(t.copy());
        return l;
    }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    private void check(Tag t) {
        if (t == null) throw new IllegalArgumentException("null tag in list");
        if (type == TAG_END) type = t.getId();
        else if (t.getId() != type) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { check(t); return list.set(i, t); }
    @Override public void add(int i, Tag t) { check(t); list.add(i, t); }
    @Override public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = TAG_END; return t; }

    public CompoundTag getCompound(int i) { Tag t = i >= 0 && i < list.size() ? list.get(i) : null; return t instanceof CompoundTag c ? c : new CompoundTag(); }
    public String getString(int i) { Tag t = i >= 0 && i < list.size() ? list.get(i) : null; return t == null ? "" : t instanceof StringTag ? t.getAsString() : t.toString(); }
    /**
     * Any numeric element is read and converted here, whereas vanilla's getInt, getFloat and
     * getDouble return 0 unless the element is exactly an int, float or double tag.
     */
    private NumericTag num(int i) { Tag t = i >= 0 && i < list.size() ? list.get(i) : null; return t instanceof NumericTag n ? n : null; }
    public int getInt(int i) { NumericTag n = num(i); return n == null ? 0 : n.getAsInt(); }
    public long getLong(int i) { NumericTag n = num(i); return n == null ? 0L : n.getAsLong(); }
    public float getFloat(int i) { NumericTag n = num(i); return n == null ? 0F : n.getAsFloat(); }
    public double getDouble(int i) { NumericTag n = num(i); return n == null ? 0D : n.getAsDouble(); }

    /**
     * This prints like [a, b]; vanilla prints SNBT without the spaces.
     */
    @Override public String toString() { return list.toString(); }
    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
}
