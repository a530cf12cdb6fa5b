/*
 * Renders a pan-and-zoom top-down map inside a screen rectangle, converting between screen pixels
 * and world X/Z through a centre (cx, cz) and a blocks-per-pixel scale. The owning screen sets the
 * rect and view (setRect, centerOn, fit), forwards mouse events, and calls render every frame with
 * the launcher, zone radii and targets. Chunk colours are folded once into a per-level tile cache,
 * built at most a few chunks per frame and refreshed when stale, then drawn each frame as flat
 * rectangles. Render also records which block the cursor is over, for the screen to read after
 * drawing.
 */
package com.example.servearms.ballistic.client;

import com.example.servearms.UiStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;

/**
 * Pan/zoom map for the launcher screen, drawn straight from the client's
 * loaded chunks: each chunk is folded to a 4×4 grid of top-block map
 * colours shaded by altitude. Overlays: launch zone rings, the server's
 * target (cross), the pending target (cross) plus a line to it, the
 * launcher and the player. Left-drag pans (a still click is reported
 * separately), wheel zooms toward the cursor.
 */
final class BalMap {
    int x;
    int y;
    int w;
    int h;
    /**
     * World X/Z shown at the centre of the map rect.
     */
    double cx;
    double cz;
    double scale = 8.0; // world blocks per screen pixel (higher = zoomed out)
    /**
     * Set by fit and not cleared anywhere in this class.
     */
    boolean fitted;

    void setRect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    boolean contains(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Centre the view on a world point (keeps the current zoom). */
    void centerOn(double wx, double wz) {
        cx = wx;
        cz = wz;
    }

    /**
     * Pick a zoom that fits the launch zone (half-extent {@code maxR})
     * into the visible area and mark the view as fitted.
     */
    void fit(int maxR) {
        // The zone's half-extent, plus an 8% margin, must fit in half the shorter side; the 20 px
        // floor keeps a tiny or unsized rect from giving an enormous scale. Example: maxR 200 in a
        // 300×200 rect gives 200 × 1.08 / 100 = 2.16 blocks per pixel.
        scale = clampScale(maxR * 1.08 / Math.max(20.0, Math.min(w, h) / 2.0));
        fitted = true;
    }

    void zoom(double factor) {
        scale = clampScale(scale * factor);
    }

    private static double clampScale(double s) {
        // Keeps the zoom between 0.25 and 512 blocks per pixel, so the scale is never zero or
        // negative when dividing by it.
        return Math.max(0.25, Math.min(512.0, s));
    }

    // -------------------------------------------------- coordinates

    /** Screen → world and back. */
    double toWx(double sx) {
        // Offset from the rect centre times blocks per pixel. Example: cx 100, scale 2, rect x 0
        // and w 200: screen x 150 is world 100 + 50 × 2 = 200.
        return cx + (sx - (x + w / 2.0)) * scale;
    }

    double toWz(double sy) {
        return cz + (sy - (y + h / 2.0)) * scale;
    }

    private double fx(double wx) {
        // Inverse of toWx/toWz, used for every overlay and tile position.
        return x + w / 2.0 + (wx - cx) / scale;
    }

    private double fz(double wz) {
        return y + h / 2.0 + (wz - cz) / scale;
    }

    private static int clampPx(double v) {
        // floor, not round, so shared tile edges land on the same pixel
        return (int) Math.max(-100_000, Math.min(100_000, Math.floor(v)));
    }

    // ----------------------------------------------------- input

    boolean mouseClicked(double mx, double my, int button) {
        // Claims the press so the screen can tell a map click from other widgets; panning only
        // starts once the pointer moves.
        if (button == 0 && contains(mx, my)) {
            drag = true;
            moved = false;
            pressX = mx;
            pressY = my;
            return true;
        }
        return false;
    }

    boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!drag)
            return false;
        // Panning begins only after more than 3 px of Manhattan travel from the press, so a
        // jittery click still reports as a still click on release.
        if (!moved && Math.abs(mx - pressX) + Math.abs(my - pressY) > 3)
            moved = true;
        if (moved) {
            // Subtracting moves the world with the cursor: dragging 10 px right at scale 2 shifts
            // the centre 20 blocks west.
            cx -= dx * scale;
            cz -= dy * scale;
        }
        return true;
    }

    /** @return 1 = view drag ended, 2 = still click, 0 = not ours */
    int mouseReleased(double mx, double my, int button) {
        if (drag && button == 0) {
            drag = false;
            // The screen uses 2 to act on a click at the hovered block; 1 means the press was only
            // a pan.
            return moved ? 1 : 2;
        }
        return 0;
    }

    boolean mouseScrolled(double mx, double my, double dy) {
        if (!contains(mx, my) || dy == 0)
            return false;
        // zoom toward the cursor: keep the block under it fixed
        double wx = toWx(mx), wz = toWz(my);
        // Wheel up zooms in (×0.8), wheel down out (×1.25), both clamped.
        scale = clampScale(scale * (dy > 0 ? 0.8 : 1.25));
        // Recomputes the centre from the saved world point so the same block stays under the
        // cursor after the scale change.
        cx = wx - (mx - (x + w / 2.0)) * scale;
        cz = wz - (my - (y + h / 2.0)) * scale;
        return true;
    }

    private boolean drag;
    private boolean moved;
    private double pressX;
    private double pressY;

    /**
     * Written by render each frame; hoverX/hoverZ keep their last values while the cursor is
     * outside.
     */
    boolean hovering;
    int hoverX;
    int hoverZ;

    // ---- tile cache: one build per chunk, blitted on draw ----------
    // Building folds a chunk to a 4×4 colour grid once; every frame
    // afterwards just blits those 16 rects per chunk.
    private static final int BUDGET = 6;          // chunk builds / frame
    private static final long STALE_MS = 8_000;   // re-fold a tile this old
    // ------------------------------------------------------ render

    private static final class Tile {
        final int[] c = new int[16]; // 4×4 quadrant samples
        int avg;                     // average colour (low-zoom blit)
        long t;                      // build time
    }

    /**
     * Keyed by ChunkPos.asLong, so each chunk has one cached tile.
     */
    private final java.util.HashMap<Long, Tile> tiles = new java.util.HashMap<>();
    /**
     * The level the tiles came from; a different level instance clears the cache.
     */
    private net.minecraft.client.multiplayer.ClientLevel tilesLevel;

    private static final int VOID = 0xFF0B1017;
    private static final int UNKNOWN = 0xFF10161E;
    private static final int PLAYER = 0xFF55D8FF;
    private static final int PENDING = 0xFFFFC857;
    private static final int TARGET = 0xFFFF5A5A;

    void render(GuiGraphics g, Font font, int mx, int my, BlockPos launcher,
            int minR, int maxR, int[] srvTarget, int[] pending) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel lvl = mc.level;
        // A one-pixel border drawn around the rect, then the VOID background inside it.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, UiStyle.BORDER);
        g.fill(x, y, x + w, y + h, VOID);

        // Everything drawn until disableScissor is clipped to the map rect, so both calls must
        // stay paired.
        g.enableScissor(x, y, x + w, y + h);
        if (lvl != null) {
            if (tilesLevel != lvl) {
                tiles.clear();
                tilesLevel = lvl;
            }
            drawTiles(g, lvl, mc.player);
            drawBorder(g, lvl.getWorldBorder());
        }
        drawGrid(g, font);
        // Drawn after the grid and before rings so zone marks stay on top.
        overlay(g); // optional add-on overlay

        // launch zone
        double lx = fx(launcher.getX() + 0.5), lz = fz(launcher.getZ() + 0.5);
        // Ring radii are converted from blocks to pixels; ring skips ones under 3 px or very
        // large.
        ring(g, lx, lz, maxR / scale, UiStyle.ACCENT);
        ring(g, lx, lz, minR / scale, UiStyle.WARN);
        // The line is drawn first so both crosses sit on top of it.
        if (pending != null)
            line(g, lx, lz, fx(pending[0] + 0.5), fz(pending[1] + 0.5), 0x90FFC857);
        if (srvTarget != null)
            cross(g, fx(srvTarget[0] + 0.5), fz(srvTarget[1] + 0.5), 4, TARGET);
        if (pending != null)
            cross(g, fx(pending[0] + 0.5), fz(pending[1] + 0.5), 3, PENDING);

        // launcher
        int ix = (int) Math.round(lx), iz = (int) Math.round(lz);
        // A 7×7 black square under a 5×5 accent square makes a one-pixel outline; the player
        // marker uses the same pattern.
        g.fill(ix - 3, iz - 3, ix + 4, iz + 4, 0xFF000000);
        g.fill(ix - 2, iz - 2, ix + 3, iz + 3, UiStyle.ACCENT);

        // the player's own position + view direction
        LocalPlayer pl = mc.player;
        if (pl != null) {
            double px = fx(pl.getX()), pz = fz(pl.getZ());
            double yaw = Math.toRadians(pl.getYRot());
            // Yaw 0 faces +Z, so the heading vector is (−sin, cos); the tick is 9 px long.
            line(g, px, pz, px - Math.sin(yaw) * 9, pz + Math.cos(yaw) * 9, PLAYER);
            int ppx = (int) Math.round(px), ppz = (int) Math.round(pz);
            g.fill(ppx - 2, ppz - 2, ppx + 3, ppz + 3, 0xFF000000);
            g.fill(ppx - 1, ppz - 1, ppx + 2, ppz + 2, PLAYER);
        }

        hovering = contains(mx, my);
        if (hovering) {
            // Flooring gives the containing block, including for negative coordinates.
            hoverX = (int) Math.floor(toWx(mx));
            hoverZ = (int) Math.floor(toWz(my));
        }
        g.disableScissor();
    }

    /**
     * Cached tiles laid flat. Dense = 16 cells (4×4 quadrants); far = a
     * single average per tile once a cell is under 1 px.
     */
    private void drawTiles(GuiGraphics g, net.minecraft.client.multiplayer.ClientLevel lvl,
            LocalPlayer pl) {
        if (pl == null)
            return;
        Minecraft mc = Minecraft.getInstance();
        // Chunks more than render distance (at least 2) plus 3 away from the player are never
        // touched, bounding work per frame.
        int r = Math.max(2, mc.options.getEffectiveRenderDistance()) + 3;
        // Arithmetic shift by 4 floors to chunk coordinates, so block −1 maps to chunk −1.
        int pcx = pl.getBlockX() >> 4, pcz = pl.getBlockZ() >> 4;
        // touch only chunks intersecting the view and near the player
        int c0x = Math.max(pcx - r, (int) Math.floor(toWx(x)) >> 4);
        int c1x = Math.min(pcx + r, (int) Math.floor(toWx(x + w)) >> 4);
        int c0z = Math.max(pcz - r, (int) Math.floor(toWz(y)) >> 4);
        int c1z = Math.min(pcz + r, (int) Math.floor(toWz(y + h)) >> 4);
        // bound the cache so a long session can't grow it forever
        if (tiles.size() > 9000)
            tiles.clear();
        // Timestamps use the game's millisecond clock, the same one compared against STALE_MS.
        long now = net.minecraft.Util.getMillis();
        int budget = BUDGET;
        // A chunk spans 16/scale pixels; above scale 4 each quadrant is under one pixel. Example:
        // scale 8 gives 2 px per chunk, so only the average colour is drawn.
        boolean coarse = (16.0 / scale) < 4.0; // < 1 px per cell → average blit
        for (int tz = c0z; tz <= c1z; tz++)
            for (int tx = c0x; tx <= c1x; tx++) {
                long key = net.minecraft.world.level.ChunkPos.asLong(tx, tz);
                Tile t = tiles.get(key);
                // Builds missing or older-than-8-second tiles, only for loaded chunks and only
                // while this frame's budget lasts; a stale tile keeps drawing its old colours
                // until rebuilt.
                if ((t == null || now - t.t > STALE_MS) && budget > 0
                        && lvl.hasChunk(tx, tz)) {
                    // Passing the old tile lets build refill it rather than allocate a new one.
                    t = build(lvl, lvl.getChunk(tx, tz), t, now);
                    tiles.put(key, t);
                    budget--;
                }
                if (t == null)
                    continue; // not built yet
                if (coarse) {
                    g.fill(clampPx(fx(tx * 16.0)), clampPx(fz(tz * 16.0)),
                            clampPx(fx(tx * 16.0 + 16)), clampPx(fz(tz * 16.0 + 16)),
                            t.avg);
                    continue;
                }
                // Row j and column i index c as j*4+i, matching build's layout; clampPx floors
                // both edges so neighbouring cells share pixels without gaps.
                for (int j = 0; j < 4; j++) {
                    int z0 = clampPx(fz(tz * 16.0 + j * 4));
                    int z1 = clampPx(fz(tz * 16.0 + j * 4 + 4));
                    for (int i = 0; i < 4; i++)
                        g.fill(clampPx(fx(tx * 16.0 + i * 4)), z0,
                                clampPx(fx(tx * 16.0 + i * 4 + 4)), z1, t.c[j * 4 + i]);
                }
            }
    }

    /**
     * Fold one chunk to 16 quadrant samples plus their average. Each
     * sample is the map colour of the top block (WORLD_SURFACE) at the
     * quadrant centre, shaded by altitude; empty columns get UNKNOWN.
     */
    private static Tile build(net.minecraft.client.multiplayer.ClientLevel lvl,
            net.minecraft.world.level.chunk.LevelChunk ch, Tile old, long now) {
        // A reused tile is fully overwritten: all 16 cells, the average and the time.
        Tile t = old != null ? old : new Tile();
        net.minecraft.core.BlockPos.MutableBlockPos mp =
                new net.minecraft.core.BlockPos.MutableBlockPos();
        int cxw = ch.getPos().getMinBlockX();
        int czw = ch.getPos().getMinBlockZ();
        long sr = 0, sg = 0, sb = 0;
        for (int j = 0; j < 4; j++)
            for (int i = 0; i < 4; i++) {
                // Samples the middle of each 4×4 quadrant: local offsets 2, 6, 10 and 14.
                int lx = i * 4 + 2, lz = j * 4 + 2; // quadrant centre
                int hy = ch.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
                        lx, lz);
                int col;
                // The WORLD_SURFACE height is one above the top block, so hy − 1 is the sampled
                // block; a height at or below the minimum build height means an empty column.
                if (hy <= ch.getMinBuildHeight())
                    col = UNKNOWN;
                else {
                    mp.set(cxw + lx, hy - 1, czw + lz);
                    net.minecraft.world.level.block.state.BlockState bs = ch.getBlockState(mp);
                    net.minecraft.world.level.material.MapColor mc = bs.getMapColor(lvl, mp);
                    // Blocks with no map colour, or a zero colour value, show as UNKNOWN rather
                    // than black.
                    if (mc == net.minecraft.world.level.material.MapColor.NONE || mc.col == 0)
                        col = UNKNOWN;
                    else {
                        // water gets a flat tint; everything else is
                        // brightened with height around y=55
                        float tint = mc == net.minecraft.world.level.material.MapColor.WATER ? 0.60f
                                : Math.max(0.40f, Math.min(0.90f,
                                        0.50f + (hy - 55) * 0.003f));
                        // Tint examples: y 155 gives 0.5 + 100 × 0.003 = 0.80; y 255 would give
                        // 1.10 and is capped at 0.90; y −45 is raised to the 0.40 floor.
                        int r = Math.min(255, (int) (((mc.col >> 16) & 0xFF) * tint));
                        int gr = Math.min(255, (int) (((mc.col >> 8) & 0xFF) * tint));
                        int b = Math.min(255, (int) ((mc.col & 0xFF) * tint));
                        col = 0xFF000000 | (r << 16) | (gr << 8) | b;
                    }
                }
                t.c[j * 4 + i] = col;
                // UNKNOWN cells count toward the average too, so a mostly empty chunk averages
                // dark.
                sr += (col >> 16) & 0xFF;
                sg += (col >> 8) & 0xFF;
                sb += col & 0xFF;
            }
        // Integer division by 16 per channel; the alpha is forced opaque.
        t.avg = 0xFF000000 | (int) (sr / 16) << 16 | (int) (sg / 16) << 8 | (int) (sb / 16);
        t.t = now;
        return t;
    }

    /**
     * The world border as a map overlay: the area outside it is shaded
     * dark and the edge is lined in red.
     */
    private void drawBorder(GuiGraphics g, net.minecraft.world.level.border.WorldBorder wb) {
        int bx0 = clampPx(fx(wb.getMinX())), bx1 = clampPx(fx(wb.getMaxX()));
        int bz0 = clampPx(fz(wb.getMinZ())), bz1 = clampPx(fz(wb.getMaxZ()));
        // Border edges clamped into the rect so the four shade strips never extend outside it; a
        // border wholly off-screen shades the entire map.
        int rx0 = Math.max(x, Math.min(x + w, bx0));
        int rx1 = Math.max(x, Math.min(x + w, bx1));
        int rz0 = Math.max(y, Math.min(y + h, bz0));
        int rz1 = Math.max(y, Math.min(y + h, bz1));
        int shade = 0xB0000000;
        // Four strips cover everything outside the border: full-width above and below, then left
        // and right between them.
        g.fill(x, y, x + w, rz0, shade);           // above
        g.fill(x, rz1, x + w, y + h, shade);       // below
        g.fill(x, rz0, rx0, rz1, shade);           // left
        g.fill(rx1, rz0, x + w, rz1, shade);       // right
        int line = 0xFFFF5A5A;
        // Each red edge line is drawn only when its pixel column or row is inside the rect.
        if (bx0 >= x && bx0 < x + w) g.fill(bx0, rz0, bx0 + 1, rz1, line);
        if (bx1 >= x && bx1 < x + w) g.fill(bx1, rz0, bx1 + 1, rz1, line);
        if (bz0 >= y && bz0 < y + h) g.fill(rx0, bz0, rx1, bz0 + 1, line);
        if (bz1 >= y && bz1 < y + h) g.fill(rx0, bz1, rx1, bz1 + 1, line);
    }

    /** World-anchored grid with block coordinates along the edges. */
    private void drawGrid(GuiGraphics g, Font font) {
        // power-of-two step at least 48 px apart
        long step = 16;
        // Doubles from 16 until lines are at least 48 px apart. Example: scale 1 gives 16, 32,
        // then 64 blocks (64 px); scale 8 reaches 512 blocks, also 64 px. The 2^40 cap ends the
        // loop at any scale.
        while (step / scale < 48 && step < 1L << 40)
            step *= 2;
        double wx0 = toWx(x), wx1 = toWx(x + w), wz0 = toWz(y), wz1 = toWz(y + h);
        // Starts at the first multiple of step at or past the left edge, so lines stay fixed to
        // world coordinates while panning.
        for (long gx = (long) Math.ceil(wx0 / step) * step; gx <= wx1; gx += step) {
            int sx = clampPx(fx(gx));
            // The zero axis is drawn brighter than other lines.
            g.fill(sx, y, sx + 1, y + h, gx == 0 ? 0x60FFFFFF : 0x28A0C0D0);
            // Coordinate labels are drawn only when CoordsHide.hidden() is false; lines are drawn
            // either way.
            if (!com.example.servearms.CoordsHide.hidden())
                g.drawString(font, Long.toString(gx), sx + 2, y + 2, 0xFF8FA3B0, false);
        }
        for (long gz = (long) Math.ceil(wz0 / step) * step; gz <= wz1; gz += step) {
            int sz = clampPx(fz(gz));
            g.fill(x, sz, x + w, sz + 1, gz == 0 ? 0x60FFFFFF : 0x28A0C0D0);
            if (!com.example.servearms.CoordsHide.hidden())
                g.drawString(font, Long.toString(gz), x + 2, sz + 2, 0xFF8FA3B0, false);
        }
    }

    /** A ring, plotted as single-pixel dots inside the map rect. */
    private void ring(GuiGraphics g, double cxp, double czp, double r, int color) {
        // skip rings too small to see or too large to walk dot by dot
        if (r < 3 || r > 200_000)
            return;
        // Steps about 3 px of arc, with at most about 1500 dots per ring. Example: r = 100 px
        // gives 0.03 rad, about 210 dots.
        double da = Math.max(3.0 / r, Math.PI / 750);
        for (double a = 0; a < Math.PI * 2; a += da) {
            int px = (int) Math.round(cxp + Math.cos(a) * r);
            int pz = (int) Math.round(czp + Math.sin(a) * r);
            if (px >= x && px < x + w && pz >= y && pz < y + h)
                g.fill(px, pz, px + 1, pz + 1, color);
        }
    }

    private void line(GuiGraphics g, double x0, double z0, double x1, double z1, int color) {
        double d = Math.hypot(x1 - x0, z1 - z0);
        // A dot about every 4 px, capped at 601 dots; when n is 0 a single dot is drawn at the
        // start.
        int n = (int) Math.min(600, d / 4);
        for (int i = 0; i <= n; i++) {
            double t = n == 0 ? 0 : i / (double) n;
            int px = (int) Math.round(x0 + (x1 - x0) * t);
            int pz = (int) Math.round(z0 + (z1 - z0) * t);
            if (px >= x && px < x + w && pz >= y && pz < y + h)
                g.fill(px, pz, px + 1, pz + 1, color);
        }
    }

    private void cross(GuiGraphics g, double px, double pz, int r, int color) {
        int ix = (int) Math.round(px), iz = (int) Math.round(pz);
        // Black bars one pixel wider on each side outline the coloured bars.
        g.fill(ix - r - 1, iz - 1, ix + r + 2, iz + 2, 0xFF000000);
        g.fill(ix - 1, iz - r - 1, ix + 2, iz + r + 2, 0xFF000000);
        g.fill(ix - r, iz, ix + r + 1, iz + 1, color);
        g.fill(ix, iz - r, ix + 1, iz + r + 1, color);
    }

    /** Horizontal distance of a block from the launcher, rounded. */
    static int dist(BlockPos l, int tx, int tz) {
        // Measured between block centres, so it matches the launcher-to-target distance in whole
        // blocks.
        return (int) Math.round(Math.hypot(
                tx + 0.5 - (l.getX() + 0.5),
                tz + 0.5 - (l.getZ() + 0.5)));
    }

    // -------------------------------------------- terrain overlay hook

    // Optional add-on hook: when the add-on class is present, its
    // overlay is drawn over the grid and under the rings. Resolved once
    // by reflection, signature
    // (GuiGraphics,int,int,int,int,double,double,double).
    private static java.lang.reflect.Method OVL;
    /**
     * The lookup runs once; if it fails, OVL stays null and the overlay is skipped for the rest of
     * the session.
     */
    private static boolean ovlTried;

    private void overlay(GuiGraphics g) {
        if (!ovlTried) {
            ovlTried = true;
            try {
                OVL = Class.forName("com.example.serveconomyvisual.TMapScreen").getMethod(
                        "drawOverlay", GuiGraphics.class,
                        int.class, int.class, int.class, int.class,
                        double.class, double.class, double.class);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // add-on not installed
            }
        }
        if (OVL == null)
            return;
        try {
            // Static call given the map rect, centre and scale, so the add-on can use the same
            // world-to-screen mapping.
            OVL.invoke(null, g, x, y, w, h, cx, cz, scale);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // skip this frame's overlay; never break the map
        }
    }
}
