/*
 * Full-screen client console for one radar, identified by radarKey and bound to the console block
 * position that is sent with every designation. Each frame, renderCanvas reads the latest contacts
 * from ClientRadar, draws the radar texture scaled into the layout square and overlays range rings
 * and azimuth ticks. It then lists air contacts sorted by horizontal distance. A click either hits
 * the nearest map mark within a pixel tolerance or a list row; both paths call select, which
 * stores the id locally and sends Net.Designate to the server. The selection is published to
 * ClientRadar.designated every frame and is cleared once that contact leaves the list.
 */
package com.example.serveradar;

import com.example.servearms.client.workspace.WorkspaceScreen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Full-screen radar console: large map, list of air targets, target selection by a click on the
 * map mark or on the list row.
 */
public class ConsoleScreen extends WorkspaceScreen {
    private final BlockPos console;
    private final long radarKey;
    /**
     * Integer.MIN_VALUE means no selection. airFoes drops ids below zero, so this value cannot
     * clash with a listed contact.
     */
    private int sel = Integer.MIN_VALUE;
    /**
     * Cached layout, built lazily by lay() and rebuilt every time initCanvas runs.
     */
    private HudLayout.Console lay;

    @Override
    protected int minimumWidth() {
        return 600;
    }

    @Override
    protected int minimumHeight() {
        return 380;
    }

    ConsoleScreen(BlockPos console, long radarKey) {
        super(Component.literal("Пульт ПВО"));
        this.console = console;
        this.radarKey = radarKey;
    }

    private HudLayout.Console lay() {
        if (lay == null) {
            lay = HudLayout.console(width, height);
        }
        return lay;
    }

    /** Texture size for the radar drawn at the given pixel size (cap at least 384). */
    private int texSize(int px) {
        // The GUI scale is rounded to a whole number and floored at 1, so fractional or zero
        // scales still give a usable multiplier for crispTex.
        int gs = (int) Math.max(1, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
        // The cap never drops below 384 pixels, even when the client config asks for less.
        int cap = Math.max(384, RadarClientConfig.radarMaxTex());
        return UiScale.crispTex(px, gs, cap);
    }

    @Override
    protected void initCanvas() {
        lay = HudLayout.console(width, height);
    }

    private List<Contact> airFoes() {
        List<Contact> out = new ArrayList<>();
        for (Contact c : ClientRadar.contacts(radarKey)) {
            // Keeps only air contacts whose id is not negative and whose cls is not 1.
            if (c.air() && c.cls() != 1 && c.id() >= 0) {
                out.add(c);
            }
        }
        // Sorting by dx²+dz² orders by horizontal range only. For example, (dx 30, dz 40) scores
        // 2500 and (dx 0, dz 45) scores 2025, so the second comes first whatever their heights.
        out.sort(Comparator.comparingDouble((Contact c) -> c.dx() * c.dx() + c.dz() * c.dz()));
        return out;
    }

    @Override
    public void renderCanvas(GuiGraphics g, int mx, int my, float pt) {
        UiStyle.backdrop(g, width, height);
        HudLayout.Console L = lay();
        int size = L.radar().w();
        int rx = L.radar().x();
        int ry = L.radar().y();
        UiStyle.panel(g, rx - 4, ry - 4, size + 8, size + 8);

        // Set before the texture is requested so ClientRadar sees the current choice. The int id
        // widens to long, and no selection becomes Long.MIN_VALUE.
        ClientRadar.designated = sel == Integer.MIN_VALUE ? Long.MIN_VALUE : sel;
        int tex = texSize(size);
        // Radar image.
        g.blit(ClientRadar.texture(radarKey ^ (1L << 62), radarKey, tex, tex,
                ClientRadar.radiusOf(radarKey), UiScale.unit(tex, size)), rx, ry, size, size,
                0.0F, 0.0F, tex, tex, tex, tex);
        // Uses the same tex and size as the blit, so the rings are scaled against the drawn image.
        overlay(g, rx, ry, size, tex);

        // Side panel status and target list.
        int px = L.panel().x();
        int pw = L.panel().w();
        int py = L.panel().y();
        UiStyle.textFit(g, font, "Пульт оператора ПВО", px, py, pw, UiStyle.ACCENT, false);
        // These counts cover every contact, not only the filtered air list. enemies counts cls 0
        // whether or not the contact is airborne.
        int airCount = 0;
        int total = 0;
        int enemies = 0;
        for (Contact c : ClientRadar.contacts(radarKey)) {
            total++;
            if (c.air()) {
                airCount++;
            }
            if (c.cls() == 0) {
                enemies++;
            }
        }
        UiStyle.textFit(g, font, "Дальность: " + (int) ClientRadar.radiusOf(radarKey)
                + " м · контактов: " + total + " (возд. " + airCount + ", чужих " + enemies + ")",
                px, py + 12, pw, UiStyle.TEXT, false);
        ClientRadar.Data d = ClientRadar.data(radarKey);
        // A radar that is not live shows the no-signal line. Otherwise it shows the age of the
        // data in seconds; for example, 2500 ms ago prints 2.5.
        if (!ClientRadar.live(radarKey)) {
            UiStyle.textFit(g, font, "НЕТ СИГНАЛА (подойдите к радару)",
                    px, py + 24, pw, UiStyle.BAD, false);
        } else if (d != null) {
            UiStyle.textFit(g, font, "Обновлено " + (System.currentTimeMillis()
                    - d.timeMs) / 1000.0 + " с назад", px, py + 24, pw, UiStyle.DIM, false);
        }

        UiStyle.textFit(g, font, "Воздушные цели:", px, py + 40, pw, UiStyle.DIM, false);
        List<Contact> air = airFoes();
        boolean selHere = false;
        // Walks every air contact, even past the visible rows, so a selected target that no longer
        // fits on screen still counts as present and stays selected.
        for (int i = 0; i < air.size(); i++) {
            Contact c = air.get(i);
            if (c.id() == sel) {
                selHere = true;
            }
            if (i >= L.listRows()) {
                continue;
            }
            double dist = Math.sqrt(c.dx() * c.dx() + c.dy() * c.dy() + c.dz() * c.dz());
            boolean s = c.id() == sel;
            UiScale.Rect row = L.row(i);
            if (s) {
                g.fill(row.x(), row.y(), row.right(), row.bottom(), 0x55FF5A5A);
            }
            UiStyle.textFit(g, font, (c.locked() ? "◆ СОПР. " : "○ ОБНАР. ") + "#" + c.id()
                    + " · " + (int) dist + " м · выс " + (int) c.dy(),
                    px, row.y() + 1, pw, s ? 0xFFFFFFFF : 0xFFFFC857, false);
        }
        // With 12 contacts and 9 rows this prints a remainder of 3 just below the last row. Rows
        // are spaced 11 pixels apart from listTop.
        if (air.size() > L.listRows() && L.listRows() > 0) {
            UiStyle.textFit(g, font, "… ещё " + (air.size() - L.listRows()),
                    px, L.listTop() + L.listRows() * 11, pw, UiStyle.DIM, false);
        }
        // Drops the selection once its target leaves the air list, so the detail block falls back
        // to the hint text.
        if (sel != Integer.MIN_VALUE && !selHere) {
            sel = Integer.MIN_VALUE;
        }
        Contact chosen = null;
        for (Contact c : air) {
            if (c.id() == sel) {
                chosen = c;
            }
        }
        if (chosen != null) {
            double dist = Math.sqrt(chosen.dx() * chosen.dx() + chosen.dz() * chosen.dz());
            // Bearing puts north at -dz and east at +dx, shifted into 0..360. For example, dx 10,
            // dz -10 gives atan2(10, 10) = 45°, and dx -10, dz 0 gives -90 + 360 = 270°.
            double bearing = (Math.toDegrees(Math.atan2(chosen.dx(), -chosen.dz())) + 360) % 360;
            // Horizontal velocity is multiplied by the 20 game ticks per second, so 0.5 per tick
            // shows as 10 m/s.
            double speed = Math.sqrt(chosen.vx() * chosen.vx() + chosen.vz() * chosen.vz()) * 20;
            UiStyle.textFit(g, font, "Цель #" + chosen.id() + " · "
                    + (chosen.locked() ? "СОПРОВОЖДЕНИЕ" : "ОБНАРУЖЕНА"), px, L.hintY() - 2, pw,
                    UiStyle.ACCENT, false);
            UiStyle.textFit(g, font, "Дист " + (int) dist + " м · азимут "
                    + (int) bearing + "° · выс " + (int) chosen.dy() + " · "
                    + (int) speed + " м/с", px, L.hintY() + 8, pw, UiStyle.TEXT, false);
        } else {
            UiStyle.textFit(g, font, "Щёлкните по отметке на экране",
                    px, L.hintY(), pw, UiStyle.DIM, false);
            UiStyle.textFit(g, font, "или в списке — установки возьмут цель сами.",
                    px, L.hintY() + 10, pw, UiStyle.DIM, false);
        }
        super.renderCanvas(g, mx, my, pt);
    }

    /** Reference grid (range rings + azimuth ticks) on the full screen. */
    private void overlay(GuiGraphics g, int rx, int ry, int size, int tex) {
        float radius = ClientRadar.radiusOf(radarKey);
        // Without a known range there is nothing to scale the grid against.
        if (radius <= 0) {
            return;
        }
        double radiusTex = RadarImage.radiusTex(tex, tex, UiScale.unit(tex, size));
        // Converts the radius from texture pixels to screen pixels. With tex 512, size 256 and
        // radiusTex 240, the outer ring reaches 120 pixels.
        double radiusPx = radiusTex * ((double) size / tex);
        double cx = rx + size / 2.0;
        double cy = ry + size / 2.0;
        for (int i = 1; i <= 4; i++) {
            double rr = radiusPx * i / 4.0;
            // Each ring is 120 single-pixel dots spaced 3 degrees apart, and dots outside the
            // radar square are skipped.
            for (int s = 0; s < 120; s++) {
                double a = s * Math.PI / 60.0;
                int x = (int) (cx + Math.cos(a) * rr);
                int y = (int) (cy + Math.sin(a) * rr);
                if (x >= rx && y >= ry && x < rx + size && y < ry + size) {
                    g.fill(x, y, x + 1, y + 1, 0x4400FFAA);
                }
            }
            // Range labels in metres sit above the centre at each quarter of the radius, and are
            // drawn only when the map is wider than 160 pixels.
            if (size > 160) {
                g.drawString(font, "" + (int) (radius * i / 4.0F), (int) cx + 2,
                        (int) (cy - rr) + 1, 0x8800FFAA, false);
            }
        }
        String[] comp = {"С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ"};
        for (int deg = 0; deg < 360; deg += 30) {
            // Subtracting 90 puts 0° at the top of the screen, matching the north-up bearing in
            // the detail line.
            double a = Math.toRadians(deg - 90);
            int ix = (int) (cx + Math.cos(a) * (radiusPx - 4));
            int iy = (int) (cy + Math.sin(a) * (radiusPx - 4));
            int ox = (int) (cx + Math.cos(a) * radiusPx);
            int oy = (int) (cy + Math.sin(a) * radiusPx);
            g.fill(Math.min(ix, ox), Math.min(iy, oy), Math.max(ix, ox) + 1,
                    Math.max(iy, oy) + 1, 0x8800FFAA);
            // Only multiples of 90 get a label, and deg / 45 picks the even entries of the eight
            // names: 0→0, 90→2, 180→4, 270→6.
            if (deg % 90 == 0 && size > 140) {
                g.drawString(font, comp[deg / 45], (int) (cx + Math.cos(a) * (radiusPx + 6)) - 3,
                        (int) (cy + Math.sin(a) * (radiusPx + 6)) - 4, 0xFFB0C4B8, false);
            }
        }
    }

    @Override
    public boolean clickCanvas(double mx, double my, int btn) {
        HudLayout.Console L = lay();
        int size = L.radar().w();
        int rx = L.radar().x();
        int ry = L.radar().y();
        // Map hits are tried before list rows.
        if (L.radar().contains(mx, my)) {
            float radius = ClientRadar.radiusOf(radarKey);
            ClientRadar.Data d = ClientRadar.data(radarKey);
            if (radius > 0) {
                int tex = texSize(size);
                double scale = (double) size / tex;
                double texPerM = (double) RadarImage.radiusTex(tex, tex, UiScale.unit(tex, size)) / radius;
                // Positions are extrapolated by velocity times the data age from
                // RadarImage.elapsed. With no data the age is 0.
                float age = d == null ? 0 : RadarImage.elapsed(System.currentTimeMillis(), d.timeMs);
                Contact best = null;
                // The tolerance is the larger of 8 pixels and a twentieth of the map, so a
                // 400-pixel map accepts clicks within 20 pixels. Distances are compared squared to
                // avoid square roots.
                double tol = Math.max(8.0, size / 20.0);
                double bestD = tol * tol;
                for (Contact c : airFoes()) {
                    // Projects each contact: the texture centre plus its offset in metres times
                    // texPerM, then scaled to screen pixels. dz maps to screen y.
                    double ox = rx + (tex / 2.0 + (c.dx() + c.vx() * age) * texPerM) * scale;
                    double oz = ry + (tex / 2.0 + (c.dz() + c.vz() * age) * texPerM) * scale;
                    double dd = (ox - mx) * (ox - mx) + (oz - my) * (oz - my);
                    if (dd < bestD) {
                        bestD = dd;
                        best = c;
                    }
                }
                if (best != null) {
                    select(best.id());
                    return true;
                }
            }
        }
        List<Contact> air = airFoes();
        // Only visible rows are clickable, and the index follows the same sorted order used when
        // drawing.
        for (int i = 0; i < air.size() && i < L.listRows(); i++) {
            UiScale.Rect row = L.row(i);
            if (row.contains(mx, my)) {
                select(air.get(i).id());
                return true;
            }
        }
        // Clicks that hit neither the map nor a row go to the workspace base class.
        return super.clickCanvas(mx, my, btn);
    }

    private void select(int id) {
        sel = id;
        // sel is set locally first, so the next frame highlights the target without waiting for
        // the server.
        PacketDistributor.sendToServer(new Net.Designate(console, id, false));
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the console is open.
        return false;
    }

    /**
     * Left empty so no default background is drawn; renderCanvas paints its own with
     * UiStyle.backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }
}
