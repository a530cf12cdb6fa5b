/*
 * Radial command menu shown while the wheel key is held: eight cards around the screen centre.
 * Each frame, render picks the card in the mouse's direction. tick polls the raw key state and,
 * once the key is up, acts on the last selection. Sector 5 opens SupplyRadioScreen, any other
 * sector sends RCmd with its index, and the central dead zone closes the menu without sending.
 */
package com.example.serveradio.client;

import com.example.servearms.UiStyle;
import com.example.serveradio.RadioNet;
import com.example.serveradio.RadioServer;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Клиент радиала рации: секторы-карточки, отпусти клавишу — команда. */
public class RadioWheelScreen extends Screen {
    private static final int CARD_W = 104, CARD_H = 20;
    /**
     * -1 means nothing is selected. Only render assigns it, so tick acts on the value from the
     * latest frame.
     */
    private int selected = -1;

    public RadioWheelScreen() {
        super(Component.literal("Рация"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    private int cx() {
        return width / 2;
    }

    private int cy() {
        return height / 2;
    }

    // 8 секторов по 45°, первый — вверху (сверху по часовой)
    private int wx(int i) {
        // Cards lie on an ellipse with radii 98 and 70, centred on their point. Sector 0 (angle
        // -90) sits 70 above the centre, and sector 2 (angle 0) sits 98 to the right.
        return cx() + (int) Math.round(Math.cos(Math.toRadians(-90 + 45 * i)) * 98) - CARD_W / 2;
    }

    private int wy(int i) {
        return cy() + (int) Math.round(Math.sin(Math.toRadians(-90 + 45 * i)) * 70) - CARD_H / 2;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        UiStyle.sync();
        double dx = mx - cx(), dy = my - cy();
        // Within 22 pixels of the centre (about the 40x40 middle box), no sector is chosen.
        if (Math.hypot(dx, dy) < 22) {
            selected = -1;
        } else {
            // Because screen y grows downward, atan2 angles run clockwise from the right. Adding
            // 90 puts 0 at the top, and +360 then %360 keeps the result non-negative. For example,
            // a mouse straight to the right gives 0+90 = 90, and 90/45 = sector 2.
            double ang = (Math.toDegrees(Math.atan2(dy, dx)) + 90 + 360) % 360;
            // Rounding gives each sector a span of ±22.5° around its card. The %8 folds angles
            // near 360 back to sector 0; for example, 350/45 = 7.78 rounds to 8, which becomes 0.
            selected = (int) Math.round(ang / 45) % 8;
        }
        g.fill(cx() - 20, cy() - 20, cx() + 20, cy() + 20, 0xB0000000);
        g.drawCenteredString(font, RadioClient.WHEEL.getTranslatedKeyMessage().getString(),
                cx(), cy() - 4, UiStyle.ACCENT);
        for (int i = 0; i < 8; i++) {
            UiStyle.card(g, wx(i), wy(i), CARD_W, CARD_H, i == selected, i == selected);
            g.drawCenteredString(font,
                    UiStyle.clip(font, i == 5 ? "Снабжение ›" : RadioServer.PHRASES[i], CARD_W - 6),
                    wx(i) + CARD_W / 2, wy(i) + 6,
                    i == selected ? UiStyle.ACCENT : UiStyle.TEXT);
        }
        g.drawCenteredString(font, RadioClient.chName(RadioClient.ch) + " · отпустите "
                        + RadioClient.WHEEL.getTranslatedKeyMessage().getString()
                        + " — передать, Esc — отмена",
                cx(), wy(0) - 14, UiStyle.DIM);
    }

    @Override
    public void tick() {
        // release detection через состояние клавиши
        var mc = Minecraft.getInstance();
        // Release is detected by polling the key each tick rather than through a key event.
        if (!InputConstants.isKeyDown(mc.getWindow().getWindow(),
                RadioClient.WHEEL.getKey().getValue())) {
            if (selected == 5) {
                mc.setScreen(new SupplyRadioScreen()); // сектор «Снабжение»
                // return skips onClose, because setScreen has already replaced this screen.
                return;
            }
            if (selected >= 0) {
                PacketDistributor.sendToServer(new RadioNet.RCmd(selected));
            }
            onClose();
        }
    }
}
