/*
 * Runs server-side target locking for each player who aims in MANPADS mode, keeping one lock state
 * per player UUID in a static map. The caller drives it by calling tick every tick with the mode,
 * aim and armed flags. On even game ticks it searches for the best target and feeds the result
 * into LockFsm; on every tick it plays cue sounds and pushes any changed state or target id to the
 * client. takeLocked consumes the lock at launch, and forget or reset drop a player's entry.
 */
package com.example.servearms;

import com.example.servearms.lock.LockFsm;
import com.example.serveradar.RadarApi;
import com.example.serveradar.RadarScan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Захват цели на сервере.
 *
 * Лок захватывается только когда в узком конусе вдоль взгляда игрока есть воздушная цель
 * (не своя) с прямой видимостью (clip).
 */
final class Seeker {
    private Seeker() {}

    /** Косинус полуугла конуса захвата (4.5°). */
    static final double CONE_COS = Math.cos(Math.toRadians(4.5));
    /** Дальность поиска цели, блоков. */
    static final double RANGE = 420;
    /** Тики захвата — первый параметр LockFsm. */
    static final int LOCK_TICKS = 36;

    /**
     * Per-player lock state: the state machine, the last state and target values sent to the
     * client, and the state seen on the previous sound pass.
     */
    private static final class St {
        final LockFsm fsm = new LockFsm(LOCK_TICKS, 10, 24, 20);
        int sentState = -1;
        /**
         * -2 differs from -1, which takeLocked documents as "no lock", so the first send after
         * creation or reset pushes the target even when there is none.
         */
        int sentTarget = -2;
        // Предыдущее состояние — чтобы играть звук только на переходе.
        LockFsm.State lastState = LockFsm.State.IDLE;
    }
    /**
     * Keyed by player UUID; an entry is created lazily in tick and removed by forget, reset or
     * leaving MANPADS mode.
     */
    private static final Map<UUID, St> S = new HashMap<>();

    static void forget(UUID id) { S.remove(id); }

    /** Полный сброс захвата с отправкой состояния клиенту. */
    static void reset(ServerPlayer p) {
        St s = S.remove(p.getUUID());
        // The entry is already out of the map here, so the final send only tells the client the
        // cleared state; the next tick starts from a fresh St.
        if (s != null) { s.fsm.reset(); s.sentState = -1; s.sentTarget = -2; send(p, s); }
    }

    static LockFsm.State stateOf(UUID id) {
        St s = S.get(id);
        return s == null ? LockFsm.State.IDLE : s.fsm.state();
    }

    /** Тик стрелка: ищем цель, двигаем конечный автомат, шлём прогресс. */
    static void tick(ServerPlayer p, boolean manpads, boolean ads, boolean armed) {
        UUID id = p.getUUID();
        St s = S.get(id);
        // Поиск идёт только в режиме МАНПАДС с прицеливанием. Иначе — сбрасываем.
        if (!manpads || !ads) {
            // Leaving aim keeps the entry so the lock can restart without reallocating, while
            // leaving MANPADS mode discards it; lastState goes to IDLE so a later READY replays
            // the acquire sound.
            if (s != null) { s.fsm.reset(); send(p, s); s.lastState = LockFsm.State.IDLE; if (!manpads) S.remove(id); }
            return;
        }
        if (s == null) { s = new St(); S.put(id, s); }

        ServerLevel level = (ServerLevel) p.level();
        long t = level.getGameTime();
        // The machine advances every tick, whether or not a scan runs this tick.
        s.fsm.tick();

        // Поиск цели с проверкой видимости раз в 2 тика.
        if ((t & 1L) == 0L) {
            Entity best = best(level, p);
            // A missing target is passed as id -1.
            s.fsm.scan(true, armed, best == null ? -1 : best.getId(), 2);
        } else if (!armed && s.fsm.state() == LockFsm.State.READY) {
            s.fsm.scan(true, false, s.fsm.target(), 0); // между сканами держим текущую цель
        }

        // Sounds run before send and compare against lastState, which sounds updates at its end,
        // so transition cues fire exactly once.
        sounds(p, s, level, t);
        send(p, s);
    }

    /** Воздушная цель в конусе вдоль взгляда с прямой видимостью; берётся ближайшая к оси взгляда. */
    private static Entity best(ServerLevel level, ServerPlayer p) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        Vec3 search = eye.add(look.scale(RANGE));
        // Starting at the cone cosine means only targets strictly inside the 4.5° cone pass, and
        // each accepted target raises the bar, so the one closest to the view axis wins.
        double bestCos = CONE_COS;
        Entity out = null;
        // A box from the eye to the far search point, widened by 45 blocks so targets off the axis
        // near the far end still fall inside it.
        AABB scan = new AABB(eye, search).inflate(45);
        for (Entity e : level.getEntities(p, scan,
                x -> x.isAlive() && x.getType().is(MissileEntity.AIR) && !x.isPassenger()
                    && !RadarScan.isFriend(x, p.getUUID(), RadarApi.countryOf(p)))) {
            Vec3 c = e.getBoundingBox().getCenter();
            Vec3 d = c.subtract(eye);
            double dist = d.length();
            // Targets closer than 12 blocks are skipped, as are those beyond RANGE, since the box
            // corners can reach farther than RANGE.
            if (dist < 12 || dist > RANGE) continue;
            double dot = d.dot(look) / dist; // косинус угла до центра хитбокса
            // Example: a target 100 blocks ahead and 5 blocks off axis has cos ≈ 0.99875, above
            // CONE_COS ≈ 0.99692 (about 2.9° off), so it passes.
            if (dot <= bestCos) continue;
            // The costlier clip runs only after the angle test and only toward the hitbox center;
            // any collider block on that line rejects the target.
            BlockHitResult hit = level.clip(new ClipContext(eye, c, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p));
            if (hit.getType() != HitResult.Type.MISS) continue;
            bestCos = dot;
            out = e;
        }
        return out;
    }

    private static void sounds(ServerPlayer p, St s, ServerLevel level, long t) {
        LockFsm.State now = s.fsm.state();
        float f = s.fsm.fraction();
        switch (now) {
            case SEARCH:
                if (t % 16 == 0) p.playNotifySound(Reg.snd("lock_search"), SoundSource.PLAYERS, 0.30f, 0.7f);
                break;
            case DETECTED:
            case TRACKING: {
                // Нагнетание: частота ускоряется к замку.
                int period = f < 0.5f ? 8 : 5;
                if (t % period == 0) p.playNotifySound(Reg.snd("lock_search"), SoundSource.PLAYERS, 0.5f, 0.8f + 0.6f * f);
                break;
            }
            case READY:
                // On the first READY tick, the acquire cue plays through Snd.to; after that, a
                // confirm tone plays every 12 ticks.
                if (s.lastState != LockFsm.State.READY) {
                    Snd.to(p, "lock_acquire", SoundSource.PLAYERS, 0.7f, 1f);
                } else if (t % 12 == 0) {
                    p.playNotifySound(Reg.snd("lock_ok"), SoundSource.PLAYERS, 0.45f, 1f);
                }
                break;
            case LOST:
                if (s.lastState != LockFsm.State.LOST) Snd.to(p, "lock_lost", SoundSource.PLAYERS, 0.8f, 1f);
                break;
            default: break;
        }
        // Предупреждение пассажирам-игрокам цели о захвате, раз в 20 тиков.
        if (f >= 1f && t % 20 == 0 && (now == LockFsm.State.READY || now == LockFsm.State.TRACKING)) {
            Entity tg = level.getEntity(s.fsm.target());
            if (tg != null) for (Entity pa : tg.getPassengers()) if (pa instanceof ServerPlayer sp)
                sp.playNotifySound(Reg.snd("lock_warn"), SoundSource.PLAYERS, 0.7f, 0.8f);
        }
        s.lastState = now;
    }

    /** Цель для пуска из автомата захвата; −1 — захвата нет. */
    static int takeLocked(ServerPlayer p) {
        St s = S.get(p.getUUID());
        if (s == null) return -1;
        // Whatever launch returns is passed on as the target id; the state change it causes is
        // sent at once instead of waiting for the next tick.
        int id = s.fsm.launch();
        send(p, s);                    // сразу отправить новое состояние клиенту
        return id;
    }

    /** Шлёт клиенту состояние (канал 5) и цель (канал 6) только при изменении. */
    private static void send(ServerPlayer p, St s) {
        // Channel 5 carries the state code and channel 6 carries the target id; comparing with the
        // cached values keeps unchanged ticks from sending packets.
        int code = s.fsm.state().code, tg = s.fsm.target();
        if (code != s.sentState)   { s.sentState = code;   PacketDistributor.sendToPlayer(p, new Net.Anim(5, code), new CustomPacketPayload[0]); }
        if (tg    != s.sentTarget) { s.sentTarget = tg;    PacketDistributor.sendToPlayer(p, new Net.Anim(6, tg),  new CustomPacketPayload[0]); }
    }
}
