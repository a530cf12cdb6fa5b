/*
 * Supply-call menu with three kit cards and a toggle for the drop point. Each frame, render
 * recomputes hover and hoverMode from the mouse, and mouseClicked acts on those values. The toggle
 * flips mode, while a kit card sends RSupply with the kit index and the current mode, then closes
 * the screen. mode is static and outlives each instance, whereas the hover fields belong to a
 * single opening.
 */
package com.example.serveradio.client;

import com.example.servearms.UiStyle;
import com.example.serveradio.RadioNet;
import com.example.serveradio.RadioSupply;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Экран вызова снабжения: 3 набора и выбор места сброса. */
public class SupplyRadioScreen extends Screen {
    private static final String[] INFO = {
            "патроны и гранаты",
            "бинты, аптечки, шины",
            "бронежилет и плиты"};
    private static int mode; // 0 где стою, 1 куда смотрю — помним выбор
    private int hover = -1;
    private boolean hoverMode;

    public SupplyRadioScreen() {
        super(Component.literal("Снабжение"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private int bw() {
        return 150;
    }

    private int bx(int i) {
        // Three 150-wide cards with two 8-pixel gaps span 466 pixels, centred. For example, card 1
        // starts at width/2 - 233 + 158.
        return width / 2 - (bw() * 3 + 16) / 2 + i * (bw() + 8);
    }

    private int by() {
        return height / 2 - 30;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        UiStyle.sync();
        super.render(g, mx, my, pt);
        // The panel is 24 wider than the card row (12 per side), starts 44 above the cards and is
        // 150 tall, enclosing the title, cards and toggle.
        int pw = bw() * 3 + 16 + 24, pl = width / 2 - pw / 2, pt0 = by() - 44;
        UiStyle.panel(g, pl, pt0, pw, 150);
        g.drawCenteredString(font, "Вызвать снабжение", width / 2, pt0 + 10, UiStyle.ACCENT);
        g.drawCenteredString(font, "Платит казна страны. Ящик сбросит вертолёт.",
                width / 2, pt0 + 24, UiStyle.DIM);
        // Resetting each frame means a card counts as hovered only while the mouse is over it now.
        hover = -1;
        for (int i = 0; i < 3; i++) {
            int bxx = bx(i), byy = by();
            boolean on = mx >= bxx && mx < bxx + bw() && my >= byy && my < byy + 44;
            if (on) hover = i;
            UiStyle.card(g, bxx, byy, bw(), 44, on, false);
            g.drawCenteredString(font, RadioSupply.KIT_RU[i], bxx + bw() / 2, byy + 10,
                    on ? UiStyle.ACCENT : UiStyle.TEXT);
            g.drawCenteredString(font, INFO[i], bxx + bw() / 2, byy + 26, UiStyle.DIM);
        }
        // режим «куда»
        int mby = by() + 54, mbw = 220, mbx = width / 2 - mbw / 2;
        // The 220x20 toggle sits 54 below the top of the cards, clear of their 44-pixel height.
        hoverMode = mx >= mbx && mx < mbx + mbw && my >= mby && my < mby + 20;
        UiStyle.card(g, mbx, mby, mbw, 20, hoverMode, false);
        g.drawCenteredString(font, mode == 0 ? "Куда: сюда, где стою  (сменить)"
                        : "Куда: туда, куда смотрю  (сменить)", width / 2, mby + 6, UiStyle.TEXT);
        g.drawCenteredString(font, "Нажмите на набор · Esc — отмена", width / 2, mby + 30,
                UiStyle.DIM);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        if (btn == 0 && hoverMode) {
            // 1 - mode swaps 0 and 1.
            mode = 1 - mode;
            return true;
        }
        if (btn == 0 && hover >= 0) {
            // The kit index (0..2) and the drop mode go to the server, and then the menu closes.
            PacketDistributor.sendToServer(new RadioNet.RSupply(hover, mode));
            onClose();
            return true;
        }
        // Other buttons, and clicks outside any card or toggle, fall through to the default
        // handling.
        return super.mouseClicked(mx, my, btn);
    }
}
