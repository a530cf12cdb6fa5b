/*
 * Block whose outline and collision come from one shape fixed at construction, whatever the block
 * state or position. When the block is not solid, the shape is still used for the outline and
 * targeting, but entities pass through it.
 */
package com.example.servearmor.combat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * RU: Cover block with a fixed shape; it only collides when solid.
 */
public class ShelterBlock extends Block {
    /**
     * Shared by every placed block of this instance.
     */
    private final VoxelShape shape;
    private final boolean solid;

    public ShelterBlock(BlockBehaviour.Properties props, VoxelShape shape, boolean solid) {
        super(props);
        this.shape = shape;
        this.solid = solid;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shape;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The empty shape gives no collision at all.
        return solid ? shape : Shapes.empty();
    }
}
