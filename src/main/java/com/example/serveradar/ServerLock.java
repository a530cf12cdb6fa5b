/*
 * Cancels a player's interactions while their vehicle is a TurretEntity. This covers item
 * right-clicks, block right- and left-clicks, entity interaction, attacks and the start of charged
 * item use, and every handler goes through the one busy check.
 */
package com.example.serveradar;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** While a player rides a turret, item use, block and entity interaction and
 * attacks are cancelled. */
@EventBusSubscriber(modid = "serveradar")
public final class ServerLock {

    private ServerLock() {}

    /**
     * Returns false for null. It is true only when the direct vehicle is a turret, not when the
     * player rides something that is itself on a turret.
     */
    static boolean busy(Player p) {
        return p != null && p.getVehicle() instanceof TurretEntity;
    }

    @SubscribeEvent public static void rightClickItem(PlayerInteractEvent.RightClickItem e) {
        if (busy(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent public static void rightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        if (busy(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent public static void leftClickBlock(PlayerInteractEvent.LeftClickBlock e) {
        if (busy(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent public static void entityInteract(PlayerInteractEvent.EntityInteract e) {
        if (busy(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent public static void attack(AttackEntityEvent e) {
        if (busy(e.getEntity())) e.setCanceled(true);
    }

    /** No eating/drinking (or anything else use-charge) at the controls. */
    @SubscribeEvent public static void useStart(LivingEntityUseItemEvent.Start e) {
        // This event fires for any living entity, so non-players pass through untouched.
        if (e.getEntity() instanceof Player p && busy(p)) e.setCanceled(true);
    }
}
