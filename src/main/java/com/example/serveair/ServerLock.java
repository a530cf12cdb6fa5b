/*
 * Keeps a player seated in an aircraft from acting on the world. Every interaction, attack, item
 * use and toss event they raise is cancelled, and a tick check closes menus that don't belong to
 * the flight. busy() is the single test all handlers share.
 */
package com.example.serveair;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Пока игрок сидит в летательном аппарате, его клики, удары, использование и выброс предметов
 *  отменяются, а посторонние меню закрываются. */
@EventBusSubscriber(modid = "serveair")
public final class ServerLock {
    private ServerLock() {}

    /**
     * True only when the vehicle is an AircraftEntity; a null player counts as not busy.
     */
    static boolean busy(Player p) { return p != null && p.getVehicle() instanceof AircraftEntity; }

    @SubscribeEvent
    public static void rightItem(PlayerInteractEvent.RightClickItem e) {
        if (busy(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent
    public static void rightBlock(PlayerInteractEvent.RightClickBlock e) {
        if (busy(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent
    public static void leftBlock(PlayerInteractEvent.LeftClickBlock e) {
        if (busy(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent
    public static void entity(PlayerInteractEvent.EntityInteract e) {
        if (busy(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent
    public static void entitySpec(PlayerInteractEvent.EntityInteractSpecific e) {
        if (busy(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent
    public static void attack(AttackEntityEvent e) {
        if (busy(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent
    public static void use(LivingEntityUseItemEvent.Start e) {
        // This event also fires for non-player mobs, so only players are checked.
        if (e.getEntity() instanceof Player p && busy(p)) e.setCanceled(true); }
    /** Выброс предмета: отменяем и возвращаем предмет игроку. */
    @SubscribeEvent
    public static void toss(ItemTossEvent e) {
        if (busy(e.getPlayer())) {
            e.setCanceled(true);
            // ItemTossEvent уже удалил предмет из сетки и отменить это нельзя → возвращаем игроку
            e.getPlayer().getInventory().add(e.getEntity().getItem());
        }
    }

    /** Раз в 5 тиков закрывает открытое меню, кроме инвентаря, сундука и AirMenu своего аппарата. */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        // The check runs only when tickCount is a multiple of 5: for example, tick 10 runs and
        // ticks 11 to 14 are skipped.
        if (!(e.getEntity() instanceof ServerPlayer sp) || !busy(sp) || sp.tickCount % 5 != 0) return;
        var menu = sp.containerMenu;
        if (menu == sp.inventoryMenu || menu instanceof ChestMenu) return;
        // AirMenu оставляем, только если оно открыто для того аппарата, в котором сидит игрок
        if (menu instanceof AirMenu am && am.craft == sp.getVehicle()) return;
        sp.closeContainer();
    }
}
