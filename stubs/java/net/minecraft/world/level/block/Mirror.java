/* Stand-in for Minecraft 1.21.1's Mirror (stubs/): block mirroring as the rotation it applies to a facing. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Rotation getRotation(Direction d) {
        if (this == NONE || d.getAxis() == Direction.Axis.Y) return Rotation.NONE;
        boolean flips = this == LEFT_RIGHT ? d.getAxis() == Direction.Axis.Z : d.getAxis() == Direction.Axis.X;
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
