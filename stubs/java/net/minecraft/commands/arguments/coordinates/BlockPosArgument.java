/* Stand-in for Minecraft 1.21.1's BlockPosArgument (stubs/): a block position "X Y Z" (~ relative), as /setblock takes it. */
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public final class BlockPosArgument implements ArgumentType<WorldCoordinates> {
    private BlockPosArgument() {}

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, WorldCoordinates.class).getBlockPos(ctx.getSource());
    }

    @Override public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException {
        // Caret (^) local coordinates are not accepted here, unlike vanilla.
        return WorldCoordinates.parse(reader, true, false);
    }
}
