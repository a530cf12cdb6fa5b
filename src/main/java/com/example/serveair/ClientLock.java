/*
 * Decides the lock fresh on every call through locked(). The tick handler pins the selected slot
 * captured when the lock began and drains queued key presses. The event handlers cancel inventory
 * screens, scrolling, hand rendering and two GUI layers. slot returns to -1 whenever the lock is
 * off, so the next lock captures the slot held at that moment.
 */
package com.example.serveair;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Hotbar lock while flying an aircraft or controlling a scout: no inventory key,
 *  no slot switch, offhand swap, drop or pick, and no hotbar, item-name pop or hand
 *  rendering. */
@EventBusSubscriber(modid = "serveair",
        bus = EventBusSubscriber.Bus.GAME,
        value = Dist.CLIENT)
public final class ClientLock {
    private ClientLock() {}

    /**
     * -1 means no slot is captured yet; the first locked tick stores the current selection.
     */
    private static int slot = -1;

    /**
     * Locked when a player exists and either ClientAir.riding returns a non-null value or
     * ClientScout.ctrl is zero or more.
     */
    static boolean locked(Minecraft mc) {
        return mc.player != null && (ClientAir.riding(mc) != null
                || ClientScout.ctrl >= 0);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (!locked(mc)) {
            slot = -1;
            return;
        }
        Options opt = mc.options;
        if (slot < 0) slot = mc.player.getInventory().selected;
        // Reassigned every tick, so a slot change made anywhere else is undone on the next tick.
        mc.player.getInventory().selected = slot; // keep the slot held at lock time
        // Each loop empties every queued press, so none of these keys reaches its normal handling
        // while locked; draining the hotbar keys stops slot switches. Drop and offhand swap are
        // drained in preTick, before the keys are handled.
        while (opt.keyInventory.consumeClick()) {}
        while (opt.keyPickItem.consumeClick()) {}
        for (KeyMapping k : opt.keyHotbarSlots) while (k.consumeClick()) {}
        // An inventory screen already open when the lock starts is closed
        if (mc.screen instanceof InventoryScreen
                || mc.screen
                instanceof CreativeModeInventoryScreen) {
            mc.setScreen(null);
        }
    }

    /** Drains drop and offhand-swap presses before the tick's key bindings are handled. */
    @SubscribeEvent
    public static void preTick(ClientTickEvent.Pre e) {
        Minecraft mc = Minecraft.getInstance();
        if (!locked(mc)) return;
        while (mc.options.keySwapOffhand.consumeClick()) {}
        while (mc.options.keyDrop.consumeClick()) {}
    }

    @SubscribeEvent
    public static void screen(ScreenEvent.Opening e) {
        // Only the survival and creative inventories are refused; other screens still open.
        if (locked(Minecraft.getInstance())
                && (e.getNewScreen() instanceof InventoryScreen
                || e.getNewScreen()
                instanceof CreativeModeInventoryScreen)) {
            e.setCanceled(true);
        }
    }

    /**
     * Cancelling stops the wheel from cycling hotbar slots while locked.
     */
    @SubscribeEvent
    public static void scroll(InputEvent.MouseScrollingEvent e) {
        // Only while no screen owns the scroll
        if (locked(Minecraft.getInstance()) && Minecraft.getInstance().screen == null) e.setCanceled(true);
    }

    /** No hand rendering while locked. */
    @SubscribeEvent
    public static void hand(RenderHandEvent e) {
        if (locked(Minecraft.getInstance())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void layer(RenderGuiLayerEvent.Pre e) {
        if (!locked(Minecraft.getInstance())) return;
        ResourceLocation n = e.getName();
        // Only the hotbar and the selected item name are hidden; every other layer draws as usual.
        if (n.equals(VanillaGuiLayers.HOTBAR)
                || n.equals(VanillaGuiLayers.SELECTED_ITEM_NAME)) {
            e.setCanceled(true);
        }
    }
}
