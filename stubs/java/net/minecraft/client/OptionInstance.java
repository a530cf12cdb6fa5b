/* Stand-in for Minecraft 1.21.1's OptionInstance (stubs/): one option value with get and set. */
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
