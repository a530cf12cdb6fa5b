/* Stand-in for Minecraft 1.21.1's StringSplitter (stubs/): word wrap by the font's fixed character width. */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final Font font;

    public StringSplitter(Font font) {
        this.font = font;
    }

    /**
     * The style argument is ignored here, and every returned line has no style, while the game
     * gives each line that style.
     */
    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (String line : wrap(text, maxWidth)) out.add(FormattedText.of(line));
        return out;
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        return splitLines(text.getString(), maxWidth, style);
    }

    /** Breaks at newlines, then at spaces, then inside words too long for a line. */
    private List<String> wrap(String text, int maxWidth) {
        // Characters are counted at 6 pixels each, not measured glyph by glyph as the game's
        // splitter does.
        int max = Math.max(1, maxWidth / Font.CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder cur = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String w = word;
                int needed = cur.length() == 0 ? w.length() : cur.length() + 1 + w.length();
                if (needed <= max) {
                    if (cur.length() > 0) cur.append(' ');
                    cur.append(w);
                    continue;
                }
                if (cur.length() > 0) {
                    lines.add(cur.toString());
                    cur.setLength(0);
                }
                while (w.length() > max) {
                    lines.add(w.substring(0, max));
                    w = w.substring(max);
                }
                cur.append(w);
            }
            lines.add(cur.toString());
        }
        return lines;
    }
}
