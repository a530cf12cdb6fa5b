/* Stand-in for Minecraft 1.21.1's Vec3Argument (stubs/): a position "X Y Z" (~ relative), as /tp takes it. */
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public final class Vec3Argument implements ArgumentType<WorldCoordinates> {
    private Vec3Argument() {}

    public static Vec3Argument vec3() { return new Vec3Argument(); }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, WorldCoordinates.class).getPosition(ctx.getSource());
    }

    @Override public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException {
        // Caret (^) local coordinates are not accepted here, unlike vanilla.
        return WorldCoordinates.parse(reader, false, true);
    }
}
