/*
 * Draws the first-person cockpit HUD each frame from one AircraftEntity and its craft's Spec.Kind.
 * render sizes a bottom panel with panelH and paints the canopy frames and glare above it. It then
 * lays seven instruments out symmetrically around the centred radar and fills them through the
 * private helpers. Pitch, roll and yaw are interpolated with the partial tick pt between the
 * entity's previous and current values, so the horizon and compass move smoothly between ticks.
 * horizon is the only helper that changes the pose or scissor, and it restores both before
 * returning.
 */
package com.example.serveair;

import com.example.serveradar.ClientRadar;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * HUD кабины (вид от 1-го лица):
 *  · рама фонаря и боковые рамы фюзеляжа, блики на стекле;
 *  · нижний щиток: ОРУЖИЕ, авиагоризонт, скорость, мини-радар (текстура ClientRadar),
 *    высота, тяга/ротор, СИСТЕМЫ (прочность + диоды);
 *  · горизонтальный компас сверху.
 */
final class Cockpit {
    private Cockpit() {}

    static final int FRAME = 0xFF14171A;
    static final int FRAME2 = 0xFF22282D;
    static final int PANEL = 0xFF1A1F23;
    static final int EDGE = 0xFF3A444B;
    static final int GLASS = 0xFF0B1410;
    static final int GREEN = 0xFF7CFFB0;
    static final int AMBER = 0xFFFFC857;
    static final int RED = 0xFFFF5A5A;
    static final int DIM = 0xFF3F7A5B;
    static final int SKY = 0xFF2B6CA3;
    static final int GROUND = 0xFF6B4A2B;

    /**
     * Panel height is 26% of screen height clamped to 96..128 px: h=300 gives 78 and so 96, h=480
     * gives 124, and h=600 gives 156 and so 128.
     */
    static int panelH(int h) {
        return Math.max(96, Math.min(128, h * 26 / 100));
    }

    static void render(GuiGraphics g, Minecraft mc, AircraftEntity a, float pt, int w, int h) {
        int ph = panelH(h);
        int top = h - ph;
        Spec.Kind k = a.craft().kind();
        Font f = mc.font;

        // атмосфера вокруг фонаря
        g.fillGradient(0, 0, w, h / 5, 0x70081018, 0x00081018);

        // верхняя рама фонаря
        int tb = Math.max(8, h / 40);
        // The top bar is h/40 thick but never under 8 px, and the compass strip is placed just
        // under it at tb+4.
        g.fill(0, 0, w, tb, FRAME);
        g.fill(0, tb, w, tb + 2, FRAME2);
        // боковые рамы фюзеляжа (расширяются к щитку) с кромкой
        for (int y = 0; y < top; y += 2) {
            // Side frames widen quadratically with depth, from 1.2% of the width at the top to
            // 6.2% at the panel edge; with w=960 that is 11 px at y=0 and about 59 px just above
            // the panel. Each 2 px strip gets a 1 px EDGE line on its inner side.
            float t = (float) y / top;
            int pw = (int) (w * (0.012f + 0.05f * t * t));
            g.fill(0, y, pw, y + 2, FRAME);
            g.fill(w - pw, y, w, y + 2, FRAME);
            g.fill(pw, y, pw + 1, y + 2, EDGE);
            g.fill(w - pw - 1, y, w - pw, y + 2, EDGE);
        }
        // Only helicopters get the extra canopy struts at the half and quarter widths.
        if (k.heli()) {
            // центр. стойка фонаря вертолёта
            g.fill(w / 2 - 2, tb + 2, w / 2 + 2, tb + 14, FRAME);
            g.fill(w / 4 - 1, tb + 2, w / 4 + 1, tb + 8, FRAME);
            g.fill(3 * w / 4 - 1, tb + 2, 3 * w / 4 + 1, tb + 8, FRAME);
        }
        // диагональные блики на стекле фонаря
        for (int i = 0; i < 3; i++) {
            // Three glare streaks start a quarter-width apart and step 1 px right for every 2 px
            // down, covering the upper third of the canopy.
            int bx = w / 5 + i * w / 4;
            for (int j = 0; j < top / 3; j += 2)
                g.fill(bx + j / 2, tb + 6 + j, bx + j / 2 + 2, tb + 7 + j, 0x0CFFFFFF);
        }

        // тень над щитком
        g.fillGradient(0, top - 14, w, top, 0x00000000, 0xC0050607);

        // ── нижний щиток приборов ──
        g.fill(0, top, w, h, PANEL);
        g.fillGradient(0, top, w, top + ph / 3, 0x30FFFFFF, 0x00FFFFFF);
        g.fill(0, top, w, top + 2, EDGE);
        g.fill(0, top + 2, w, top + 3, 0xFF0A0C0E);
        // Rivet dots repeat every 46 px along both the top and bottom edges of the panel.
        for (int x = 12; x < w; x += 46) {
            g.fill(x, top + 5, x + 2, top + 7, 0xFF0A0C0E);
            g.fill(x, h - 7, x + 2, h - 5, 0xFF0A0C0E);
        }

        // ── раскладка приборов ──
        int pad = 8, s = Math.min(ph - 2 * pad - 6, (w - 40) / 9);
        // Instrument size s must fit the panel height minus padding and also nine instrument
        // widths across w-40; at 960x540, ph=128 gives s=min(106,102)=102, and y0 centres that
        // square vertically.
        int y0 = top + (ph - s) / 2 + 2, cx = w / 2;
        // Helicopters show rotor spool, clamped to 0..1, in place of throttle.
        float thr = k.heli() ? Mth.clamp(a.spool, 0, 1) : a.throttle();
        // Speed is speedBps times 3.6. The scale's full value is vmax times 20 times 3.6, but
        // never under 200: vmax 5 gives 360.
        double kmh = a.speedBps() * 3.6, vmaxKmh = Math.max(200, k.vmax * 20 * 3.6);
        // The radar square rs is up to 16 px larger than the others but never taller than ph-12;
        // in the 960x540 example rs=min(118,116)=116.
        int gap = 8, rs = Math.min(s + 16, ph - 12);
        // левый → правый: ОРУЖИЕ · горизонт · СКОРОСТЬ · РАДАР(крупно) · ВЫСОТА · ТЯГА/РОТОР · СИСТЕМЫ
        int wx = cx - rs / 2 - gap - s - gap - s - gap - (s * 3 / 2) - gap;
        // Positions chain outward from the radar centred on cx: the left side steps back over the
        // weapons panel (1.5s wide), horizon and speed gauge. The right side steps forward over
        // altitude, thrust and systems. In the 960x540 example wx=33, ax=194, sx=304, rx=422,
        // hx=546, ex=656 and mx=766.
        int ax = wx + s * 3 / 2 + gap;
        int sx = ax + s + gap;
        int rx = cx - rs / 2, ry = top + (ph - rs) / 2 + 2;
        int hx = rx + rs + gap;
        int ex = hx + s + gap;
        int mx = ex + s + gap;
        // ОРУЖИЕ (крайний слева)
        mfd(g, wx, y0, s * 3 / 2, s, "ОРУЖИЕ");
        // ly advances 13 px per bar row, starting below the panel title.
        int ly = y0 + 14;
        // The cannon and rocket bars appear together, only when the kind has a cannon. Max values
        // that the kind may lack are raised to at least 1.
        if (k.cannon > 0) {
            bar(g, f, wx + 5, ly, s * 3 / 2 - 10, "ПУШКА", a.cannon(), k.cannon); ly += 13;
            bar(g, f, wx + 5, ly, s * 3 / 2 - 10, "НАР", a.rockets(), Math.max(1, k.rockets)); ly += 13;
        }
        if (k.missiles > 0) {
            bar(g, f, wx + 5, ly, s * 3 / 2 - 10, "В-В", a.missiles(), k.missiles); ly += 13;
        }
        bar(g, f, wx + 5, ly, s * 3 / 2 - 10, "ЛОВ", a.flares(), Math.max(1, k.flares)); ly += 13;
        // The chaff row is drawn only if it still fits: with s=102 and three rows above it,
        // ly=y0+53, well under y0+94.
        if (ly < y0 + s - 8)
            bar(g, f, wx + 5, ly, s * 3 / 2 - 10, "ОТР", a.chaff(), AircraftEntity.chaffMax(k));
        // АГР
        horizon(g, ax, y0, s, Mth.lerp(pt, a.xRotO, a.getXRot()), -Mth.lerp(pt, a.rollO, a.rollV));
        // СКОРОСТЬ
        gauge(g, sx, y0, s, "СКОР км/ч", "" + (int) kmh,
                (float) (kmh / vmaxKmh), a.speedBps() < 12.4 && !k.heli() && !a.onGround() ? RED : GREEN);
        // РАДАР (по центру, крупно)
        g.fill(rx - 4, ry - 4, rx + rs + 4, ry + rs + 4, FRAME);
        g.fill(rx - 3, ry - 3, rx + rs + 3, ry + rs + 3, EDGE);
        g.fill(rx - 2, ry - 2, rx + rs + 2, ry + rs + 2, GLASS);
        // The radar texture is fetched from ClientRadar at 112x112, keyed from this entity's id
        // and sized by the kind's radar range. blit then stretches it to rs x rs.
        long rk = AircraftEntity.radarKey(a.getId());
        ResourceLocation rtex = ClientRadar.texture(rk ^ 0x1000_0000_0000_0000L, rk, 112, 112,
                (float) AircraftEntity.radarRange(k));
        g.blit(rtex, rx, ry, rs, rs, 0f, 0f, 112, 112, 112, 112);
        g.drawCenteredString(f, "РЛС " + (int) AircraftEntity.radarRange(k) + " м", rx + rs / 2, ry + rs + 5, DIM);
        // ВЫСОТА
        gauge(g, hx, y0, s, "ВЫС м", "" + (int) a.getY(),
                Mth.clamp((float) (a.getY() / 320), 0, 1), GREEN);
        // ТЯГА / РОТОР
        gauge(g, ex, y0, s, k.heli() ? "РОТОР %" : "ТЯГА %", "" + Math.round(thr * 100), thr,
                k.heli() && a.spool < 0.85f ? AMBER : GREEN);
        // СИСТЕМЫ (прочность + диоды)
        int mw = Math.min(s * 3 / 2, w - mx - 14);
        // The systems panel shrinks to keep 14 px from the right edge and is dropped entirely once
        // that leaves 40 px or less.
        if (mw > 40) {
            mfd(g, mx, y0, mw, s, "СИСТЕМЫ");
            // The hp fraction lights the ПОЖ lamp below 0.25.
            float frac = (float) (a.hp() / (k.hp * AirConfig.hp()));
            bar(g, f, mx + 5, y0 + 14, mw - 10, "ПРОЧН", (int) a.hp(), (int) (k.hp * AirConfig.hp()));
            int ly2 = y0 + 29;
            // Each lamp tests one bit of broken: 1, 2, 4 and 8.
            lamp(g, mc, mx + 6, ly2, "ДВГ", a.broken(AircraftEntity.D_ENGINE));
            lamp(g, mc, mx + 6 + mw / 2, ly2, "УПР", a.broken(AircraftEntity.D_CONTROL));
            lamp(g, mc, mx + 6, ly2 + 11, "АВН", a.broken(AircraftEntity.D_AVIONICS));
            lamp(g, mc, mx + 6 + mw / 2, ly2 + 11, "ОРЖ", a.broken(AircraftEntity.D_WEAPONS));
            // spo() value 2 lights ПВО and value 1 lights РЛС.
            lamp(g, mc, mx + 6, ly2 + 22, "ПВО", a.spo() == AircraftEntity.RWR_LOCK);
            lamp(g, mc, mx + 6 + mw / 2, ly2 + 22, "РЛС", a.spo() == AircraftEntity.RWR_SCAN);
            // The fourth row needs ly2+44 < y0+s, that is s above 73 px.
            if (ly2 + 44 < y0 + s)
                lamp(g, mc, mx + 6, ly2 + 33, "ПОЖ", a.crashing() || frac < 0.25f);
            if (ly2 + 44 < y0 + s) {
                // СТЕЛС takes precedence over СТАБ when both are set.
                if (a.stealth())
                    g.drawString(f, "СТЕЛС", mx + 6 + mw / 2, ly2 + 33, GREEN, false);
                else if (a.stab())
                    g.drawString(f, "СТАБ", mx + 6 + mw / 2, ly2 + 33, GREEN, false);
            }
        }
        // горизонтальный компас сверху
        compass(g, mc, w, tb + 4, Mth.lerp(pt, a.yRotO, a.getYRot()));
    }

    // ════════════════════ приборы ════════════════════

    private static void mfd(GuiGraphics g, int x, int y, int w, int h, String title) {
        // A 3 px frame and a 2 px edge surround the glass. Content drawn into it should start
        // about 14 px down, under the title.
        g.fill(x - 3, y - 3, x + w + 3, y + h + 3, FRAME);
        g.fill(x - 2, y - 2, x + w + 2, y + h + 2, EDGE);
        g.fill(x, y, x + w, y + h, GLASS);
        g.fillGradient(x, y, x + w, y + h / 3, 0x14FFFFFF, 0x00FFFFFF);
        g.drawString(Minecraft.getInstance().font, title, x + 5, y + 3, DIM, false);
    }

    /** Полоса-индикатор: подпись слева, заполнение по доле, значение справа. */
    private static void bar(GuiGraphics g, Font f, int x, int y, int w, String label, int v, int max) {
        // The label turns red when the value is zero or below.
        g.drawString(f, label, x, y, v > 0 ? GREEN : RED, false);
        int lw = 34;
        g.fill(x + lw, y + 1, x + w, y + 8, 0xFF0A1410);
        // max is raised to 1 before dividing, so a zero max cannot divide by zero, and the
        // fraction is clamped to 0..1.
        float fr = Mth.clamp(v / (float) Math.max(1, max), 0, 1);
        // Fill colour goes red below 25% and amber below 50%: v=3, max=10 gives 0.3, amber.
        g.fill(x + lw + 1, y + 2, x + lw + 1 + (int) ((w - lw - 2) * fr), y + 7,
                fr < .25f ? RED : fr < .5f ? AMBER : GREEN);
        String t = String.valueOf(v);
        // The numeric value is right-aligned 2 px inside the bar's end.
        g.drawString(f, t, x + w - f.width(t) - 2, y, 0xFFE8E8E8, false);
    }

    /** Лампочка-диод с подписью; мигает при активном состоянии. */
    private static void lamp(GuiGraphics g, Minecraft mc, int x, int y, String label, boolean on) {
        // Active lamps alternate between bright and dark red every 5 game ticks; this reads
        // mc.level, so a level must be loaded.
        boolean blink = on && (mc.level.getGameTime() / 5) % 2 == 0;
        g.fill(x, y, x + 8, y + 8, on ? (blink ? RED : 0xFF7A2020) : 0xFF1F3326);
        g.drawString(mc.font, label, x + 11, y, on ? RED : DIM, false);
    }

    /** Авиагоризонт: тангаж и крен, обрезка по рамке прибора. */
    private static void horizon(GuiGraphics g, int x, int y, int s, float pitch, float roll) {
        g.fill(x - 2, y - 2, x + s + 2, y + s + 2, FRAME);
        // Clipping to the instrument square hides the oversized sky and ground fills.
        g.enableScissor(x, y, x + s, y + s);
        PoseStack pose = g.pose();
        pose.pushPose();
        // Drawing moves to the instrument centre and rotates by roll degrees about Z, so every
        // fill below is relative to that centre.
        pose.translate(x + s / 2f, y + s / 2f, 0);
        pose.mulPose(Axis.ZP.rotationDegrees(roll));
        // Pitch moves the horizon s/60 px per degree, so ±30° spans half the instrument; with
        // s=102, 10° is 17 px.
        float off = pitch * s / 60f;
        // Sky and ground extend 2s around the centre so that rotated corners never expose an
        // unfilled gap.
        g.fill(-s * 2, (int) (-s * 2 + off), s * 2, (int) off, SKY);
        g.fill(-s * 2, (int) off, s * 2, (int) (s * 2 + off), GROUND);
        g.fill(-s * 2, (int) off - 1, s * 2, (int) off + 1, 0xFFFFFFFF);
        // Ladder lines mark every 10° from -30 to 30, skipping 0, where the white horizon line
        // already sits.
        for (int d = -30; d <= 30; d += 10)
            if (d != 0) {
                int yy = (int) (off + d * s / 60f);
                g.fill(-s / 6, yy, s / 6, yy + 1, 0xCCFFFFFF);
            }
        // The pose is popped before the aircraft marker so that the marker stays level while the
        // horizon rolls.
        pose.popPose();
        g.disableScissor();
        // фиксированная метка самолёта
        int mx = x + s / 2, my = y + s / 2;
        g.fill(mx - s / 4, my, mx - 5, my + 2, AMBER);
        g.fill(mx + 5, my, mx + s / 4, my + 2, AMBER);
        g.fill(mx - 1, my - 1, mx + 2, my + 2, AMBER);
    }

    /** Стрелочный прибор: дуга-шкала 270°, заполнение, стрелка и значение. */
    private static void gauge(GuiGraphics g, int x, int y, int s, String label, String val, float frac, int col) {
        Font f = Minecraft.getInstance().font;
        g.fill(x - 2, y - 2, x + s + 2, y + s + 2, FRAME);
        g.fill(x, y, x + s, y + s, GLASS);
        g.drawCenteredString(f, label, x + s / 2, y + 4, DIM);
        g.drawCenteredString(f, val, x + s / 2, y + s / 2 - 4, col);
        // The arc radius leaves 5 px of margin, and its centre sits 2 px below the middle so the
        // label above has room.
        int r = s / 2 - 5, cx = x + s / 2, cy = y + s / 2 + 2;
        for (int i = 0; i <= 20; i++) { // шкала дугой из точек
            // The 21 dots run from 135° to 405°; with screen y growing downward the arc sweeps
            // clockwise from lower-left over the top to lower-right. A dot is lit while i/20 <=
            // frac, so 0.5 lights 11 dots.
            double ang = Math.toRadians(135 + 270 * (i / 20.0));
            int px = cx + (int) (Math.cos(ang) * r), py = cy + (int) (Math.sin(ang) * r);
            g.fill(px, py, px + 2, py + 2, i / 20.0f <= frac ? col : 0xFF263029);
        }
        // Only the needle angle is clamped, so an over-range value pins the needle at the end
        // while all dots stay lit.
        double angle = Math.toRadians(135 + 270 * Mth.clamp(frac, 0, 1));
        // The needle is dotted every 2 px from radius 3 out to r-2.
        for (int i = 3; i < r - 2; i += 2)
            g.fill(cx + (int) (Math.cos(angle) * i), cy + (int) (Math.sin(angle) * i),
                    cx + (int) (Math.cos(angle) * i) + 1, cy + (int) (Math.sin(angle) * i) + 1, 0xFFE8E8E8);
    }

    /** Горизонтальный скроллящийся компас сверху кабины. */
    private static void compass(GuiGraphics g, Minecraft mc, int w, int y, float yaw) {
        // Yaw is shifted by 180 and wrapped into 0..360, so yaw 0 reads 180 and yaw -90 reads 90.
        float hdg = Mth.wrapDegrees(yaw + 180f);
        if (hdg < 0) {
            hdg += 360;
        }
        // The strip is 180 px wide and shows 80° each side, scaled at half/80 = 1.125 px per
        // degree.
        int cx = w / 2, half = 90;
        g.fill(cx - half, y, cx + half, y + 14, 0x99000000);
        for (int d = -80; d <= 80; d += 5) {
            float v = hdg + d;
            // Each sample snaps to the nearest 5° mark before being placed relative to the exact
            // heading.
            int vi = Math.round(v / 5f) * 5;
            if (Math.abs(vi - v) > 2.5f) {
                continue;
            }
            int px = cx + (int) ((vi - hdg) * (half / 80f));
            if (px < cx - half || px > cx + half) {
                continue;
            }
            // The double modulo keeps the label in 0..359 even for marks below 0 or past 360: -5
            // gives 355 and 365 gives 5.
            int n = ((vi % 360) + 360) % 360;
            // Ten-degree marks get a 7 px tick; the others get 4 px.
            boolean ten = n % 10 == 0;
            g.fill(px, y + (ten ? 7 : 10), px + 1, y + 14, GREEN);
            // Every 30° is labelled: cardinal letters at 0/90/180/270, otherwise tens of degrees,
            // so 120 shows "12".
            if (n % 30 == 0)
                g.drawCenteredString(mc.font, n == 0 ? "С" : n == 90 ? "В" : n == 180 ? "Ю"
                        : n == 270 ? "З" : String.valueOf(n / 10), px, y - 1, GREEN);
        }
        g.fill(cx, y, cx + 1, y + 6, AMBER);
        // The readout rounds before the modulo, so 359.6 shows 0 rather than 360.
        g.drawCenteredString(mc.font, String.valueOf(Math.round(hdg) % 360), cx, y + 16, AMBER);
    }
}
