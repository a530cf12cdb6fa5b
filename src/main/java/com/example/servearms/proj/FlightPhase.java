/*
 * Defines the numbered flight phases that are stored in the synchronized byte and the snapshot,
 * along with pure functions that pick the next phase from the current phase and per-tick counters.
 */
package com.example.servearms.proj;

/** Фаза полёта снаряда. Считается на сервере; клиент получает
 *  синхронизированную копию. */
public enum FlightPhase {
    BOOST(0),     // мотор работает, разгон
    GUIDED(1),    // мотор работает, наведение
    TERMINAL(2),  // терминальный участок наведения
    LOST(3),      // наведение потеряно
    COAST(4);     // без наведения, мотор выработан

    public final int code;

    FlightPhase(int code) { this.code = code; }

    /** Код снапшота -> фаза. Неизвестный код трактуется как буст. */
    public static FlightPhase of(int code) {
        // A linear search over the five constants, so any code outside 0..4, including a corrupted
        // value, maps to BOOST.
        for (FlightPhase p : values()) if (p.code == code) return p;
        return BOOST;
    }

    /** Следующая фаза ведомого снаряда. Чистая функция от предыдущей фазы
     *  и текущей телеметрии. */
    public static FlightPhase next(FlightPhase cur, int life, int boost,
                                   boolean guide, boolean hadGuide, double dist,
                                   double terminalDist, int graceTicks, int noGuideFor) {
        if (cur == LOST) return LOST;                // потеря окончательна
        if (life <= boost) return BOOST;             // пока идёт разгон - буст
        if (guide) return dist >= 0.0 && dist <= terminalDist ? TERMINAL : GUIDED;

        // наведения нет: после льготного окна ранее ведомый снаряд теряется,
        // иначе фаза сохраняется (буст переходит в наведение)
        if (noGuideFor > graceTicks && (hadGuide || cur == GUIDED || cur == TERMINAL)) return LOST;
        return cur == BOOST ? GUIDED : cur;
    }

    /** Неуправляемый снаряд: буст, пока работает мотор, затем баллистика. */
    public static FlightPhase nextUnguided(int life, int motorTicks) {
        return life <= motorTicks ? BOOST : COAST;
    }
}
