/* Stand-in for Mojang brigadier's IntegerArgumentType (stubs/): an int within bounds. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Unlike brigadier, the bounds are not exposed through getMinimum or getMaximum.
 */
public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min, max;

    private IntegerArgumentType(int min, int max) { this.min = min; this.max = max; }

    public static IntegerArgumentType integer() { return integer(Integer.MIN_VALUE); }
    public static IntegerArgumentType integer(int min) { return integer(min, Integer.MAX_VALUE); }
    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }

    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, int.class); }

    @Override public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int v = reader.readInt();
        if (v < min) { reader.setCursor(start); throw CommandSyntaxException.at(reader, "Integer must not be less than " + min + ", found " + v); }
        if (v > max) { reader.setCursor(start); throw CommandSyntaxException.at(reader, "Integer must not be more than " + max + ", found " + v); }
        return v;
    }
}
