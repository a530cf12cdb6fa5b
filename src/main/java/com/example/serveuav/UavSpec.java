/*
 * An immutable description of one drone type; fuelTicks derives its fuel endurance from range and
 * speed.
 */
package com.example.serveuav;

/** Статические данные типа дрона. Все размерные/временные величины — в блоках/тиках. */
public record UavSpec(
        String id,
        String name,
        String country,
        boolean oneWay, // разовый, пикирует в цель
        boolean camera, // имеет камеру
        float hp,
        double speed, // блоков/тик
        int range, // максимальная длина маршрута, блоков
        double agl, // высота над землёй, блоков
        double diveDist, // дистанция начала пикирования (одноразовые)
        float stealth, // заметность для РЛС
        String warhead // тип боевой части
) {
    /** Запас топлива в тиках: время на маршрут + 30% + 200 тиков. */
    public int fuelTicks() {
        // Speed is floored at 0.05 so a zero speed cannot divide by zero. Example: range 2500 at
        // speed 0.85 gives 2941.2, times 1.3 truncates to 3823, plus 200 gives 4023.
        return (int) (range / Math.max(0.05, speed) * 1.3) + 200;
    }

    /** Минимальная длина маршрута. */
    public int minRoute() {
        // Always 100, whatever the spec's range.
        return 100;
    }
}
