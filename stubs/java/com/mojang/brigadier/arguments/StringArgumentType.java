/* Stand-in for Mojang brigadier's StringArgumentType (stubs/): a word, a maybe-quoted string, or the rest of the line. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Two booleans replace brigadier's StringType enum, so no getType tells which of the three kinds
 * an argument is.
 */
public final class StringArgumentType implements ArgumentType<String> {
    private final boolean quotable;
    private final boolean greedy;

    private StringArgumentType(boolean quotable) { this(quotable, false); }
    private StringArgumentType(boolean quotable, boolean greedy) { this.quotable = quotable; this.greedy = greedy; }

    public static StringArgumentType word() { return new StringArgumentType(false); }
    public static StringArgumentType string() { return new StringArgumentType(true); }
    public static StringArgumentType greedyString() { return new StringArgumentType(false, true); }

    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    @Override public String parse(StringReader reader) throws CommandSyntaxException {
        if (greedy) {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return rest;
        }
        return quotable ? reader.readString() : reader.readUnquotedString();
    }
}
