/*
 * Registers the mod's chat commands each time RegisterCommandsEvent fires. The guide and
 * справочник literals are open to everyone and send an OpenGuide packet to the calling player. The
 * arms tree, available at permission level 2, lists the entries in Roster.GUNS and gives a weapon
 * item. Giving looks up the id in Roster, creates the item from Reg and attaches GunData with
 * either a full or an empty magazine. The intro tree reopens the intro course for anyone and
 * passes reset, skip and status, for operators only, to Intro.
 */
package com.example.servearms;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "servearms")
public final class ArmsCommands {
    private ArmsCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent e) {
        // Команда-справочник: открывает справочник у игрока.
        for (String n : new String[]{"guide", "справочник"}) {
            // Both aliases run the same code. getPlayerOrException throws CommandSyntaxException
            // when the source is not a player, such as the server console, and Brigadier reports
            // that as a command error.
            e.getDispatcher().register(Commands.literal(n)
                    .executes(c -> {
                        PacketDistributor.sendToPlayer(
                                c.getSource().getPlayerOrException(), new Net.OpenGuide());
                        return 1;
                    }));
        }
        // Команды вводного курса.
        registerIntro(e);

        // This requires call sits on the root arms literal, so level 2 applies to list and give
        // alike.
        e.getDispatcher().register(Commands.literal("arms")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("list").executes(c -> {
                    StringBuilder sb = new StringBuilder();
                    for (Roster.Gun g : Roster.GUNS) {
                        // Follows the order of Roster.GUNS and leaves a trailing ", " after the
                        // last id. The §7 prefix is Minecraft's grey formatting code.
                        sb.append(g.id()).append(", ");
                    }
                    c.getSource().sendSuccess(() -> Component.literal("§7" + sb), false);
                    return 1;
                }))
                .then(Commands.literal("give")
                        .then(Commands.argument("gun", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider
                                        .suggest(Roster.GUN_BY_ID.keySet(), b))
                                //   /arms give <id>        — ствол с полным магазином
                                //   /arms give <id> false  — пустой ствол
                                .executes(c -> give(c.getSource(),
                                        StringArgumentType.getString(c, "gun"), true))
                                .then(Commands.argument("loaded", BoolArgumentType.bool())
                                        .executes(c -> give(c.getSource(),
                                                StringArgumentType.getString(c, "gun"),
                                                BoolArgumentType.getBool(c, "loaded")))))));
    }

    private static int give(CommandSourceStack src, String id, boolean loaded) throws CommandSyntaxException {
        Roster.Gun g = Roster.GUN_BY_ID.get(id);
        // The id is checked before the player is resolved. A bad id therefore gets a readable
        // failure message and return value 0, even from the console.
        if (g == null) {
            src.sendFailure(Component.literal("Нет такого ствола. /arms list"));
            return 0;
        }
        ServerPlayer p = src.getPlayerOrException();
        // The item is taken from Reg.GUNS under the same id string that was just found in
        // Roster.GUN_BY_ID.
        ItemStack st = new ItemStack(Reg.GUNS.get(id).get());
        // Only the ammo count differs from GunData.EMPTY: g.mag() when loaded, 0 otherwise.
        GunData data = GunData.EMPTY.withAmmo(loaded ? g.mag() : 0);
        st.set(Reg.GUN.get(), data);
        // Inventory.add returns false when it cannot place the whole stack. Whatever is left is
        // dropped at the player's position, so the item is never lost.
        if (!p.getInventory().add(st)) {
            p.drop(st, false);
        }
        // The false argument means the confirmation goes only to the sender and is not broadcast
        // to other operators.
        src.sendSuccess(() -> Component.literal("§aВыдано: " + g.name()), false);
        return 1;
    }

    /**
     * {@code /intro} — заново открыть вводный курс;
     * {@code /intro reset|skip|status} — для операторов.
     */
    private static void registerIntro(RegisterCommandsEvent e) {
        // The bare intro command has no requires, so any player can reopen the course. The
        // subcommands each add a level-2 check.
        e.getDispatcher().register(Commands.literal("intro")
                .executes(c -> {
                    Intro.reopen(c.getSource().getPlayerOrException());
                    return 1;
                })
                .then(Commands.literal("reset")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(c -> {
                                    var ps = EntityArgument
                                            .getPlayers(c, "targets");
                                    // Each target is reset separately. The broadcast flag true
                                    // also announces this to other operators. The return value is
                                    // the number of players affected, for example 3 for @a with
                                    // three online.
                                    for (ServerPlayer p : ps) Intro.reset(p);
                                    c.getSource().sendSuccess(() -> Component.literal(
                                            "§aВводный курс сброшен: " + names(ps)
                                                    + ". Игрок(и) пройдут его сейчас."), true);
                                    return ps.size();
                                })))
                // Засчитать вводный курс выбранным игрокам.
                .then(Commands.literal("skip")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(c -> {
                                    var ps = EntityArgument
                                            .getPlayers(c, "targets");
                                    // Same shape as reset, but calls Intro.skip and its message
                                    // has no follow-up note.
                                    for (ServerPlayer p : ps) Intro.skip(p);
                                    c.getSource().sendSuccess(() -> Component.literal(
                                            "§aВводный курс засчитан: " + names(ps)), true);
                                    return ps.size();
                                })))
                // Сколько игроков сейчас на вводном курсе, или статус конкретного игрока.
                .then(Commands.literal("status")
                        .requires(s -> s.hasPermission(2))
                        .executes(c -> {
                            // Without a target, only the total from Intro.heldCount() is reported.
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "§7Сейчас на вводном курсе: " + Intro.heldCount()), false);
                            return 1;
                        })
                        .then(Commands.argument("target",
                                        EntityArgument.player())
                                .executes(c -> {
                                    ServerPlayer p = EntityArgument
                                            .getPlayer(c, "target");
                                    // Intro.status supplies the text that is shown after the
                                    // player's name.
                                    String st = Intro.status(p);
                                    c.getSource().sendSuccess(() -> Component.literal(
                                            "§7" + p.getName().getString() + ": " + st), false);
                                    return 1;
                                }))));
    }

    /**
     * Joins names with ", ", adding the separator only once sb is non-empty, so there is no
     * trailing comma, unlike arms list. An empty collection gives an empty string.
     */
    private static String names(Collection<ServerPlayer> ps) {
        StringBuilder sb = new StringBuilder();
        for (ServerPlayer p : ps) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(p.getName().getString());
        }
        return sb.toString();
    }
}
