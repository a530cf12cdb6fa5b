/* Stand-in for Minecraft 1.21.1's WorldCoordinates (stubs/): three typed coordinates, each absolute or ~relative to
   the command source's position, as /tp and /setblock take them. */
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class WorldCoordinates {
    private final double[] value = new double[3];
    private final boolean[] relative = new boolean[3];

    private WorldCoordinates() {}

    /** "X Y Z", each a number or ~ with an optional offset; with centre, whole absolute X and Z take a block's centre. */
    static WorldCoordinates parse(StringReader reader, boolean integers, boolean centre) throws CommandSyntaxException {
        WorldCoordinates c = new WorldCoordinates();
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw CommandSyntaxException.at(reader, "Incomplete (expected 3 coordinates)");
                reader.skip();
            }
            c.relative[i] = reader.canRead() && reader.peek() == '~';
            if (c.relative[i]) reader.skip();
            if (c.relative[i] && (!reader.canRead() || reader.peek() == ' ')) continue;
            int start = reader.getCursor();
            c.value[i] = integers && !c.relative[i] ? reader.readInt() : reader.readDouble();
            if (centre && !c.relative[i] && i != 1 && reader.getString().substring(start, reader.getCursor()).indexOf('.') < 0)
                c.value[i] += 0.5;
        }
        return c;
    }

    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        return new Vec3(value[0] + (relative[0] ? at.x : 0), value[1] + (relative[1] ? at.y : 0), value[2] + (relative[2] ? at.z : 0));
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 p = getPosition(source);
        return BlockPos.containing(p.x, p.y, p.z);
    }
}
