/* Stand-in for Minecraft 1.21.1's SoundEvent (stubs/): a sound id with its hearing range; nothing is played. */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float range;
    private final boolean fixedRange;

    private SoundEvent(ResourceLocation location, float range, boolean fixedRange) {
        this.location = location;
        this.range = range;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, 16.0F, false); }
    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) { return new SoundEvent(location, range, true); }

    public ResourceLocation getLocation() { return location; }

    /** How far it is heard at the given volume. */
    public float getRange(float volume) { return fixedRange ? range : (volume > 1.0F ? 16.0F * volume : 16.0F); }

    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
