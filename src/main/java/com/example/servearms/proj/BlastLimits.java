/*
 * Holds the counters that gate explosions: a claim table that lets each projectile key explode
 * once per guard window, a per-tick start counter, a chain-depth ceiling and admission checks for
 * new projectiles. configure resets the limits with minimum floors, and the state lasts until
 * clear. claim and tryBegin take the server tick, and expiry and the per-tick reset assume it
 * never decreases.
 */
package com.example.servearms.proj;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Лимиты взрывов, общие для всех снарядов:
 *
 * 1) guardTicks и дедуп: один ключ снаряда взрывается один раз (claim).
 * 2) maxPerTick: число взрывов за тик.
 * 3) maxChain: допустимая глубина каскада (взрыв внутри взрыва).
 * 4) maxActive / maxPerOwner: число активных снарядов всего и на одного владельца.
 */
public final class BlastLimits {
    private int maxPerTick;
    private int maxChain;
    private int maxActive;
    private int maxPerOwner;
    private int guardTicks;

    private long curTick = Long.MIN_VALUE;
    private int usedThisTick;

    private final Map<Object, Long> claimed = new HashMap<>();
    private final ArrayDeque<Object> order = new ArrayDeque<>();

    public BlastLimits(int maxPerTick, int maxChain, int maxActive, int maxPerOwner, int guardTicks) {
        configure(maxPerTick, maxChain, maxActive, maxPerOwner, guardTicks);
    }

    public void configure(int maxPerTick, int maxChain, int maxActive, int maxPerOwner, int guardTicks) {
        // Floors: at least one blast per tick, one active projectile and one per-owner slot, a
        // chain depth of 0 or more, and a guard window of at least 20 ticks.
        this.maxPerTick = Math.max(1, maxPerTick);
        this.maxChain = Math.max(0, maxChain);
        this.maxActive = Math.max(1, maxActive);
        this.maxPerOwner = Math.max(1, maxPerOwner);
        this.guardTicks = Math.max(20, guardTicks);
    }

    /** Помечает ключ как взорванный: повторный claim того же ключа в пределах guardTicks вернёт false. */
    public boolean claim(Object key, long tick) {
        // Expiry runs first so a key whose window has passed can be claimed again. With guardTicks
        // 200 and a key claimed at tick 1000, the key is still blocked at tick 1200 and free at
        // 1201.
        expire(tick);
        if (claimed.containsKey(key)) {
            return false;
        }
        claimed.put(key, tick);
        order.addLast(key);
        return true;
    }

    /** Снимает устаревшие ключи, а при переполнении таблицы — самые старые. */
    private void expire(long tick) {
        while (!order.isEmpty()) {
            Object head = order.peekFirst();
            Long t = claimed.get(head);
            // order holds keys oldest first, so the scan stops at the first key still inside the
            // window. Once the table holds 20000 entries, the oldest keys are evicted even if
            // fresh.
            if (t != null && tick - t <= guardTicks && claimed.size() < 20000) {
                break;
            }
            order.pollFirst();
            claimed.remove(head);
        }
    }

    /** Разрешён ли взрыв сейчас при данной глубине цепи (> 0 = взрыв внутри взрыва).
     *  При превышении maxPerTick или maxChain — false. */
    public boolean tryBegin(long tick, int depth) {
        // A new tick resets the counter; curTick starts at Long.MIN_VALUE so the first call always
        // resets it.
        if (tick != curTick) {
            curTick = tick;
            usedThisTick = 0;
        }
        // Chain depth is checked before counting, so a blast that is too deep never uses a slot.
        if (depth > maxChain) {
            return false;
        }
        if (usedThisTick >= maxPerTick) {
            return false;
        }
        usedThisTick++;
        return true;
    }

    /** Сколько взрывов уже начато в этом тике. */
    public int usedThisTick(long tick) {
        // A stale tick reports 0 without resetting the stored counter.
        return tick == curTick ? usedThisTick : 0;
    }

    public int maxChain() {
        return maxChain;
    }

    /** Разрешён ли запуск нового снаряда: счётчики активных снарядов (всего и
     *  у владельца) передаёт вызывающий, лимиты хранятся здесь. */
    public boolean admit(int active, int ownerActive) {
        return active < maxActive && ownerActive < maxPerOwner;
    }

    /** Полный сброс состояния (при остановке сервера). */
    public void clear() {
        claimed.clear();
        order.clear();
        curTick = Long.MIN_VALUE;
        usedThisTick = 0;
    }
}
