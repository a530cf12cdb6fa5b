/* Stand-in for Minecraft 1.21.1's Component (stubs/): literal or translatable text with style and siblings;
   getString() gives the plain text (a translatable shows its text from the lang files with its args put in, or its
   bare key where no file has it; see MutableComponent). */
package net.minecraft.network.chat;

import java.util.List;


public interface Component extends com.mojang.brigadier.Message, FormattedText {
    List<Component> getSiblings();
    /** This component's own text, without siblings. */
    String getOwnText();
    MutableComponent copy();


    @Override default String getString() {
        StringBuilder b = new StringBuilder(getOwnText());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }


    static MutableComponent literal(String text) { return new MutableComponent(text, null, null); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key) { return new MutableComponent(null, key, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
}
