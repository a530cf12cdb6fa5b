/* Stand-in for Minecraft 1.21.1's BlockStateProperties (stubs/): the shared properties the code names. */
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    private BlockStateProperties() {}

    public static final DirectionProperty HORIZONTAL_FACING =
            DirectionProperty.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
}
