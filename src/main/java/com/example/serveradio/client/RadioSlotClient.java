/*
 * Draws an extra radio slot to the left of the vanilla inventory screen and sends left clicks on
 * it to the server. Drawing and click handling share slotX, slotY and isOver, so the drawn square
 * and the clickable area always match. What the slot shows depends only on RadioClient.slotFilled.
 * The client moves no items itself; it sends SlotClick and leaves the outcome to the server.
 */
package com.example.serveradio.client;

import com.example.serveradio.RadioReg;
import com.example.serveradio.RadioSlot;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Клиент слота рации в инвентаре. */
@EventBusSubscriber(modid = "servearms", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class RadioSlotClient {
    private RadioSlotClient() {
    }

    private static int slotX(InventoryScreen s) {
        // The offset of 22 leaves room for the 18-pixel slot, its one-pixel border and a small gap
        // before the inventory background.
        return s.getGuiLeft() - 22;
    }

    private static int slotY(InventoryScreen s) {
        return s.getGuiTop() + 8;
    }

    private static boolean isOver(InventoryScreen s, double mx, double my) {
        int x = slotX(s), y = slotY(s);
        // Half-open bounds give exactly an 18x18 hit area.
        return mx >= x && mx < x + 18 && my >= y && my < y + 18;
    }

    @SubscribeEvent
    public static void render(ScreenEvent.Render.Post e) {
        if (!(e.getScreen() instanceof InventoryScreen s)) return;
        GuiGraphics g = e.getGuiGraphics();
        int x = slotX(s), y = slotY(s);
        // Three fills form a bevel: a dark frame one pixel outside, a light 18x18 square, then a
        // darker 17x17 square that leaves a light edge on the right and bottom.
        g.fill(x - 1, y - 1, x + 19, y + 19, 0xFF373737);
        g.fill(x, y, x + 18, y + 18, 0xFF8B8B8B);
        g.fill(x, y, x + 17, y + 17, 0xFF555555);
        ItemStack icon = new ItemStack(RadioReg.RADIO.get());
        if (RadioClient.slotFilled) {
            g.renderItem(icon, x + 1, y + 1);
        } else {
            g.drawString(s.getMinecraft().font, "R", x + 6, y + 5, 0x70FFFFFF, false);
        }
        if (isOver(s, e.getMouseX(), e.getMouseY())) {
            g.fill(x, y, x + 18, y + 18, 0x80FFFFFF);
            g.renderTooltip(s.getMinecraft().font,
                    Component.literal(RadioClient.slotFilled ? "Рация (слот)" : "Слот рации"),
                    e.getMouseX(), e.getMouseY());
        }
    }

    @SubscribeEvent
    public static void click(ScreenEvent.MouseButtonPressed.Pre e) {
        if (!(e.getScreen() instanceof InventoryScreen s)) return;
        // Only the left button (0) is handled; other buttons pass through to the inventory.
        if (e.getButton() != 0) return;
        if (!isOver(s, e.getMouseX(), e.getMouseY())) return;
        PacketDistributor.sendToServer(new RadioSlot.SlotClick());
        // Cancelling stops the inventory screen from also treating this click as a click on its
        // own area.
        e.setCanceled(true);
    }
}
