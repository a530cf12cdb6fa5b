/*
 * Records which air targets were shot down, by whom, with what weapon and where. Hits on air
 * entities are held in a pending map keyed by entity id. Every fourth server tick, a target that
 * counts as downed within WINDOW ticks of its last hit becomes an Entry in a bounded list, and
 * per-country kill and loss counters are bumped unless both sides share a country. The list and
 * counters are static state tied to one server instance: ensure loads them lazily from a JSON file
 * in the world root, and they are written back at most once a minute and again on server stop. The
 * /shotdown command shows recent entries and stats, filtered per viewer by country and by who
 * fired, and lets operators clear everything.
 */
package com.example.serveradar;

import com.example.serveair.AircraftEntity;
import com.example.serveair.ScoutEntity;
import com.example.servearms.ArmsMod;
import com.example.servearms.CoordsRule;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Журнал сбитых воздушных целей: кто, из чего, чей борт сбит, где.
 * Файл serveradar_shotdown.json рядом с миром; всё управление — в /shotdown.
 */
@EventBusSubscriber(modid = "serveradar")
public final class ShotLog {
    private ShotLog() {}

    /**
     * These keys are stored as "w" in the file and turned into the translation key
     * "serveradar.shot.weapon." plus the key, so a new value needs a matching translation.
     */
    public static final String W_MANPAD = "manpad";
    public static final String W_TURRET_MISSILE = "turret_missile";
    public static final String W_TURRET_GUN = "turret_gun";
    public static final String W_AIRCRAFT_CANNON = "aircraft_cannon";
    public static final String W_AIRCRAFT_ROCKET = "aircraft_rocket";
    public static final String W_SMALL_ARMS = "small_arms";
    public static final String W_RPG = "rpg";
    public static final String W_OTHER = "other";

    /** тиков ожидания после последнего попадания, прежде чем забыть цель */
    static final int WINDOW = 600;
    /**
     * The file name is resolved against the world root; save writes a sibling file with ".tmp"
     * appended and then moves it over this one.
     */
    private static final String FILE = "serveradar_shotdown.json";

    /**
     * wall is epoch milliseconds, victim is the entity type registry id, and x, y and z are the
     * floored last known position, so 10.7 and -0.2 become 10 and -1.
     */
    public record Entry(long wall, String shooterId, String shooter, String shooterCountry,
                        String weapon, String victim, String victimCountry, String pilot,
                        String dim, int x, int y, int z) {
        boolean friendly() { return sameCountry(shooterCountry, victimCountry); }
    }

    /**
     * Mutable per-target state between the first hit and the verdict: lastHit is a server tick,
     * the coordinates are refreshed while the entity exists, and logged stops a target from being
     * recorded twice.
     */
    private static final class Pending {
        Entity e; String shooterId = "", shooter = "", shooterCountry = "", weapon = W_OTHER,
                victimCountry = "", pilot = "", dim = "";
        int lastHit; double x, y, z; boolean logged;
    }

    /**
     * Empty and "*" never match, so ("ru","ru") is true while ("*","*") and ("","") are false;
     * because equals is required, checking only a is enough.
     */
    static boolean sameCountry(String a, String b) {
        return a != null && b != null && !a.isEmpty() && !a.equals("*") && a.equals(b);
    }

    /**
     * Entity ids are ints that can be reused, so noteHit compares the stored entity reference
     * before reusing an entry.
     */
    private static final Map<Integer, Pending> PENDING = new HashMap<>();
    private static final List<Entry> LIST = new ArrayList<>();
    /**
     * TreeMaps keep countries sorted, which orders both the saved JSON and the stats output.
     */
    private static final Map<String, Integer> KILLS = new TreeMap<>(), LOSSES = new TreeMap<>();
    /**
     * This is compared by identity: a different server instance makes ensure drop everything in
     * memory and reload from that server's world.
     */
    private static MinecraftServer loadedFor;
    private static boolean dirty;
    /**
     * Holds the server tick of the last save attempt and throttles the autosave in tick.
     */
    private static int lastSave;

    /** Запоминает попадание по воздушной цели; в журнал оно попадёт, только если цель будет сбита. */
    public static void noteHit(Entity target, UUID shooter,
                               String shooterCountry, String weapon) {
        // Client-side entities and null targets are ignored; the server is taken from the target's
        // own level.
        if (!(target != null && target.level() instanceof ServerLevel sl)) return;
        // Hostile mobs are excluded even when RadarApi treats them as air.
        if (target instanceof Enemy || !RadarApi.isAir(target)) return;
        // A hit after the target is already down is not allowed to overwrite who gets the credit.
        if (downed(target)) return; // уже сбита
        MinecraftServer srv = sl.getServer();
        // Every hit overwrites shooter and weapon, so the last hitter within the window is the one
        // credited.
        Pending p = PENDING.computeIfAbsent(target.getId(), k -> new Pending());
        if (p.e != target) { p.e = target; p.logged = false; } // id занят уже другой сущностью
        p.lastHit = srv.getTickCount();
        if (shooter != null) {
            p.shooterId = shooter.toString();
            p.shooter = nameOf(srv, shooter);
            // страну стрелка запоминаем сразу, пока он в сети
            String c = shooterCountry;
            // A null country means "look it up": an online shooter gets Countries.of, and an
            // offline one gets an empty country.
            if (c == null) { ServerPlayer sp = srv.getPlayerList().getPlayer(shooter); c = sp == null ? "" : Countries.of(sp); }
            p.shooterCountry = c;
        } else { p.shooterId = ""; p.shooter = ""; p.shooterCountry = shooterCountry == null ? "" : shooterCountry; }
        p.weapon = weapon == null ? W_OTHER : weapon;
        // Victim country, pilot, dimension and position are snapshots taken at hit time; tick
        // later refreshes only the position.
        p.victimCountry = RadarApi.countryOf(target);
        p.pilot = pilotOf(target);
        p.dim = sl.dimension().location().toString();
        p.x = target.getX(); p.y = target.getY(); p.z = target.getZ();
    }

    private static String pilotOf(Entity e) {
        // Only the first player passenger is named; non-player riders are skipped, and no player
        // gives an empty string.
        for (Entity q : e.getPassengers()) if (q instanceof ServerPlayer sp) return sp.getName().getString();
        return "";
    }

    /**
     * The name comes from the online player, then the server profile cache, and finally the first
     * eight characters of the UUID text; cache errors fall through to that last step.
     */
    private static String nameOf(MinecraftServer srv, UUID id) {
        ServerPlayer sp = srv.getPlayerList().getPlayer(id);
        if (sp != null) return sp.getName().getString();
        try {
            var cache = srv.getProfileCache();
            if (cache != null) { var prof = cache.get(id); if (prof.isPresent()) return prof.get().getName(); }
        } catch (RuntimeException ignored) {}
        return id.toString().substring(0, 8);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post ev) {
        MinecraftServer srv = ev.getServer();
        int now = srv.getTickCount();
        // Pending targets are only checked every fourth tick, so a verdict may lag the event by up
        // to three ticks.
        if (now % 4 == 0 && !PENDING.isEmpty()) {
            for (var it = PENDING.entrySet().iterator(); it.hasNext();) {
                Pending p = it.next().getValue();
                Entity en = p.e;
                // Targets already logged, or with no entity, are just dropped.
                if (en == null || p.logged) { it.remove(); continue; }
                // позицию обновляем, пока сущность в мире
                if (!en.isRemoved()) { p.x = en.getX(); p.y = en.getY(); p.z = en.getZ(); }
                // The window check runs before the downed check: with a last hit at tick 1000, at
                // tick 1604 the gap is 604, which is more than 600, so the target is forgotten
                // even if it falls at that same moment.
                if (now - p.lastHit > WINDOW) { it.remove(); continue; } // попал, но не сбил — мимо
                if (downed(en)) { record(srv, p, en); p.logged = true; it.remove(); continue; }
                // A target removed from the world without counting as downed, for example by
                // unloading, leaves no entry.
                if (en.isRemoved()) it.remove(); // убрана из мира без сбития
            }
        }
        // 20 * 60 is 1200 ticks, one minute at 20 ticks per second; stopping saves whatever is
        // still dirty.
        if (dirty && now - lastSave > 20 * 60) save(srv); // раз в минуту; при остановке сохраняется всё равно
    }

    /** Считается ли цель сбитой. */
    private static boolean downed(Entity en) {
        // Aircraft count as down once crashing and scouts once hp reaches zero; both return right
        // away and skip the removal test below.
        if (en instanceof AircraftEntity ac) return ac.crashing();
        if (en instanceof ScoutEntity sc) return sc.hp() <= 0f;
        if (en instanceof net.minecraft.world.entity.LivingEntity le && le.isDeadOrDying()) return true;
        if (!en.isRemoved()) return false;
        // выгрузка из мира сбитием не считается
        Entity.RemovalReason r = en.getRemovalReason();
        // Only KILLED and DISCARDED removals count, so chunk unloading or a dimension change is
        // not a shootdown.
        return r == Entity.RemovalReason.KILLED || r == Entity.RemovalReason.DISCARDED;
    }

    private static void record(MinecraftServer srv, Pending p, Entity en) {
        // The stored log must be loaded before the append, otherwise a later ensure on this server
        // would clear the new entry.
        ensure(srv);
        String type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(en.getType()).toString();
        Entry e = new Entry(System.currentTimeMillis(), p.shooterId, p.shooter, p.shooterCountry,
                p.weapon, type, p.victimCountry, p.pilot, p.dim,
                (int) Math.floor(p.x), (int) Math.floor(p.y), (int) Math.floor(p.z));
        LIST.add(e);
        int max = RadarConfig.shotLogMax();
        while (LIST.size() > max) LIST.remove(0);
        // Countries that are empty or "*" are kept out of the counters, just as friendly kills
        // are.
        if (!e.friendly()) { // сбития своих в статистику не идут
            if (!p.shooterCountry.isEmpty() && !p.shooterCountry.equals("*"))
                KILLS.merge(p.shooterCountry, 1, Integer::sum);
            if (!p.victimCountry.isEmpty() && !p.victimCountry.equals("*"))
                LOSSES.merge(p.victimCountry, 1, Integer::sum);
        }
        dirty = true;
        ArmsMod.LOGGER.info("[Журнал сбитых] {} ({}) -> {} ({}) оружие={} @ {} {} {} {}",
                e.shooter(), e.shooterCountry(), e.victim(), e.victimCountry(), e.weapon(),
                e.x(), e.y(), e.z(), e.dim());
        // The shooter id is parsed back into a UUID; a malformed value only skips the confirmation
        // message.
        if (!p.shooterId.isEmpty()) { // подтверждение стрелку, если он в сети
            try {
                ServerPlayer sp = srv.getPlayerList().getPlayer(UUID.fromString(p.shooterId));
                if (sp != null) {
                    // With true the text goes to the action bar rather than chat.
                    sp.displayClientMessage(Component.translatable("serveradar.shot.confirm",
                            victimName(e.victim())), true);
                    sp.playNotifySound(net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                            net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.6f);
                }
            } catch (IllegalArgumentException ignored) {}
        }
    }

    // ---- сохранение ------------------------------------------------------------------------

    private static Path file(MinecraftServer srv) { return srv.getWorldPath(LevelResource.ROOT).resolve(FILE); }

    private static void ensure(MinecraftServer srv) {
        // Repeated calls for the same server cost nothing, so every command and record call can
        // invoke this first.
        if (loadedFor == srv) return;
        // lastSave is reset to now, so the first autosave waits a full minute after loading.
        loadedFor = srv; LIST.clear(); KILLS.clear(); LOSSES.clear(); dirty = false; lastSave = srv.getTickCount();
        Path f = file(srv);
        if (!Files.isRegularFile(f)) return;
        try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            // A missing "list", "kills" or "losses" key causes a runtime exception; it is caught
            // below, and whatever was read up to that point stays loaded.
            for (JsonElement el : root.getAsJsonArray("list")) {
                JsonObject o = el.getAsJsonObject();
                LIST.add(new Entry(o.get("t").getAsLong(), str(o, "sid"), str(o, "sn"), str(o, "sc"),
                        str(o, "w"), str(o, "v"), str(o, "vc"), str(o, "p"), str(o, "d"),
                        o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt()));
            }
            for (var e : root.getAsJsonObject("kills").entrySet()) KILLS.put(e.getKey(), e.getValue().getAsInt());
            for (var e : root.getAsJsonObject("losses").entrySet()) LOSSES.put(e.getKey(), e.getValue().getAsInt());
        } catch (IOException | RuntimeException e) {
            ArmsMod.LOGGER.warn("Не удалось прочитать {}: {}", f, e.toString());
        }
    }

    /**
     * Missing string fields read as empty, so older files lacking a key still load.
     */
    private static String str(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsString() : ""; }

    private static void save(MinecraftServer srv) {
        // The timestamp is updated even when nothing is written, which keeps tick from retrying
        // every tick.
        lastSave = srv.getTickCount();
        // Data not loaded for this server belongs to no world here and is not written.
        if (loadedFor != srv) return;
        // dirty is cleared before writing and set again on failure, so a failed save is retried
        // about a minute later.
        dirty = false;
        JsonObject root = new JsonObject(); JsonArray arr = new JsonArray();
        for (Entry e : LIST) {
            JsonObject o = new JsonObject();
            o.addProperty("t", e.wall());
            o.addProperty("sid", e.shooterId());
            o.addProperty("sn", e.shooter());
            o.addProperty("sc", e.shooterCountry());
            o.addProperty("w", e.weapon());
            o.addProperty("v", e.victim());
            o.addProperty("vc", e.victimCountry());
            o.addProperty("p", e.pilot());
            o.addProperty("d", e.dim());
            o.addProperty("x", e.x()); o.addProperty("y", e.y()); o.addProperty("z", e.z());
            arr.add(o);
        }
        root.add("list", arr);
        JsonObject k = new JsonObject(), l = new JsonObject();
        KILLS.forEach(k::addProperty); LOSSES.forEach(l::addProperty);
        root.add("kills", k); root.add("losses", l);
        // The full JSON is written to a temp file first, so the real file is replaced only after
        // complete contents exist.
        Path f = file(srv), tmp = f.resolveSibling(FILE + ".tmp");
        try {
            Files.writeString(tmp, root.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            ArmsMod.LOGGER.warn("Не удалось сохранить {}: {}", f, e.toString());
            dirty = true;
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent ev) {
        MinecraftServer srv = ev.getServer();
        // After saving, all state is dropped so the next server, such as another world in the same
        // process, starts from its own file.
        if (dirty) save(srv);
        PENDING.clear(); LIST.clear(); KILLS.clear(); LOSSES.clear();
        loadedFor = null; dirty = false;
    }

    // ---- команды ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent ev) {
        // The bare command lists 10 entries, a number from 1 to 50 lists that many, stats shows
        // counters, and clear needs permission level 2.
        ev.getDispatcher().register(Commands.literal("shotdown")
                .executes(c -> list(c.getSource(), 10))
                .then(Commands.literal("stats").executes(c -> stats(c.getSource())))
                .then(Commands.literal("clear").requires(s -> s.hasPermission(2))
                        .executes(c -> {
                            MinecraftServer srv = c.getSource().getServer();
                            // ensure first, so clearing also covers a log not yet loaded, and the
                            // empty state is written at once.
                            ensure(srv); LIST.clear(); KILLS.clear(); LOSSES.clear(); dirty = true; save(srv);
                            c.getSource().sendSuccess(() -> Component.translatable("serveradar.shot.cleared"), true);
                            return 1;
                        }))
                .then(net.minecraft.commands.Commands.argument("count", IntegerArgumentType.integer(1, 50))
                        .executes(c -> list(c.getSource(), IntegerArgumentType.getInteger(c, "count")))));
    }

    private static boolean isOp(CommandSourceStack s) { return s.hasPermission(2); }

    /**
     * Non-player sources such as the console get an empty country.
     */
    private static String myCountry(CommandSourceStack s) {
        return s.getPlayer() == null ? "" : Countries.of(s.getPlayer());
    }

    /**
     * Operators see everything, as do players whose country is "*"; others see entries where their
     * country is the shooter's or victim's, or their own shots, and non-player non-operators see
     * nothing.
     */
    private static boolean visible(Entry e, CommandSourceStack s) {
        if (isOp(s)) return true;
        ServerPlayer p = s.getPlayer();
        if (p == null) return false; // источник команды — не игрок
        String c = Countries.of(p);
        if (c.equals("*")) return true;
        if (!c.isEmpty() && (c.equals(e.shooterCountry()) || c.equals(e.victimCountry()))) return true;
        return e.shooterId().equals(p.getUUID().toString());
    }

    static Component countryComp(String c) {
        // The three known codes and empty or "*" are translated; any other code is shown as raw
        // text.
        return switch (c == null ? "" : c) {
            case "ru", "usa", "eu" -> Component.translatable("serveradar.country." + c);
            case "", "*" -> Component.translatable("serveradar.country.none");
            default -> Component.literal(c);
        };
    }

    static Component victimName(String typeId) {
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(typeId);
        // "minecraft:bat" becomes the key "entity.minecraft.bat"; an id that cannot be parsed is
        // shown as given.
        return rl == null ? Component.literal(typeId) : Component.translatable(rl.toLanguageKey("entity"));
    }

    /**
     * Dates print as day.month hour:minute in the server's default time zone.
     */
    private static final java.time.format.DateTimeFormatter FMT =
            java.time.format.DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(java.time.ZoneId.systemDefault());

    private static int list(CommandSourceStack src, int n) {
        MinecraftServer srv = src.getServer();
        ensure(srv);
        List<Entry> vis = new ArrayList<>();
        // Walks from the newest entry backwards and stops after n visible ones, so output is
        // newest first.
        for (int i = LIST.size() - 1; i >= 0 && vis.size() < n; i--) // свежие выше
            if (visible(LIST.get(i), src)) vis.add(LIST.get(i));
        if (vis.isEmpty()) {
            src.sendSuccess(() -> Component.translatable("serveradar.shot.empty"), false);
            return 0;
        }
        src.sendSuccess(() -> Component.translatable(isOp(src) ? "serveradar.shot.header_all" : "serveradar.shot.header",
                vis.size()), false);
        for (Entry e : vis) {
            Component shooter = e.shooter().isEmpty()
                    ? Component.translatable("serveradar.shot.unknown") : Component.literal(e.shooter());
            // The name is copied so appending the pilot never alters a shared component.
            Component victim = victimName(e.victim()).copy();
            if (!e.pilot().isEmpty()) victim = victim.copy().append(Component.literal(" [" + e.pilot() + "]"));
            // не-операторам, которым координаты скрыты, строка без координат
            boolean hid = !isOp(src) && src.getEntity() instanceof ServerPlayer hp && CoordsRule.hidden(hp);
            // Players whose coordinates are hidden get a line key without x, y and z; the
            // dimension drops "minecraft:", so "minecraft:overworld" prints as "overworld".
            Component line = hid
                    ? Component.translatable("serveradar.shot.line_hidden",
                    FMT.format(Instant.ofEpochMilli(e.wall())), shooter, countryComp(e.shooterCountry()),
                    Component.translatable("serveradar.shot.weapon." + e.weapon()), victim,
                    countryComp(e.victimCountry()), e.dim().replace("minecraft:", ""))
                    : Component.translatable("serveradar.shot.line",
                    FMT.format(Instant.ofEpochMilli(e.wall())), shooter, countryComp(e.shooterCountry()),
                    Component.translatable("serveradar.shot.weapon." + e.weapon()), victim,
                    countryComp(e.victimCountry()), e.x(), e.y(), e.z(), e.dim().replace("minecraft:", ""));
            if (e.friendly()) line = line.copy().append(Component.translatable("serveradar.shot.friendly"));
            // The lambda needs an effectively final copy of line.
            Component fl = line;
            src.sendSuccess(() -> fl, false);
        }
        // The number of lines shown becomes the command result, and it is 0 when nothing is
        // visible.
        return vis.size();
    }

    private static int stats(CommandSourceStack src) {
        MinecraftServer srv = src.getServer();
        ensure(srv);
        boolean op = isOp(src);
        String mine = myCountry(src);
        // all decides both the header and whether every country known to the counters gets a row.
        boolean all = op || mine.equals("*"); // со страной * видны все страны

        java.util.TreeSet<String> countries = new java.util.TreeSet<>();
        if (all) { countries.addAll(KILLS.keySet()); countries.addAll(LOSSES.keySet()); }
        else if (!mine.isEmpty()) countries.add(mine); // без страны строк по странам нет
        src.sendSuccess(() -> Component.translatable(all ? "serveradar.shot.stats_all" : "serveradar.shot.stats"), false);
        // The empty notice only appears in all-countries mode; otherwise an empty table is just
        // the header.
        if (countries.isEmpty() && all)
            src.sendSuccess(() -> Component.translatable("serveradar.shot.empty"), false);
        for (String c : countries) {
            int k = KILLS.getOrDefault(c, 0), l = LOSSES.getOrDefault(c, 0);
            src.sendSuccess(() -> Component.translatable("serveradar.shot.stats_row", countryComp(c), k, l), false);
        }

        Map<String, Integer> top = new HashMap<>(), byWeapon = new HashMap<>();
        for (Entry e : LIST) {
            // The top list and weapon tally skip friendly kills, entries the source cannot see,
            // and unknown shooters.
            if (e.friendly() || visible(e, src) == false || e.shooter().isEmpty()) continue;
            // Players with a country count only their compatriots' kills, while those without a
            // country count every visible entry, which for them means their own shots.
            if (all || mine.isEmpty() || mine.equals(e.shooterCountry())) {
                top.merge(e.shooter(), 1, Integer::sum);
                byWeapon.merge(e.weapon(), 1, Integer::sum);
            }
        }
        if (!top.isEmpty()) {
            List<Map.Entry<String, Integer>> rows = new ArrayList<>(top.entrySet());
            // Sorted by count, highest first; ties keep HashMap order.
            rows.sort((a, b) -> b.getValue() - a.getValue());
            // At most the five best shooters are shown.
            for (int i = 0; i < Math.min(5, rows.size()); i++) {
                var r = rows.get(i); int place = i + 1;
                src.sendSuccess(() -> Component.translatable("serveradar.shot.stats_top", place, r.getKey(), r.getValue()), false);
            }
            List<Map.Entry<String, Integer>> ws = new ArrayList<>(byWeapon.entrySet());
            ws.sort((a, b) -> b.getValue() - a.getValue());
            Component line = Component.translatable("serveradar.shot.stats_weapons");
            // Weapons are appended on one line in descending count, each as its translated name
            // followed by "x" and the count.
            for (Map.Entry<String, Integer> w : ws)
                line = line.copy().append(Component.literal(" ")).append(
                        Component.translatable("serveradar.shot.weapon." + w.getKey())).append(
                        Component.literal(" x" + w.getValue()));
            Component fl = line;
            src.sendSuccess(() -> fl, false);
        }
        // Stats always returns 1, even when nothing was printed.
        return 1;
    }
}
