/* Stand-in for Minecraft 1.21.1's CycleButton (stubs/): a button stepping through a list of values, calling back on change. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final List<T> values;
    private final Function<T, Component> toString;
    private final Component name;
    private final OnValueChange<T> onChange;
    private int index;

    CycleButton(int x, int y, int w, int h, Component name, List<T> values, int index,
            Function<T, Component> toString, OnValueChange<T> onChange) {
        // The label is the value's text alone, while the game's shows the name before it unless
        // set to show only the value.
        super(x, y, w, h, toString.apply(values.get(index)));
        this.name = name;
        this.values = values;
        this.index = index;
        this.toString = toString;
        this.onChange = onChange;
    }

    public static <T> Builder<T> builder(Function<T, Component> toString) {
        return new Builder<>(toString);
    }

    public static Builder<Boolean> booleanBuilder(Component on, Component off) {
        return new Builder<Boolean>(b -> b ? on : off).withValues(Boolean.TRUE, Boolean.FALSE);
    }

    @Override
    public void onPress() {
        // This always steps forward, while the game steps back when Shift is held.
        index = (index + 1) % values.size();
        T v = values.get(index);
        setMessage(toString.apply(v));
        onChange.onValueChange(this, v);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> toString;
        private List<T> values = new ArrayList<>();
        private T initial;

        public Builder(Function<T, Component> toString) {
            this.toString = toString;
        }

        /** Typed by the values given (the project's calls pass an untyped label function first). */
        @SafeVarargs
        public final <V extends T> Builder<V> withValues(V... values) {
            Builder<V> b = new Builder<V>(v -> toString.apply(v));
            b.values = new ArrayList<>(Arrays.asList(values));
            return b;
        }

        public Builder<T> withInitialValue(T value) {
            this.initial = value;
            return this;
        }

        public CycleButton<T> create(int x, int y, int w, int h, Component name, OnValueChange<T> onChange) {
            int i = initial == null ? 0 : Math.max(0, values.indexOf(initial));
            return new CycleButton<>(x, y, w, h, name, values, i, toString, onChange);
        }
    }
}
