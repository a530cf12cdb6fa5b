/*
 * Draws a small panel to the right of the hotbar each frame, after the GUI renders. The panel
 * shows the worn plate's roman level, a condition bar and a percentage. It uses the same
 * chest-then-vest carrier lookup as the damage handler.
 */
package com.example.servearmor;

import com.example.servearmor.gear.Gear;
import com.example.servearmor.gear.GearSlot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Состояние надетой плиты справа от хотбара. */
@EventBusSubscriber(modid = "servearmor", value = Dist.CLIENT)
public final class PlateHud {
    private PlateHud() {}

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a player or while the GUI is hidden with F1.
        if (mc.player == null || mc.options.hideGui) return;
        ItemStack carrier = mc.player.getItemBySlot(EquipmentSlot.CHEST);
        if (!(carrier.getItem() instanceof CarrierItem) || !Plates.has(carrier)) carrier = Gear.get(mc.player, GearSlot.VEST);
        if (!(carrier.getItem() instanceof CarrierItem) || !Plates.has(carrier)) return;

        GuiGraphics g = e.getGuiGraphics();
        float cond = Plates.condition(carrier);
        int W = g.guiWidth(), H = g.guiHeight();
        // The vanilla hotbar is 182 pixels wide, so W/2 + 91 is its right edge. The panel starts 8
        // pixels beyond it.
        int x = W / 2 + 91 + 8, y = H - 18;
        // The colour is green above 50%, amber above 25% and red at or below 25%.
        int col = cond > 0.5f ? 0xFF55CC55 : (cond > 0.25f ? 0xFFE0B040 : 0xFFE05050);
        g.fill(x - 1, y - 1, x + 41, y + 13, 0x90000000);
        g.drawString(mc.font, Plates.roman(Plates.level(carrier)), x + 2, y + 1, 0xFFFFFFFF, false);
        g.fill(x + 18, y + 2, x + 39, y + 6, 0xFF303030);
        // The filled length is 21 × condition, rounded, so condition 0.6 fills 13 of 21 pixels.
        g.fill(x + 18, y + 2, x + 18 + Math.round(21 * cond), y + 6, col);
        g.drawString(mc.font, Math.round(cond * 100) + "%", x + 18, y + 6, col, false);
    }
}
