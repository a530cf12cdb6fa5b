/*
 * Filters control packets for the arty, ballistic and radar systems and records the violations it
 * finds. gate checks a packet in this order: the external action gate, a lock for that player and
 * system, coordinate sanity, then a token bucket. aimDelta separately meters aim rotation per
 * player. Failed checks call soft, which batches repeats, or flag, which writes the ring log,
 * warns the server log, notifies operators and may add a lock to LOCKS that gate then enforces.
 * All state sits in static maps guarded by the class monitor, since every public method is static
 * synchronized.
 */
package com.example.serveadmin;

import com.example.servearms.ArmsMod;
import com.example.servearms.ServerActionGate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Анти-чит сервера. Каждый пакет управления артиллерией/баллистикой/радаром проходит
 * через {@link #gate} — контроль доступа, временные блокировки, проверка координат и
 * лимит частоты. Нарушения идут в журнал, в лог сервера и (опц.) администраторам.
 * Вместо кика — временная блокировка доступа к системе, если в AdminSettings включено
 * «ac.autoLock».
 */
public final class AntiCheat {
    private AntiCheat() {}

    /** Запись журнала нарушений. count — сколько раз по одному игроку/системе/причине в журнале. */
    public record Entry(long time, String name, UUID id, String system, String reason, int count) {}

    /**
     * Capacity of the violation log; flag drops the oldest entries beyond this, so repeat counts
     * only ever see the last 200 violations.
     */
    private static final int RING = 200;
    /**
     * Newest entries are at the head, and log() returns a copy in that order.
     */
    private static final ArrayDeque<Entry> LOG = new ArrayDeque<>();

    /** Бакет частоты пакетов: tokens — токены, last — время, strikes/strikeAt — эскалация, blockedUntil. */
    private static final class Bucket {
        /**
         * tokens is fractional because the refill is proportional to elapsed milliseconds.
         */
        double tokens; long last; int strikes; long strikeAt; long blockedUntil;
    }
    /**
     * Keyed by uuid|system, so each player has an independent bucket for each system.
     */
    private static final Map<String, Bucket> BUCKETS = new HashMap<>();

    /** Временная блокировка доступа игрока к системе: ключ «uuid|system» → до какого времени (ms). */
    private static final Map<String, Long> LOCKS = new HashMap<>();
    /** Счётчик нарушений для авто-блокировки: ключ «uuid|system» → список отметок времени (ms). */
    private static final Map<String, List<Long>> VIOL = new HashMap<>();
    /** Счётчик мягких нарушений: ключ «uuid|system|reason» → {count, windowStartSec}. */
    private static final Map<String, int[]> SOFT = new HashMap<>();

    /** Бюджет поворота орудия на игрока (в градусах). */
    private static final Map<UUID, Budget> AIM = new HashMap<>();

    /**
     * deg is the remaining rotation allowance in degrees; last is the time of the last refill.
     */
    private static final class Budget { double deg; long last; }

    /** Вместимость бакета и пополнение в секунду по системе. */
    private static double[] limit(String system) {
        // Returns {capacity, refill per second} before the ac.rateMul multiplier is applied; an
        // unknown system name falls back to 10 and 5.
        return switch (system) {
            case "arty"      -> new double[]{12, 6};
            case "ballistic" -> new double[]{10, 5};
            case "radar"     -> new double[]{12, 5};
            default          -> new double[]{10, 5};
        };
    }

    /**
     * The bucket, lock and violation maps all use this key, and unlock and onLogout rely on the
     * uuid coming before the first pipe.
     */
    private static String key(ServerPlayer sp, String system) { return sp.getUUID() + "|" + system; }

    /**
     * Основные ворота античита для пакетов управления. true — пропустить,
     * false — отбросить.
     */
    public static synchronized boolean gate(ServerPlayer sp, String system, int op, double... coords) {
        // Packets refused here are not flagged and consume no tokens.
        if (!ServerActionGate.allowed(sp)) return false;

        long now = System.currentTimeMillis();
        String k = key(sp, system);

        // 1) временная блокировка доступа к системе
        Long until = LOCKS.get(k);
        if (until != null) {
            if (until > now) {
                // Minutes are rounded down, so a lock with 90 s left shows 1 and one with under a
                // minute left shows 0.
                sp.displayClientMessage(Component.literal("§cДоступ к системе временно заблокирован ("
                    + ((until - now) / 60000) + " мин)."), true);
                return false;
            }
            // An expired lock is only removed here, on the first packet after it ends.
            LOCKS.remove(k);
        }

        // 2) вменяемые координаты
        for (double c : coords) {
            // NaN, infinities and any value beyond ±3.0e7 reject the whole packet and count as a
            // full violation, not a soft one.
            if (!Double.isFinite(c) || Math.abs(c) > 3.0e7) {
                flag(sp, system, "недопустимые координаты в пакете (op " + op + ")");
                return false;
            }
        }

        // 3) лимит частоты пакетов (токен-бакет + эскалация при спаме)
        Bucket b = BUCKETS.computeIfAbsent(k, s -> { Bucket nb = new Bucket(); nb.tokens = limit(system)[0]; nb.last = now; return nb; });
        // During a spam pause packets are dropped without refilling or flagging again, so one
        // burst yields one flag.
        if (b.blockedUntil > now) return false;
        // Values below 0.5 are raised to 0.5, so the limit can be raised freely but at most
        // halved.
        double rateMul = Math.max(0.5, AdminSettings.ovr("ac.rateMul", 1.0));   // множитель лимита из настроек
        double[] lim = limit(system);
        double max = lim[0] * rateMul;
        // Refill is elapsed seconds times rate, capped at capacity: for arty at multiplier 1, 0.5
        // s idle adds 3 tokens, and a full bucket stays at 12.
        b.tokens = Math.min(max, b.tokens + (now - b.last) / 1000.0 * lim[1] * rateMul);
        b.last = now;
        if (b.tokens < 1.0) {
            if (now - b.strikeAt > 120_000) b.strikes = 0;          // 2 мин без спама — сбрасываем страйки
            b.strikeAt = now;
            b.strikes = Math.min(b.strikes + 1, 6);
            // The pause doubles with each strike: 1, 2, 4, 8, 16, then 32 s at the cap of six
            // strikes.
            b.blockedUntil = now + Math.min(60_000, 1000L << (b.strikes - 1)); // экспоненциальная пауза до 60 c
            flag(sp, system, "спам пакетами (пауза " + ((b.blockedUntil - now) / 1000) + " с)");
            return false;
        }
        b.tokens -= 1.0;
        return true;
    }

    /**
     * Бюджет поворота орудия: не даёт повернуть быстрее maxDegPerTick (с запасом 1.5×).
     * Бюджет пополняется со временем; превышение считается мягким нарушением.
     */
    public static synchronized boolean aimDelta(ServerPlayer sp, String system, double degrees, double maxDegPerTick) {
        long now = System.currentTimeMillis();
        // One budget per player is shared by all systems, starting at 30 degrees.
        Budget b = AIM.computeIfAbsent(sp.getUUID(), u -> { Budget nb = new Budget(); nb.deg = 30.0; nb.last = now; return nb; });
        double perSec = maxDegPerTick * 20.0 * 1.5;            // 20 тиков в секунду, запас 1.5×
        // The cap is never below 30 degrees; for example, maxDegPerTick 2 gives 60 degrees per
        // second and a cap of 60.
        double cap = Math.max(30.0, perSec);
        b.deg = Math.min(cap, b.deg + (now - b.last) / 1000.0 * perSec);
        b.last = now;
        double need = Math.abs(degrees);
        // A rejected turn uses up none of the budget, so a smaller step can succeed right away.
        if (need > b.deg) {
            soft(sp, system, "подстройка быстрее скорости поворота орудия");
            return false;
        }
        b.deg -= need;
        return true;
    }

    /**
     * Фиксация мягкого нарушения. Накапливает счётчик по причине и зовёт {@link #flag}
     * только при серии из 4 случаев в окне 10 с.
     */
    public static synchronized void soft(ServerPlayer sp, String system, String reason) {
        long now = System.currentTimeMillis();
        String k = key(sp, system) + "|" + reason;
        int[] s = SOFT.computeIfAbsent(k, x -> new int[]{0, 0});
        // s[1] holds the window start in epoch seconds as an int, and zero marks a fresh counter.
        long start = s[1] == 0 ? 0 : (s[1] & 0xFFFFFFFFL) * 1000L;
        // A new window starts when none exists or the current one is older than 10 s, and this
        // resets the count.
        if (s[1] == 0 || now - start > 10_000) { s[0] = 0; s[1] = (int) (now / 1000); }
        s[0]++;
        // The count resets after flagging, so a steady stream flags on every fourth report within
        // a window.
        if (s[0] >= 4) { s[0] = 0; flag(sp, system, reason); }
    }

    /**
     * Зафиксировать нарушение: запись в журнал, лог сервера, оповещение администраторам
     * (если «ac.notify») и — через авто-блокировку — временный запрет доступа к системе.
     */
    public static synchronized void flag(ServerPlayer sp, String system, String reason) {
        long now = System.currentTimeMillis();
        // счётчик по этой тройке — максимум из записей журнала плюс один
        int count = 1;
        // Scans up to 200 entries; once older entries for this triple leave the ring, the count
        // starts again at 1.
        for (Entry e : LOG) if (e.id().equals(sp.getUUID()) && e.system().equals(system) && e.reason().equals(reason)) { count = Math.max(count, e.count() + 1); }
        LOG.addFirst(new Entry(now, sp.getGameProfile().getName(), sp.getUUID(), system, reason, count));
        while (LOG.size() > RING) LOG.removeLast();

        ArmsMod.LOGGER.warn("[Античит] {} ({}): {} — {} (x{})",
            sp.getGameProfile().getName(), sp.getUUID(), system, reason, count);

        // оповещение администраторам (action-bar)
        if (AdminSettings.flag("ac.notify", true) && sp.getServer() != null) {
            Component msg = Component.literal("§c[Античит] §f" + sp.getGameProfile().getName()
                + " §7· " + system + " · " + reason);
            // Only other players with permission level 2 or higher get the action-bar message; the
            // offender never sees it.
            for (ServerPlayer op : sp.getServer().getPlayerList().getPlayers())
                if (op != sp && op.hasPermissions(2)) op.displayClientMessage(msg, true);
        }

        // авто-блокировка: N нарушений за 5 мин → временный запрет системы
        if (AdminSettings.flag("ac.autoLock", false)) {
            List<Long> times = VIOL.computeIfAbsent(key(sp, system), s -> new ArrayList<>());
            // Pruning to the last 5 minutes before adding makes this a sliding window.
            times.removeIf(t -> now - t > 5 * 60_000L);
            times.add(now);
            // The threshold defaults to 6 and never goes below 2; with 6, the sixth flag within 5
            // minutes locks the system.
            if (times.size() >= Math.max(2, AdminSettings.ovrI("ac.autoN", 6))) {
                // Clearing restarts the series, so after a lock ends a fresh run of violations is
                // needed.
                times.clear();
                long min = Math.max(1, AdminSettings.ovrI("ac.lockMin", 10));
                LOCKS.put(key(sp, system), now + min * 60_000L);
                ArmsMod.LOGGER.warn("[Античит] доступ {} к системе {} заблокирован на {} мин",
                    sp.getGameProfile().getName(), system, min);
            }
        }
    }

    // ─── чтение журнала и управление блокировками ───────────────────────────

    public static synchronized List<Entry> log() { return new ArrayList<>(LOG); }
    /**
     * Clears only the journal; locks, buckets and violation timestamps stay.
     */
    public static synchronized void clearLog() { LOG.clear(); }

    /** Активные блокировки: { "uuid", "system", "осталось мин" }. */
    public static synchronized List<String[]> locks() {
        long now = System.currentTimeMillis();
        // Expired locks are purged here too, so the list shows only active ones.
        LOCKS.values().removeIf(t -> t <= now);
        List<String[]> out = new ArrayList<>();
        for (var e : LOCKS.entrySet()) {
            String[] parts = e.getKey().split("\\|", 2);
            // Remaining minutes are rounded down and then one is added, so 90 s left reads as 2
            // and 10 s reads as 1.
            out.add(new String[]{parts[0], parts[1], Long.toString((e.getValue() - now) / 60_000 + 1)});
        }
        return out;
    }

    /** Снять все блокировки игрока (по uuid). Возвращает true, если что-то разблокировали. */
    public static synchronized boolean unlock(String uuid) {
        // Matches on the key prefix, so it removes locks for every system of that uuid; timestamps
        // in VIOL stay in place.
        return LOCKS.keySet().removeIf(k -> k.startsWith(uuid + "|"));
    }

    /** Чистим состояние игрока при выходе. */
    public static synchronized void onLogout(UUID id) {
        // LOCKS and VIOL are not touched, so a lock survives a logout and reconnect.
        BUCKETS.keySet().removeIf(k -> k.startsWith(id + "|"));
        AIM.remove(id);
        SOFT.keySet().removeIf(k -> k.startsWith(id + "|"));
    }

}
