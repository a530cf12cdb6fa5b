/* Stand-in for Minecraft 1.21.1's GameRules (stubs/): the rules the code reads, with vanilla defaults. */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory", false);
    public static final Key<BooleanValue> RULE_REDUCEDDEBUGINFO = new Key<>("reducedDebugInfo", false);

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, Key::fresh);
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final boolean def;

        private Key(String id, boolean def) {
            this.id = id;
            this.def = def;
        }

        Value<?> fresh() { return new BooleanValue(def); }

        @Override public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }

        /**
         * The server argument is ignored and nothing is notified; Minecraft's set runs the rule's
         * change callback.
         */
        public void set(boolean value, net.minecraft.server.MinecraftServer server) { this.value = value; }
    }
}
