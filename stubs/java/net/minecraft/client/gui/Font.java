/* Stand-in for Minecraft 1.21.1's Font (stubs/): text metrics with a fixed width per character (6 px), lines of 9 px. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Every code point counts as 6 pixels wide in this stub, while the game's font measures each
 * glyph's own width.
 */
public class Font {
    /** Width of every character in this stand-in. */
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(this);

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence seq) {
        return width(textOf(seq));
    }

    /** The plain characters of a sequence. */
    public static String textOf(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= n) return text;
        return text.substring(0, text.offsetByCodePoints(0, n));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // Wrapped lines lose the input's styles and come back in the empty style.
        for (FormattedText line : splitter.splitLines(text, maxWidth, Style.EMPTY))
            out.add(FormattedCharSequence.forward(line.getString(), Style.EMPTY));
        return out;
    }


    public StringSplitter getSplitter() {
        return splitter;
    }
}
