/*
 * Client screen for the radio settings. Each button writes one static field of RadioClient
 * (channel, power, volume or squad) and calls RadioClient.send at once, so there is no separate
 * apply step. Button positions are fixed within a 300x190 panel centred at init time. Rendering
 * draws that panel through Fit so it scales to the window, after mapping the mouse into panel
 * coordinates. The selected channel is outlined using the same position formulas as the buttons.
 */
package com.example.serveradio.client;

import com.example.servearms.Fit;
import com.example.servearms.UiStyle;
import com.example.servearms.client.workspace.WorkspaceScreen;
import com.example.serveradio.RadioServer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** Клиентский экран радио: канал, питание, громкость, отряд. */
public class RadioScreen extends WorkspaceScreen {
    private static final int WIDTH = 300;
    private static final int HEIGHT = 190;

    private int left;
    private int top;

    /**
     * The minimum size is the panel plus 24 in each direction (300+24, 190+24).
     */
    @Override
    protected int minimumWidth() {
        return 324;
    }

    @Override
    protected int minimumHeight() {
        return 214;
    }

    public RadioScreen() {
        super(Component.literal("Рация"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    /**
     * Channel codes passed here come only from the buttons below: 1..9 for numbered channels and
     * 10..12 for the named ones.
     */
    private void chan(int c) {
        RadioClient.ch = c;
        RadioClient.send();
    }

    @Override
    protected void initCanvas() {
        UiStyle.sync();
        // left and top are set only here, and renderInner reuses them, so the outline and labels
        // line up with the buttons placed in this pass.
        left = (width - WIDTH) / 2;
        top = (height - HEIGHT) / 2;
        // Numbered channels sit at a pitch of 31 pixels. Channel 9 starts at left+8+8*31 =
        // left+256 and ends at left+285, inside the 300-wide panel.
        for (int i = 1; i <= 9; i++) {
            // The loop variable is copied because the lambda needs an effectively final value.
            int c = i;
            addRenderableWidget(UiStyle.btn(Component.literal(String.valueOf(i)),
                            b -> chan(c))
                    .bounds(left + 8 + (i - 1) * 31, top + 40, 29, 18).build());
        }
        String[] n = {"Страна", "Отряд", "Командный"};
        // The named channels get codes 10, 11 and 12 on a second row at a pitch of 94; the third
        // spans left+196 to left+286.
        for (int i = 0; i < 3; i++) {
            int c = 10 + i;
            addRenderableWidget(UiStyle.btn(Component.literal(n[i]), b -> chan(c))
                    .bounds(left + 8 + i * 94, top + 64, 90, 18).build());
        }
        addRenderableWidget(UiStyle.btn(Component.literal("Питание"), b -> {
            RadioClient.on = !RadioClient.on;
            RadioClient.send();
        }).bounds(left + 8, top + 92, 90, 18).build());
        addRenderableWidget(UiStyle.btn(Component.literal("\u2212"), b -> {
            // Volume moves in steps of 10, clamped to 0..100. From 5, minus gives max(0, -5) = 0.
            RadioClient.vol = Math.max(0, RadioClient.vol - 10);
            RadioClient.send();
        }).bounds(left + 8, top + 116, 24, 18).build());
        addRenderableWidget(UiStyle.btn(Component.literal("+"), b -> {
            RadioClient.vol = Math.min(100, RadioClient.vol + 10);
            RadioClient.send();
        }).bounds(left + 36, top + 116, 24, 18).build());
        addRenderableWidget(UiStyle.btn(Component.literal("\u2212"), b -> {
            // The squad number is clamped to 1..9, matching the nine squads offered.
            RadioClient.squad = Math.max(1, RadioClient.squad - 1);
            RadioClient.send();
        }).bounds(left + 8, top + 140, 24, 18).build());
        addRenderableWidget(UiStyle.btn(Component.literal("+"), b -> {
            RadioClient.squad = Math.min(9, RadioClient.squad + 1);
            RadioClient.send();
        }).bounds(left + 36, top + 140, 24, 18).build());
    }

    @Override
    public void renderCanvas(GuiGraphics g, int mx, int my, float pt) {
        // The dimming fill is drawn before Fit.begin, so it covers the whole unscaled window.
        g.fill(0, 0, this.width, this.height, 0x90000000);
        Fit.begin(g, this, WIDTH, HEIGHT);
        // The mouse is converted to panel space so hover tests match the scaled buttons.
        renderInner(g, (int) Fit.x(this, mx, WIDTH, HEIGHT), (int) Fit.y(this, my, WIDTH, HEIGHT), pt);
        Fit.end(g);
    }

    private void renderInner(GuiGraphics g, int mx, int my, float pt) {
        UiStyle.panel(g, left, top, WIDTH, HEIGHT);
        UiStyle.header(g, font, left, top, WIDTH, "Рация",
                "Канал: " + RadioClient.chName(RadioClient.ch));
        // Buttons are drawn after the panel and header so they sit on top, and the outline comes
        // after them.
        super.renderCanvas(g, mx, my, pt); // кнопки
        int c = RadioClient.ch;
        // Codes up to 9 map to the first row; others use index c-10 on the second row. For
        // example, code 11 gives left+8+94.
        if (c <= 9) {
            g.renderOutline(left + 8 + (c - 1) * 31, top + 40, 29, 18, UiStyle.ACCENT);
        } else {
            g.renderOutline(left + 8 + (c - 10) * 94, top + 64, 90, 18, UiStyle.ACCENT);
        }
        UiStyle.badge(g, font, left + 104, top + 96,
                RadioClient.on ? "ВКЛ" : "ВЫКЛ", RadioClient.on ? UiStyle.OK : UiStyle.BAD);
        g.drawString(font, "Громкость: " + RadioClient.vol + "%", left + 68, top + 121,
                UiStyle.TEXT, false);
        g.drawString(font, "Отряд № " + RadioClient.squad + " (для канала «Отряд»)",
                left + 68, top + 145, UiStyle.TEXT, false);
        // The player can be null when no world is loaded, so the grid-square line is then omitted.
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) {
            g.drawString(font, "Ваш квадрат: " + RadioServer.label(p.getX(), p.getZ()),
                    left + 8, top + 170, UiStyle.DIM, false);
        }
        // The hint is right-aligned by subtracting its rendered width from the panel's right inner
        // edge.
        String hint = RadioClient.WHEEL.getTranslatedKeyMessage().getString() + " — быстрые команды";
        g.drawString(font, hint,
                left + WIDTH - 8 - font.width(hint), top + 170,
                UiStyle.DIM, false);
    }
}
