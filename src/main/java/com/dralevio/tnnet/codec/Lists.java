/*
 * String-list codec: a clamped/refused count, then each string as TnWriter.str / TnReader.str
 * (cut to maxChars on write, refused over maxChars on read).
 */
package com.dralevio.tnnet.codec;

import java.util.ArrayList;
import java.util.List;

public final class Lists {
    private Lists() {}

    public static void writeStrs(TnWriter w, List<String> v, int maxCount, int maxChars) {
        int n = w.count(v == null ? 0 : v.size(), maxCount);
        for (int i = 0; i < n; i++) w.str(v.get(i), maxChars);
    }

    public static List<String> readStrs(TnReader r, int maxCount, int maxChars) {
        int n = r.count(maxCount, 1);
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(r.str(maxChars));
        return out;
    }
}
