/*
 * Draws a green tint and a dark border over the whole screen before the rest of the GUI each
 * frame. It does so only while the local player wears an NvgItem in the face slot and the GUI is
 * not hidden.
 */
package com.example.servearmor.combat;

import com.example.servearmor.gear.Gear;
import com.example.servearmor.gear.GearSlot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** RU: Client-only green night-vision overlay while NVG sit in the face slot. */
@EventBusSubscriber(modid = "servearmor", value = Dist.CLIENT)
public final class NvgOverlay {
    private NvgOverlay() { }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui
                || !(Gear.get(mc.player, GearSlot.FACE).getItem() instanceof NvgItem)) return;
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        g.fill(0, 0, w, h, 0x2A00FF30);             // green tint
        // The border is an eighth of the GUI height, and at least 24 px; for example, a height of
        // 270 gives 33.
        int band = Math.max(24, h / 8);
        g.fill(0, 0, w, band, 0x70000000);          // darkened bezel
        g.fill(0, h - band, w, h, 0x70000000);
        // The side bands cover only the space between the top and bottom bands, so the corners are
        // not darkened twice.
        g.fill(0, band, band, h - band, 0x50000000);
        g.fill(w - band, band, w, h - band, 0x50000000);
    }
}
