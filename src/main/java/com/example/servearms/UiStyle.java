/*
 * Shared flat GUI drawing helpers for the mod's screens: mutable color aliases copied from Theme,
 * fill-based surfaces (backdrop, panel, card, field, tabs, badge, progress bar, key/value line), a
 * label clipper and an eased open animation. Screens call sync() on entry so the aliases match the
 * current Theme, then draw with the helpers; FlatButton, built through Builder, reads the same
 * aliases when it renders. The ds() overloads draw text scaled by a factor read from a properties
 * file in the config folder, which is cached and re-read at most every two seconds.
 */
package com.example.servearms;

import com.example.serveradar.Theme;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

/** Shared flat UI chrome: palette aliases, surfaces, and a flat button. Uses the common
 *  Theme palette and fade. */
public final class UiStyle {
    private UiStyle() {}

    // Local mutable aliases; call sync() at screen entry.
    public static int BG = Theme.BG, PANEL = Theme.PANEL, PANEL_HOV = Theme.PANEL_HOV, BORDER = Theme.BORDER,
            ACCENT = Theme.ACCENT, WARN = Theme.WARN, BAD = Theme.BAD,
            TEXT = Theme.TEXT, DIM = Theme.DIM;
    public static final int FIELD = 0xFF0B1017;

    /**
     * Copies the current Theme colors into the aliases; without this call the aliases keep the
     * values Theme had when UiStyle was first loaded, and every helper below draws with those
     * stale colors.
     */
    public static void sync() {
        BG = Theme.BG; PANEL = Theme.PANEL; PANEL_HOV = Theme.PANEL_HOV; BORDER = Theme.BORDER;
        ACCENT = Theme.ACCENT; WARN = Theme.WARN; BAD = Theme.BAD; TEXT = Theme.TEXT; DIM = Theme.DIM; OK = Theme.OK;
    }

    public static void backdrop(GuiGraphics g, int w, int h) {
        // The full-screen fill passes BG through Theme.fade, while the 2px strip along the top
        // edge uses the raw ACCENT.
        g.fill(0, 0, w, h, Theme.fade(BG));
        g.fill(0, 0, w, 2, ACCENT);
    }

    /** 1px border frame + body — the universal flat surface. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // The border rectangle reaches 1px past every side and the body then paints over its
        // interior, leaving a 1px frame; for x=10, y=10, w=100, h=50 the border spans 9..111 by
        // 9..61.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, BORDER);
        g.fill(x, y, x + w, y + h, Theme.fade(PANEL));
    }

    /**
     * Initialized at class load like the other aliases and refreshed by sync().
     */
    public static int OK = Theme.OK;

    // -------------------------------------------------------------------------
    // Shared open-animation (ease-out cubic).
    // -------------------------------------------------------------------------
    public static final long OPEN_MS = 180L;

    /** Titled card divider: accent bar, title, dim context, inset rule. */
    public static void header(GuiGraphics g, Font font, int x, int y, int w, String title, String sub) {
        g.fill(x, y, x + w, y + 2, ACCENT);
        // The subtitle may use at most half the card width, and the title gets what is left minus
        // 16px of padding; for w=200 and a 150px subtitle, sw=100 and the title is clipped to
        // 84px.
        int sw = sub == null || sub.isEmpty()
                ? 0
                : Math.min(font.width(sub), w / 2);
        g.drawString(font, clip(font, title, w - 16 - sw), x + 8, y + 8, ACCENT, false);
        // The subtitle is right-aligned, 8px in from the right edge; a null or empty one gives
        // sw=0 and is not drawn.
        if (sw > 0) g.drawString(font, clip(font, sub, sw), x + w - 8 - sw, y + 8, DIM, false);
        g.fill(x + 8, y + 22, x + w - 8, y + 23, BORDER); // subtle inset rule
    }

    /** Selectable card surface (row/tile): accent border when selected, hover tint otherwise. */
    public static void card(GuiGraphics g, int x, int y, int w, int h, boolean hover, boolean selected) {
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, selected ? ACCENT : BORDER);
        // A selected card always uses the hover face and an accent border, whatever the hover flag
        // says.
        g.fill(x, y, x + w, y + h, Theme.fade(selected ? PANEL_HOV : (hover ? PANEL_HOV : PANEL)));
    }

    /** Key:value readout line with clipped key and value. */
    public static void kv(GuiGraphics g, Font font, int x, int y, int w,
                          String key, String val, int valColor) {
        // The value may use up to two thirds of the width and the key gets the rest minus a 6px
        // gap; for w=90 and an 80px value, vw=60 and the key is clipped to 24px.
        int vw = Math.min(font.width(val), w * 2 / 3);
        g.drawString(font, clip(font, key, w - vw - 6), x, y, DIM, false);
        g.drawString(font, clip(font, val, vw), x + w - vw, y, valColor, false);
    }

    /** Solid-ish pill label (status chips, tags); returns consumed width. */
    public static int badge(GuiGraphics g, Font font, int x, int y, String text, int color) {
        int w = font.width(text) + 8;
        // Keeps the color's RGB and forces alpha to 0x33 for a translucent pill body, then a 1px
        // line at the bottom in the full color.
        g.fill(x, y, x + w, y + 11, (color & 0x00FFFFFF) | 0x33000000);
        g.fill(x, y + 10, x + w, y + 11, color);
        g.drawString(font, text, x + 4, y + 2, color, false);
        // Returns the pill width (text plus 8px) so callers can place the next badge after it.
        return w;
    }

    /** Horizontal progress/load bar: track + clamped fill. */
    public static void progress(GuiGraphics g, int x, int y, int w, int h, float frac, int color) {
        g.fill(x, y, x + w, y + h, BORDER);
        // frac is clamped to 0..1 and the pixel width is truncated; for w=100, frac 0.456 gives
        // 45px, and frac 1.5 fills all 100px.
        int fw = (int) (w * Math.max(0f, Math.min(1f, frac)));
        if (fw > 0) g.fill(x, y, x + fw, y + h, color);
    }

    /** Text-input surface: border frame around a dark field body. */
    public static void field(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, BORDER);
        g.fill(x, y, x + w, y + h, FIELD);
    }

    /** Row of flat tab buttons with an accent bottom on the selected one. Draws only
     *  (clicks are handled by the caller from the returned hovered-or -1 index). */
    public static int tabs(GuiGraphics g, Font font, int x, int y, String[] names, int sel, int mx, int my) {
        // hit stays -1 unless the mouse is over a tab; cx advances by each tab's width plus a 2px
        // gap, and that gap is never a hit.
        int hit = -1, cx = x;
        for (int i = 0; i < names.length; i++) {
            int w = font.width(names[i]) + 14;
            boolean h = mx >= cx && mx < cx + w && my >= y && my < y + 16;
            if (h) hit = i;
            // Hovered and selected tabs share the hover face; only the selected tab gets the
            // accent bottom strip and TEXT color.
            g.fill(cx, y, cx + w, y + 16, Theme.fade(i == sel || h ? PANEL_HOV : PANEL));
            g.fill(cx, y + 14, cx + w, y + 16, i == sel ? ACCENT : BORDER);
            g.drawString(font, names[i], cx + 7, y + 4, i == sel ? TEXT : DIM, false);
            cx += w + 2;
        }
        return hit;
    }

    /**
     * Timestamp source for the t0 values given to openT and slideY, using the same clock they
     * read.
     */
    public static long now() { return Util.getMillis(); }

    /** 0->1 ease-out cubic since t0. */
    public static float openT(long t0) {
        // Elapsed time is clamped to 0..1 over OPEN_MS and then eased; 90ms after t0 gives t=0.5,
        // u=0.5 and 1-0.125=0.875, and any time at or past 180ms gives 1.
        float t = Math.min(1f, Math.max(0f, (Util.getMillis() - t0) / (float) OPEN_MS));
        float u = 1f - t; return 1f - u * u * u;
    }
    /**
     * A 10px offset at the start that shrinks to 0; at t0+90ms it is (1-0.875)*10 = 1.25.
     */
    public static float slideY(long t0) { return (1f - openT(t0)) * 10f; }

    /**
     * Pushes a pose that must be popped by animEnd with the same t; the content is shifted down by
     * up to 12px while t<1.
     */
    public static void animBegin(GuiGraphics g, float t) {
        g.pose().pushPose();
        g.pose().translate(0, (1f - t) * 12f, 0);
    }
    public static void animEnd(GuiGraphics g, float t, int x, int y, int w, int h) {
        // While opening, draws a dark rectangle over the box with alpha (1-t)*255, e.g. 127 at
        // t=0.5, raised 400 in z so it covers the content drawn inside the pushed pose; the
        // translate is undone by the pop that follows.
        if (t < 1f) { int a = (int) ((1f - t) * 255) & 0xff; g.pose().translate(0, 0, 400); g.fill(x - 1, y - 1, x + w + 1, y + h + 1, (a << 24) | 0x141A22); }
        g.pose().popPose();
    }

    // -------------------------------------------------------------------------
    // Palette math.
    // -------------------------------------------------------------------------
    public static int lerp(int a, int b, float t) {
        // Interpolates each 8-bit channel, alpha included, with t clamped to 0..1; alpha is read
        // with >>> so a set top bit does not sign-extend; 0xFF000000 to 0xFFFFFFFF at t=0.5 gives
        // 0xFF7F7F7F because each channel is truncated.
        t = Math.max(0f, Math.min(1f, t));
        int ar = (int) (((a >>> 24) & 0xFF) + (((b >>> 24) & 0xFF) - ((a >>> 24) & 0xFF)) * t);
        int rr = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int gg = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bb = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (ar << 24) | (rr << 16) | (gg << 8) | bb;
    }
    /** Slow breathing pulse for selected/alert states. */
    public static int pulse(int c) {
        // k swings between 0 and 1 along a sine of the millisecond clock with a period of about
        // 1.1s (2π/0.0057 ms).
        float k = 0.5f + 0.5f * (float) Math.sin(Util.getMillis() * 0.0057);
        // The color moves between c itself and c blended 55% toward PANEL, so it dims and
        // brightens without changing hue.
        return lerp(lerp(c, PANEL, 0.55f), c, k);
    }
    /** HH:MM:SS for an elapsed-seconds stopwatch (negative ⇒ placeholder). */
    public static String hms(long sec) {
        if (sec < 0) return "--:--:--";
        // 3725 seconds gives 01:02:05; %02d is only a minimum width, so 360000 seconds prints as
        // 100:00:00.
        return String.format("%02d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60);
    }
    /** Clip to a pixel width with an ellipsis so labels never bleed into a neighbour. */
    public static String clip(Font font, String s, int px) {
        // When even the ellipsis does not fit in px, the result is an empty string; otherwise it
        // is the longest prefix that fits in px minus the ellipsis width, followed by the
        // ellipsis.
        if (font.width(s) <= px) return s;
        int ell = font.width("…");
        return px <= ell ? "" : font.plainSubstrByWidth(s, px - ell) + "…";
    }

    /** Builder for a FlatButton with optional bounds and tooltip. */
    public static Builder btn(Component label, Button.OnPress press) { return new Builder(label, press); }

    /**
     * Position defaults to 0,0 and size to 100x18 unless bounds, pos or size set them; build()
     * always makes a FlatButton with the current ACCENT and attaches the tooltip only when one was
     * given.
     */
    public static final class Builder {
        private final Component label;
        private final Button.OnPress press;
        private int x, y;
        // Default size when no bounds/size are given.
        private int w = 100, h = 18;
        private net.minecraft.client.gui.components.Tooltip tip;
        Builder(Component label, Button.OnPress press) { this.label = label; this.press = press; }
        public Builder bounds(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; return this; }
        public Builder size(int w, int h) { this.w = w; this.h = h; return this; }
        public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder tooltip(net.minecraft.client.gui.components.Tooltip t) {
            this.tip = t;
            return this;
        }
        public Button build() {
            FlatButton b = new FlatButton(x, y, w, h, label, press);
            if (tip != null) b.setTooltip(tip);
            return b;
        }
    }

    // =========================================================================
    // FlatButton — flat accent button; replaces the vanilla Button rendering.
    // =========================================================================
    public static final class FlatButton extends Button {
        /**
         * Fixed at construction; the shorter constructor copies ACCENT at that moment, so a later
         * sync() does not recolor buttons that already exist.
         */
        private final int accent;

        public FlatButton(int x, int y, int w, int h, Component label, Button.OnPress press) {
            this(x, y, w, h, label, ACCENT, press);
        }
        public FlatButton(int x, int y, int w, int h, Component label, int accent, Button.OnPress press) {
            super(x, y, w, h, label, press, Button.DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            // Hover effects apply only to active buttons; an inactive button ignores hover and
            // focus and uses fixed dark colors with DIM text.
            boolean hov = this.isHovered() && this.active;
            // Flat: dark face + border; hover/focus switches the border to the accent and
            // hover lightens the face.
            int fill = !active ? 0xFF0F141A : (hov ? PANEL_HOV : PANEL);
            int bd = !active ? 0xFF222A33 : ((hov || this.isFocused()) ? accent : BORDER);
            int tx = !active ? DIM : (hov ? accent : TEXT);

            // The border color fills the whole button and the face is inset 1px over it, which
            // leaves a 1px frame.
            g.fill(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), bd);
            g.fill(this.getX() + 1, this.getY() + 1, this.getX() + this.getWidth() - 1, this.getY() + this.getHeight() - 1, fill);
            // While hovered, a 1px accent line is drawn just above the bottom border.
            if (hov) g.fill(this.getX() + 1, this.getY() + this.getHeight() - 2,
                    this.getX() + this.getWidth() - 1, this.getY() + this.getHeight() - 1, accent);

            Font font = Minecraft.getInstance().font;
            // Clip the label to the padded inner width so a long string can't straddle into the
            // neighbouring button.
            String s = UiStyle.clip(font, this.getMessage().getString(), this.getWidth() - 6);
            // The clipped label is centered horizontally by its measured width and vertically with
            // 8 taken as the text height.
            g.drawString(font, s,
                    this.getX() + (this.getWidth() - font.width(s)) / 2,
                    this.getY() + (this.getHeight() - 8) / 2, tx, false);
        }

        @Override
        public void playDownSound(net.minecraft.client.sounds.SoundManager sm) {
            // Plays the standard UI click at pitch 1.0 through the given sound manager.
            sm.play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
    }

    // -------------------------------------------------------------------------
    // Cross-mod text scale.
    // Reads <configdir>/dralevio_ui.properties tscale (1.0 default, re-read at most every 2s,
    // clamped to 0.8–1.4). Scaling is done ONLY by the ds() draw helpers below (pose scale about
    // the text origin); widths returned are the scaled advance so chained segments stay correct.
    // A 1.0 scale fast-paths to vanilla.
    // -------------------------------------------------------------------------
    private static float tsc = 1f;
    /**
     * Time of the last read attempt; starting at 0 makes the first call read the file.
     */
    private static long tscT = 0;
    public static float tscale() {
        long n = System.currentTimeMillis();
        // The file is read at most once per 2000ms of wall-clock time, and calls in between return
        // the cached tsc.
        if (n - tscT > 2000) {
            tscT = n;
            try {
                java.nio.file.Path p = FMLPaths.CONFIGDIR.get().resolve("dralevio_ui.properties");
                // If the file does not exist, tsc keeps its last value rather than going back to
                // 1.
                if (java.nio.file.Files.exists(p)) {
                    java.util.Properties pr = new java.util.Properties();
                    try (java.io.InputStream in = java.nio.file.Files.newInputStream(p)) { pr.load(in); }
                    // A missing tscale key reads as "1"; the value is clamped so 2.0 becomes 1.4
                    // and 0.5 becomes 0.8. Any read or parse exception in the try block resets the
                    // scale to 1.
                    tsc = Math.max(0.8f, Math.min(1.4f, Float.parseFloat(pr.getProperty("tscale", "1"))));
                }
            } catch (Exception e) { tsc = 1f; }
        }
        return tsc;
    }
    /**
     * Translates to x,y and scales about that point so the runnable draws at 0,0; a scale within
     * 0.01 of 1 runs it unscaled with no pose push.
     */
    private static void scaled(GuiGraphics g, int x, int y, Runnable r) {
        float s = tscale();
        if (Math.abs(s - 1f) < 0.01f) { r.run(); return; }
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(s, s, 1f);
        r.run();
        g.pose().popPose();
    }

    // --- drawString scaled mirrors (same signature; return next-x in GUI units) ---
    public static int ds(GuiGraphics g, Font font, String s, int x, int y, int color, boolean shadow) {
        float s0 = tscale();
        // A scale close enough to 1 draws exactly as vanilla and passes through vanilla's return
        // value.
        if (Math.abs(s0 - 1f) < 0.01f) return g.drawString(font, s, x, y, color, shadow);
        scaled(g, x, y, () -> g.drawString(font, s, 0, 0, color, shadow));
        // The next x is the start plus the scaled advance, rounded; a 50px string at scale 1.2
        // returns x+60 so chained segments line up.
        return x + Math.round(font.width(s) * s0);
    }
    /**
     * This shorter overload, like the other two, draws with a shadow, unlike the other UiStyle
     * helpers, which pass false.
     */
    public static int ds(GuiGraphics g, Font font, String s, int x, int y, int color) { return ds(g, font, s, x, y, color, true); }
    public static int ds(GuiGraphics g, Font font, net.minecraft.network.chat.Component c, int x, int y, int color, boolean shadow) {
        float s0 = tscale();
        if (Math.abs(s0 - 1f) < 0.01f) return g.drawString(font, c, x, y, color, shadow);
        scaled(g, x, y, () -> g.drawString(font, c, 0, 0, color, shadow));
        return x + Math.round(font.width(c) * s0);
    }
    public static int ds(GuiGraphics g, Font font, net.minecraft.network.chat.Component c, int x, int y, int color) { return ds(g, font, c, x, y, color, true); }
    public static int ds(GuiGraphics g, Font font, net.minecraft.util.FormattedCharSequence seq, int x, int y, int color, boolean shadow) {
        float s0 = tscale();
        if (Math.abs(s0 - 1f) < 0.01f) return g.drawString(font, seq, x, y, color, shadow);
        scaled(g, x, y, () -> g.drawString(font, seq, 0, 0, color, shadow));
        return x + Math.round(font.width(seq) * s0);
    }
    public static int ds(GuiGraphics g, Font font, net.minecraft.util.FormattedCharSequence seq, int x, int y, int color) { return ds(g, font, seq, x, y, color, true); }

}
