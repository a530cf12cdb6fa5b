/*
 * Runs server-side ballistic missile flights from launch to interception or impact. Persistent
 * flight state lives in BalData; the static maps here are rebuilt on demand and only cache entity
 * UUIDs, radar detection times, battery cooldowns, satellite report times and camera viewers.
 * start validates a launch and stores a flight. Each server tick, onTick advances every active
 * flight from absolute game time: it places the entity, draws the trail, splits warheads, sends
 * reports and alerts, and then resolves a scheduled intercept, tries automatic defence or
 * detonates. Battery, manual and laser intercepts all end in applyKill, and finish clears every
 * per-flight cache through removeEntity.
 */
package com.example.servearms.ballistic;

import com.example.servearms.ArmsMod;
import com.example.servearms.CoordsRule;
import com.example.servearms.Countries;
import com.example.servearms.Snd;
import com.example.servearms.proj.Blast;
import com.example.servearms.proj.BlastMath;
import com.example.servearms.proj.BlockMode;
import com.example.servearms.proj.ProjConfig;
import com.example.servearms.proj.ProjProps;
import com.example.serveradar.BallisticDefense;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Менеджер баллистических полётов. Источник правды — {@link BalData}; здесь только временные кеши
 * (uuid ракеты-сущности, моменты захвата батареями, кулдауны батарей, таймер отчёта спутника).
 * Также камера на полёт, лазерное ПРО, тревоги, перехват и разрыв.
 */
@EventBusSubscriber(modid = "servearms")
public final class BalFlights {

    /** id полёта → uuid ракеты-сущности. */
    private static final Map<UUID, UUID> ENT = new HashMap<>();
    /** id полёта → (id батареи → момент первого захвата). */
    private static final Map<UUID, Map<UUID, Long>> SEEN = new HashMap<>();
    /** id полёта → (id батареи → тик завершения кулдауна после последнего залпа). */
    private static final Map<UUID, Map<UUID, Long>> BUSY = new HashMap<>();
    /** полёт → тик последнего отчёта спутника. */
    private static final Map<UUID, Long> SAT_REPORT = new HashMap<>();
    /** Камеры: игрок → сохранённое положение, пока камера смотрит в ракету. */
    private static final Map<UUID, Cam> CAM = new HashMap<>();

    /**
     * Everything in this class is static, so no instances are created.
     */
    private BalFlights() { }

    /** Игровое время верхнего мира. */
    public static long now(MinecraftServer server) {
        // Every flight time, including f.start, interceptAt and the BUSY cooldown ends, is read
        // from the overworld clock, so flights in other dimensions share one timeline.
        return server.overworld().getGameTime();
    }
    /** Активный полёт по id или {@code null}, если уже завершился/не существует. */
    public static BalData.Fl flight(MinecraftServer server, UUID id) {
        if (id == null) return null;
        BalData.Fl f = BalData.get(server).flights.get(id);
        // A missing flight and a flight already marked finished both return null, and callers
        // treat the two cases the same way.
        return f == null || f.finished ? null : f;
    }
    /** Сколько тиков идёт полёт (не меньше нуля). */
    public static int elapsed(MinecraftServer server, BalData.Fl f) {
        // The clamp keeps the result from going negative when the stored start lies ahead of the
        // current clock. Example: start 1000 and now 990 gives 0, not -10.
        return (int) Math.max(0, now(server) - f.start);
    }
    public static ServerLevel level(MinecraftServer server, String dim) {
        // tryParse returns null for a malformed id. Callers treat a null level as a dimension that
        // no longer exists, and step finishes such a flight without an impact.
        ResourceLocation l = ResourceLocation.tryParse(dim);
        return l == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, l));
    }
    /** Сколько баллистических ракет сейчас в воздухе. */
    public static int activeCount(MinecraftServer server) {
        // finish removes entries from this map, so the size is the number of flights not yet
        // closed, counted across all countries and dimensions.
        return BalData.get(server).flights.size();
    }
    /** Сколько ракет одной страны в воздухе. */
    public static int activeCount(MinecraftServer server, String country) {
        int n = 0;
        // Countries are compared exactly. A flight launched without a country is stored with an
        // empty string and counts only for "".
        for (BalData.Fl f : BalData.get(server).flights.values()) if (f.country.equals(country)) n++;
        return n;
    }
    /** Проверка цели пуска. */
    public static BalMath.Check check(ServerLevel level, BlockPos silo, double tx, double tz) {
        // Distances are measured from the centre of the silo block. The world is treated as a
        // square of half-width worldHalf centred on 0,0, and a protected circle is drawn around
        // the shared spawn point.
        BalMath.Check c = BalMath.validate(silo.getX() + 0.5, silo.getZ() + 0.5, tx, tz,
                BalConfig.minRange(), BalConfig.maxRange(),
                0, 0, BalConfig.worldHalf(),
                level.getSharedSpawnPos().getX(), level.getSharedSpawnPos().getZ(),
                BalConfig.protectedRadius());
        // Цель за границей мира отклоняется отдельно.
        return c == BalMath.Check.OK && !level.getWorldBorder().isWithinBounds(tx, tz)
                ? BalMath.Check.OUT_OF_WORLD : c;
    }

    /** Тестовый пуск админ-панели с БЧ {@link Warhead#HE}: без пусковой последовательности. */
    public static Launched start(ServerLevel level, BlockPos silo, UUID owner,
            String ownerName, String country, double tx, double tz) {
        // Launches with the default HE warhead through the full path, without the silo's permit.
        return start(level, silo, owner, ownerName, country, tx, tz, Warhead.HE, false);
    }

    /** Самая высокая поверхность вокруг шахты. */
    static int surfaceAround(ServerLevel level, BlockPos silo) {
        // Samples six points four blocks from the silo and keeps the highest MOTION_BLOCKING
        // height among those in loaded chunks. Example: loaded heights 70 and 72 give 72.
        int top = Integer.MIN_VALUE;
        for (int[] o : new int[][] {{4, 0}, {-4, 0}, {0, 4}, {0, -4}, {4, 4}, {-4, -4}}) {
            BlockPos p = silo.offset(o[0], 0, o[1]);
            if (level.hasChunkAt(p)) {
                top = Math.max(top, level.getHeight(Heightmap.Types.MOTION_BLOCKING, p.getX(), p.getZ()));
            }
        }
        // If none of the sample points is in a loaded chunk, the silo's own Y is used.
        return top == Integer.MIN_VALUE ? silo.getY() : top;
    }

    /** Пусковая с целой структурой шахты вокруг. */
    public static boolean isSilo(ServerLevel level, BlockPos silo) {
        // The chunk check runs first, so the block entity and the structure are only read in a
        // loaded chunk.
        return level.hasChunkAt(silo) && level.getBlockEntity(silo) instanceof LauncherBE b
                && b.structured() && SiloStructure.intact(level, silo);
    }

    /** Стартовая точка под водой? Решается в момент пуска и едет с полётом. */
    public static boolean isUnderwater(ServerLevel level, BlockPos silo) {
        // Only the block two above the launcher is tested for water.
        return level.getFluidState(silo.above(2)).is(FluidTags.WATER);
    }

    /**
     * Пуск. Все проверки — на сервере. Разрешение пусковой списывается до остальных проверок.
     */
    public static Launched start(ServerLevel level, BlockPos silo, UUID owner,
            String ownerName, String countryName, double tx, double tz, Warhead warhead) {
        return start(level, silo, owner, ownerName, countryName, tx, tz, warhead, true);
    }

    private static Launched start(ServerLevel level, BlockPos silo, UUID owner, String ownerName,
            String countryName, double tx, double tz, Warhead warhead, boolean permit) {
        // The block entity is read only when the chunk is loaded, which stops a launch request
        // from loading the chunk.
        var be = level.hasChunkAt(silo) ? level.getBlockEntity(silo) : null;
        // A missing launcher and a refused permit return the same error key.
        if (!(be instanceof LauncherBE b) || permit && !b.consumeLaunchPermit(level))
            return new Launched("servearms.bal.silo.closed_or_invalid", null);
        MinecraftServer srv = level.getServer();
        // Ядерный пуск требует включённой ядерки и разрешения BalNuke.
        if (warhead == Warhead.NUKE) {
            // A null country is passed to BalNuke.permitted as an empty string, matching what is
            // stored on the flight.
            if (!BalConfig.nukeEnabled()
                    || !BalNuke.permitted(srv,
                    countryName == null ? "" : countryName)) {
                return new Launched("servearms.bal.nuke.no_vote", null);
            }
        }
        if (!BalConfig.enabled()) return new Launched("servearms.bal.err.disabled", null);
        BalData data = BalData.get(srv);
        // The cap counts every flight on the server, whatever its country or dimension.
        if (data.flights.size() >= BalConfig.maxFlights())
            return new Launched("servearms.bal.err.limit", null);
        // All rejection reasons from check collapse into one error key here, so the exact reason
        // is not returned to the caller.
        if (check(level, silo, tx, tz) != BalMath.Check.OK)
            return new Launched("servearms.bal.err.target", null);

        double sx = silo.getX() + 0.5, sz = silo.getZ() + 0.5;
        // старт ниже пусковой
        double sy = silo.getY() - 4.85;
        double horiz = BalMath.dist(sx, sz, tx, tz);
        // The silo and underwater flags are computed once at launch and stored on the flight. They
        // are never re-evaluated during flight.
        boolean siloLaunch = isSilo(level, silo);
        boolean under = isUnderwater(level, silo);

        BalData.Fl f = new BalData.Fl();
        f.silo = siloLaunch;
        f.underwater = under;
        f.warhead = warhead.name();
        // Decoys are assigned only for warhead types that carry them. Warhead count is set only
        // for MIRV, and kitStep forces it to 1 for other types at separation.
        if (warhead.decoys()) f.decoys = BalConfig.decoys();
        if (warhead == Warhead.MIRV) f.warheads = BalConfig.mirvWarheads();
        f.owner = owner;
        f.ownerName = ownerName == null ? "" : ownerName;
        f.country = countryName == null ? "" : countryName;
        f.dim = level.dimension().location().toString();
        f.sx = sx; f.sy = sy; f.sz = sz;
        f.tx = tx; f.tz = tz;
        // высота цели — поверхность под целью
        f.ty = surfaceGuess(level, tx, tz);
        // Apex height and total flight time both come from horizontal distance alone. Target
        // height does not affect them.
        f.apex = BalMath.apex(horiz, BalConfig.apexRatio(), BalConfig.maxApex());
        int total = BalMath.flightTicks(horiz, BalConfig.avgSpeed(),
                BalConfig.minFlightTicks(), BalConfig.maxFlightTicks());
        f.total = total;
        // The exit phase is a quarter of the flight, clamped to 1..40 ticks. Example: total 200
        // gives 50, clamped to 40; total 100 gives 25; total 3 gives 0, raised to 1.
        f.exitTicks = Math.min(40, Math.max(1, total / 4));
        // The start is stored as absolute game time, so after a restart the position is recomputed
        // from the clock rather than from saved motion.
        f.start = now(srv);
        f.launcher = silo.immutable();

        // The flight becomes active as soon as it is in the map. setDirty queues the saved data
        // for writing.
        data.flights.put(f.id, f);
        data.setDirty();
        ArmsMod.LOGGER.info(
                "[ballistic] пуск {} страна={} {} -> ({}, {}) дальность={} время={} тик. БЧ={} шахта={} под водой={}",
                f.id, f.country, silo, Mth.floor(tx), Mth.floor(tz), (int) horiz, total, f.warhead, siloLaunch, under);
        // On success the error key is null and the flight id is set; every failure path above
        // returns a null id.
        return new Launched(null, f.id);
    }

    /** Высота поверхности под точкой цели; без загруженного чанка — уровень моря. */
    private static double surfaceGuess(ServerLevel level, double tx, double tz) {
        // Only X and Z matter here; Y 0 is a placeholder for building the block position.
        BlockPos p = BlockPos.containing(tx, 0, tz);
        // Target height is fixed at launch. If the target chunk is not loaded, sea level is used,
        // and later terrain changes at the target are ignored.
        if (!level.hasChunkAt(p)) return level.getSeaLevel();
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, p.getX(), p.getZ());
    }

    /**
     * Регистрирует сущность ракеты за её полётом; false, если полёта нет или у него уже есть
     * другая живая сущность.
     */
    public static boolean attach(BallisticMissileEntity b) {
        // Only server-side entities can attach; on the client this always returns false.
        if (!(b.level() instanceof ServerLevel sl)) return false;
        // The entity's flight must still be active. An entity of a finished or unknown flight is
        // rejected.
        BalData.Fl f = flight(sl.getServer(), b.flightId());
        if (f == null) return false;
        // Защита от дублей: другая живая сущность этого же полёта уже есть.
        UUID prev = ENT.get(f.id);
        // A different UUID is already registered. It blocks this entity only if that entity still
        // exists and is not removed in some level; otherwise the new entity replaces it.
        // Re-attaching the same UUID always succeeds.
        if (prev != null && !prev.equals(b.getUUID())) {
            for (ServerLevel l2 : sl.getServer().getAllLevels()) {
                Entity old = l2.getEntity(prev);
                if (old != null && !old.isRemoved()) return false;
            }
        }
        ENT.put(f.id, b.getUUID());
        return true;
    }

    /** Сущность полёта, если она есть в каком-либо уровне. */
    static Entity entityOf(MinecraftServer server, UUID flightId) {
        // Every level is searched, because the cached UUID does not say which dimension holds the
        // entity. A removed entity counts as absent, but its UUID stays cached.
        UUID eu = ENT.get(flightId);
        if (eu == null) return null;
        for (ServerLevel l : server.getAllLevels()) {
            Entity e = l.getEntity(eu);
            if (e != null && !e.isRemoved()) return e;
        }
        return null;
    }

    /** Создать сущность ракеты в точке полёта, если её нет. */
    private static void ensureEntity(ServerLevel level, BalData.Fl f, double[] p) {
        // At most one entity per flight: a new one is spawned only when no live entity is found.
        if (entityOf(level.getServer(), f.id) != null) return;
        // только в загруженном чанке
        if (!level.hasChunkAt(BlockPos.containing(p[0], p[1], p[2]))) return;
        BallisticMissileEntity m = BalReg.MISSILE.get().create(level);
        if (m == null) return;
        // The entity is told how many ticks have already elapsed, so a late spawn joins the flight
        // mid-path.
        m.setFlight(f, elapsed(level.getServer(), f));
        m.setPos(p[0], p[1], p[2]);
        level.addFreshEntity(m);
        // The UUID is cached directly instead of through attach, because this path has already
        // checked that no live entity exists.
        ENT.put(f.id, m.getUUID());
    }

    /**
     * Discards the entity and drops every transient cache for the flight. CAM entries are left
     * alone; onCamTick stops those cameras once the flight is gone.
     */
    private static void removeEntity(MinecraftServer server, UUID flightId) {
        Entity e = entityOf(server, flightId);
        if (e != null) e.discard();
        ENT.remove(flightId);
        SEEN.remove(flightId);
        BUSY.remove(flightId);
        SAT_REPORT.remove(flightId);
    }

    // ----------------------------------------------------------------------------------------
    // Тик: подлёт → перехват? → завершение. Всё идёт от абсолютного gameTime и BalData.
    // ----------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        BalData data = BalData.get(server);
        // Quick exit when there are no flights, so the cost is nothing on most ticks.
        if (data.flights.isEmpty()) return;
        long now = now(server);

        // Flights are stepped independently. A runtime failure in one flight finishes only that
        // flight and does not stop the others.
        for (BalData.Fl f : data.active()) {
            try { step(server, data, f, now); } catch (RuntimeException ex) {
                // сбойный полёт отменяем
                ArmsMod.LOGGER.error("[ballistic] сбой обработки полёта {}: полёт отменён", f.id, ex);
                finish(server, data, f);
            }
        }
    }

    /** Полёт закрыт: помечаем, убираем из данных и снимаем сущность. */
    private static void finish(MinecraftServer server, BalData data, BalData.Fl f) {
        // The finished flag is set first, so code still holding this object, such as flight() or
        // the camera tick, sees it as done.
        f.finished = true;
        data.flights.remove(f.id);
        data.setDirty();
        removeEntity(server, f.id);
    }

    /**
     * Order within a tick: position, entity, trail, split, reports and alerts, then intercept
     * resolution or defence, and impact last.
     */
    private static void step(MinecraftServer server, BalData data, BalData.Fl f, long now) {
        ServerLevel level = level(server, f.dim);
        // If the dimension can no longer be resolved, the flight is closed silently, with no blast
        // and no messages.
        if (level == null) { finish(server, data, f); return; }
        // время мира оказалось раньше старта — сдвигаем старт, чтобы прошедшее время не было отрицательным
        if (now < f.start) { f.start = now; data.setDirty(); }
        // Elapsed time is recomputed from the clock every tick, so a skipped tick just moves the
        // missile further and never replays work.
        int t = (int) (now - f.start);
        // tau is the fraction of the flight completed, capped at 1. Example: t=150, total=200
        // gives 0.75; t=250 gives 1.0.
        final double tau = Math.min(1.0, (double) t / f.total);
        double[] p = SiloPath.position(f.sx, f.sy, f.sz, f.tx, f.ty, f.tz, f.apex, tau,
                BalConfig.accelExp(), f.exitTicks, f.total);

        // Spawning is retried every 10 ticks, so a missing entity appears within half a second
        // once its chunk loads.
        if (t % 10 == 0) ensureEntity(level, f, p);

        if (BalConfig.trails() && t % 2 == 0) trail(level, p);

        // отделение БЧ, отчёт спутника и тревоги
        kitStep(server, data, level, f, tau, p);
        // Called on whole seconds of flight time; satWatch applies its own report period on top of
        // this.
        if (t % 20 == 0) satWatch(server, level, f, t);
        if (BalConfig.alertOn() && t % 5 == 0) alerts(server, level, f, t);

        // interceptAt holds the absolute tick at which a scheduled hit lands, or a negative value
        // when none is pending. While a hit is pending but not yet due, neither defend nor impact
        // runs, even if t has reached total.
        if (f.interceptAt >= 0 && now >= f.interceptAt) {
            resolveIntercept(server, data, level, f, p);
        } else {
            // Defence is attempted every 5 ticks, only while no hit is pending and the number of
            // engagements is below maxEng.
            if (f.interceptAt < 0 && BalConfig.interceptOn() && t % 5 == 0
                    && f.engagements < maxEng(f)) {
                defend(server, level, f, t, tau, p, now);
            }

            // Impact uses the unclamped t, so a flight whose end passed during downtime detonates
            // on its first step.
            if (t >= f.total) impact(server, data, level, f);
        }
    }

    /**
     * Тревоги по этапам {@link AlertPlan#due}: {@code alertIdx} = -2 — ещё не было,
     * -1 — без этапа, k — последний отправленный этап.
     */
    private static void alerts(MinecraftServer server, ServerLevel lvl, BalData.Fl f, int t) {
        // Seconds left are rounded up. Example: eta 41 ticks gives 2.05, so 3 seconds.
        long eta = f.total - t;
        int sec = (int) Math.ceil(eta / 20.0);
        // The value -2 marks a flight that has never alerted. It is passed to AlertPlan.due as -1,
        // so both "never alerted" and "no stage sent" search from the start.
        boolean first = f.alertIdx == -2;
        List<Integer> due = AlertPlan.due(BalConfig.stagesSeconds(),
                sec, f.alertIdx < -1 ? -1 : f.alertIdx);
        // After the first alert, nothing is sent until a new stage becomes due.
        if (!first && due.isEmpty()) return;
        AlertPlan.Info info = BalAlerts.info(lvl, f, eta);
        List<ServerPlayer> to = BalAlerts.recipients(server, lvl, f);
        if (first) {
            // The first alert goes out with stage -1, and alertIdx jumps to the latest stage
            // already due, so stages that passed before the first alert are not replayed.
            for (ServerPlayer pl : to) BalAlerts.send(pl, info, -1);
            f.alertIdx = due.isEmpty() ? -1 : due.get(due.size() - 1);
        } else if (!due.isEmpty()) {
            // If several stages became due since the last call, only the last one in the list is
            // sent, and the skipped stages are not sent separately.
            int k = due.get(due.size() - 1);
            int sec0 = BalConfig.stagesSeconds()[k];
            for (ServerPlayer pl : to) BalAlerts.send(pl, info, sec0);
            f.alertIdx = k;
        }
        // alertIdx is stored with the flight, so the saved data is marked dirty even when only the
        // first alert was sent.
        BalData.get(server).setDirty();
    }

    /** При входе игрок получает тревоги по активным полётам, получателем которых он является. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Login alerts need both the alert switch and the login switch enabled.
        if (!(e.getEntity() instanceof ServerPlayer sp) || !BalConfig.alertOn()
                || !BalConfig.alertOnLogin()) return;
        MinecraftServer srv = sp.getServer();
        if (srv == null) return;
        for (BalData.Fl f : BalData.get(srv).active()) {
            ServerLevel lvl = level(srv, f.dim);
            // The player gets a flight only if BalAlerts would already list them as a recipient,
            // so the audience matches the ongoing alerts.
            if (lvl == null || !BalAlerts.recipients(srv, lvl, f).contains(sp)) continue;
            long eta = f.total - elapsed(srv, f);
            // Stage 0 is passed for these catch-up alerts.
            BalAlerts.send(sp, BalAlerts.info(lvl, f, eta), 0);
        }
    }

    /** Лимит вызовов ПРО: из конфига + запас на дополнительные головы и ложные цели. */
    static int maxEng(BalData.Fl f) {
        // Each warhead beyond the first adds two engagements and each decoy adds one. Example:
        // base 3, warheads 3, decoys 2 gives 3 + 4 + 2 = 9. A warhead count of 0 or 1 adds
        // nothing.
        return BalConfig.maxEngagements() + Math.max(0, f.warheads - 1) * 2 + Math.max(0, f.decoys);
    }

    // ----------------------------------------- начинка: БЧ, ложные, спутник, след

    /** След огня и дыма для игроков в радиусе {@code trailRadius}. */
    private static void trail(ServerLevel lvl, double[] p) {
        // The radius is compared as a squared distance, so no square root is taken per player.
        double r = BalConfig.trailRadius();
        double r2 = r * r;
        for (ServerPlayer pl : lvl.players()) {
            if (pl.distanceToSqr(p[0], p[1], p[2]) > r2) continue;
            // Particles are sent to each nearby player separately, with the long-distance flag
            // set, so the trail shows even when the missile is far beyond normal particle range.
            lvl.sendParticles(pl, ParticleTypes.FLAME, true, p[0], p[1], p[2], 3, 0.35, 0.35, 0.35, 0.02);
            lvl.sendParticles(pl, ParticleTypes.CAMPFIRE_COSY_SMOKE, true, p[0], p[1], p[2], 1, 0.3, 0.3, 0.3, 0.0);
        }
    }

    /** Отделение боеголовок и ложных целей после {@code mirvSplitTau}. */
    private static void kitStep(MinecraftServer server, BalData data, ServerLevel lvl, BalData.Fl f,
            double tau, double[] p) {
        // HE flights never separate. For other types this runs once, the first tick tau reaches
        // mirvSplitTau, because f.split is set before anything else.
        Warhead wh = Warhead.of(f.warhead);
        if (wh == Warhead.HE || f.split || tau < BalConfig.mirvSplitTau()) return;
        f.split = true;
        // у МИРВ число голов задано пуском
        if (wh != Warhead.MIRV) f.warheads = 1;
        data.setDirty();
        lvl.sendParticles(ParticleTypes.FIREWORK, p[0], p[1], p[2], 60, 3, 3, 3, 0.25);
        lvl.sendParticles(ParticleTypes.END_ROD, p[0], p[1], p[2], 30, 2, 2, 2, 0.1);
        // The action-bar message carries the head count and decoy count at the moment of
        // separation.
        Component txt = Component.translatable("servearms.bal.split", f.warheads, f.decoys);
        for (ServerPlayer pl : BalAlerts.recipients(server, lvl, f)) pl.displayClientMessage(txt, true);
    }

    /**
     * Отчёт спутника: раз в {@code satReportSeconds} игроки стран из {@link SatBE#watchers} получают
     * сводку о полёте; первый отчёт — ещё и в чат, с сиреной.
     */
    private static void satWatch(MinecraftServer server, ServerLevel lvl, BalData.Fl f, int t) {
        // Only countries listed by SatBE.watchers for the launching country receive reports. With
        // no watchers nothing is recorded, so the first report still comes with chat and siren
        // later.
        Set<String> watch = SatBE.watchers(f.country);
        if (watch.isEmpty()) return;
        long now = now(server);
        Long last = SAT_REPORT.get(f.id);
        // Example: satReportSeconds 30 gives a period of 600 ticks. Because this is called on
        // whole seconds of flight, the gap is rounded up to the next 20-tick step.
        long period = BalConfig.satReportSeconds() * 20L;
        if (last != null && now - last < period) return;
        // A flight's first report also goes to chat and plays the siren. Later reports appear only
        // on the action bar. SAT_REPORT is cleared on finish, so this is per flight.
        boolean first = last == null;
        SAT_REPORT.put(f.id, now);
        AlertPlan.Info info = BalAlerts.info(lvl, f, Math.max(0, f.total - t));
        for (ServerPlayer pl : server.getPlayerList().getPlayers()) {
            if (!watch.contains(Countries.of(pl))) continue;
            Component txt = Component.translatable("servearms.bal.sat.report",
                    info.sourceKnown() ? info.sourceCountry() : f.country,
                    info.zoneX(), info.zoneZ(), info.etaSeconds());
            pl.displayClientMessage(txt, true);
            if (first) {
                pl.sendSystemMessage(txt);
                Snd.to(pl, "ballistic_siren", SoundSource.MASTER, 0.6F, 1.3F);
            }
        }
    }

    // ----------------------------------------- перехват (PRO)

    /** Исход выстрела: цель настоящая, попадание и шанс (для лога). */
    record Shot(boolean real, boolean ok, double chance) { }

    private static Shot rollShot(ServerLevel level, BalData.Fl f, double tau,
            double horizDist, double range, String interceptorCountry, Vec3 origin, double bonus) {
        // Radar support adds radars near the shot origin for the intercepting country to that
        // country's satellites watching the launcher's country.
        int radars = BallisticDefense.radarsOf(level, origin, interceptorCountry)
                + SatBE.count(interceptorCountry, f.country);
        // This flag is true for any warhead other than HE, even before separation has happened.
        boolean split = Warhead.of(f.warhead) != Warhead.HE;
        double chance = InterceptRules.chance(BalConfig.tuning(),
                tau, horizDist, range, radars, split, bonus);
        // Decoys can be picked as the target only after separation and while tau is below
        // decoyEnd. Before separation there is exactly one target.
        int decoys = f.split && tau < BalConfig.decoyEnd() ? f.decoys : 0;
        int warheads = f.split ? Math.max(1, f.warheads) : 1;
        // Two independent random draws are made: one picks a real head or a decoy, the other
        // decides whether the shot hits.
        boolean real = InterceptRules.targetsReal(decoys, warheads, level.random.nextDouble());
        return new Shot(real, InterceptRules.roll(chance, level.random.nextDouble()), chance);
    }

    /**
     * Автоматический перехват: из батарей в радиусе 700 блоков выбираем подходящую по правилам
     * перехвата и ближайшую по горизонтали.
     */
    private static void defend(MinecraftServer server, ServerLevel level, BalData.Fl f,
            int t, double tau, double[] p, long now) {
        // Sites are searched within 700 blocks of the missile's current position. Tracking and
        // cooldown are kept per flight and per battery.
        Vec3 pos = new Vec3(p[0], p[1], p[2]);
        long eta = f.total - t;
        Map<UUID, Long> seen = SEEN.computeIfAbsent(f.id, k -> new HashMap<>());
        Map<UUID, Long> busy = BUSY.computeIfAbsent(f.id, k -> new HashMap<>());
        List<BallisticDefense.Site> sites = BallisticDefense.sites(level, pos, f.country, 700);
        BallisticDefense.Site best = null;
        double bestDist = Double.MAX_VALUE;
        InterceptRules.Rules knobs = BalConfig.interceptRules();
        for (BallisticDefense.Site s : sites) {
            // A site's first detection tick is kept for as long as it keeps detecting. Losing
            // detection clears it, so tracking restarts from zero.
            if (s.detects()) seen.putIfAbsent(s.id(), now); else seen.remove(s.id());
            // Example: first detected at tick 1000 and now 1060 gives 60 ticks of track. A site
            // that does not detect gets 0.
            long track = s.detects() ? now - seen.get(s.id()) : 0;
            // A battery is cooling while its recorded end tick is later than now. Batteries never
            // fired at this flight default to 0 and are free.
            boolean cooling = busy.getOrDefault(s.id(), 0L) > now;
            InterceptRules.Defender d = new InterceptRules.Defender(s.operational(),
                    s.longRange(), s.detects(), s.missiles(), s.ready(),
                    s.horizDist(), s.range() * BalConfig.interceptZone(), track, cooling);
            // Among eligible sites the one nearest horizontally wins. Only one battery fires per
            // defence call.
            if (InterceptRules.eligible(d, knobs, tau, eta) == InterceptRules.Reason.NONE
                    && s.horizDist() < bestDist) { best = s; bestDist = s.horizDist(); }
        }
        if (best == null) return;
        fireAt(server, level, BalData.get(server), f, best,
                t, tau, pos, now, 0, false);
    }

    /**
     * Пуск зенитной ракеты по точке упреждения — и автоматически, и вручную. Возвращает false, если
     * зенитка не успевает до разрыва или батарея не выстрелила.
     */
    private static boolean fireAt(MinecraftServer server, ServerLevel level, BalData data,
            BalData.Fl f, BallisticDefense.Site best, int t, double tau,
            Vec3 pos, long now, double bonus, boolean manual) {
        // Lead aim in one step: take the interceptor's travel time to the missile's current point,
        // evaluate the path that many ticks ahead, then time the shot to that predicted point.
        long eta = f.total - t;
        // точка траектории через время подлёта зенитки
        int flight = InterceptRules.travelTicks(best.pos().distanceTo(pos),
                BalConfig.samSpeed());
        double[] ip = SiloPath.position(f.sx, f.sy, f.sz, f.tx, f.ty, f.tz, f.apex,
                Math.min(1.0, (double) (t + flight) / f.total), BalConfig.accelExp(),
                f.exitTicks, f.total);
        Vec3 aim = new Vec3(ip[0], ip[1], ip[2]);
        int reach = InterceptRules.travelTicks(best.pos().distanceTo(aim),
                BalConfig.samSpeed());
        // Fire only if the interceptor arrives at least 2 ticks before impact. Example: eta 30 and
        // reach 28 gives 28 >= 28, so no shot.
        if (reach >= eta - 2) return false; // не успеет — не стреляем
        Shot shot = rollShot(level, f, tau, best.horizDist(), best.range() * BalConfig.interceptZone(),
                best.country(), pos, bonus);
        Entity target = entityOf(server, f.id);
        boolean real = shot.real();
        // A hit counts as a kill only when the target is a real head and the hit roll succeeds. A
        // successful roll on a decoy still leaves the flight alive.
        boolean ok = real && shot.ok();
        boolean fired = manual ? BallisticDefense.fireManual(level, best.id(), target, aim, ok)
                : BallisticDefense.fire(level, best.id(), target, aim, ok);
        // If the battery does not fire, nothing is counted and no cooldown or intercept is
        // recorded, so the next defence call can pick it again.
        if (!fired) return false;

        // Misses and decoy hits also count towards maxEng, which limits repeated attempts on one
        // flight.
        f.engagements++;
        // батарея занята до подлёта и ещё секунду
        BUSY.computeIfAbsent(f.id, k -> new HashMap<>()).put(best.id(), now + reach + 20);
        // A kill is not applied now: it is scheduled for now plus reach, and step resolves it when
        // that tick arrives.
        if (ok) { f.interceptAt = now + reach; f.interceptOk = true; }
        else if (!real && shot.ok()) f.decoys = Math.max(0, f.decoys - 1);
        data.setDirty();
        ArmsMod.LOGGER.info("[ballistic] перехват {}{}: пуск ЗРК, шанс={}, цель={}, исход={}, подлёт={} тик.",
                f.id, manual ? " (ручной)" : "", String.format("%.2f", shot.chance()),
                real ? "БЧ" : "ложная", shot.ok(), reach);
        return true;
    }

    /** Наступил момент перехвата: сбиваем ракету в точке перехвата. */
    private static void resolveIntercept(MinecraftServer server, BalData data, ServerLevel level,
            BalData.Fl f, double[] p) {
        // The kill point is the trajectory position at tick interceptAt, measured from the
        // flight's start, and not the position at the current tick.
        double tau = Math.min(1.0, (double) (f.interceptAt - f.start) / f.total);
        applyKill(server, data, level, f,
                SiloPath.position(f.sx, f.sy, f.sz, f.tx, f.ty, f.tz, f.apex, tau,
                        BalConfig.accelExp(), f.exitTicks, f.total));
    }

    /**
     * Ракета сбита. У разделившегося МИРВ с несколькими головами сбивается одна голова и полёт
     * продолжается; иначе полёт завершается.
     */
    static void applyKill(MinecraftServer server, BalData data, ServerLevel level,
            BalData.Fl f, double[] p) {
        // Only a separated flight with more than one head survives a kill. Example: 3 heads give 2
        // and the flight continues; 1 head, or no separation, finishes it.
        boolean part = f.split && f.warheads > 1;
        // soloKills is incremented for partial kills and final kills alike.
        f.soloKills++;
        if (part) {
            f.warheads--;
            // Clearing the pending intercept lets step resume defence and impact checks for the
            // remaining heads.
            f.interceptAt = -1;
            f.interceptOk = false;
            data.setDirty();
        } else {
            finish(server, data, f);
        }
        // The blast here is a visual effect only, with radius 6; terrain damage is not part of an
        // intercept.
        Blast.effectOnlyBallistic(level, new Vec3(p[0], p[1], p[2]), 6);
        int dbr = BalConfig.debris();
        if (dbr > 0) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, p[0], p[1], p[2], dbr, 3, 3, 3, 0.15);
            level.sendParticles(ParticleTypes.FLAME, p[0], p[1], p[2], dbr, 2.5, 2.5, 2.5, 0.2);
            // Lava particles are capped at 40 whatever the debris setting.
            level.sendParticles(ParticleTypes.LAVA, p[0], p[1], p[2], Math.min(dbr, 40), 3, 3, 3, 0.0);
        }
        ArmsMod.LOGGER.info("[ballistic] {} {} в ({}, {}, {}).", f.id,
                part ? "боеголовка сбита, осталось " + f.warheads : "перехвачена",
                (int) p[0], (int) p[1], (int) p[2]);
        Component txt = part ? Component.translatable("servearms.bal.intercepted.part", f.warheads)
                : Component.translatable("servearms.bal.intercepted");
        for (ServerPlayer pl : BalAlerts.recipients(server, level, f)) pl.displayClientMessage(txt, true);
        if (f.owner != null) {
            ServerPlayer own = server.getPlayerList().getPlayer(f.owner);
            // The owner gets the result as a chat message (false means not the action bar),
            // separate from the recipients' action-bar notice.
            if (own != null) own.displayClientMessage(Component.translatable(part
                    ? "servearms.bal.owner.intercepted.part" : "servearms.bal.owner.intercepted"), false);
        }
    }

    // ----------------------------------------- лазерная ПРО

    /** Точка траектории полёта при доле пути {@code tau}. */
    private static double[] posOf(BalData.Fl f, double tau) {
        // Wraps SiloPath.position with the flight's stored parameters and the current config
        // exponent.
        return SiloPath.position(f.sx, f.sy, f.sz, f.tx, f.ty, f.tz, f.apex, tau,
                BalConfig.accelExp(), f.exitTicks, f.total);
    }

    /**
     * Лазерный перехват: ближайшая по горизонтали чужая ракета в радиусе {@code laserRange} с долей
     * пути в окне {@code minTau..maxTau}. Рисует луч и бросает шанс; ложная цель сгорает, настоящая
     * сбивается через {@link #applyKill}.
     *
     * @return true, если цель нашлась и лазер выстрелил; false — цели нет.
     */
    public static boolean laserEngage(ServerLevel level, BlockPos laserPos, String country) {
        // Unlike batteries, the laser has no per-flight cooldown or maxEng cap. It only skips
        // flights of its own country, flights with a pending hit, and flights outside the tau
        // window.
        MinecraftServer server = level.getServer();
        BalData data = BalData.get(server);
        InterceptRules.Rules rules = BalConfig.interceptRules();
        double range = BalConfig.laserRange();
        BalData.Fl best = null;
        double bestDist = Double.MAX_VALUE;
        double[] bestP = null;
        double bestTau = 0;
        String cur = level.dimension().location().toString();
        for (BalData.Fl f : data.active()) {
            if (f.finished || !f.dim.equals(cur)) continue;
            if (f.country.equals(country)) continue; // свои не бьём
            if (f.interceptAt >= 0) continue; // уже перехвачена
            double tau = Math.min(1.0, (double) elapsed(server, f) / f.total);
            if (tau < rules.minTau() || tau > rules.maxTau()) continue; // вне окна перехвата
            double[] p = posOf(f, tau);
            // Distance is horizontal, from the centre of the laser block to the missile's current
            // point.
            double d = Math.hypot(p[0] - (laserPos.getX() + 0.5), p[2] - (laserPos.getZ() + 0.5));
            // Equal distances keep the first candidate found, so ties go to the earlier flight in
            // iteration order.
            if (d > range || d >= bestDist) continue;
            best = f; bestDist = d; bestP = p; bestTau = tau;
        }
        if (best == null) return false;
        Vec3 aim = new Vec3(bestP[0], bestP[1], bestP[2]);
        Vec3 beamStart = new Vec3(laserPos.getX() + 0.5, laserPos.getY() + 1.6, laserPos.getZ() + 0.5);
        int radars = BallisticDefense.radarsOf(level, aim, country)
                + SatBE.count(country, best.country);
        // Each supporting radar or satellite adds 0.05, capped at 0.9. Example: 0.5 with 3 radars
        // gives 0.65; 0.5 with 10 radars gives 1.0, capped to 0.9.
        double chance = Math.min(0.9, BalConfig.laserChance() + 0.05 * radars);
        int decoys = best.split && bestTau < BalConfig.decoyEnd() ? best.decoys : 0;
        int heads = best.split ? Math.max(1, best.warheads) : 1;
        boolean real = InterceptRules.targetsReal(decoys, heads, level.random.nextDouble());
        boolean ok = InterceptRules.roll(chance, level.random.nextDouble());
        // луч частицами к цели, число шагов зависит от длины
        Vec3 seg = aim.subtract(beamStart);
        // The beam has one particle per 6 blocks, clamped to 8..80 steps. Example: a 300-block
        // beam gives 50 steps.
        int steps = (int) Math.min(80, Math.max(8, seg.length() / 6));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = beamStart.add(seg.scale((double) i / steps));
            level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.0);
        }
        level.playSound(null, laserPos, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.BLOCKS, 2.0F, 2.0F);
        // The engagement is counted before the roll result is applied, so misses also appear in
        // the flight's count.
        best.engagements++;
        data.setDirty();
        ArmsMod.LOGGER.info("[ballistic] лазерная ПРО {} -> {}: шанс={}, цель={}, исход={}",
                laserPos.toShortString(), best.id, String.format("%.2f", chance), real ? "БЧ" : "ложная", ok);
        // A miss still returns true, because true means the laser fired, not that it hit.
        if (!ok) return true;
        if (!real) { // попали в ложную цель
            best.decoys = Math.max(0, best.decoys - 1);
            level.sendParticles(ParticleTypes.FIREWORK, aim.x, aim.y, aim.z, 20, 1, 1, 1, 0.1);
            return true;
        }
        // A laser kill is applied at once at the current point, not scheduled like a battery hit.
        applyKill(server, data, level, best, bestP);
        return true;
    }

    /**
     * Ручной перехват с турели, в которой сидит игрок: ближайшая по горизонтали подходящая ракета.
     * Возвращает ключ сообщения о результате.
     */
    public static String manualIntercept(ServerPlayer player) {
        // Turret requests need intercept enabled and the player riding something. The ridden
        // entity is handed to BallisticDefense.mannedSite, which decides whether it counts as a
        // turret.
        if (!(player.level() instanceof ServerLevel level)) return "servearms.bal.manual.none";
        MinecraftServer server = level.getServer();
        if (!BalConfig.interceptOn()) return "servearms.bal.manual.off";
        Entity vehicle = player.getVehicle();
        if (vehicle == null) return "servearms.bal.manual.no_turret";
        BalData data = BalData.get(server);
        long now = now(server);
        InterceptRules.Rules rules = BalConfig.interceptRules();
        BalData.Fl best = null;
        BallisticDefense.Site bestSite = null;
        double bestDist = Double.MAX_VALUE;
        double bestTau = 0; int bestT = 0; Vec3 bestP = null;
        boolean anyTurret = false;
        String cur = level.dimension().location().toString();
        for (BalData.Fl f : data.active()) {
            int t = elapsed(server, f);
            double tau = Math.min(1.0, (double) t / f.total);
            double[] p = posOf(f, tau);
            Vec3 pos = new Vec3(p[0], p[1], p[2]);
            BallisticDefense.Site site = BallisticDefense.mannedSite(level, vehicle, pos, f.country);
            // anyTurret separates "no turret for any flight" from "turret present but no eligible
            // target" in the returned key.
            if (site == null) continue;
            anyTurret = true;
            // Flights with a pending hit or with maxEng already reached are skipped, the same
            // limits automatic defence uses.
            if (!f.dim.equals(cur) || f.interceptAt >= 0 || f.engagements >= maxEng(f)) continue;
            InterceptRules.Defender d = new InterceptRules.Defender(site.operational(),
                    site.longRange(), site.detects(), site.missiles(), site.ready(),
                    site.horizDist(), site.range() * BalConfig.interceptZone(),
                    2305843009213693951L, false); // у ручной позиции сопровождение считаем достаточным
            // Cooling is passed as false, so the BUSY cooldown of automatic fire does not block a
            // manual shot.
            if (InterceptRules.eligible(d, rules, tau, f.total - t) != InterceptRules.Reason.NONE) continue;
            if (site.horizDist() < bestDist) {
                bestDist = site.horizDist(); best = f; bestSite = site;
                bestTau = tau; bestT = t; bestP = pos;
            }
        }
        if (!anyTurret) return "servearms.bal.manual.no_turret";
        if (best == null) return "servearms.bal.manual.no_target";
        // Manual shots go through the same lead and chance logic as automatic ones, plus
        // manualBonus; a battery that refuses to fire gives the fail key.
        return fireAt(server, level, data, best, bestSite, bestT, bestTau, bestP, now,
                BalConfig.manualBonus(), true)
                ? "servearms.bal.manual.fired" : "servearms.bal.manual.fail";
    }

    // ----------------------------------------- камера на полёт

    /** Положение и неуязвимость игрока до включения камеры. */
    private record Cam(UUID flight, double x, double y, double z, float yaw, float pitch, String dim,
                       boolean wasInvulnerable) { }

    /**
     * Включить камеру на ракету: выбирается самый ранний из доступных игроку полётов, положение игрока
     * сохраняется, камера ставится на сущность ракеты. Возвращает ключ сообщения.
     */
    public static String startCamera(ServerPlayer player) {
        // Only one camera per player. A second request returns the already key without changing
        // anything.
        if (!(player.level() instanceof ServerLevel level)) return "servearms.bal.cam.none";
        MinecraftServer server = level.getServer();
        if (CAM.containsKey(player.getUUID())) return "servearms.bal.cam.already";
        String country = Countries.of(player);
        boolean op = player.hasPermissions(2);
        BalData.Fl pick = null;
        for (BalData.Fl f : BalData.get(server).active()) {
            if (f.finished) continue;
            // Access is granted to the launcher's owner, players of the same non-empty country
            // other than "*", players whose country has a satellite on the launcher's country, and
            // permission level 2.
            boolean own = f.owner != null && f.owner.equals(player.getUUID())
                    || (!country.isEmpty() && !country.equals("*") && country.equals(f.country));
            // спутник своей страны тоже даёт доступ к камере
            boolean eye = !country.isEmpty() && SatBE.count(country, f.country) > 0;
            if (!own && !eye && !op) continue;
            // Among accessible flights the one with the earliest start is chosen.
            if (pick == null || f.start < pick.start) pick = f; // самый ранний пуск
        }
        if (pick == null) return "servearms.bal.cam.no_flight";
        double[] p = posOf(pick, Math.min(1.0, (double) elapsed(server, pick) / pick.total));
        ServerLevel fl = level(server, pick.dim);
        if (fl == null) return "servearms.bal.cam.no_flight";
        // сущности ещё может не быть — создаём её в текущей точке полёта
        if (entityOf(server, pick.id) == null) ensureEntity(fl, pick, p);
        Entity missile = entityOf(server, pick.id);
        if (missile == null) return "servearms.bal.cam.no_entity";
        CAM.put(player.getUUID(), new Cam(pick.id, player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(), player.level().dimension().location().toString(),
                player.isInvulnerable()));
        // положение и в данных игрока — чтобы вернуть его после перезахода
        CompoundTag tag = player.getPersistentData();
        // The position is written to the player's persistent data as well as to CAM, because CAM
        // is lost on restart while persistent data is saved with the player.
        tag.putDouble("tn_cam_x", player.getX()); tag.putDouble("tn_cam_y", player.getY()); tag.putDouble("tn_cam_z", player.getZ());
        tag.putFloat("tn_cam_yaw", player.getYRot()); tag.putFloat("tn_cam_pitch", player.getXRot());
        tag.putString("tn_cam_dim", player.level().dimension().location().toString());
        tag.putBoolean("tn_cam_inv", player.isInvulnerable());
        // The player is made invulnerable for the whole view; the earlier value is saved and
        // restored by stopCamera.
        player.setInvulnerable(true);
        player.setCamera(missile);
        return "servearms.bal.cam.on";
    }

    /** Смотрит ли игрок в камеру ракеты. */
    public static boolean cameraOn(UUID player) { return CAM.containsKey(player); }

    /** Снять камеру ракеты и вернуться. Сохранение сбрасываем всегда — не копим мусор в NBT. */
    public static void stopCamera(ServerPlayer player) {
        // The view is reset to the player even when there is no saved state, so calling this is
        // always enough to end a view.
        Cam c = CAM.remove(player.getUUID());
        CompoundTag tag = player.getPersistentData();
        if (player.getCamera() != player) player.setCamera(player);
        // CAM wins over the persistent data when both exist. The teleport is skipped if the saved
        // dimension no longer resolves, but invulnerability is still restored.
        if (c != null) {
            ServerLevel lvl = level(player.getServer(), c.dim());
            player.setInvulnerable(c.wasInvulnerable());
            if (lvl != null) player.teleportTo(lvl, c.x(), c.y(), c.z(), c.yaw(), c.pitch());
        } else if (tag.contains("tn_cam_x")) {
            // записи в CAM нет (например, после перезахода) — берём положение из данных игрока
            ServerLevel lvl = level(player.getServer(), tag.getString("tn_cam_dim"));
            // Without a CAM entry, the saved state is restored from persistent data, which covers
            // a player whose view outlived a restart.
            player.setInvulnerable(tag.getBoolean("tn_cam_inv"));
            if (lvl != null) player.teleportTo(lvl, tag.getDouble("tn_cam_x"), tag.getDouble("tn_cam_y"),
                    tag.getDouble("tn_cam_z"), tag.getFloat("tn_cam_yaw"), tag.getFloat("tn_cam_pitch"));
        }
        // The keys are removed on every path, so a later login does not restore an old position.
        tag.remove("tn_cam_x"); tag.remove("tn_cam_y"); tag.remove("tn_cam_z");
        tag.remove("tn_cam_yaw"); tag.remove("tn_cam_pitch"); tag.remove("tn_cam_dim");
        tag.remove("tn_cam_inv");
        // Resetting fall distance stops the player from taking fall damage after being moved with
        // the missile or teleported back.
        player.fallDistance = 0.0F;
    }

    /**
     * A second tick handler, separate from onTick, that keeps camera viewers with their missile.
     */
    @SubscribeEvent
    public static void onCamTick(ServerTickEvent.Post e) {
        // The loop iterates over a copy of the keys because stopCamera removes entries from CAM.
        if (CAM.isEmpty()) return;
        MinecraftServer server = e.getServer();
        for (UUID u : new ArrayList<>(CAM.keySet())) {
            ServerPlayer pl = server.getPlayerList().getPlayer(u);
            Cam c = CAM.get(u);
            // An offline player's entry is simply dropped. onCamLogout restores players as they
            // leave, and onCamLogin handles anyone left with saved data.
            if (pl == null) { CAM.remove(u); continue; }
            BalData.Fl f = flight(server, c.flight());
            Entity missile = f == null ? null : entityOf(server, f.id);
            // The view ends when the flight is gone, its entity is gone, the player has switched
            // back to their own view, or the player is dead.
            if (f == null || missile == null || missile.isRemoved() || pl.getCamera() == pl || !pl.isAlive()) {
                stopCamera(pl); // полёт закончился или камера снята — возвращаем игрока
                continue;
            }
            // держим игрока у ракеты, чтобы вокруг неё грузились чанки
            if (pl.level() == missile.level()) {
                // The player is moved only when in the same dimension as the missile. Moving the
                // player body makes the server load and track chunks around the missile.
                pl.absMoveTo(missile.getX(), missile.getY(), missile.getZ(),
                        pl.getYRot(), pl.getXRot());
                if (pl.level() instanceof ServerLevel sl) sl.getChunkSource().move(pl);
            }
            pl.fallDistance = 0.0F;
        }
    }

    /** Игрок зашёл с сохранённой камерой, которой уже нет, — возвращаем его на место. */
    @SubscribeEvent
    public static void onCamLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // After a restart CAM is empty, so saved camera data with no entry means the view has to
        // be undone now.
        if (!(e.getEntity() instanceof ServerPlayer pl)) return;
        CompoundTag tag = pl.getPersistentData();
        if (tag.contains("tn_cam_x") && !CAM.containsKey(pl.getUUID())) stopCamera(pl);
    }

    /** Игрок вышел, не выключив камеру, — возвращаем его на место. */
    @SubscribeEvent
    public static void onCamLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer pl)) return;
        // The player is restored before logout, so they are saved at their original position and
        // not at the missile's.
        if (CAM.containsKey(pl.getUUID())) stopCamera(pl);
    }

    // ----------------------------------------- карта полётов

    @SubscribeEvent
    public static void onMapTick(ServerTickEvent.Post e) {
        // Updates go only to players who opened the map, and only on whole seconds of overworld
        // time.
        if (BNet.MAPVIEW.isEmpty()) return;
        MinecraftServer server = e.getServer();
        if (now(server) % 20 != 0) return; // раз в секунду
        // копия набора: вышедших игроков удаляем прямо в цикле
        for (UUID u : new ArrayList<>(BNet.MAPVIEW)) {
            // Players who went offline are dropped from the subscriber set here, which is why the
            // loop iterates over a copy.
            ServerPlayer pl = server.getPlayerList().getPlayer(u);
            if (pl == null) { BNet.MAPVIEW.remove(u); continue; }
            PacketDistributor.sendToPlayer(pl, new BNet.FlightsView(false, visibleFor(pl)));
        }
    }

    /** Открыть игроку карту полётов. */
    public static void openMap(ServerPlayer pl) {
        // The player subscribes first, so the periodic update keeps the map current. The first
        // packet is sent at once, with the flag set to true.
        BNet.MAPVIEW.add(pl.getUUID());
        PacketDistributor.sendToPlayer(pl, new BNet.FlightsView(true, visibleFor(pl)));
    }

    /**
     * Полёты, видимые игроку: своей страны, замеченные своим спутником или радаром, и те, о которых
     * он получает тревоги; оператору — все. Тип БЧ видят только своя страна и оператор.
     */
    public static List<BNet.FV> visibleFor(ServerPlayer pl) {
        List<BNet.FV> out = new ArrayList<>();
        // An empty list is returned for a player who is not in a server level.
        if (!(pl.level() instanceof ServerLevel)) return out;
        MinecraftServer server = pl.getServer();
        String country = Countries.of(pl);
        boolean admin = pl.hasPermissions(2);
        for (BalData.Fl f : BalData.get(server).active()) {
            ServerLevel lvl = level(server, f.dim);
            if (lvl == null || f.finished) continue;
            int t = elapsed(server, f);
            double[] p = posOf(f, Math.min(1.0, (double) t / f.total));
            Vec3 pos = new Vec3(p[0], p[1], p[2]);
            // Country "*" never counts as own, so it gets no free view of every flight as a
            // same-country match.
            boolean own = !country.isEmpty() && !country.equals("*") && country.equals(f.country);
            boolean eye = !country.isEmpty() && SatBE.count(country, f.country) > 0;
            // Radar sighting needs a foreign flight and at least one radar of the player's country
            // near the missile's current position.
            boolean sensed = !country.isEmpty() && !country.equals(f.country)
                    && BallisticDefense.radarsOf(lvl, pos, country) > 0;
            boolean tracked = BalAlerts.recipients(server, lvl, f).contains(pl);
            if (!own && !eye && !sensed && !tracked && !admin) continue;
            // тип БЧ — только своим и оператору
            String wh = (own || admin) ? f.warhead : "?";
            // The id is shortened to the first 8 characters of the UUID string. Seconds left are
            // floored and clamped at 0. Example: 119 ticks give 5 seconds.
            out.add(new BNet.FV(f.id.toString().substring(0, 8), f.country,
                    (int) f.sx, (int) f.sz, (int) f.tx, (int) f.tz, (int) p[0], (int) p[1], (int) p[2],
                    Math.max(0, (f.total - t) / 20), (int) f.apex,
                    BalConfig.accelExp(),
                    f.total, t, own, wh));
        }
        return out;
    }

    // ----------------------------------------- подлёт завершён: разрыв

    private static void impact(MinecraftServer server, BalData data, ServerLevel level, BalData.Fl f) {
        // The flight is finished before any blast, so it has already left the active set and lost
        // its entity when damage is applied.
        finish(server, data, f);
        Warhead wh = Warhead.of(f.warhead);
        // МИРВ после разделения — несколько голов, иначе одна
        int heads = wh == Warhead.MIRV && f.split ? Math.max(1, f.warheads) : 1;
        int ccx = Mth.floor(f.tx) >> 4, ccz = Mth.floor(f.tz) >> 4;
        // Chunks around the target are loaded first: a radius of 4 chunks for multi-head strikes
        // (81 chunks), 3 for a nuke, and 1 otherwise.
        int pre = heads > 1 ? 4 : wh == Warhead.NUKE ? 3 : 1;
        for (int dx = -pre; dx <= pre; dx++) for (int dz = -pre; dz <= pre; dz++) {
            level.getChunk(ccx + dx, ccz + dz); // подгружаем чанки вокруг цели
        }
        ServerPlayer ownerPlayer = f.owner == null ? null : server.getPlayerList().getPlayer(f.owner);
        // Terrain damage is off entirely unless blockDamage is enabled. An unrecognised mode name
        // falls back to TNT.
        BlockMode mode = BalConfig.blockDamage()
                ? BlockMode.parse(BalConfig.blockMode(), BlockMode.TNT) : BlockMode.NONE;
        // Each head of a multi-head strike gets 0.75 of the radius and 0.6 of the damage. A nuke
        // uses its own configured multipliers.
        double rm = wh == Warhead.NUKE ? BalConfig.nukeRadiusMul()
                : heads > 1 ? 0.75 : 1.0;
        double dm = wh == Warhead.NUKE ? BalConfig.nukeDamageMul()
                : heads > 1 ? 0.6 : 1.0;
        // Example: blockRadius 6 with multiplier 0.75 gives 4.5, which Math.round turns into 5.
        // The result is then kept within 1..16.
        int br = (int) Math.min(16, Math.max(1, Math.round(BalConfig.blockRadius() * rm)));
        // A nuke's power is 1.6 times blastPower, and any power is capped at 30.
        float pow = (float) Math.min(30.0, BalConfig.blastPower()
                * (wh == Warhead.NUKE ? 1.6 : 1.0));
        boolean anyBoom = false;
        for (int h = 0; h < heads; h++) {
            // головы МИРВ расходятся по кругу со случайным разбросом
            double ox = 0, oz = 0;
            // Heads are spread evenly around a circle, with up to 0.6 radians of random jitter, at
            // a distance of 0.4 to 1.0 times mirvSpread. Example: 3 heads start at about 0, 2.09
            // and 4.19 radians.
            if (heads > 1) { double a = 2 * Math.PI * h / heads + level.random.nextDouble() * 0.6;
                double rr = BalConfig.mirvSpread() * (0.4 + 0.6 * level.random.nextDouble());
                ox = Math.cos(a) * rr; oz = Math.sin(a) * rr; }
            double cx = f.tx + ox, cz = f.tz + oz;
            // за границей мира — бьём в саму цель
            if (!level.getWorldBorder().isWithinBounds(cx, cz)) { cx = f.tx; cz = f.tz; }
            // Height is the MOTION_BLOCKING surface at the detonation point, kept at least one
            // block above the build floor, plus half a block.
            int gy = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(cx), Mth.floor(cz));
            Vec3 hit = new Vec3(cx, Math.max(level.getMinBuildHeight() + 1, gy) + 0.5, cz);
            ProjProps props = new ProjProps(false, 0, 1, false, br, 0, 0, pow, mode, 1f);
            // детерминированный UUID головы — повторный подрыв той же головы отклоняется
            UUID warhead = heads > 1 ? UUID.nameUUIDFromBytes((f.id + "#" + h).getBytes(StandardCharsets.UTF_8)) : f.id;
            // Each head has its own UUID built from the flight id and the head index, and a
            // single-head strike reuses the flight id. Blast.detonate returns false for a UUID it
            // refuses, and that head is skipped with no particles or damage.
            if (!Blast.detonate(level, hit, props, null, ownerPlayer, warhead, null, Blast.SOUND_BALLISTIC)) {
                ArmsMod.LOGGER.warn("[ballistic] повторный взрыв {} отклонён", warhead); continue; }
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, hit.x, hit.y + 2.0, hit.z,
                    6, 4.0, 2.0, 4.0, 0.0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, hit.x, hit.y + 3.0, hit.z,
                    120, 6.0, 5.0, 6.0, 0.08);
            level.sendParticles(ParticleTypes.FLAME, hit.x, hit.y + 1.0, hit.z,
                    80, 5.0, 3.0, 5.0, 0.1);
            // Entity damage is applied separately from the block explosion, scaled by the same
            // radius and damage multipliers.
            int hits = damageArea(level, hit, ownerPlayer, rm, dm);
            anyBoom = true;
            ArmsMod.LOGGER.info("[ballistic] взрыв {} ({}) в ({}, {}, {}), поражено существ: {}",
                    f.id, wh, (int) hit.x, (int) hit.y, (int) hit.z, hits);
            // Nuclear effects run for each head that detonated.
            if (wh == Warhead.NUKE) nukeEffects(server, level, hit, f, rm);
        }
        if (f.owner != null) {
            ServerPlayer own = server.getPlayerList().getPlayer(f.owner);
            // The owner is told of the impact only if at least one head actually went off.
            if (own != null && anyBoom) own.displayClientMessage(Component.translatable("servearms.bal.owner.impact"), false);
        }
    }

    /**
     * Ядерные эффекты: гриб из частиц, вспышка, слепота игрокам в 220 блоках, заражение
     * (иссушение, слабость, тошнота) в расширенном радиусе и сообщение всем игрокам сервера.
     */
    private static void nukeEffects(MinecraftServer server, ServerLevel lvl, Vec3 hit,
                                    BalData.Fl f, double rm) {
        // The mushroom is drawn in 15 layers, 5 blocks apart. Spread stays at 3 up to height 40
        // and then grows by 0.35 per block. Example: height 70 gives 3 + 30 × 0.35 = 13.5. Flames
        // appear above height 30.
        for (int y = 0; y <= 70; y += 5) {
            double spread = y < 40 ? 3.0 : 3.0 + (y - 40) * 0.35; // узкий ствол до 40, выше — расширяющаяся шляпа
            lvl.sendParticles(ParticleTypes.LARGE_SMOKE, hit.x, hit.y + y, hit.z, 40, spread, 2.0, spread, 0.02);
            if (y > 30) lvl.sendParticles(ParticleTypes.FLAME, hit.x, hit.y + y, hit.z, 25, spread, 2.0, spread, 0.04);
        }
        lvl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, hit.x, hit.y + 3.0, hit.z, 20, 10.0, 3.0, 10.0, 0.0);
        lvl.sendParticles(ParticleTypes.FLASH, hit.x, hit.y + 8.0, hit.z, 6, 6.0, 4.0, 6.0, 0.0);
        // The fallout radius is 1.5 times the scaled blast radius, capped at 64 blocks.
        double r = Math.min(64.0, BalConfig.blastRadius() * rm * 1.5);
        int falloutSec = BalConfig.nukeFalloutSeconds();
        for (ServerPlayer pl : lvl.players()) {
            double d = pl.position().distanceTo(hit);
            // Blindness lasts 80 ticks (4 seconds) for players within 220 blocks in the same
            // level, whatever the cover.
            if (d < 220) pl.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 80, 0));
        }
        // A fallout time of zero or less disables fallout. Wither and weakness are applied at
        // level II, nausea at level I, each lasting falloutSec × 20 ticks.
        if (falloutSec > 0) {
            for (Entity victim : lvl.getEntities((Entity) null, new AABB(hit, hit).inflate(r),
                    e -> e instanceof LivingEntity && e.isAlive())) {
                LivingEntity lv = (LivingEntity) victim;
                lv.addEffect(new MobEffectInstance(MobEffects.WITHER, falloutSec * 20, 1));
                lv.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, falloutSec * 20, 1));
                lv.addEffect(new MobEffectInstance(MobEffects.CONFUSION, falloutSec * 20, 0));
            }
        }
        // сообщение всем игрокам; кому координаты скрыты — относительное направление
        for (ServerPlayer pl : server.getPlayerList().getPlayers()) {
            // Every player on the server is told, in any dimension. Players for whom CoordsRule
            // hides coordinates get a direction relative to themselves instead of coordinates.
            Component msg = CoordsRule.hidden(pl)
                ? Component.translatable("servearms.bal.nuke.boom_hidden",
                    f.country,
                    CoordsRule.rel(pl.getX(), pl.getZ(), hit.x, hit.z))
                : Component.translatable("servearms.bal.nuke.boom",
                    f.country, (int) hit.x, (int) hit.z);
            pl.sendSystemMessage(msg.copy().withStyle(ChatFormatting.DARK_RED,
                ChatFormatting.BOLD));
        }
    }

    /** Урон сущностям в радиусе взрыва с учётом укрытия и отброс; возвращает число поражённых. */
    private static int damageArea(ServerLevel lvl, Vec3 hit, Entity owner, double rm, double dm) {
        // The damage radius is capped at 64 blocks, and the damage is blastDamage times the
        // per-head multiplier.
        double r = Math.min(64.0, BalConfig.blastRadius() * rm);
        float maxDmg = (float) (BalConfig.blastDamage() * dm);
        int hits = 0;
        List<Entity> near = new ArrayList<>(lvl.getEntities((Entity) null, new AABB(hit, hit).inflate(r),
                e -> e.isAlive() && !e.isSpectator() && !(e instanceof BallisticMissileEntity)));
        // The candidate list is passed to Blast.guard before any damage is applied.
        if (!near.isEmpty()) Blast.guard(lvl, hit, (float) r, null, owner, new ArrayList<>(), near);
        for (Entity target : near) {
            // Entities no longer alive when the loop reaches them are skipped.
            if (!target.isAlive()) continue;
            // Дистанция — до ближайшей точки AABB, не центра: большой моб занимает место, не точку.
            AABB bb = target.getBoundingBox();
            // The nearest point on the bounding box is found by clamping the blast centre into the
            // box, so a blast inside the box gives a distance of 0.
            Vec3 nearest = new Vec3(
                    Mth.clamp(hit.x, bb.minX, bb.maxX),
                    Mth.clamp(hit.y, bb.minY, bb.maxY),
                    Mth.clamp(hit.z, bb.minZ, bb.maxZ));
            double d = nearest.distanceTo(hit);
            // Box-based distance can be shorter than centre distance, so a large entity whose
            // centre is out of range can still be hit.
            if (d >= r) continue;
            Vec3 bc = bb.getCenter();
            // между взрывом и центром сущности есть блок — урон снижается
            float exposure = 1f;
            // A ray is cast from the blast to the entity's centre, with the entity excluded. A
            // block hit counts as cover only if it stops more than about 0.71 blocks (squared 0.5)
            // short of the centre.
            BlockHitResult cover = lvl.clip(new ClipContext(hit, bc,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, target));
            if (cover.getType() != HitResult.Type.MISS
                    && cover.getLocation().distanceToSqr(bc) > 0.5) {
                exposure = ProjConfig.coverExposure();
            }
            // Shelter scaling combines solid layers overhead with how far the entity is from the
            // blast; it also scales knockback below.
            double shelter = BalMath.shelterFactor(
                    layersAbove(lvl, target),
                    BalConfig.shelterPerLayer(),
                    BalConfig.shelterMinFactor(),
                    d, r, BalConfig.shelterInner());
            float dmg = (float) (BlastMath.damage(maxDmg, d, r, exposure) * shelter);
            // Damage of 0.01 or less is dropped and not counted as a hit.
            if (dmg <= 0.01F) continue;
            target.hurt(lvl.damageSources().explosion(null, owner), dmg);
            hits++;
            // отброс от эпицентра, ослабленный укрытием
            if (target instanceof LivingEntity lv && !lv.isPassenger()) {
                // Knockback uses the unscaled blastPower, even for nuke or multi-head strikes, and
                // is applied only to living entities that are not riding anything.
                double force = BlastMath.knock(
                        BalConfig.blastPower(), d, r)
                        * ProjConfig.knockMul();
                Vec3 dir = bc.subtract(hit);
                if (force > 0 && dir.lengthSqr() > 1.0E-6) {
                    // hurtMarked makes the server send the changed velocity to clients.
                    lv.setDeltaMovement(lv.getDeltaMovement().add(dir.normalize().scale(force * shelter)));
                    lv.hurtMarked = true;
                }
            }
        }
        // The blast is reported once with the final radius and maximum damage, whatever the number
        // of hits.
        Blast.notifyBlast(lvl, hit, (float) r, maxDmg, null);
        return hits;
    }

    /**
     * Число прочных слоёв над сущностью: непустые блоки без жидкости со взрывоустойчивостью не ниже
     * {@code shelterMinResistance}, от второго блока над ней и не выше 48 блоков.
     */
    static int layersAbove(ServerLevel level, Entity entity) {
        // Scanning starts two blocks above the entity's block and runs up to 48 blocks above it or
        // the build limit. It stops at shelterLayers counted blocks or at the first unloaded
        // chunk. Example: an entity at y=60 is scanned from 62 to 107.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int layers = 0;
        int maxLayers = BalConfig.shelterLayers();
        int top = Math.min(level.getMaxBuildHeight(), entity.getBlockY() + 48);
        double minResistance = BalConfig.shelterMinResistance();
        for (int y = entity.getBlockY() + 2; y < top && layers < maxLayers; y++) {
            pos.set(entity.getBlockX(), y, entity.getBlockZ());
            if (!level.hasChunkAt(pos)) break;
            BlockState state = level.getBlockState(pos);
            // Layers need not be contiguous: any qualifying block in the column counts, and air,
            // fluid-filled and weak blocks are skipped.
            if (!state.isAir() && state.getFluidState().isEmpty()
                    && state.getBlock().getExplosionResistance() >= minResistance) {
                layers++;
            }
        }
        return layers;
    }

    // ----------------------------------------- старт/стоп сервера

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        MinecraftServer server = e.getServer();
        BalData data = BalData.get(server);
        // Transient caches are reset at startup. Entities of restored flights re-register through
        // attach or are respawned by ensureEntity.
        ENT.clear(); SEEN.clear(); BUSY.clear(); SAT_REPORT.clear();
        // Launcher block entities are registered as blast listeners every time the server starts.
        Blast.listen(LauncherBE::onBlast); // пусковые реагируют на взрывы
        if (data.flights.isEmpty()) return;
        // With resume off, stored flights are dropped at load without entities, blasts or
        // messages.
        if (!BalConfig.resume()) {
            ArmsMod.LOGGER.warn("[ballistic] resumeAfterRestart=false: {} активных полётов отменены при загрузке",
                    data.flights.size());
            data.flights.clear();
            data.setDirty();
        } else {
            ArmsMod.LOGGER.info("[ballistic] восстановлено активных полётов: {}", data.flights.size());
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        // CAM is cleared only on stop, since at that point no players remain whose views need
        // restoring.
        ENT.clear(); SEEN.clear(); BUSY.clear(); SAT_REPORT.clear(); CAM.clear();
        // кеши загруженных блоков не переносим в следующий мир
        LauncherBE.clearLoaded();
        // The caches of loaded satellite and laser blocks are cleared along with the launcher
        // cache, so none of them carries over to the next world.
        SatBE.clearLoaded();
        LaserBE.clearLoaded();
    }

    /** Отменить все полёты; возвращает их число. */
    public static int cancelAll(MinecraftServer server) {
        BalData data = BalData.get(server);
        int n = data.flights.size();
        // The count is taken before finishing, because finish removes each flight from the map.
        // Cancelled flights do not detonate.
        for (BalData.Fl f : data.active()) finish(server, data, f);
        return n;
    }

    /** Страна игрока. */
    public static String countryOf(ServerPlayer pl) {
        // Delegates to Countries.of.
        return Countries.of(pl);
    }

    /** Результат пуска: ключ ошибки или id полёта. */
    public record Launched(String error, UUID id) { }
}
