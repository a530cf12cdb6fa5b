/* Stand-in for Minecraft 1.21.1's UniformInt (stubs/): a uniform int between two inclusive bounds. */
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public final class UniformInt extends IntProvider {
    private final int min, max;

    private UniformInt(int min, int max) { this.min = min; this.max = max; }

    public static UniformInt of(int min, int max) {
        // Throws here; Minecraft's of doesn't check, only its codec rejects this.
        if (max < min) throw new IllegalArgumentException("Max must be at least min, min_inclusive: " + min + ", max_inclusive: " + max);
        return new UniformInt(min, max);
    }

    @Override public int sample(RandomSource random) { return random.nextIntBetweenInclusive(min, max); }
    @Override public int getMinValue() { return min; }
    @Override public int getMaxValue() { return max; }
}
