/*
 * Registers the servemil command tree, restricted to permission level 2, with a balance export
 * subcommand and a balance import subcommand. Export writes the current settings as JSON into the
 * config directory. Import either applies a named preset through AdminBalance or loads a JSON file
 * from the config directory. A successful import is recorded in the in-memory change log and the
 * server log, and the sender's feedback is broadcast.
 */
package com.example.serveadmin;

import com.example.servearms.ArmsMod;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Команды {@code /servemil balance ...}. */
@EventBusSubscriber(modid = "servearms")
public final class AdminCommands {

    private AdminCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent e) {
        // The permission check sits on the root literal, so it guards every subcommand; the
        // suggestions are only hints, and any single word reaches imp.
        e.getDispatcher().register(Commands.literal("servemil")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("balance")
                        .then(Commands.literal("export").executes(c -> export(c.getSource())))
                        .then(Commands.literal("import")
                                .then(Commands.argument("preset", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                new String[]{"easy", "standard", "hard", "file"}, b))
                                        .executes(c -> imp(c.getSource(), StringArgumentType.getString(c, "preset")))))));
    }

    private static String who(CommandSourceStack s) { return s.getTextName(); }

    /**
     * Overwrites the export file each time; returning 1 or 0 reports success or failure to the
     * command dispatcher.
     */
    private static int export(CommandSourceStack src) {
        try {
            Path f = FMLPaths.CONFIGDIR.get().resolve("servemil-balance-export.json");
            Files.writeString(f, AdminBalance.exportJson(), StandardCharsets.UTF_8);
            src.sendSuccess(() -> Component.literal("§aНастройки баланса записаны: config/servemil-balance-export.json"), false);
            return 1;
        } catch (Exception ex) {
            src.sendFailure(Component.literal("Не удалось записать файл: " + ex.getMessage()));
            return 0;
        }
    }

    private static int imp(CommandSourceStack src, String arg) {
        int n; String what;
        // "file" is checked first and case-insensitively, so it is never looked up as a preset
        // name.
        if ("file".equalsIgnoreCase(arg)) {
            try {
                Path f = FMLPaths.CONFIGDIR.get().resolve("servemil-balance-import.json");
                if (!Files.exists(f)) { src.sendFailure(Component.literal("Нет файла config/servemil-balance-import.json")); return 0; }
                // importJson never throws on bad content, so an unreadable or malformed file still
                // counts as success here, with 0 settings.
                n = AdminBalance.importJson(Files.readString(f, StandardCharsets.UTF_8));
                what = "файл импорта";
            } catch (Exception ex) { src.sendFailure(Component.literal("Не удалось прочитать файл: " + ex.getMessage())); return 0; }
        } else {
            String id = AdminBalance.idOf(arg);
            if (id == null) { src.sendFailure(Component.literal("Пресеты: easy, standard, hard, file")); return 0; }
            // Cannot return -1 here, because id has already passed idOf.
            n = AdminBalance.apply(id);
            what = "пресет «" + AdminBalance.title(id) + "»";
        }
        // Copies the branch-assigned values into effectively final locals, which the feedback
        // lambda requires.
        int cnt = n; String w = what;
        AdminBalance.log(who(src), "команда: " + w + " (" + cnt + ")");
        ArmsMod.LOGGER.info("[Админ-панель] {} применил {}: {} настроек", who(src), w, cnt);
        // Passing true also broadcasts the message to other operators.
        src.sendSuccess(() -> Component.literal("§aПрименено: " + w + ", настроек: " + cnt), true);
        return 1;
    }
}
