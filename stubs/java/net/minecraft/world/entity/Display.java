/* Stand-in for Minecraft 1.21.1's Display (stubs/): display entities; BlockDisplay keeps its block and teleport duration. */
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
    private int teleportDuration;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("teleport_duration", teleportDuration); }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { teleportDuration = tag.getInt("teleport_duration"); }

    public static class BlockDisplay extends Display {
        /**
         * Null until set, whereas vanilla's block display starts as air.
         */
        private BlockState blockState;

        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }

        public BlockState getBlockState() { return blockState; }
        public void setBlockState(BlockState state) { this.blockState = state; }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            if (blockState != null) {
                CompoundTag bs = new CompoundTag();
                // Writes only the block name, and reading takes the block's default state, so
                // block state properties are lost, whereas vanilla saves and restores them.
                bs.putString("Name", BuiltInRegistries.BLOCK.getKey(blockState.getBlock()).toString());
                tag.put("block_state", bs);
            }
        }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("block_state")) {
                ResourceLocation id = ResourceLocation.tryParse(tag.getCompound("block_state").getString("Name"));
                Block b = id == null ? null : BuiltInRegistries.BLOCK.get(id);
                if (b != null) blockState = b.defaultBlockState();
            }
        }
    }
}
