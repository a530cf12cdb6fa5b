/* Stand-in for NeoForge's ModConfigSpec (stubs/): builder of config values that start at their defaults; get and set
   work in memory; once registered, the values are read from and saved to the config's TOML file (tables from the
   builder's push/pop paths, key = value, # comments), which is written with the defaults when absent. */
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    /** Values live in memory from the start, so the spec always counts as loaded. */
    public boolean isLoaded() {
        return true;
    }

    private Path file;
    /** The file's text as last read or written. */
    private String text;

    /** Writes the values to the config's file (once it is registered). */
    public synchronized void save() {
        if (file == null) {
            return;
        }
        Map<String, List<ConfigValue<?>>> tables = new LinkedHashMap<>();
        tables.put("", new ArrayList<>());
        for (ConfigValue<?> v : values) {
            int dot = v.path.lastIndexOf('.');
            tables.computeIfAbsent(dot < 0 ? "" : v.path.substring(0, dot), k -> new ArrayList<>()).add(v);
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, List<ConfigValue<?>>> t : tables.entrySet()) {
            if (!t.getKey().isEmpty()) {
                out.append(out.length() == 0 ? "" : "\n").append('[').append(t.getKey()).append("]\n");
            }
            for (ConfigValue<?> v : t.getValue()) {
                for (String line : v.comment.isEmpty() ? new String[0] : v.comment.split("\n")) {
                    out.append("# ").append(line).append('\n');
                }
                if (v instanceof RangedValue<?> r) {
                    out.append("# Range: ").append(r.min).append(" ~ ").append(r.max).append('\n');
                }
                out.append(v.path.substring(v.path.lastIndexOf('.') + 1)).append(" = ").append(toml(v.get())).append('\n');
            }
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out, StandardCharsets.UTF_8);
            text = out.toString();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    /** Host side, when the config is registered: the file's values (a missing or unreadable one keeps its default,
     *  and the file is then written anew), or the defaults written to a new file. */
    public synchronized void load(Path file) {
        this.file = file;
        if (!Files.exists(file)) {
            save();
            return;
        }
        Map<String, Object> read = new LinkedHashMap<>();
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
            String table = "";
            for (String raw : text.lines().toList()) {
                String line = split(raw, '#').get(0).strip();
                if (line.startsWith("[") && line.endsWith("]")) {
                    table = line.substring(1, line.length() - 1).strip();
                } else if (line.contains("=")) {
                    int eq = line.indexOf('=');
                    String key = line.substring(0, eq).strip();
                    read.put(table.isEmpty() ? key : table + "." + key, value(line.substring(eq + 1).strip()));
                }
            }
        } catch (IOException e) {
            LoggerFactory.getLogger("config").warn("Cannot read {}: {}", file, e.toString());
        }
        boolean complete = true;
        for (ConfigValue<?> v : values) {
            complete &= v.setFrom(read.get(v.path));
        }
        if (!complete) {
            LoggerFactory.getLogger("config").warn("Missing or invalid values in {} set to their defaults", file);
            save();
        }
    }

    /** Host side, as NeoForge's file watcher: reads the file again when it changed since it was last read or written. */
    public synchronized void reloadIfChanged() {
        try {
            if (file != null && Files.exists(file) && !Files.readString(file, StandardCharsets.UTF_8).equals(text)) {
                load(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
    }

    private static String toml(Object v) {
        if (v instanceof List<?> list) {
            List<String> items = new ArrayList<>();
            for (Object o : list) {
                items.add(toml(o));
            }
            return "[" + String.join(", ", items) + "]";
        }
        if (v instanceof String || v instanceof Enum<?>) {
            return "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(v);
    }

    /** The text cut at each separator that stands outside double quotes. */
    private static List<String> split(String text, char separator) {
        List<String> out = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                out.add(text.substring(start, i));
                start = i + 1;
            }
        }
        out.add(text.substring(start));
        return out;
    }

    /** A TOML value: "string", true/false, a number (Long or Double) or a [list] of them on one line; null when it is
     *  none of these. */
    private static Object value(String text) {
        if (text.startsWith("[") && text.endsWith("]")) {
            List<Object> out = new ArrayList<>();
            for (String item : split(text.substring(1, text.length() - 1), ',')) {
                if (!item.isBlank()) {
                    out.add(value(item.strip()));
                }
            }
            return out;
        }
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        if (text.equals("true") || text.equals("false")) {
            return Boolean.parseBoolean(text);
        }
        try {
            return text.matches("[+-]?\\d+") ? (Object) Long.parseLong(text) : (Object) Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static class Builder {
        private final Deque<String> path = new ArrayDeque<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.addLast(name);
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) {
                throw new IllegalStateException("pop() without push()");
            }
            path.removeLast();
            return this;
        }

        private <V extends ConfigValue<?>> V add(V v) {
            values.add(v);
            comment = "";
            return v;
        }

        private String full(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(full(name), comment, defaultValue));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(full(name), comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(full(name), comment, defaultValue, min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(full(name), comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(full(name), comment, defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(full(name), comment, defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ListValue<T>(full(name), comment, defaultValue, elementValidator, false));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ListValue<T>(full(name), comment, defaultValue, elementValidator, true));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final String comment;
        private final T defaultValue;
        private volatile T value;

        ConfigValue(String path, String comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T v) {
            value = correct(v);
        }

        /** Brings a set value back into the value's bounds; the default keeps it. */
        T correct(T v) {
            return v == null ? defaultValue : v;
        }

        /** Takes a value read from the file when it has this value's type (a whole number for an integer value, a
         *  name for an enum, a list of strings for a list); false, keeping the default, when it is missing or not. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        boolean setFrom(Object read) {
            Object v = read;
            if (defaultValue instanceof Integer && read instanceof Long l && l == l.intValue()) {
                v = l.intValue();
            } else if (defaultValue instanceof Double && read instanceof Number n) {
                v = n.doubleValue();
            } else if (defaultValue instanceof Enum<?> e && read instanceof String name) {
                try {
                    v = Enum.valueOf((Class) e.getDeclaringClass(), name);
                } catch (IllegalArgumentException ex) {
                    v = null;
                }
            }
            boolean fits = v != null && (defaultValue instanceof List ? v instanceof List : defaultValue.getClass().isInstance(v));
            value = fits ? correct((T) v) : defaultValue;
            return fits && value.equals(v);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }
    }

    /** A value clamped to [min, max]; null (or NaN) falls back to the default. */
    static class RangedValue<T extends Comparable<T>> extends ConfigValue<T> {
        final T min;
        final T max;

        RangedValue(String path, String comment, T defaultValue, T min, T max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        T correct(T v) {
            if (v == null || v instanceof Double d && d.isNaN()) {
                return getDefault();
            }
            return v.compareTo(min) < 0 ? min : v.compareTo(max) > 0 ? max : v;
        }
    }

    public static class IntValue extends RangedValue<Integer> {
        IntValue(String path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, min, max);
        }
    }

    public static class LongValue extends RangedValue<Long> {
        LongValue(String path, String comment, long defaultValue, long min, long max) {
            super(path, comment, defaultValue, min, max);
        }
    }

    public static class DoubleValue extends RangedValue<Double> {
        DoubleValue(String path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, min, max);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(String path, String comment, T defaultValue) {
            super(path, comment, defaultValue);
        }
    }

    static final class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> validator;
        private final boolean allowEmpty;

        ListValue(String path, String comment, List<? extends T> defaultValue, Predicate<Object> validator,
                boolean allowEmpty) {
            super(path, comment, defaultValue);
            this.validator = validator;
            this.allowEmpty = allowEmpty;
        }

        @Override
        List<? extends T> correct(List<? extends T> v) {
            if (v == null || (!allowEmpty && v.isEmpty())) {
                return getDefault();
            }
            List<T> kept = new ArrayList<>();
            for (T e : v) {
                if (validator.test(e)) {
                    kept.add(e);
                }
            }
            return Collections.unmodifiableList(kept);
        }
    }
}
