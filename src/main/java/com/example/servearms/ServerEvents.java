/*
 * Routes NeoForge server events to the gameplay classes. Each player tick drives the shooter, each
 * server tick moves bullets and advances the intro, and login and logout feed Intro. Logout,
 * death, respawn and dimension change clear shooter state. Block breaking and melee hits are
 * cancelled while a GunItem is held.
 */
package com.example.servearms;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Серверные события: тик стрелка, движение пуль, чистка состояния на выходе игрока. */
@EventBusSubscriber(modid = "servearms")
public final class ServerEvents {
    private ServerEvents() {}

    @SubscribeEvent public static void tick(PlayerTickEvent.Post e) {
        // Runs once per player after the player's own tick, and only for server-side players.
        if (e.getEntity() instanceof ServerPlayer sp) Shooting.tick(sp);
    }

    @SubscribeEvent public static void bullets(ServerTickEvent.Post e) {
        // Bullets advance once per server tick, after the tick's other work.
        Bullets.tickAll(e.getServer());
    }

    @SubscribeEvent public static void stopping(ServerStoppingEvent e) {
        Bullets.clear();   // сбрасываем пули при остановке сервера
    }

    @SubscribeEvent public static void join(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) Intro.onLogin(sp);
    }

    @SubscribeEvent public static void introTick(ServerTickEvent.Post e) { Intro.tick(e.getServer()); }

    @SubscribeEvent public static void out(PlayerEvent.PlayerLoggedOutEvent e) {
        // Shooter state is cleared by UUID for any logged-out entity, while Intro needs a
        // ServerPlayer.
        Shooting.clear(e.getEntity().getUUID());   // убрать состояние стрелка вышедшего игрока
        if (e.getEntity() instanceof ServerPlayer sp) Intro.onLogout(sp);
    }

    /** Смерть, респавн и смена измерения сбрасывают состояние стрельбы. */
    @SubscribeEvent public static void died(LivingDeathEvent e) {
        // LivingDeathEvent fires for every living entity, so the check limits the reset to
        // players.
        if (e.getEntity() instanceof ServerPlayer sp) Shooting.resetState(sp);
    }
    @SubscribeEvent public static void respawned(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) Shooting.resetState(sp);
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) Shooting.resetState(sp);
    }

    @SubscribeEvent public static void leftBlock(PlayerInteractEvent.LeftClickBlock e) {
        // This checks the stack named by the event, while melee below checks the main hand.
        if (e.getItemStack().getItem() instanceof GunItem) e.setCanceled(true);   // с оружием в руке ЛКМ не ломает блоки
    }
    @SubscribeEvent public static void melee(AttackEntityEvent e) {
        if (e.getEntity().getMainHandItem().getItem() instanceof GunItem) e.setCanceled(true); // оружием не бьём в ближнем бою
    }
}
