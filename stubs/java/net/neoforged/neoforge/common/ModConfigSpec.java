/* Stand-in for NeoForge's ModConfigSpec (stubs/): builder of config values that start at their defaults; get and set
   work in memory; once registered, the values are read from and saved to the config's TOML file through night-config
   (tables from the builder's push/pop paths), which is written with the defaults when absent. */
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
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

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

    /** Writes the values, with their comments and ranges, to the config's TOML file (once it is registered). */
    public synchronized void save() {
        if (file == null) {
            return;
        }
        CommentedConfig config = TomlFormat.newConfig();
        for (ConfigValue<?> v : values) {
            config.set(v.path, v.get() instanceof Enum<?> e ? e.name() : v.get());
            String range = v instanceof RangedValue<?> r ? "Range: " + r.min + " ~ " + r.max : "";
            String comment = v.comment.isEmpty() ? range : range.isEmpty() ? v.comment : v.comment + "\n" + range;
            if (!comment.isEmpty()) {
                config.setComment(v.path, " " + comment.replace("\n", "\n "));
            }
        }
        try {
            Files.createDirectories(file.getParent());
            TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    /** Host side, when the config is registered: the file's values (a missing or invalid one keeps its default, and
     *  the file is then written anew), or the defaults written to a new file. */
    public synchronized void load(Path file) {
        this.file = file;
        if (!Files.exists(file)) {
            save();
            return;
        }
        CommentedConfig read = TomlFormat.newConfig();
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
            read = TomlFormat.instance().createParser().parse(text);
        } catch (IOException | ParsingException e) {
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
            } else if (defaultValue instanceof Long && (read instanceof Integer || read instanceof Long)) {
                v = ((Number) read).longValue();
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
