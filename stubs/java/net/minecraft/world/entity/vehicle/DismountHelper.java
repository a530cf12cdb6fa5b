/* Stand-in for Minecraft 1.21.1's DismountHelper (stubs/): a spot on a block with collision where the entity's box meets no other collision. */
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DismountHelper {
    private DismountHelper() {}

    /**
     * checkDangerous is ignored here; Minecraft then refuses blocks dangerous to the type.
     */
    public static Vec3 findSafeDismountLocation(EntityType<?> type, BlockGetter level, BlockPos pos, boolean checkDangerous) {
        BlockPos below = pos.below();
        VoxelShape floor = level.getBlockState(below).getCollisionShape(level, below);
        // Needs a full-height floor below; Minecraft also stands on partial floors like slabs.
        if (floor.isEmpty() || floor.max(Direction.Axis.Y) < 1.0) return null;
        Vec3 at = new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        AABB box = type.getDimensions().makeBoundingBox(at.x, at.y, at.z);
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX - 1e-7);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY - 1e-7);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ - 1e-7);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    for (AABB part : level.getBlockState(p).getCollisionShape(level, p).toAabbs())
                        if (part.move(x, y, z).intersects(box)) return null;
                }
        return at;
    }
}
