/*
 * Shows a reference guide as a centred panel, with a column of chapter buttons on the left and the
 * selected chapter's text, word-wrapped and scrollable, on the right. initCanvas lays out the
 * panel, rebuilds the buttons and wraps the chapter text into lines. renderCanvas draws the frame
 * and the visible slice of those lines, starting at the scroll offset. scrollCanvas only moves
 * that offset, and the next frame clamps it. Picking a chapter resets the scroll and initialises
 * the screen again.
 */
package com.example.servearms;

import com.example.servearms.client.workspace.WorkspaceGraphics;
import com.example.servearms.client.workspace.WorkspaceScreen;
import com.example.serveradar.Theme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public class GuideScreen extends WorkspaceScreen {
    @Override protected int workspaceCategory() { return 4; }
    @Override protected int minimumWidth(){return 480;} @Override protected int minimumHeight(){return 300;}

    private final Screen parent;
    private int chapter, scroll;
    private final List<FormattedCharSequence> lines = new ArrayList<>();
    private int left, top, listW = 150, textX, textW, bodyH;

    public GuideScreen() { this(null); }
    /**
     * parent is the screen that onClose returns to; with the no-argument constructor it is null,
     * so closing leaves the GUI altogether.
     */
    public GuideScreen(Screen parent) { super(Component.literal("Справочник Tri-Nation")); this.parent = parent; }

    @Override public void onClose() { minecraft.setScreen(parent); }
    /**
     * Left empty because renderCanvas draws its own backdrop.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { }

    @Override protected void initCanvas() {
        // The panel is capped at 440 by 240 but shrinks to keep a 10-pixel margin on small
        // windows; renderCanvas repeats this formula, so the two must stay the same.
        int pw = Math.min(width - 20, 440), ph = Math.min(height - 20, 240);
        left = (width - pw) / 2; top = (height - ph) / 2; textX = left + listW + 14; textW = pw - listW - 26; bodyH = ph - 40;
        clearWidgets();
        // Button height is the smaller of 18 and the list area divided by the chapter count; with
        // ph 240 and 12 chapters, 208 / 12 = 17.
        int by = top + 24, bh = Math.min(18, (ph - 32) / GuideData.CHAPTERS.size());
        for (int i = 0; i < GuideData.CHAPTERS.size(); i++)
        { int idx = i; addRenderableWidget(UiStyle.btn(Component.literal((i == chapter ? "▶ " : "") + GuideData.CHAPTERS.get(i).title()), b -> { chapter = idx; scroll = 0; init(); }).bounds(left + 6, by + i * bh, listW, bh - 1).build()); }
        lines.clear();
        for (String para : GuideData.CHAPTERS.get(chapter).text().split("\n"))
            if (para.isEmpty()) lines.add(FormattedCharSequence.EMPTY); else lines.addAll(font.split(Component.literal(para), textW));
    }

    @Override public void renderCanvas(GuiGraphics g, int mx, int my, float pt) {
        UiStyle.backdrop(g, width, height);
        int pw = Math.min(width - 20, 440), ph = Math.min(height - 20, 240);
        g.fill(left, top, left + pw, top + ph, Theme.fade(0xE0101820));
        g.fill(left, top, left + pw, top + 1, 0xFF7CFFB0);
        g.fill(left, top + ph - 1, left + pw, top + ph, 0xFF7CFFB0);
        g.fill(left, top, left + 1, top + ph, 0xFF7CFFB0);
        g.fill(left + pw - 1, top, left + pw, top + ph, 0xFF7CFFB0);
        g.drawString(font, "Справочник Tri-Nation", left + 8, top + 8, 0xFF7CFFB0, false);
        g.drawString(font, GuideData.CHAPTERS.get(chapter).title(), textX, top + 8, 0xFFFFC857, false);
        super.renderCanvas(g, mx, my, pt);
        // Each text line is 10 pixels high, so rows is how many fit in the body; bodyH 200 gives
        // 20 rows.
        int y0 = top + 24, rows = bodyH / 10;
        // Scroll is clamped here every frame, so the largest value shows the last page; 30 lines
        // and 20 rows allow offsets 0 to 10.
        scroll = Mth.clamp(scroll, 0, Math.max(0, lines.size() - rows));
        // Clips drawing to the text area so wrapped lines cannot spill past the body.
        WorkspaceGraphics.scissor(g, textX, y0, textX + textW + 4, y0 + bodyH);
        for (int i = 0; i < rows && i + scroll < lines.size(); i++)
            g.drawString(font, lines.get(i + scroll), textX, y0 + i * 10, 0xFFE8E8E8, false);
        g.disableScissor();
        // The wheel hint appears only when the text is longer than one page.
        if (lines.size() > rows) g.drawString(font, "↕ колесо мыши", textX, top + ph - 12, 0xFF7A8A92, false);
    }

    @Override public boolean scrollCanvas(double x, double y, double dx, double dy)
    { scroll -= (int) Math.signum(dy) * 2; return true; }

    /**
     * The game keeps running while the guide is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
