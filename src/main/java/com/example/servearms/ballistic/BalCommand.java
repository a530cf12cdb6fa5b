/*
 * Registers two command trees when the server fires its command registration event. The
 * operator-only /ballistic shows status, cancels every flight, and grants or revokes nuclear
 * warhead permission per country. The player /bal passes map, camera, manual intercept and salvo
 * actions to BalFlights and LauncherBE. The admin handlers read and write the shared BalData saved
 * state, log changes at warn level and echo results to the caller. Each handler's return value
 * becomes the command result, so status and cancel report flight counts and salvo reports how many
 * launches it made.
 */
package com.example.servearms.ballistic;

import com.example.servearms.ArmsMod;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Админ {@code /ballistic} и игрок {@code /bal}. */
@EventBusSubscriber(modid = "servearms")
public final class BalCommand {
    private BalCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();

        // Permission level 2 on the root node blocks every subcommand for non-operators. The
        // argument parser limits hours to 0..720, so 0 is the only way to revoke a grant.
        d.register(Commands.literal("ballistic")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("status").executes(c -> status(c.getSource())))
                .then(Commands.literal("cancel").executes(c -> cancel(c.getSource())))
                .then(Commands.literal("nuke")
                        .then(Commands.argument("country", StringArgumentType.string())
                                .then(Commands.argument("hours", IntegerArgumentType.integer(0, 720))
                                        .executes(c -> nuke(c.getSource(),
                                                StringArgumentType.getString(c, "country"),
                                                IntegerArgumentType.getInteger(c, "hours"))))))
        );

        d.register(Commands.literal("bal")
                .then(Commands.literal("map").executes(c -> {
                    // getPlayerOrException fails the command when the source is not a player, such
                    // as the console, so the /bal actions only run for players.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    BalFlights.openMap(p);
                    return 1;
                }))
                .then(Commands.literal("watch").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // startCamera returns a translation key rather than finished text, and the
                    // true flag shows the message in the action bar instead of chat.
                    p.displayClientMessage(
                            net.minecraft.network.chat.Component.translatable(BalFlights.startCamera(p)),
                            true);
                    return 1;
                }))
                .then(Commands.literal("intercept").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    p.displayClientMessage(
                            net.minecraft.network.chat.Component.translatable(BalFlights.manualIntercept(p)),
                            true);
                    return 1;
                }))
                .then(Commands.literal("salvo").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // The launch count picks the ok or none message, is passed as that message's
                    // format argument, and is returned so the command result is 0 when nothing
                    // fired.
                    int n = LauncherBE.salvo(p);
                    p.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                            n > 0 ? "servearms.bal.salvo.ok" : "servearms.bal.salvo.none", n), true);
                    return n;
                }))
        );
    }

    /** {@code /ballistic nuke <страна> <ч>} — выдать/отозвать «разрешение ядерной БЧ». */
    private static int nuke(CommandSourceStack src, String country, int hours) {
        // Repeats the operator check from the command node, so the method refuses on its own
        // whatever path reaches it.
        if (!src.hasPermission(2)) {
            return 0;
        }
        BalData bd = BalData.get(src.getServer());
        // Country keys are stored lower-case with the root locale, so Red and red share one grant.
        String key = country.toLowerCase(java.util.Locale.ROOT);
        if (hours <= 0) {
            bd.nukeGrant.remove(key);
        } else {
            // Expiry is an absolute wall-clock time in milliseconds. Multiplying by a long literal
            // keeps 720 hours (2,592,000,000 ms) from overflowing int; 24 hours becomes now plus
            // 86,400,000.
            bd.nukeGrant.put(key, System.currentTimeMillis() + hours * 3600_000L);
        }
        // Marking the data dirty makes the grant change get written with the world.
        bd.setDirty();
        ArmsMod.LOGGER.warn("[ballistic] {} {} ядерную БЧ для страны {} ({} ч)",
                src.getTextName(), hours > 0 ? "разрешил" : "запретил", key, hours);
        src.sendSuccess(() -> Component.literal("Ядерная БЧ для «" + key + "»: "
                + (hours > 0 ? "разрешена на " + hours + " ч" : "разрешение снято")), true);
        return 1;
    }

    private static int status(CommandSourceStack src) {
        if (!src.hasPermission(2)) {
            return 0;
        }
        MinecraftServer srv = src.getServer();
        BalData bd = BalData.get(srv);
        src.sendSuccess(() -> Component.literal("[ballistic] "
                        + (BalConfig.enabled() ? "включена" : "ОТКЛЮЧЕНА")
                        + ", активных полётов: " + bd.flights.size() + "/" + BalConfig.maxFlights()),
                false);
        // active() returns a copy, so this loop is unaffected if flights change while messages are
        // sent.
        for (var f : bd.active()) {
            // Remaining time is in ticks, and dividing by 20 ticks per second gives seconds. Total
            // 1200 with 300 elapsed prints 45 s, and a flight past its end prints 0.
            int remaining = f.total - BalFlights.elapsed(srv, f);
            // Only the first eight characters of the UUID are shown, as a short id.
            src.sendSuccess(() -> Component.literal(" - " + f.id.toString().substring(0, 8)
                            + " страна=" + f.country + " цель=(" + (int) Math.floor(f.tx) + ", " + (int) Math.floor(f.tz) + ")"
                            + " осталось " + Math.max(0, remaining / 20) + " с"
                            + ", пусков ПВО=" + f.engagements),
                    false);
        }
        return bd.flights.size();
    }

    private static int cancel(CommandSourceStack src) {
        if (!src.hasPermission(2)) {
            return 0;
        }
        // cancelAll returns how many flights it cancelled; that count is logged, shown and used as
        // the command result.
        int n = BalFlights.cancelAll(src.getServer());
        ArmsMod.LOGGER.warn("[ballistic] {} отменил все полёты ({})", src.getTextName(), n);
        src.sendSuccess(() -> Component.literal("Отменено полётов: " + n), true);
        return n;
    }
}
