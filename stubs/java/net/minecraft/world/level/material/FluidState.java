/* Stand-in for Minecraft 1.21.1's FluidState (stubs/): the fluid in a block; source blocks only. */
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluid.EMPTY);
    public static final FluidState WATER = new FluidState(Fluid.WATER);
    public static final FluidState LAVA = new FluidState(Fluid.LAVA);

    private final Fluid fluid;

    public FluidState(Fluid fluid) { this.fluid = fluid; }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return fluid == Fluid.EMPTY; }

    /** A vanilla fluid tag holds the fluid of the same name (water, lava). */
    public boolean is(TagKey<Fluid> tag) { return !isEmpty() && tag.location().getPath().equals(fluid.id()); }

    /** Source blocks only: a full source is 8/9 of a block high. */
    public float getHeight(BlockGetter level, BlockPos pos) { return isEmpty() ? 0f : 8f / 9f; }
}
