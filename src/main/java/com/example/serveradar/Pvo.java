/*
 * Runs the air-defence command posts. After every server tick each post counts down its cd. When
 * cd reaches zero it is reset, and a loaded post runs cycle: scan for hostile air threats, sort
 * them nearest first, optionally hand them to friendly turrets, hint players holding MANPADS, and
 * alert the post's side. LAST_ALERT is shared by all posts and throttles alerts per side until the
 * server stops. /pvo lists posts with the threat and coverage counts left by their last cycle.
 */
package com.example.serveradar;

import com.example.servearms.ArmsMod;
import com.example.servearms.CoordsRule;
import com.example.servearms.proj.PhysProjectile;
import com.example.servearty.ArtyShellEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Командный центр ПВО: тик кулдауна + назначение ближайших стволов + оповещение. */
@EventBusSubscriber(modid = "serveradar")
public final class Pvo {

    private Pvo() {}

    private static final String[] DIRS = {"n","ne","e","se","s","sw","w","nw"};

    /** вектор (dx — к востоку, dz — к югу) → сторона света с i18n-ключом. */
    static Component dir(double dx, double dz) {
        // atan2(dx, -dz) puts north at 0 degrees and east at 90. For dx = 1, dz = 0 it gives 90,
        // and 90 / 45 rounds to index 2, "e".
        double deg = Math.toDegrees(Math.atan2(dx, -dz));
        if (deg < 0) deg += 360;
        // The modulo folds angles of 337.5 and above, which round to 8, back to "n".
        return Component.translatable("serveradar.dir." + DIRS[(int) Math.round(deg / 45.0) % 8]);
    }
    /** Имя типа сущности по ключу реестра через ShotLog. */
    private static Component typeName(Entity e) {
        var key = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        return ShotLog.victimName(key.toString());
    }

    /**
     * Maps a side key to the server tick count of that side's last alert.
     */
    private static final Map<String, Integer> LAST_ALERT = new HashMap<>();

    // ---- тик: кулдаун + назначение + оповещения ----

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post ev) {
        MinecraftServer server = ev.getServer();
        for (ServerLevel level : server.getAllLevels()) {
            for (CommandPostBE cp : CommandPostBE.all(level)) {
                // The cooldown is reset before the loaded check, so an unloaded post also waits a
                // full cooldown before its next try.
                if (cp.cd > 0) { cp.cd--; continue; }
                cp.cd = RadarConfig.postCooldown();
                if (!level.isLoaded(cp.getBlockPos())) continue;
                // A runtime failure in one post is logged, and the remaining posts still tick.
                try { cycle(server, level, cp); } catch (RuntimeException e) {
                    ArmsMod.LOGGER.warn("Пункт ПВО {}: {}", cp.getBlockPos(), e.toString());
                }
            }
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent ev) { LAST_ALERT.clear(); }

    /** Угроза — живая сущность (не моб-враг) с экипажем или в движении. */
    private static boolean threat(Entity e) {
        // Hostile mobs, dead entities and shells are never threats. Anything else counts if it
        // carries a passenger or moves at least sqrt(0.02) ≈ 0.14 blocks per tick.
        if (e instanceof Enemy || !e.isAlive()) return false;
        if (e instanceof PhysProjectile || e instanceof ArtyShellEntity) return false; // снаряды
        return !e.getPassengers().isEmpty() || e.getDeltaMovement().lengthSqr() >= 0.02;
    }

    private static void cycle(MinecraftServer server, ServerLevel level, CommandPostBE cp) {
        List<Entity> targets = new ArrayList<>();
        for (Entity e : RadarScan.scan(level, cp.center(), cp.radius(), cp.owner, cp.ownerCountry,
                false, false, null, 64).hostileAir())
            if (threat(e)) targets.add(e);
        // Both counts are rewritten every cycle. covered is rebuilt by assign, so it stays 0 when
        // there are no targets or assignment is off.
        cp.threats = targets.size();
        cp.covered = 0;
        if (targets.isEmpty()) return;
        // Sorted nearest to the post first; alert relies on index 0 being the nearest target.
        targets.sort(Comparator.comparingDouble(e -> e.distanceToSqr(cp.center())));

        if (RadarConfig.postAssign()) assign(level, cp, targets);
        // Hints are sent even when turret assignment is disabled.
        hintManpads(level, cp, targets);
        alert(server, level, cp, targets);
    }

    /** Распределяет свободные свои турели в зоне пункта по целям. */
    private static void assign(ServerLevel level, CommandPostBE cp, List<Entity> targets) {
        // The cube around the post is narrowed to a sphere by the distance test in the filter.
        AABB box = new AABB(cp.center(), cp.center()).inflate(cp.radius());
        List<TurretEntity> turrets = level.getEntitiesOfClass(TurretEntity.class, box,
                t -> t.isAlive() && cp.friendlyTo(t.owner, t.ownerCountry)
                        && t.position().distanceTo(cp.center()) <= cp.radius());
        int cap = RadarConfig.postTurretCap();
        Map<Integer, Integer> load = new HashMap<>(); // цель → сколько стволов
        // ствол, уже ведущий живую цель, не перебиваем
        List<TurretEntity> idle = new ArrayList<>();
        // A turret whose assigned target is still in this cycle's list keeps it and adds to that
        // target's load and to coverage. Turrets with no target, or with a target that has dropped
        // out of the list, become idle.
        for (TurretEntity t : turrets) {
            int a = t.assignedId();
            if (a >= 0 && targets.stream().anyMatch(x -> x.getId() == a)) {
                load.merge(a, 1, Integer::sum);
                cp.covered++;
            } else idle.add(t);
        }
        for (TurretEntity t : idle) {
            // цель с наименьшим числом стволов, затем ближайшая, но в пределах лимита
            List<Entity> ranked = new ArrayList<>(targets);
            // The list is rebuilt for each idle turret, so each pick sees the loads added by
            // earlier picks. With cap 2, targets A and B and three idle turrets: the first takes
            // the nearer target, the second takes the other (load 0 sorts before 1), and the third
            // takes the nearer again. With cap 1 the third finds the list empty and stays idle.
            ranked.removeIf(e -> load.getOrDefault(e.getId(), 0) >= cap);
            ranked.sort(Comparator.<Entity>comparingInt(e -> load.getOrDefault(e.getId(), 0))
                    .thenComparingDouble(e -> e.distanceToSqr(t)));
            for (Entity target : ranked) {
                // When a turret refuses a target it tries the next one. The second argument is
                // three post cooldowns.
                if (t.assignTarget(target, RadarConfig.postCooldown() * 3)) {
                    load.merge(target.getId(), 1, Integer::sum);
                    cp.covered++;
                    break;
                }
            }
        }
    }

    /** Подсказка игроку с ПЗРК в руке о ближайшей цели (actionbar). */
    private static void hintManpads(ServerLevel level, CommandPostBE cp, List<Entity> targets) {
        // Only targets closer than 420 blocks, measured in 3D, can be hinted.
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || p.isSpectator() || p.position().distanceTo(cp.center()) > cp.radius()) continue;
            if (!(ArmsMod.isManpads(p.getMainHandItem()) || ArmsMod.isManpads(p.getOffhandItem()))) continue;
            if (!cp.friendlyTo(p.getUUID(), Countries.of(p))) continue;
            Entity best = null; double bd = (double) 420 * 420;
            for (Entity t : targets) {
                double d = t.distanceToSqr(p);
                if (d < bd) { bd = d; best = t; }
            }
            // true sends the hint to the action bar. The shown distance is the truncated root of
            // the kept squared distance.
            if (best != null) p.displayClientMessage(
                    Component.translatable("serveradar.post.manpad_hint",
                            typeName(best), (int) Math.sqrt(bd),
                            dir(best.getX() - p.getX(), best.getZ() - p.getZ()), (int) best.getY()), true);
        }
    }

    private static boolean sameSide(CommandPostBE cp, ServerPlayer p) {
        return cp.friendlyTo(p.getUUID(), Countries.of(p));
    }

    /** Тревога игрокам стороны пункта: тайтл, чат и сирена; не чаще кулдауна на сторону. */
    private static void alert(MinecraftServer server, ServerLevel level, CommandPostBE cp, List<Entity> targets) {
        if (!RadarConfig.alertOn()) return;
        // Posts of the same country share one throttle. Posts with an empty country or "*" are
        // throttled per owner instead.
        String key = cp.ownerCountry.isEmpty() || cp.ownerCountry.equals("*") ? "u:" + cp.owner : cp.ownerCountry;
        int now = server.getTickCount();
        Integer last = LAST_ALERT.get(key);
        // alertCooldown is multiplied by 20 so it can be compared with tick counts; a cooldown of
        // 30 means 600 ticks.
        if (last != null && now - last < RadarConfig.alertCooldown() * 20) return;
        LAST_ALERT.put(key, now);

        Entity lead = targets.get(0);
        Component kindName = Component.translatable(cp.capital
                ? "serveradar.post.kind_capital" : "serveradar.post.kind_base");
        Component type = typeName(lead);
        Component country = ShotLog.countryComp(RadarApi.countryOf(lead));
        // Floored block coordinates of the nearest target, shared by every player's message.
        int lx = (int) Math.floor(lead.getX()), ly = (int) Math.floor(lead.getY()), lz = (int) Math.floor(lead.getZ());
        int count = targets.size();

        // Every online player on the post's side is alerted, whatever their distance or dimension.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!sameSide(cp, p)) continue;
            double dx = lead.getX() - p.getX(), dz = lead.getZ() - p.getZ();
            Component toward = dir(dx, dz);
            // Direction and distance are measured from each player, horizontally only.
            int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
            // The timing (fade in 5, stay 70, fade out 20 ticks) and the subtitle go out before
            // the title, so the client shows them together when the title arrives.
            p.connection.send(new ClientboundSetTitlesAnimationPacket(5, 70, 20));
            p.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable("serveradar.alert.subtitle", type, count, toward, dist)
                            .withStyle(ChatFormatting.YELLOW)));
            p.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable(cp.capital ? "serveradar.alert.title_capital" : "serveradar.alert.title")
                            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD)));
            // For players whose coordinates are hidden, the chat line leaves out the post and
            // target coordinates.
            if (CoordsRule.hidden(p)) {
                // без координат: только направление и дистанция
                p.sendSystemMessage(Component.translatable("serveradar.alert.chat_hidden",
                                kindName, type, country, toward, dist, count)
                        .withStyle(ChatFormatting.RED));
            } else {
                p.sendSystemMessage(Component.translatable("serveradar.alert.chat",
                                kindName, cp.getBlockPos().getX(), cp.getBlockPos().getZ(),
                                type, country, lx, ly, lz, toward, dist, count)
                        .withStyle(ChatFormatting.RED));
            }
            p.playNotifySound(Reg.snd("air_raid"), SoundSource.MASTER, 1f, 1f);
        }
    }

    // ---- /pvo: список пунктов ----

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent ev) {
        // The command has no permission requirement; list decides what each caller sees.
        ev.getDispatcher().register(Commands.literal("pvo").executes(ctx -> list(ctx.getSource())));
    }

    private static int list(CommandSourceStack src) {
        // Permission level 2 sees every post. Other players see only friendly posts, and a
        // non-player source without that level sees none.
        boolean admin = src.hasPermission(2);
        ServerPlayer p = src.getPlayer();
        int n = 0;
        for (ServerLevel level : src.getServer().getAllLevels())
            for (CommandPostBE cp : CommandPostBE.all(level)) {
                if (!admin && (p == null || !cp.friendlyTo(p.getUUID(), Countries.of(p)))) continue;
                n++;
                var at = cp.center();
                src.sendSuccess(() -> Component.translatable("serveradar.post.list_row",
                        ShotLog.countryComp(cp.ownerCountry),
                        Component.translatable(cp.capital
                                ? "serveradar.post.kind_capital" : "serveradar.post.kind_base"),
                        (int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z),
                        cp.radius(), cp.covered, cp.threats), false);
            }
        if (n == 0) src.sendSuccess(() -> Component.translatable("serveradar.post.list_empty"), false);
        // The number of rows listed becomes the command's result.
        return n;
    }
}
