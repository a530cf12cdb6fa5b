/*
 * Codec helpers for Minecraft types and arrays. Lengths travel with the data; counts are clamped on
 * write and refused on read, as TnWriter.count / TnReader.count do. Null arrays and lists are
 * written as empty.
 */
package com.dralevio.tnnet.codec;

import net.minecraft.core.BlockPos;

import java.util.ArrayList;
import java.util.List;

public final class Mc {
    private Mc() {}

    public static void b(TnWriter w, byte v) { w.u8(v & 0xFF); }

    public static byte b(TnReader r) { return (byte) r.u8(); }

    /** Three zigzag ints; null is written as the origin. */
    public static void pos(TnWriter w, BlockPos p) {
        if (p == null) p = BlockPos.ZERO;
        w.zigInt(p.getX()).zigInt(p.getY()).zigInt(p.getZ());
    }

    public static BlockPos pos(TnReader r) { return new BlockPos(r.zigInt(), r.zigInt(), r.zigInt()); }

    public static void ints(TnWriter w, int[] a, int max) {
        int n = w.count(a == null ? 0 : a.length, max);
        for (int i = 0; i < n; i++) w.zigInt(a[i]);
    }

    public static int[] ints(TnReader r, int max) {
        int[] a = new int[r.count(max, 1)];
        for (int i = 0; i < a.length; i++) a[i] = r.zigInt();
        return a;
    }

    public static void f64s(TnWriter w, List<Double> v, int max) {
        int n = w.count(v == null ? 0 : v.size(), max);
        for (int i = 0; i < n; i++) { Double d = v.get(i); w.f64(d == null ? 0.0 : d); }
    }

    public static List<Double> f64s(TnReader r, int max) {
        int n = r.count(max, 8);
        List<Double> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(r.f64());
        return out;
    }

    public static <T> void list(TnWriter w, List<? extends T> v, int max, TnCodec<T> codec) {
        int n = w.count(v == null ? 0 : v.size(), max);
        for (int i = 0; i < n; i++) codec.write(w, v.get(i));
    }

    public static <T> List<T> list(TnReader r, int max, TnCodec<T> codec) {
        int n = r.count(max, 0);
        List<T> out = new ArrayList<>(Math.min(n, 64));
        for (int i = 0; i < n; i++) out.add(codec.read(r));
        return out;
    }
}
