/* Stand-in for Minecraft 1.21.1's SoundType (stubs/): a block's sound set (volume, pitch, hit sound). */
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = new SoundType(1f, 1f, "stone");
    public static final SoundType WOOD = new SoundType(1f, 1f, "wood");
    public static final SoundType GRAVEL = new SoundType(1f, 1f, "gravel");
    public static final SoundType METAL = new SoundType(1f, 1.5f, "metal");
    public static final SoundType WOOL = new SoundType(1f, 1f, "wool");
    public static final SoundType NETHERITE_BLOCK = new SoundType(1f, 1f, "netherite_block");
    public static final SoundType EMPTY = new SoundType(1f, 1f, "empty");

    public final float volume;
    public final float pitch;
    /**
     * Only the hit sound is held here, while the real class also holds break, step, place and fall
     * sounds.
     */
    private final SoundEvent hitSound;

    private SoundType(float volume, float pitch, String name) {
        this.volume = volume;
        this.pitch = pitch;
        this.hitSound = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + ".hit"));
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public SoundEvent getHitSound() { return hitSound; }
}
