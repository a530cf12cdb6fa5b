/*
 * Keeps one State per player UUID and decides how long after a dismount each damage kind is
 * cancelled. open creates the state. takeFresh and extendTo let the caller lengthen it once, on
 * the first tick. tick is called once per game tick to spend time and count grounded ticks, and
 * isOpen and shields answer queries. There are two clocks: the main window ends on timeout or
 * after GROUND_CLOSE grounded ticks in a row, and the vehicle shield is shorter. An entry is
 * removed only when both have ended.
 */
package com.example.servearms.safety;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Страховое окно выхода из техники — чистое ядро «сколько живёт окно и что в нём отменяется»,
 * без Minecraft-зависимостей. Не потокобезопасно: используется из серверного тика.
 */
public final class DismountWindow {

    /** Тиков подряд на земле до закрытия окна. */
    public static final int GROUND_CLOSE = 5;
    /** Отдельное короткое окно на урон от самой техники. */
    public static final int VEHICLE_SHIELD = 60;

    public enum Kind { FALL, WALL, CRAMMING, VEHICLE }

    /**
     * Предел окна при выходе в воздухе. Окно считается от высоты падения при скорости слоу-фолла
     * плюс запас, но не меньше grace.
     */
    public static final int MAX_AIR_WINDOW = 1200;

    /**
     * Blocks per tick taken for a slow-falling descent when windowFor turns height into landing
     * ticks.
     */
    public static final double SLOW_FALL_SPEED = 0.4;

    /**
     * With grace 100 and height 10: ceil(25) + 60 = 85, so grace wins with 100. A height of 600
     * would give 1560, capped at 1200. A negative grace also returns 0.
     */
    public static int windowFor(int grace, double heightBlocks, double airMinHeight) {
        if (grace <= 0) return 0;
        if (heightBlocks <= airMinHeight) return grace;
        int landing = (int) Math.ceil(heightBlocks / SLOW_FALL_SPEED) + VEHICLE_SHIELD;
        return Math.min(MAX_AIR_WINDOW, Math.max(grace, landing));
    }

    /**
     * The fields are package-private and changed directly by DismountWindow; groundClosed is only
     * ever set to true, so a closed main window never reopens.
     */
    public static final class State {
        int ticksLeft;
        int age;
        int grounded;
        int vehicleLeft;
        boolean fresh = true;
        boolean groundClosed;
        /** True только когда окно само повесило slow_falling. */
        boolean slowApplied;

        public int ticksLeft() { return ticksLeft; }
        public int age() { return age; }

        /** True когда окно само повесило slow_falling — снимать чужой слоу мы не имеем права. */
        public boolean slowApplied() { return slowApplied; }

        public void markSlowApplied() { this.slowApplied = true; }

        public void markSlowRemoved() { this.slowApplied = false; }
    }

    private final Map<UUID, State> open = new HashMap<>();

    /** Открыть окно. {@code grace <= 0} — защита выключена (закрытое окно). */
    public void open(UUID player, int grace) {
        if (grace <= 0) {
            open.remove(player);
            return;
        }
        State s = new State();
        s.ticksLeft = grace;
        // Урон от самой техники страхуем коротким окном, а не всем окном.
        s.vehicleLeft = Math.min(grace, VEHICLE_SHIELD);
        open.put(player, s);
    }

    /** Первый вызов после открытия возвращает true, дальше — false. */
    public boolean takeFresh(UUID player) {
        State s = open.get(player);
        if (s == null || !s.fresh) return false;
        s.fresh = false;
        return true;
    }

    /** Продлить основное окно до {@code ticks} (не укорачивает текущее). */
    public void extendTo(UUID player, int ticks) {
        State s = open.get(player);
        if (s != null && ticks > s.ticksLeft) s.ticksLeft = ticks;
    }

    /**
     * Тик окна: считает возраст, тратит окно и щит от техники, считает тики на земле.
     * Возвращает состояние окна (или {@code null}, если окна нет); закрывшееся окно удаляется из map.
     */
    public State tick(UUID player, boolean ground) {
        State s = open.get(player);
        if (s == null) return null;
        // Both counters move before any check, so the first call already counts as one tick spent.
        s.age++;
        if (s.ticksLeft > 0) s.ticksLeft--;
        if (s.vehicleLeft > 0) s.vehicleLeft--;
        if (!s.groundClosed) {
            // A tick off the ground resets the streak, so closing needs consecutive grounded
            // ticks.
            s.grounded = ground ? s.grounded + 1 : 0;
            // На самом первом тике касание земли не закрывает окно.
            if (s.age >= 2 && s.grounded >= GROUND_CLOSE) s.groundClosed = true;
        }
        if (s.ticksLeft <= 0) s.groundClosed = true; // время вышло — окно закрыто
        // Landing at once with grace 100, the main window closes on tick 5, but vehicleLeft is
        // still 55, so the entry stays and shields only VEHICLE until tick 60.
        if (s.groundClosed && s.vehicleLeft <= 0) open.remove(player);
        return s;
    }

    public boolean isOpen(UUID player) {
        State s = open.get(player);
        return s != null && !s.groundClosed && s.ticksLeft > 0;
    }

    public boolean shields(UUID player, Kind kind) {
        State s = open.get(player);
        if (s == null) return false;
        // VEHICLE is covered by either clock, so it lasts as long as the longer of the two.
        if (kind == Kind.VEHICLE) return s.vehicleLeft > 0 || (!s.groundClosed && s.ticksLeft > 0);
        return !s.groundClosed && s.ticksLeft > 0;
    }

    /** Состояние окна или null. */
    public State state(UUID player) {
        return open.get(player);
    }

    public void clear(UUID player) {
        open.remove(player);
    }

    public void clearAll() {
        open.clear();
    }

    public int size() {
        return open.size();
    }
}
