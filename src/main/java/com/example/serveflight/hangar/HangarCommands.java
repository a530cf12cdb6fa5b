/*
 * Registers the /hangar command tree when the server fires RegisterCommandsEvent, and sends each
 * subcommand to a static handler that resolves the calling player and hands the real work to
 * Hangar, HangarData and HangarEconomy. Handlers that act on one plane first use pick to turn an
 * optional 1-based number into an entry of the player's HangarData list. They treat a non-null
 * String returned by Hangar as an error message to show. Admin subcommands are gated twice: by
 * requires(hasPermission(2)) in the tree and by op in the handler. Trust and base edits change
 * HangarData directly and then call setDirty on it.
 */
package com.example.serveflight.hangar;

import com.example.servearms.CoordsRule;
import com.example.serveflight.entity.VehicleEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The subscriber annotation lets the event bus find the static register method for the
 * "serveflight" mod without manual wiring.
 */
@EventBusSubscriber(modid = "serveflight")
public final class HangarCommands {
    private HangarCommands() {}

    /**
     * Common shape for the numbered subcommands: idx is null when the player typed no number,
     * which lets withIndex build both branches from one method reference.
     */
    @FunctionalInterface
    private interface IndexAction { int run(CommandSourceStack src, Integer idx) throws CommandSyntaxException; }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent ev) {
        CommandDispatcher<CommandSourceStack> d = ev.getDispatcher();
        // The bare "/hangar" runs list, the same as "/hangar list". The buy and give type
        // arguments use StringArgumentType.string(), so quoted text is accepted, and suggestions
        // offer short names without the namespace.
        d.register(Commands.literal("hangar")
                .executes(c -> list(c.getSource()))
                .then(Commands.literal("list").executes(c -> list(c.getSource())))
                .then(Commands.literal("shop").executes(c -> shop(c.getSource())))
                .then(Commands.literal("bases").executes(c -> bases(c.getSource())))
                .then(Commands.literal("buy").then(Commands.argument("type", StringArgumentType.string())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(shortTypes(), b))
                        .executes(c -> buy(c.getSource(), StringArgumentType.getString(c, "type")))))
                .then(withIndex("spawn", HangarCommands::spawn))
                .then(withIndex("store", HangarCommands::store))
                .then(withIndex("restore", HangarCommands::restore))
                .then(withIndex("lost", HangarCommands::lost))
                .then(withIndex("release", HangarCommands::release))
                .then(Commands.literal("repair").executes(c -> repair(c.getSource())))
                .then(Commands.literal("trust").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> trust(c.getSource(), EntityArgument.getPlayer(c, "player"), true))))
                .then(Commands.literal("untrust").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> trust(c.getSource(), EntityArgument.getPlayer(c, "player"), false))))
                // админ
                .then(Commands.literal("give").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("type", StringArgumentType.string())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(shortTypes(), b))
                                        .executes(c -> give(c.getSource(), EntityArgument.getPlayer(c, "player"),
                                                StringArgumentType.getString(c, "type"), false))
                                        .then(Commands.literal("force")
                                                .executes(c -> give(c.getSource(), EntityArgument.getPlayer(c, "player"),
                                                        StringArgumentType.getString(c, "type"), true))))))
                .then(Commands.literal("setbase").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(c -> setBase(c.getSource(), StringArgumentType.getString(c, "name"), -1, ""))
                                .then(Commands.argument("radius", IntegerArgumentType.integer(4, 1000))
                                        .executes(c -> setBase(c.getSource(), StringArgumentType.getString(c, "name"),
                                                IntegerArgumentType.getInteger(c, "radius"), ""))
                                        .then(Commands.argument("country", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("eu", "usa", "ru"), b))
                                                .executes(c -> setBase(c.getSource(), StringArgumentType.getString(c, "name"),
                                                        IntegerArgumentType.getInteger(c, "radius"),
                                                        StringArgumentType.getString(c, "country")))))))
                .then(Commands.literal("delbase").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(c -> delBase(c.getSource(), StringArgumentType.getString(c, "name")))))
                .then(Commands.literal("info").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> info(c.getSource(), EntityArgument.getPlayer(c, "player"))))));
    }

    /**
     * Builds "name" with no number, which calls act with null, and "name n" with n limited to
     * 1..64 by the parser. A number above the player's plane count still parses and is rejected
     * later by pick. For example, "/hangar spawn 3" reaches spawn(src, 3).
     */
    private static LiteralArgumentBuilder<CommandSourceStack> withIndex(String name, IndexAction act) {
        return Commands.literal(name)
                .executes(c -> act.run(c.getSource(), null))
                .then(Commands.argument("n", IntegerArgumentType.integer(1, 64))
                        .executes(c -> act.run(c.getSource(), IntegerArgumentType.getInteger(c, "n"))));
    }

    /**
     * Strips everything up to the first colon from each configured price key, so "ns:name" becomes
     * "name". A key without a colon stays whole, because indexOf returns -1 and substring(0) keeps
     * it all.
     */
    private static List<String> shortTypes() {
        return HangarConfig.get().prices.keySet().stream()
                .map(s -> s.substring(s.indexOf(':') + 1)).collect(Collectors.toList());
    }
    /**
     * Turns typed input back into a price key: lowercase, trimmed, and prefixed with
     * "serveflight:" when no namespace is given. For example, " Foo " becomes "serveflight:foo",
     * and "other:foo" keeps its namespace.
     */
    private static String fullType(String t) {
        t = t.toLowerCase(Locale.ROOT).trim();
        if (!t.contains(":")) t = "serveflight:" + t;
        return t;
    }

    /**
     * The leading § codes color the chat line, red for errors here and green for success below.
     */
    private static void err(ServerPlayer p, String s)    { p.sendSystemMessage(Component.literal("§c" + s)); }
    private static void ok(ServerPlayer p, String s)     { p.sendSystemMessage(Component.literal("§a" + s)); }

    /**
     * Repeats the level-2 permission check against the player, sends a refusal message and returns
     * false so the caller can return 0.
     */
    private static boolean op(ServerPlayer p) {
        if (p.hasPermissions(2)) return true;
        err(p, "Недостаточно прав.");
        return false;
    }

    /** Выбор самолёта по номеру (если номер не дан и самолёт один — берём его). */
    private static HangarData.Plane pick(ServerPlayer p, Integer n) {
        // Numbers are 1-based positions in the same list that list prints, so both must read
        // HangarData.of in the same order. With one plane and no number, that plane is used; with
        // three planes and no number, the player is asked for one; n=2 returns planes.get(1). On
        // every failure a message is already sent before null is returned, and callers only return
        // 0.
        List<HangarData.Plane> planes = HangarData.get(p.server).of(p.getUUID());
        if (planes.isEmpty()) { err(p, "У вас нет самолётов. Купить: /hangar shop"); return null; }
        if (n == null) {
            if (planes.size() == 1) return planes.get(0);
            err(p, "Укажите номер самолёта из /hangar list"); return null;
        }
        if (n < 1 || n > planes.size()) { err(p, "Нет самолёта с номером " + n); return null; }
        return planes.get(n - 1);
    }

    /**
     * The switch expression has no default, so any new plane state needs a case here or this will
     * not compile.
     */
    private static String describe(ServerPlayer caller, HangarData.Plane pl, MinecraftServer srv) {
        String name = pl.type.substring(pl.type.indexOf(':') + 1);
        return switch (pl.state) {
            case STORED -> "§a" + name + " §7— в ангаре";
            case OUT -> {
                // The OUT line shows the stored pl.x/y/z, not the entity's live position. Health
                // is taken only when the stored UUID resolves to a VehicleEntity; it is rounded as the
                // repair message rounds it, so a getHealth of 0.59999996 prints 60%.
                Entity e = Hangar.findEntity(srv, pl.entity);
                String hp = e instanceof VehicleEntity ve
                        ? " §7, прочность " + Math.round(ve.getHealth() * 100) + "%"
                        : " §7, не найден в загруженных чанках";
                yield "§e" + name + " §7— в воздухе (" + (int) pl.x + " " + (int) pl.y + " " + (int) pl.z + ")" + hp;
            }
            // Insurance is priced for the server and formatted for caller, which matters when an
            // admin views someone else's hangar through info.
            case WRECK -> "§c" + name + " §7— уничтожен, страховка "
                    + HangarEconomy.fmt(caller, Hangar.insurancePrice(srv, pl.type));
        };
    }

    // ---------------- игрок ----------------

    private static int list(CommandSourceStack s) throws CommandSyntaxException {
        // getPlayerOrException throws for non-player sources, so every player subcommand fails
        // when run from the console.
        ServerPlayer p = s.getPlayerOrException();
        List<HangarData.Plane> planes = HangarData.get(p.server).of(p.getUUID());
        // Locale.ROOT keeps the decimal point in the price index fixed regardless of the server's
        // default locale.
        p.sendSystemMessage(Component.literal("§6Ангар: " + planes.size() + "/" + HangarConfig.get().maxPerPlayer
                + " §7(индекс цен " + String.format(Locale.ROOT, "%.2f", HangarEconomy.index(p.server)) + ")"));
        for (int i = 0; i < planes.size(); i++)
            p.sendSystemMessage(Component.literal("§e" + (i + 1) + ". " + describe(p, planes.get(i), p.server)));
        if (planes.isEmpty()) p.sendSystemMessage(Component.literal("§7Пусто. Каталог: /hangar shop"));
        // The number of planes becomes the command result, so an empty hangar returns 0.
        return planes.size();
    }

    private static int shop(CommandSourceStack s) throws CommandSyntaxException {
        ServerPlayer p = s.getPlayerOrException();
        p.sendSystemMessage(Component.literal("§6Каталог ангара §7(индекс цен " + String.format(Locale.ROOT, "%.2f", HangarEconomy.index(p.server)) + ")"));
        for (String t : HangarConfig.get().prices.keySet()) {
            p.sendSystemMessage(Component.literal("§e" + t.substring(t.indexOf(':') + 1)
                    + " §7— " + (HangarEconomy.isFree(p) ? "бесплатно" : HangarEconomy.fmt(p, Hangar.purchasePrice(p.server, t)))
                    + ", страховка " + HangarEconomy.fmt(p, Hangar.insurancePrice(p.server, t))));
        }
        p.sendSystemMessage(Component.literal("§7Купить: /hangar buy <тип>"));
        return 1;
    }

    private static int bases(CommandSourceStack s) throws CommandSyntaxException {
        ServerPlayer p = s.getPlayerOrException();
        for (HangarData.Base b : Hangar.allBases(p.server)) {
            p.sendSystemMessage(Component.literal("§e" + b.name + " §7— " + b.dim + " "
                    + (CoordsRule.hidden(p) ? CoordsRule.rel(p.getX(), p.getZ(), b.x, b.z)
                    : (int) b.x + " " + (int) b.y + " " + (int) b.z)
                    + ", радиус " + b.radius
                    + (b.country.isEmpty() ? "" : ", страна " + b.country)));
        }
        return 1;
    }

    private static int buy(CommandSourceStack s, String type) throws CommandSyntaxException {
        ServerPlayer p = s.getPlayerOrException();
        // A null result from Hangar.buy means success; any other value is the message shown to the
        // player.
        String err = Hangar.buy(p, fullType(type));
        if (err != null) { err(p, err); return 0; }
        ok(p, "Куплено. Вызвать на базе: /hangar spawn");
        return 1;
    }

    private static int spawn(CommandSourceStack s, Integer n) throws CommandSyntaxException {
        ServerPlayer p = s.getPlayerOrException();
        HangarData.Plane pl = pick(p, n);
        if (pl == null) return 0;
        // All checks for spawning are left to Hangar.spawn; this handler only chooses the plane
        // and reports the result.
        String err = Hangar.spawn(p, pl);
        if (err != null) { err(p, err); return 0; }
        ok(p, "Самолёт готов на базе.");
        return 1;
    }

    private static int store(CommandSourceStack s, Integer n) throws CommandSyntaxException {
        ServerPlayer p = s.getPlayerOrException();
        HangarData.Plane pl = pick(p, n);
        if (pl == null) return 0;
        String err = Hangar.store(p, pl);
        if (err != null) { err(p, err); return 0; }
        ok(p, "Самолёт сдан в ангар.");
        return 1;
    }

    private static int restore(CommandSourceStack s, Integer n) throws CommandSyntaxException {
        ServerPlayer p = s.getPlayerOrException();
        HangarData.Plane pl = pick(p, n);
        if (pl == null) return 0;
        String err = Hangar.restore(p, pl);
        if (err != null) { err(p, err); return 0; }
        ok(p, "Страховка оплачена, самолёт в ангаре. Вызвать: /hangar spawn");
        return 1;
    }

    private static int lost(CommandSourceStack s, Integer n) throws CommandSyntaxException {
        ServerPlayer p = s.getPlayerOrException();
        HangarData.Plane pl = pick(p, n);
        if (pl == null) return 0;
        // Marking a plane lost goes through the same pick and error path; the success text points
        // to restore as the way back.
        String err = Hangar.lost(p, pl);
        if (err != null) { err(p, err); return 0; }
        ok(p, "Самолёт объявлен потерянным. Вернуть за страховку: /hangar restore");
        return 1;
    }

    private static int release(CommandSourceStack s, Integer n) throws CommandSyntaxException {
        ServerPlayer p = s.getPlayerOrException();
        HangarData.Plane pl = pick(p, n);
        if (pl == null) return 0;
        String err = Hangar.release(p, pl);
        if (err != null) { err(p, err); return 0; }
        ok(p, "Запись удалена.");
        return 1;
    }

    private static int repair(CommandSourceStack s) throws CommandSyntaxException {
        ServerPlayer p = s.getPlayerOrException();
        // No success message is sent here, so any confirmation for a repair has to come from
        // Hangar.repairNearest.
        String err = Hangar.repairNearest(p);
        if (err != null) { err(p, err); return 0; }
        return 1;
    }

    private static int trust(CommandSourceStack s, ServerPlayer who, boolean add) throws CommandSyntaxException {
        ServerPlayer p = s.getPlayerOrException();
        // Naming yourself is rejected before HangarData is touched.
        if (who.getUUID().equals(p.getUUID())) { err(p, "Это вы сами."); return 0; }
        HangarData d = HangarData.get(p.server);
        // Trust is stored per owner as a set of trusted UUIDs, created on first use. An untrust
        // with no prior set therefore leaves an empty set behind.
        Set<UUID> set = d.trust.computeIfAbsent(p.getUUID(), k -> new HashSet<>());
        // changed is false for a duplicate add or for removing someone not in the set. The data is
        // still marked dirty and 1 is returned, and only the message gains the "(no change)"
        // suffix.
        boolean changed = add ? set.add(who.getUUID()) : set.remove(who.getUUID());
        d.setDirty();
        ok(p, (add ? "Доверено: " : "Доверие снято: ") + who.getGameProfile().getName()
                + (changed ? "" : " (без изменений)"));
        return 1;
    }

    // ---------------- админ ----------------

    private static int give(CommandSourceStack s, ServerPlayer target, String type, boolean force) throws CommandSyntaxException {
        ServerPlayer p = s.getPlayerOrException();
        if (!op(p)) return 0;
        // The force flag comes only from the trailing "force" literal and is passed through to
        // Hangar.give unchanged.
        String err = Hangar.give(p.server, target, fullType(type), force);
        if (err != null) { err(p, err); return 0; }
        ok(p, "Выдано в ангар игрока " + target.getGameProfile().getName() + ": " + fullType(type));
        // The target is notified only after Hangar.give reports success.
        target.sendSystemMessage(Component.literal("§aВам выдан самолёт. Вызвать на базе: /hangar spawn"));
        return 1;
    }

    private static int setBase(CommandSourceStack s, String name, int radius, String country) throws CommandSyntaxException {
        ServerPlayer p = s.getPlayerOrException();
        if (!op(p)) return 0;
        // An empty country comes from the two shorter setbase forms and means no country. Input is
        // lowercased first, so "USA" is accepted as "usa".
        String c = country.toLowerCase(Locale.ROOT);
        if (!c.isEmpty() && !c.equals("eu") && !c.equals("usa") && !c.equals("ru")) {
            err(p, "Страны: eu, usa, ru"); return 0;
        }
        HangarData d = HangarData.get(p.server);
        // Removing before adding keeps at most one base per name, compared case-insensitively, so
        // "North" replaces "north".
        d.bases.removeIf(b -> b.name.equalsIgnoreCase(name));   // одноимённую базу заменяем
        HangarData.Base b = new HangarData.Base();
        // The base takes the admin's current dimension, position and yaw.
        b.name = name; b.dim = p.level().dimension().location().toString();
        b.x = p.getX(); b.y = p.getY(); b.z = p.getZ(); b.yaw = p.getYRot();
        // The one-argument form passes -1, which falls back to defaultBaseRadius; a typed radius
        // is already limited to 4..1000 by the parser.
        b.radius = radius > 0 ? radius : HangarConfig.get().defaultBaseRadius;
        b.country = c;
        d.bases.add(b);
        d.setDirty();
        ok(p, "База «" + name + "» задана здесь, радиус " + b.radius
                + (c.isEmpty() ? "" : ", страна " + c) + ". Самолёты появляются в этой точке.");
        return 1;
    }

    private static int delBase(CommandSourceStack s, String name) throws CommandSyntaxException {
        ServerPlayer p = s.getPlayerOrException();
        if (!op(p)) return 0;
        HangarData d = HangarData.get(p.server);
        // Base names match case-insensitively, as in setBase. setDirty runs even when nothing was
        // removed, and the result is 1 only on removal.
        boolean removed = d.bases.removeIf(b -> b.name.equalsIgnoreCase(name));
        d.setDirty();
        if (removed) ok(p, "База удалена."); else err(p, "Нет такой базы.");
        return removed ? 1 : 0;
    }

    private static int info(CommandSourceStack s, ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer p = s.getPlayerOrException();
        if (!op(p)) return 0;
        // EntityArgument.player only resolves online players, so info cannot show the hangar of
        // someone who is offline. Prices in the lines come from describe formatted for the admin
        // p.
        List<HangarData.Plane> planes = HangarData.get(p.server).of(target.getUUID());
        p.sendSystemMessage(Component.literal("§6Ангар игрока " + target.getGameProfile().getName() + ": " + planes.size()));
        for (int i = 0; i < planes.size(); i++)
            p.sendSystemMessage(Component.literal("§e" + (i + 1) + ". " + describe(p, planes.get(i), p.server)));
        return planes.size();
    }
}
