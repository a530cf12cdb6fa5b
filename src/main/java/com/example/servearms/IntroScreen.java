/*
 * Drives a staged onboarding screen: three stages of four text cards each, then a final
 * confirmation view, with a timeline on one side or on top and the selected card's wrapped text
 * beside or below it. Progress comes from IntroClient (done, READ, accepted, busy, remainingMs)
 * unless review is set, in which case a private copy is used and nothing is sent. Each frame,
 * render calls tickReading, which marks a card read once it has been open for READ_MS and scrolled
 * to the bottom, and then updatePrimary, which relabels and enables the action button. Pressing
 * that button sends IntroAck or IntroConfirm, and the reply comes back through onServer, which
 * moves the view and plays the flash ring.
 */
package com.example.servearms;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Owns all layout rectangles (panel p*, timeline t*, content c*); init recomputes them on every
 * resize, and the render and hit-test code reads them directly.
 */
public class IntroScreen extends Screen {
    private static final int STAGES = 3;
    private static final int CARDS = 4;
    /**
     * Minimum time a card must stay open before tickReading may mark it read.
     */
    private static final long READ_MS = 1500L;
    private static final int BODY = 0xFFE4ECE8;

    /**
     * When set, the screen is a free browse: it keeps its own read and accepted state, never sends
     * packets, and its primary button only closes.
     */
    private final boolean review;
    private final long openedAt = net.minecraft.Util.getMillis();
    /**
     * Indexed [stage][card]; without review this is the same array object as IntroClient.READ, so
     * marking a card read here changes client-wide state.
     */
    private final boolean[][] read;
    /**
     * Millisecond timestamp of the last flash per timeline node; indices 0..STAGES are used, and 0
     * means never flashed.
     */
    private final long[] flash = new long[CARDS];
    private boolean acceptedLocal;

    /**
     * Shown stage, 0..STAGES inclusive, where STAGES means the final confirmation view.
     */
    private int view;
    private int card;
    /**
     * Time the current card was opened; it drives both the READ_MS check and the fill of the chip
     * checkbox.
     */
    private long cardSince;

    private int scroll;
    private int maxScroll;
    /**
     * Animated copy of done() used for the timeline fill; render eases it toward done() every
     * frame.
     */
    private float shown;

    private int px, py, pw, ph, headH;
    private boolean vertical;
    private int tx, ty, tw, th;
    private int cx, cy, cw, ch;

    private Button primary;
    private List<FormattedCharSequence> lines = List.of();
    /**
     * Cache key for lines; -1 forces ensureLines to rewrap on its next call.
     */
    private int linesKey = -1;
    /**
     * Time a card was last marked read, used for the 400 ms highlight on the selected chip.
     */
    private long flashChip;

    IntroScreen(boolean review) {
        super(Component.translatable("servearms.intro.title"));
        this.review = review;
        // In review mode setView below fills every stage of this fresh array, so every card starts
        // read.
        this.read = review ? new boolean[STAGES][CARDS] : IntroClient.READ;
        this.shown = done();
        // Opens on the first unfinished stage, or on the final view once all stages are done;
        // review mode always opens on stage 0.
        setView(review ? 0 : Math.min(done(), STAGES));
    }

    private int done() {
        return review ? STAGES : IntroClient.done;
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("servearms.intro." + key, args).getString();
    }

    private boolean accepted() {
        return review ? acceptedLocal : IntroClient.accepted;
    }

    private void toggleAccepted() {
        if (review) {
            acceptedLocal = !acceptedLocal;
        } else {
            IntroClient.accepted = !IntroClient.accepted;
        }
    }

    private static String stageName(int stage) {
        return stage >= STAGES ? tr("final.name") : tr("s" + (stage + 1) + ".name");
    }

    private static String cardTitle(int stage, int index) {
        return tr("s" + (stage + 1) + ".c" + (index + 1) + ".title");
    }

    // ── navigation ──

    private void setView(int newView) {
        // Any stage below done() counts as finished, so all its cards are forced to read; this
        // keeps the cards of completed stages ticked even if the array was never written for them.
        this.view = Mth.clamp(newView, 0, STAGES);
        for (int s = 0; s < Math.min(done(), STAGES); s++) {
            java.util.Arrays.fill(read[s], true);
        }
        // Switching stage resets the card, the read timer and the scroll, and invalidates the
        // wrapped text.
        this.card = 0;
        this.cardSince = net.minecraft.Util.getMillis();
        this.scroll = 0;
        this.linesKey = -1;
    }

    private void setCard(int newCard) {
        // The early return keeps the read timer running when an already selected chip is clicked
        // again.
        if (Mth.clamp(newCard, 0, CARDS - 1) == card) {
            return;
        }
        this.card = Mth.clamp(newCard, 0, CARDS - 1);
        this.cardSince = net.minecraft.Util.getMillis();
        this.scroll = 0;
        this.linesKey = -1;
    }

    // ── layout ──

    @Override
    protected void init() {
        // Margin is 1/24 of the smaller side, kept within 4..20. For example, at 480x270 it is 11,
        // so pw = min(458, max(320, 360)) = 360 and ph = min(248, max(220, 216)) = 220.
        int margin = Mth.clamp(Math.min(width, height) / 24, 4, 20);
        pw = Math.min(width - margin * 2, Math.max(320, width * 3 / 4));
        ph = Math.min(height - margin * 2, Math.max(220, height * 4 / 5));
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        headH = 21;
        int btnH = 20;
        int footH = btnH + 10;

        // A panel at least 360 wide gets a side column for the timeline; a narrower one gets a
        // 32-pixel strip above the content.
        vertical = pw >= 360;
        if (vertical) {
            // At pw 360 the column is clamp(90, 90, 170) = 90 wide, and the content starts 10
            // pixels to its right.
            tw = Mth.clamp(pw / 4, 90, 170);
            tx = px + 8;
            ty = py + headH + 6;
            th = ph - headH - footH - 10;
            cx = tx + tw + 10;
            cy = ty;
            cw = (px + pw) - 8 - cx;
            ch = th;
        } else {
            tx = px + 8;
            ty = py + headH + 4;
            tw = pw - 16;
            th = 32;
            cx = px + 8;
            cy = ty + th + 4;
            cw = pw - 16;
            ch = (py + ph) - footH - cy - 4;
        }

        int btnY = py + ph - footH + 5;
        String guide = tr("btn.guide");
        int guideW = font.width(guide) + 16;
        addRenderableWidget(UiStyle.btn(Component.literal(guide), b -> minecraft.setScreen(new GuideScreen(this)))
                .bounds(px + 8, btnY, guideW, btnH).build());

        // Wide enough for the longest action label plus the countdown suffix.
        int labelW = 0;
        for (String key : new String[] {"btn.next", "btn.confirm", "btn.back", "btn.close"}) {
            labelW = Math.max(labelW, font.width(tr(key)));
        }
        // Reserves room for the countdown suffix that updatePrimary appends to the next label.
        int footer = font.width(" · 000 с") + 20;
        // Sized to the widest label plus the suffix, but never wider than what is left beside the
        // guide button and never under 60.
        int primaryW = Math.max(60, Math.min(pw - 24 - guideW, labelW + footer));
        primary = addRenderableWidget(UiStyle.btn(Component.empty(), b -> primaryPressed())
                .bounds(px + pw - 8 - primaryW, btnY, primaryW, btnH).build());

        // Width may have changed, so the text is rewrapped on its next use.
        linesKey = -1;
        updatePrimary();
    }

    /**
     * True only on a real stage (not the final view) whose four cards are all read; the last stage
     * also needs the agreement to be accepted.
     */
    private boolean stageReady() {
        if (view >= STAGES) {
            return false;
        }
        for (boolean flag : read[view]) {
            if (!flag) {
                return false;
            }
        }
        return view != STAGES - 1 || accepted();
    }

    private void updatePrimary() {
        if (primary == null) {
            return;
        }
        String text;
        boolean active;
        if (review) {
            text = tr("btn.close");
            active = true;
        } else if (view < STAGES && view != done()) {
            text = tr("btn.back");
            active = true;
        } else if (view >= STAGES) {
            text = tr("btn.confirm");
            // Confirm is enabled only once every stage is done and no request is pending.
            active = done() >= STAGES && !IntroClient.busy();
        } else {
            long wait = IntroClient.remainingMs();
            // Shows whole seconds rounded up: 1500 ms left reads as 2, and 1 ms reads as 1.
            text = tr("btn.next") + (wait > 0
                    ? " · " + ((wait + 999) / 1000) + " с" : "");
            active = stageReady() && wait == 0 && !IntroClient.busy();
        }
        // Sets the message only when the text actually changes, because this runs every frame.
        if (!text.equals(primary.getMessage().getString())) {
            primary.setMessage(Component.literal(text));
        }
        primary.active = active;
    }

    /**
     * Follows the same branch order as updatePrimary, so the action always matches the label on
     * the button.
     */
    private void primaryPressed() {
        if (review) {
            onClose();
            return;
        }
        if (view < STAGES && view != done()) {
            setView(Math.min(done(), STAGES));
            return;
        }
        if (IntroClient.busy()) {
            return;
        }
        if (view >= STAGES) {
            // markWaiting comes before the send; from then on busy() blocks repeat presses until
            // the client state changes.
            IntroClient.markWaiting();
            PacketDistributor.sendToServer(new Net.IntroConfirm());
        } else if (stageReady() && IntroClient.remainingMs() == 0) {
            IntroClient.markWaiting();
            PacketDistributor.sendToServer(new Net.IntroAck(view));
        }
    }

    // ── server events ──

    void onServer(int event) {
        // For OK, done() is read after the client state has changed, so d is the newly
        // reached stage: the node just finished (d-1) and the node now current both get a flash
        // ring, and the view jumps to that stage.
        if (event == Net.IntroState.OK) {
            int d = done();
            if (d > 0) {
                flash[d - 1] = net.minecraft.Util.getMillis();
            }
            flash[Math.min(d, STAGES)] = net.minecraft.Util.getMillis();
            minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2F));
            setView(Math.min(d, STAGES));
        } else if (event == Net.IntroState.RESYNC) {
            // RESYNC just resyncs the view to the current stage; every event refreshes the
            // button.
            setView(Math.min(done(), STAGES));
        }
        updatePrimary();
    }

    // ── rendering ──

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Left empty; the backdrop is drawn in render().
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        long now = net.minecraft.Util.getMillis();
        // Exponential ease of 12% per frame: going from 1 to 2, shown becomes 1.12, then about
        // 1.23, and it snaps to exactly 2 once it is within 0.002.
        shown += (done() - shown) * 0.12F;
        if (Math.abs(done() - shown) < 0.002F) {
            shown = done();
        }

        // Read marking runs before updatePrimary, so a card finished this frame enables the button
        // in the same frame.
        tickReading(now);
        updatePrimary();

        UiStyle.backdrop(g, width, height);
        UiStyle.panel(g, px, py, pw, ph);
        g.fill(px, py, px + pw, py + 2, UiStyle.ACCENT);

        g.drawString(font, title, px + 8, py + 7, UiStyle.ACCENT, false);
        String state = review ? tr("review")
                : done() >= STAGES ? tr("ready") : tr("stage_of", done() + 1, STAGES);
        g.drawString(font, state, px + pw - 8 - font.width(state), py + 7, UiStyle.WARN, false);
        g.fill(px + 8, py + headH, px + pw - 8, py + headH + 1, UiStyle.BORDER);

        renderTree(g, mouseX, mouseY, now);

        if (view >= STAGES) {
            renderFinal(g);
        } else {
            renderStage(g, mouseX, mouseY, now);
        }

        // The dwell bar appears only on the current stage outside review mode. With dwellSec 10
        // and 4000 ms left, progress is 0.6 and the bar is 60% filled.
        if (!review && view < STAGES && view == done() && IntroClient.dwellSec > 0) {
            float progress = 1.0F - IntroClient.remainingMs() / (IntroClient.dwellSec * 1000F);
            int bx = primary.getX();
            int bw = primary.getWidth();
            int by = primary.getY() - 3;
            g.fill(bx, by, bx + bw, by + 2, UiStyle.BORDER);
            g.fill(bx, by, bx + (int) (bw * progress), by + 2,
                    progress >= 1 ? UiStyle.ACCENT : UiStyle.WARN);
        }

        String hint = review ? tr("hint.review") : tr("hint.esc");
        int hintX = px + pw / 2 - font.width(hint) / 2;
        // The centered hint is drawn only if it starts more than 88 pixels into the panel and is
        // narrow enough to clear the primary button on both sides.
        if (hintX > px + 8 + 80 && font.width(hint) < pw - 2 * (primary.getWidth() + 80)) {
            g.drawString(font, hint, hintX, primary.getY() + 6, UiStyle.DIM, false);
        }

        // super.render draws the widgets, so the buttons sit above the panel but under the fade
        // overlay.
        super.render(g, mouseX, mouseY, partial);

        // For the first 250 ms a full-screen overlay fades out; at 125 ms its alpha is (1 - 0.5) *
        // 255 = 127.
        float fade = Mth.clamp((now - openedAt) / 250F, 0F, 1F);
        if (fade < 1F) {
            g.fill(0, 0, width, height, ((int) ((1F - fade) * 255)) << 24 | 0x0080C12);
        }
    }

    // ── timeline ──

    private int nodeX(int i) {
        // Horizontal nodes are spread evenly from tx+8 to tx+tw-8; node STAGES lands on the right
        // end.
        return vertical ? tx + 8 : tx + 8 + i * (tw - 16) / STAGES;
    }

    private int nodeY(int i) {
        // Vertical spacing is at least 8 pixels per step (24 / STAGES) even when the column is
        // very short.
        return vertical ? ty + 10 + i * Math.max(24, th - 24) / STAGES : ty + 8;
    }

    private boolean nodeOpenable(int i) {
        // Without review mode only stages up to the current one can be opened, together with the
        // final node once done() reaches STAGES.
        return review || i <= done();
    }

    private void renderTree(GuiGraphics g, int mouseX, int mouseY, long now) {
        int d = done();

        // Graduated line: fill up to the completed progress.
        if (vertical) {
            int lx = nodeX(0);
            int fromY = nodeY(0);
            int toY = nodeY(STAGES);
            g.fill(lx - 1, fromY, lx + 1, toY, UiStyle.BORDER);
            // The accent fill grows with the eased shown value, so it slides between nodes instead
            // of jumping.
            g.fill(lx - 1, fromY, lx + 1, fromY + (int) ((toY - fromY) * (shown / STAGES)), UiStyle.ACCENT);
        } else {
            int ly = nodeY(0);
            int fromX = nodeX(0);
            int toX = nodeX(STAGES);
            g.fill(fromX, ly - 1, toX, ly + 1, UiStyle.BORDER);
            g.fill(fromX, ly - 1, fromX + (int) ((toX - fromX) * (shown / STAGES)), ly + 1, UiStyle.ACCENT);
        }

        float pulse = 0.5F + 0.5F * Mth.sin(now / 260F);

        for (int i = 0; i <= STAGES; i++) {
            int x = nodeX(i);
            int y = nodeY(i);
            int r = 6;
            // The final node counts as done only in review mode, since done() never exceeds STAGES
            // there.
            boolean isDone = i < d || (i == STAGES && review);
            boolean cur = !review && i == d;
            boolean sel = i == view;

            if (vertical) {
                int rowY = y - 9;
                int rowH = 18;
                boolean hover = nodeOpenable(i)
                        && mouseX >= tx && mouseX < tx + tw
                        && mouseY >= rowY && mouseY < rowY + rowH;
                if (sel || hover) {
                    g.fill(tx, rowY, tx + tw, rowY + rowH, sel ? 0x33FFC857 : 0x1EFFFFFF);
                }
            }

            g.fill(x - r - 1, y - r - 1, x + r + 1, y + r + 1,
                    isDone ? UiStyle.ACCENT : cur ? Look.mix(UiStyle.BORDER, UiStyle.WARN, pulse) : UiStyle.BORDER);
            g.fill(x - r, y - r, x + r, y + r, isDone ? UiStyle.ACCENT : UiStyle.PANEL);
            // The current stage shows its 1-based number; the final node swaps in a star when
            // current and a dot otherwise.
            String mark = isDone ? "✔" : cur ? String.valueOf(Math.min(i + 1, STAGES + 1)) : "·";
            if (i == STAGES && !isDone) {
                mark = cur ? "★" : "·";
            }
            int markColor = isDone ? 0xFF0B1610 : cur ? UiStyle.WARN : UiStyle.DIM;
            g.drawString(font, mark, x - font.width(mark) / 2 + 1, y - 4, markColor, false);

            long since = now - flash[i];
            // The flash is an outline square that grows from r+2 to r+12 pixels and fades from
            // alpha 200 to 0 over 700 ms.
            if (flash[i] > 0 && since < 700) {
                float k = since / 700F;
                int spread = r + 2 + (int) (k * 10);
                int ring = ((int) ((1 - k) * 200)) << 24 | (UiStyle.ACCENT & 0xFFFFFF);
                g.fill(x - spread, y - spread, x + spread, y - spread + 1, ring);
                g.fill(x - spread, y + spread - 1, x + spread, y + spread, ring);
                g.fill(x - spread, y - spread, x - spread + 1, y + spread, ring);
                g.fill(x + spread - 1, y - spread, x + spread, y + spread, ring);
            }

            int labelColor = sel ? UiStyle.WARN : isDone ? UiStyle.ACCENT : cur ? BODY : UiStyle.DIM;
            if (vertical) {
                int textX = x + r + 6;
                int avail = tx + tw - textX - 2;
                String label = i < STAGES ? tr("stage_n", i + 1) : "";
                if (!label.isEmpty()) {
                    label += " · " + stageName(i);
                    g.drawString(font, fit(label, avail), textX, y - 4, labelColor, false);
                } else {
                    g.drawString(font, fit(stageName(i), avail), textX, y - 4, labelColor, false);
                }
            } else {
                int slot = Math.max(20, (nodeX(STAGES) - nodeX(0)) / STAGES);
                // End labels may use the gap between the node and the strip edge plus half a slot;
                // inner labels get a slot minus 8. The result is then clamped inside the strip.
                int avail = i == 0 || i == STAGES
                        ? (i == 0 ? nodeX(0) - tx : (tx + tw) - nodeX(STAGES)) + slot / 2 - 4
                        : slot - 8;
                String label = fit(stageName(i), Math.max(10, avail));
                int lx = Mth.clamp(x - font.width(label) / 2, tx, tx + tw - font.width(label));
                g.drawString(font, label, lx, y + r + 4, labelColor, false);
            }
        }
    }

    /**
     * Cuts the text to fit the width with an ellipsis included; the substring width never goes
     * below zero.
     */
    private String fit(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("…"))) + "…";
    }

    // ── steps view ──

    private int chipsY() {
        // Chips sit below the heading line (9 pixels) and the goal line (cy + 12), with some
        // padding.
        return cy + 18 + 10;
    }

    private int chipH() {
        return 16;
    }

    private int textTop() {
        return chipsY() + chipH() + 4;
    }

    private int acceptH() {
        // Only the last stage reserves a 17-pixel row under the text for the agreement checkbox.
        return view == STAGES - 1 ? 17 : 0;
    }

    private int textBottom() {
        return cy + ch - acceptH();
    }

    private int textX() {
        return cx + 6;
    }

    private int textW() {
        return cw - 18;
    }

    private int lineH() {
        return 10;
    }

    private int visibleRows() {
        // Subtracts the title row (5 + lineH + 4) and padding. With a 140-pixel text area, that is
        // (140 - 8 - 10 - 4) / 10 = 11 rows; the result is at least 1.
        return Math.max(1, (textBottom() - textTop() - 8 - lineH() - 4) / lineH());
    }

    private void ensureLines() {
        // Packs stage, card and wrap width into one int, so a change to any of them triggers a
        // rewrap. For stage 1, card 2 and width 300: 16 + 2 + 76800 = 76818.
        int key = view * 16 + card + textW() * 256;
        if (key == linesKey) {
            return;
        }
        linesKey = key;
        List<FormattedCharSequence> out = new ArrayList<>();
        String text = view >= STAGES ? tr("final.text") : tr("s" + (view + 1) + ".c" + (card + 1) + ".text");
        // The final view wraps to nearly the full content width, a stage card to textW; either way
        // the width is never below 40.
        int wrapW = Math.max(40, view >= STAGES ? cw - 12 : textW());
        for (String paragraph : text.split("\n")) {
            // Blank paragraphs are kept as empty rows, so spacing between paragraphs survives the
            // wrapping.
            if (paragraph.isBlank()) {
                out.add(FormattedCharSequence.EMPTY);
            } else {
                out.addAll(font.split(Component.literal(paragraph), wrapW));
            }
        }
        this.lines = out;
    }

    private void tickReading(long now) {
        // Reading is tracked only on the current stage outside review mode; earlier stages were
        // already marked by setView.
        if (review || view >= STAGES || view != done()) {
            return;
        }
        ensureLines();
        // maxScroll is recomputed here because render calls this before renderStage; a card that
        // fits without scrolling counts as scrolled to the bottom at once.
        maxScroll = Math.max(0, lines.size() - visibleRows());
        // Both conditions are needed: the card must have been open for READ_MS and shown down to
        // its last row.
        if (!read[view][card] && now - cardSince >= READ_MS && scroll >= maxScroll) {
            read[view][card] = true;
            flashChip = now;
        }
    }

    private void renderStage(GuiGraphics g, int mouseX, int mouseY, long now) {
        ensureLines();
        maxScroll = Math.max(0, lines.size() - visibleRows());
        // Clamped each frame because a resize or rewrap can shrink maxScroll below the stored
        // scroll.
        scroll = Mth.clamp(scroll, 0, maxScroll);
        // Read hints, pulses and the accept toggle are live only on the current stage outside
        // review mode.
        boolean interactive = !review && view == done();

        g.drawString(font, fit(tr("stage_n", view + 1) + " · " + stageName(view), cw),
                cx, cy, UiStyle.ACCENT, false);
        int readCount = 0;
        for (boolean flag : read[view]) {
            if (flag) {
                readCount++;
            }
        }
        String progressText = tr("progress", readCount, CARDS);
        String goal = fit(tr("goal") + " " + tr("s" + (view + 1) + ".goal"),
                cw - font.width(progressText) - 8);
        g.drawString(font, goal, cx, cy + 9 + 3, UiStyle.TEXT, false);
        g.drawString(font, progressText, cx + cw - font.width(progressText), cy + 9 + 3,
                readCount == CARDS ? UiStyle.ACCENT : UiStyle.WARN, false);

        // Knowledge cards.
        int chipsY = chipsY();
        int chipH = chipH();
        int gap = 3;
        // Four equal chips with 3-pixel gaps; at cw 300 each chip is (300 - 9) / 4 = 72 wide, and
        // leftover pixels fall at the right.
        int chipW = (cw - gap * (CARDS - 1)) / CARDS;
        int firstUnread = -1;
        for (int c = 0; c < CARDS; c++) {
            if (!read[view][c]) {
                firstUnread = c;
                break;
            }
        }
        for (int c = 0; c < CARDS; c++) {
            int x = cx + c * (chipW + gap);
            boolean hover = mouseX >= x && mouseX < x + chipW
                    && mouseY >= chipsY && mouseY < chipsY + chipH;
            boolean sel = c == card;
            g.fill(x, chipsY, x + chipW, chipsY + chipH,
                    sel ? UiStyle.PANEL_HOV : hover ? 0xFF1A222C : 0xFF10151C);
            int bar = sel ? UiStyle.WARN : read[view][c] ? UiStyle.ACCENT : UiStyle.BORDER;
            // The first unread chip pulses to lead the reader, unless it is already the selected
            // one.
            if (interactive && c == firstUnread && !sel) {
                bar = Look.mix(UiStyle.BORDER, UiStyle.WARN, 0.5F + 0.5F * Mth.sin(now / 220F));
            }
            g.fill(x, chipsY + chipH - 2, x + chipW, chipsY + chipH, bar);

            int box = 7;
            int bx = x + 4;
            int by = chipsY + (chipH - 2 - box) / 2;
            g.fill(bx - 1, by - 1, bx + box + 1, by + box + 1,
                    read[view][c] ? UiStyle.ACCENT : UiStyle.BORDER);
            g.fill(bx, by, bx + box, by + box, 0xFF0B0F14);
            if (read[view][c]) {
                g.fill(bx + 1, by + 1, bx + box - 1, by + box - 1, UiStyle.ACCENT);
            } else if (sel && interactive) {
                // The checkbox fills as the read time passes, but stays below 85% while the text
                // is not yet scrolled to the bottom, because time alone will not mark it read.
                float k = Mth.clamp((now - cardSince) / (float) READ_MS, 0F, 1F);
                if (maxScroll > 0 && scroll < maxScroll) {
                    k = Math.min(k, 0.85F);
                }
                g.fill(bx + 1, by + box - 1 - (int) ((box - 2) * k), bx + box - 1, by + box - 1,
                        UiStyle.WARN);
            }
            if (read[view][c] && sel && now - flashChip < 400) {
                g.fill(x, chipsY, x + chipW, chipsY + chipH,
                        ((int) ((1 - (now - flashChip) / 400F) * 120)) << 24 | 0x7CFFB0);
            }

            int textX = bx + box + 4;
            int avail = x + chipW - textX - 3;
            // When a chip is too narrow for two letters plus an ellipsis, it shows only its
            // 1-based number, centered.
            String label = avail < font.width("Ww…")
                    ? String.valueOf(c + 1) : fit(cardTitle(view, c), avail);
            int textOffset = avail < font.width("Ww…") ? chipW / 2 - font.width(label) / 2 + 4 : textX - x;
            g.drawString(font, label, x + textOffset, chipsY + (chipH - 2 - 9) / 2 + 1,
                    sel ? UiStyle.WARN : read[view][c] ? BODY : UiStyle.TEXT, false);
        }

        // Text.
        int top = textTop();
        int bottom = textBottom();
        UiStyle.panel(g, cx, top, cw, bottom - top - 2);
        g.drawString(font, fit(cardTitle(view, card), textW()), textX(), top + 5, UiStyle.WARN, false);

        int textTop = top + 5 + lineH() + 4;
        int rows = visibleRows();
        // Scissoring clips rows that would overlap the accept row or the panel border.
        g.enableScissor(cx, textTop, cx + cw, bottom - 3);
        for (int row = 0; row < rows && row + scroll < lines.size(); row++) {
            g.drawString(font, lines.get(row + scroll), textX(), textTop + row * lineH(), BODY, false);
        }
        g.disableScissor();

        if (maxScroll > 0) {
            int sbx = cx + cw - 6;
            int sby = textTop;
            int sbh = bottom - 3 - sby;
            // The knob is proportional to the visible share of the text, with a minimum of 8
            // pixels; at scroll == maxScroll it reaches the bottom and turns accent.
            int knob = Math.max(8, sbh * rows / lines.size());
            int knobY = sby + (sbh - knob) * scroll / maxScroll;
            g.fill(sbx, sby, sbx + 3, sby + sbh, 0xFF0B0F14);
            g.fill(sbx, knobY, sbx + 3, knobY + knob, scroll >= maxScroll ? UiStyle.ACCENT : UiStyle.DIM);
            if (interactive && scroll < maxScroll && !read[view][card]) {
                String hintText = tr("hint.scroll");
                g.drawString(font, hintText, cx + cw - 10 - font.width(hintText), top + 5, UiStyle.DIM, false);
            }
        }

        // Acceptance of the agreement — the last stage.
        if (acceptH() > 0) {
            boolean complete = true;
            for (boolean flag : read[view]) {
                complete &= flag;
            }
            // On other stages, or in review mode, the box is drawn checked and the unlocked label
            // is shown, since acceptance can no longer be changed there.
            boolean on = accepted() || !interactive;
            int cby = bottom + 2;
            int size = 8;
            boolean hover = complete
                    && mouseX >= cx && mouseX < cx + cw
                    && mouseY >= cby && mouseY < cby + acceptH();
            g.fill(cx, cby + 1, cx + size + 2, cby + size + 3,
                    on ? UiStyle.ACCENT : hover ? UiStyle.WARN : UiStyle.BORDER);
            g.fill(cx + 1, cby + 2, cx + size + 1, cby + size + 2,
                    on ? UiStyle.ACCENT : 0xFF0B0F14);
            if (on) {
                g.drawString(font, "✔", cx + 2, cby + 2, 0xFF0B1610, false);
            }
            String accept = fit(complete || !interactive ? tr("accept") : tr("accept.locked"),
                    cw - size - 8);
            g.drawString(font, accept, cx + size + 7, cby + 2,
                    complete || !interactive ? BODY : UiStyle.DIM, false);
        }
    }

    private void renderFinal(GuiGraphics g) {
        ensureLines();
        UiStyle.panel(g, cx, cy, cw, ch);
        int y = cy + 6;

        g.drawString(font, fit(review ? tr("final.review") : tr("final.head"), cw - 12),
                cx + 6, y, UiStyle.ACCENT, false);
        y += lineH() + 6;
        for (int s = 0; s < STAGES; s++) {
            boolean stageDone = s < done();
            String row = (stageDone ? "✔ " : "· ") + tr("stage_n", s + 1) + " · " + stageName(s);
            g.drawString(font, fit(row, cw - 12), cx + 6, y, stageDone ? BODY : UiStyle.DIM, false);
            y += lineH() + 1;
        }
        y += 6;

        // The final text is not scrollable; it shows only as many rows as fit, starting at the
        // first.
        int rows = Math.max(0, (cy + ch - 4 - y) / lineH());
        g.enableScissor(cx, y, cx + cw, cy + ch - 2);
        for (int row = 0; row < rows && row < lines.size(); row++) {
            g.drawString(font, lines.get(row), cx + 6, y + row * lineH(), UiStyle.TEXT, false);
        }
        g.disableScissor();
    }

    // ── input ──

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so the buttons take precedence over the areas below.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            return false;
        }

        for (int i = 0; i <= STAGES; i++) {
            if (!nodeOpenable(i)) {
                continue;
            }
            int x = nodeX(i);
            int y = nodeY(i);
            // Vertical rows are hit across the full column width; horizontal nodes take half a
            // slot (at least 12 pixels) either side, plus the label area below the dot.
            boolean hit = vertical
                    ? mouseX >= tx && mouseX < tx + tw && mouseY >= y - 9 && mouseY < y + 9
                    : Math.abs(mouseX - x) <= Math.max(12, (tw - 16) / STAGES / 2)
                            && mouseY >= y - 8 && mouseY < y + 8 + 9 + 4;
            if (hit) {
                // Clicking the node of the stage already shown consumes the click without
                // resetting the card or the scroll.
                if (i != view) {
                    setView(i);
                    click();
                }
                return true;
            }
        }

        if (view >= STAGES) {
            return false;
        }
        int chipsY = chipsY();
        int chipH = chipH();
        int gap = 3;
        int chipW = (cw - gap * (CARDS - 1)) / CARDS;
        if (mouseY >= chipsY && mouseY < chipsY + chipH && mouseX >= cx && mouseX < cx + cw) {
            // Integer division by chip width plus gap picks the chip; a click in a gap selects the
            // chip to its left, and the clamp covers the rounding at the right edge.
            setCard(Mth.clamp((int) ((mouseX - cx) / (chipW + gap)), 0, CARDS - 1));
            click();
            return true;
        }

        // The accept row is live only on the current last stage outside review mode, and toggling
        // needs every card read; a locked row still consumes the click.
        if (acceptH() > 0 && !review && view == done()
                && mouseY >= textBottom() && mouseY < textBottom() + acceptH()
                && mouseX >= cx && mouseX < cx + cw) {
            boolean complete = true;
            for (boolean flag : read[view]) {
                complete &= flag;
            }
            if (complete) {
                toggleAccepted();
                click();
            }
            return true;
        }
        return false;
    }

    private void click() {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (view < STAGES) {
            // One wheel notch moves two rows: scrolling up lowers scroll, and the clamp uses the
            // maxScroll from the last frame.
            scroll = Mth.clamp(scroll - (int) Math.signum(scrollY) * 2, 0, maxScroll);
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Outside review mode this key does not close the screen but calls pauseGame;
        // shouldCloseOnEsc below returns false there as well.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (review) {
                onClose();
            } else {
                minecraft.pauseGame(false);
            }
            return true;
        }
        // Card and scroll keys work on stages only; the final view ignores them.
        if (view < STAGES) {
            if (keyCode == GLFW.GLFW_KEY_RIGHT) {
                setCard(card + 1);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_LEFT) {
                setCard(card - 1);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_DOWN) {
                scroll = Mth.clamp(scroll + 1, 0, maxScroll);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_UP) {
                scroll = Mth.clamp(scroll - 1, 0, maxScroll);
                return true;
            }
        }
        // Either of these two keys fires the primary action, but only while the button is enabled,
        // just like a mouse press.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && primary != null && primary.active) {
            primaryPressed();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return review;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the intro is open.
        return false;
    }

    private static final class Look {
        /**
         * Blends the RGB channels linearly with t clamped to 0..1, truncating each channel, and
         * always returns full alpha; mixing 0 and 255 at t = 0.5 gives 127.
         */
        static int mix(int a, int b, float t) {
            float k = Mth.clamp(t, 0F, 1F);
            int r = (int) (((a >> 16) & 0xFF) * (1 - k) + ((b >> 16) & 0xFF) * k);
            int g = (int) (((a >> 8) & 0xFF) * (1 - k) + ((b >> 8) & 0xFF) * k);
            int bl = (int) ((a & 0xFF) * (1 - k) + (b & 0xFF) * k);
            return 0xFF000000 | r << 16 | g << 8 | bl;
        }
    }
}
