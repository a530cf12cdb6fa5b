/*
 * Client screen showing a row of switch cards for the aircraft the player is riding, plus a
 * landing-gear button when night mode is enabled. Each card reads its state through a predicate on
 * the entity and, when clicked, sends its action code to the server as Net.Action. The displayed
 * state follows the predicate, not the click. The panel is drawn scaled by fit() around the bottom
 * centre of the screen, and ux/uy undo that scale so hover and clicks line up with the drawing.
 * render recomputes x0 and y0 every frame, and mouseClicked hit-tests against the last frame's
 * values.
 */
package com.example.serveair;

import com.example.serveradar.UiScale;
import com.example.serveradar.UiStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Панель кабины: тумблеры двери, двигателя, огней, стабилизатора и груза;
 * при ночном режиме — кнопка выпуска/уборки шасси.
 */
public class CockpitPanel extends Screen {
    private final AircraftEntity a;
    /**
     * Indexed like SW rather than like the visible list, so hidden switches keep their slot.
     */
    private final float[] lever; // анимация рычагов 0..1

    /**
     * action is the code sent to the server, and on decides whether the card shows as switched on.
     */
    private record Sw(String label, int action, Predicate<AircraftEntity> on, boolean heliOnly) {}

    /**
     * ДВЕРЬ is lit while door() is false. ГРУЗ never lights, is captioned "открыть" instead of
     * ВКЛ/ВЫКЛ, and closes the screen when clicked.
     */
    private static final Sw[] SW = {
            new Sw("ДВЕРЬ", 6, x -> !x.door(), false),
            new Sw("ДВИГАТЕЛЬ", 7, AircraftEntity::engine, false),
            new Sw("ОГНИ", 8, AircraftEntity::lights, false),
            new Sw("СТАБ.", 4, AircraftEntity::stab, true),
            new Sw("ГРУЗ", 5, x -> false, false),
    };

    private static final int W = 58, H = 74, GAP = 6;
    private int x0, y0;

    public CockpitPanel(AircraftEntity a) {
        super(Component.literal("Панель кабины"));
        this.a = a;
        this.lever = new float[SW.length];
        // Levers start at the current state, so opening the panel does not animate them.
        for (int i = 0; i < SW.length; i++)
            lever[i] = SW[i].on.test(a) ? 1 : 0;
    }

    /** Видимые тумблеры (стабилизатор — только для вертолёта). */
    private List<Integer> visible() {
        // Returns SW indices, leaving out heli-only switches on fixed-wing craft.
        List<Integer> r = new ArrayList<>();
        for (int i = 0; i < SW.length; i++)
            if (!SW[i].heliOnly || a.craft().kind().heli())
                r.add(i);
        return r;
    }

    private int total() {
        // Card widths minus the trailing gap plus 10 px padding each side: five cards give
        // 5*64-6+20=334, four give 270.
        return visible().size() * (W + GAP) - GAP + 20;
    }

    private float fit() {
        // The fitted area is the content plus 12 px wide, and 164 or 130 tall depending on the
        // night gear row.
        return UiScale.fit(width, height, total() + 12,
                a.night.enabled() ? 164 : 130, 4);
    }

    private double ux(double v) {
        // Unscaling uses the same pivot, (width/2, height), as the pose transform in render.
        return UiScale.unscale(v, width / 2.0, fit());
    }

    private double uy(double v) {
        return UiScale.unscale(v, height, fit());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // фон рисуется в render
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // The screen closes itself once the aircraft is gone or the player is no longer riding it.
        if (a == null || !a.isAlive() || minecraft == null || minecraft.player == null
                || minecraft.player.getVehicle() != a) {
            onClose();
            return;
        }
        List<Integer> vis = visible();
        int total = total();
        x0 = (width - total) / 2;
        // The row is raised 26 px to make room for the gear button under it.
        y0 = height - H - 34 - (a.night.enabled() ? 26 : 0);

        g.fillGradient(0, height / 2, width, height, 0x00000000, 0x90000000);
        float fp = fit();
        // Mouse coordinates are unscaled once so that hover tests compare against unscaled card
        // rectangles.
        int umx = (int) ux(mx), umy = (int) uy(my);
        g.pose().pushPose();
        // Scaling is done about the bottom centre by translating there, scaling, and translating
        // back.
        g.pose().translate(width / 2f, height, 0);
        g.pose().scale(fp, fp, 1);
        g.pose().translate(-width / 2f, -height, 0);
        UiStyle.panel(g, x0 - 6, y0 - 22, total + 12, a.night.enabled() ? 128 : 102);
        g.drawString(font, "ПАНЕЛЬ КАБИНЫ", x0 + 4, y0 - 16, UiStyle.ACCENT, false);
        g.drawString(font, "R / Esc — закрыть", x0 + total - font.width("R / Esc — закрыть") - 2,
                y0 - 16, UiStyle.DIM, false);

        int ix = x0 + 10;
        for (int v : vis) {
            Sw sw = SW[v];
            boolean on = sw.on.test(a);
            boolean hov = umx >= ix && umx < ix + W && umy >= y0 && umy < y0 + H;
            // Each frame a lever closes 35% of the remaining distance to its target: 0 becomes
            // 0.35, then 0.5775.
            lever[v] += ((on ? 1 : 0) - lever[v]) * 0.35f;
            com.example.servearms.UiStyle.card(g, ix, y0, W, H, hov, hov);
            // панельный «тумблер» сверху коробки: вкл/выкл
            int tcx = ix + W / 2, ty0 = y0 + 10, ty1 = y0 + H - 28;
            g.fill(tcx - 4, ty0, tcx + 4, ty1, 0xFF0B1016);
            // Knob travel is ty1-ty0-12 = 24 px; lever 0 puts the knob at y0+40 and lever 1 at
            // y0+16.
            int kt = (int) (ty1 - 6 - lever[v] * (ty1 - ty0 - 12));
            g.fill(tcx - 2, Math.min(kt, ty1 - 6), tcx + 2, ty1 - 6, 0xFF7A8696);
            g.fill(tcx - 6, kt - 4, tcx + 6, kt + 4, on ? UiStyle.ACCENT : 0xFFB0BAC6);
            // индикатор-диод
            g.fill(ix + W - 12, y0 + 5, ix + W - 6, y0 + 11, on ? 0xFF3CFF7A : 0xFF3A2020);
            g.drawCenteredString(font, sw.label, tcx, y0 + H - 22, on ? UiStyle.ACCENT : UiStyle.TEXT);
            g.drawCenteredString(font, sw.action == 5 ? "открыть"
                    : (on ? "ВКЛ" : "ВЫКЛ"), tcx, y0 + H - 11, UiStyle.DIM);
            ix += W + GAP;
        }
        if (a.night.enabled()) {
            String nl = a.getEntityData().get(AircraftEntity.NIGHT_DOWN)
                    ? "Убрать шасси" : "Выпустить шасси";
            g.fill(x0 + 10, y0 + 80, x0 + 190, y0 + 100, 0xFF222222);
            g.drawCenteredString(font, nl, x0 + 100, y0 + 86, UiStyle.ACCENT);
        }
        // Child widgets receive the unscaled mouse position to match the scaled pose.
        super.render(g, umx, umy, pt);
        g.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        mx = ux(mx);
        my = uy(my);
        // The same rectangle as the gear button fill in render.
        if (a.night.enabled() && mx >= x0 + 10 && mx < x0 + 190
                && my >= y0 + 80 && my < y0 + 100) {
            // Requests the opposite of the current NIGHT_DOWN and passes NIGHT_REV through
            // unchanged.
            PacketDistributor.sendToServer(new NightGearNet.Target(a.getId(),
                    !a.getEntityData().get(AircraftEntity.NIGHT_DOWN),
                    a.getEntityData().get(AircraftEntity.NIGHT_REV)));
            return true;
        }
        List<Integer> vis = visible();
        int ix = x0 + 10;
        // Walks the cards with the same layout as render so clicks hit the drawn positions.
        for (int v : vis) {
            if (mx >= ix && mx < ix + W && my >= y0 && my < y0 + H) {
                PacketDistributor.sendToServer(new Net.Action(SW[v].action));
                if (SW[v].action == 5)
                    onClose();
                return true;
            }
            ix += W + GAP;
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The panel key closes the screen; Esc is left to the superclass.
        if (ClientAir.PANEL.matches(key, scan)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }
}
