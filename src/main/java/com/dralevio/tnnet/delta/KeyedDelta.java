/*
 * Keyed delta frames for per-player lists sent without acknowledgement. A Sender turns each full
 * map into a keyframe or a diff (puts and removes by long key) against what it last sent; every
 * frame carries its sequence number and, for a diff, the sequence it is based on. A Receiver
 * applies a diff only on top of that base, so a receiver that lost state waits for the next
 * keyframe (sent for a new stream, after a pause, and every KEY_EVERY frames).
 * Wire: u8 tag (0 keyframe, 1 diff), varLong seq, [varLong base], count + rows (zigLong key, value),
 * [count + removed zigLong keys].
 */
package com.dralevio.tnnet.delta;

import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnReader;
import com.dralevio.tnnet.codec.TnReject;
import com.dralevio.tnnet.codec.TnWriter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class KeyedDelta {
    /** A keyframe is sent at least this often, so a receiver that lost state recovers. */
    static final int KEY_EVERY = 20;

    private KeyedDelta() {}

    /** One immutable frame; holds its own copy of the rows it writes. */
    public static final class Frame<V> {
        private final boolean key;
        private final long seq, base;
        private final long[] putKeys;
        private final List<V> putValues;
        private final long[] removed;

        Frame(boolean key, long seq, long base, long[] putKeys, List<V> putValues, long[] removed) {
            this.key = key;
            this.seq = seq;
            this.base = base;
            this.putKeys = putKeys;
            this.putValues = putValues;
            this.removed = removed;
        }

        public void write(TnWriter w, TnCodec<V> codec, int max) {
            w.u8(key ? 0 : 1).varLong(seq);
            if (!key) w.varLong(base);
            int n = w.count(putKeys.length, max);
            for (int i = 0; i < n; i++) { w.zigLong(putKeys[i]); codec.write(w, putValues.get(i)); }
            if (!key) {
                int m = w.count(removed.length, max);
                for (int i = 0; i < m; i++) w.zigLong(removed[i]);
            }
        }
    }

    /** Client side, one per stream: rebuilds the full map from frames. */
    public static final class Receiver<V> {
        private LinkedHashMap<Long, V> state;
        private long seq = -1;

        public Receiver() {}

        /** Reads a whole frame and returns the resolved map in a stable order, or null when the frame
         *  cannot be applied to this receiver's state. */
        public synchronized Map<Long, V> read(TnReader r, TnCodec<V> codec, int max) {
            int tag = r.u8();
            if (tag != 0 && tag != 1) throw new TnReject("delta tag " + tag);
            long s = r.varLong();
            long base = tag == 1 ? r.varLong() : -1;
            int n = r.count(max, 1);
            long[] keys = new long[n];
            List<V> values = new ArrayList<>(n);
            for (int i = 0; i < n; i++) { keys[i] = r.zigLong(); values.add(codec.read(r)); }
            long[] removed = new long[tag == 1 ? r.count(max, 1) : 0];
            for (int i = 0; i < removed.length; i++) removed[i] = r.zigLong();

            LinkedHashMap<Long, V> next;
            if (tag == 0) next = new LinkedHashMap<>();
            else if (state != null && base == seq) next = state;
            else return null;
            for (int i = 0; i < n; i++) next.put(keys[i], values.get(i));
            for (long k : removed) next.remove(k);
            if (next.size() > max) { state = null; seq = -1; return null; }
            state = next;
            seq = s;
            return new LinkedHashMap<>(state);
        }
    }

    /** Server side, one per player and stream; server thread only. */
    public static final class Sender {
        private LinkedHashMap<Long, Object> sent;
        private long seq;
        private int sinceKey;

        public Sender() {}

        /** Null when disabled (the caller sends the full list); otherwise a keyframe or a diff
         *  against what this stream last sent, moving the baseline. Entries compare by equals. */
        public <V> Frame<V> next(Map<Long, V> full, boolean enabled) {
            if (!enabled) { sent = null; return null; }
            long s = ++seq;
            List<V> values = new ArrayList<>();
            if (sent == null || ++sinceKey >= KEY_EVERY) {
                long[] keys = new long[full.size()];
                int i = 0;
                for (Map.Entry<Long, V> e : full.entrySet()) { keys[i++] = e.getKey(); values.add(e.getValue()); }
                sent = new LinkedHashMap<>(full);
                sinceKey = 0;
                return new Frame<>(true, s, -1, keys, values, new long[0]);
            }
            List<Long> keys = new ArrayList<>();
            for (Map.Entry<Long, V> e : full.entrySet()) {
                Object old = sent.get(e.getKey());
                if (old == null && !sent.containsKey(e.getKey()) || !Objects.equals(old, e.getValue())) {
                    keys.add(e.getKey());
                    values.add(e.getValue());
                }
            }
            List<Long> gone = new ArrayList<>();
            for (Long k : sent.keySet()) if (!full.containsKey(k)) gone.add(k);
            for (int i = 0; i < keys.size(); i++) sent.put(keys.get(i), values.get(i));
            for (Long k : gone) sent.remove(k);
            return new Frame<>(false, s, s - 1, keys.stream().mapToLong(Long::longValue).toArray(), values,
                    gone.stream().mapToLong(Long::longValue).toArray());
        }
    }
}
