/* Stand-in for Minecraft 1.21.1's LevelChunk (stubs/): a 16x16 column view onto the level's block map. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() { return pos; }

    public Level getLevel() { return level; }

    public BlockState getBlockState(BlockPos p) { return level.getBlockState(p); }

    public BlockEntity getBlockEntity(BlockPos p) { return level.getBlockEntity(p); }

    /** Height at local column (x, z) in 0..15 (any int is masked to the chunk). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, pos.getMinBlockX() + (x & 15), pos.getMinBlockZ() + (z & 15));
    }

    public int getMinBuildHeight() { return level.getMinBuildHeight(); }
}
