/*
 * Cancels a held player's actions on the NeoForge event bus whenever Intro.held reports them in
 * the course. It covers damage dealt and taken, mob targeting, chat, commands, block and entity
 * interaction, breaking and placing, and item pickup and tossing. Every handler runs at HIGHEST
 * priority, so cancellation happens before normal-priority listeners get the event.
 */
package com.example.servearms;

import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Запреты для игрока, запертого в курсе: урон, чат, команды, взаимодействие
 * с блоками, предметами и сущностями, подбор и выбрасывание предметов.
 */
@EventBusSubscriber(modid = "servearms")
public final class IntroEvents {

    private IntroEvents() {}

    /** Команды, разрешённые во время курса. */
    private static final Set<String> ALLOWED = Set.of("intro", "guide", "справочник");

    /**
     * The true flag puts the message in the action bar instead of chat.
     */
    private static void hint(ServerPlayer p) {
        p.displayClientMessage(Component.translatable("servearms.intro.blocked"), true);
    }

    /** Отменяет урон и запертому игроку, и от него. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingIncomingDamageEvent e) {
        // held returns false for null, so damage without a source entity is checked only against
        // the victim.
        if (Intro.held(e.getEntity()) || Intro.held(e.getSource().getEntity())) {
            e.setCanceled(true);
        }
    }

    /** Мобы не выбирают запертого игрока целью. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void target(LivingChangeTargetEvent e) {
        // The new target is null when a mob drops its target; held then returns false and the
        // change goes through.
        if (Intro.held(e.getNewAboutToBeSetTarget())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void chat(ServerChatEvent e) {
        if (Intro.held(e.getPlayer())) {
            e.setCanceled(true);
            hint(e.getPlayer());
        }
    }

    /** Пропускает только команды из ALLOWED по имени корня; операторам (уровень 2+) — всё. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void command(CommandEvent e) {
        // getPlayer returns null for non-player sources such as the console, and those pass
        // unchecked.
        ServerPlayer p = ((CommandSourceStack) e.getParseResults().getContext().getSource()).getPlayer();
        if (p == null || !Intro.held(p) || p.hasPermissions(2)) return;
        String raw = e.getParseResults().getReader().getString().trim();
        if (raw.startsWith("/")) raw = raw.substring(1);
        int sp = raw.indexOf(' ');
        // For example, "/Guide open" becomes "guide" and passes, while "/tp a b" becomes "tp" and
        // is cancelled.
        String root = (sp < 0 ? raw : raw.substring(0, sp)).toLowerCase(Locale.ROOT);
        if (ALLOWED.contains(root)) return;
        e.setCanceled(true);
        hint(p);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rightBlock(PlayerInteractEvent.RightClickBlock e) {
        if (Intro.held(e.getEntity())) {
            e.setCanceled(true);
            // Cancelling alone is not enough here; the FAIL result also stops the interaction from
            // being reported as handled.
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rightItem(PlayerInteractEvent.RightClickItem e) {
        if (Intro.held(e.getEntity())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void leftBlock(PlayerInteractEvent.LeftClickBlock e) {
        // Cancelling here stops block hits that start breaking.
        if (Intro.held(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entity(PlayerInteractEvent.EntityInteract e) {
        if (Intro.held(e.getEntity())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entitySpecific(PlayerInteractEvent.EntityInteractSpecific e) {
        if (Intro.held(e.getEntity())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent e) {
        if (Intro.held(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BlockEvent.BreakEvent e) {
        // This handler covers breaking; LeftClickBlock above covers only the hits.
        if (Intro.held(e.getPlayer())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void place(BlockEvent.EntityPlaceEvent e) {
        if (Intro.held(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pickup(ItemEntityPickupEvent.Pre e) {
        // TriState.FALSE forbids pickup outright instead of leaving it to the default rules.
        if (Intro.held(e.getPlayer())) e.setCanPickup(TriState.FALSE);
    }

    /** Выброшенный стек возвращается в инвентарь; что не влезло — остаётся на земле. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void toss(ItemTossEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p) || !Intro.held(p)) return;
        // The copy is passed to add, which shrinks it to whatever didn't fit. If all of it fit,
        // the toss is cancelled; otherwise the dropped entity carries only the remainder. For
        // example, tossing 64 with room for 40 leaves 24 on the ground.
        ItemStack st = e.getEntity().getItem().copy();
        p.getInventory().add(st);
        if (st.isEmpty()) e.setCanceled(true);
        else e.getEntity().setItem(st);
    }
}
