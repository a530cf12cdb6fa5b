/* Stand-in for Minecraft 1.21.1's ChunkSource (stubs/): no chunks are kept; every chunk counts as present. */
package net.minecraft.world.level.chunk;

public class ChunkSource {
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
}
