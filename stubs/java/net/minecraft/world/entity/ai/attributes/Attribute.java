/* Stand-in for Minecraft 1.21.1's Attribute (stubs/): a number with a default and bounds. */
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue, min, max;

    protected Attribute(double defaultValue, double min, double max) {
        this.defaultValue = defaultValue; this.min = min; this.max = max;
    }

    public double getDefaultValue() { return defaultValue; }
    public double sanitizeValue(double v) { return Double.isNaN(v) ? min : Math.max(min, Math.min(max, v)); }
}
