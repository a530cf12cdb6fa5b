/* Stand-in for NeoForge's BlockSnapshot (stubs/): a position in a level with the block state it held when taken; restore puts it back. */
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(LevelAccessor level, BlockPos pos) {
        this.level = level;
        this.pos = pos.immutable();
        this.state = level.getBlockState(this.pos);
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(level, pos);
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The state the level holds now (the placed block for a place event). */
    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }

    /** Puts the state from when the snapshot was taken back into the level. */
    public boolean restore(int flags) {
        return level instanceof Level l && l.setBlock(pos, state, flags);
    }
}
