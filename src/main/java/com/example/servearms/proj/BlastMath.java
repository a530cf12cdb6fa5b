/*
 * Computes explosion numbers with no world access: damage and knockback that fall off linearly to
 * zero at the radius, a resistance threshold for breaking blocks, and cached integer sphere
 * offsets ordered by distance from the center. The sphere lists are shared and immutable, so
 * callers can iterate them and stop at the first cell that is too far or too many.
 */
package com.example.servearms.proj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Чистая математика взрыва: урон с линейным спадом, отбрасывание, пробивание
 * блоков и кэш ячеек сферы, отсортированных по расстоянию от центра.
 */
public final class BlastMath {
    /** Стойкость блока, пробиваемая единицей мощности взрыва. */
    public static final float STRENGTH_PER_POWER = 4.5F;

    /** Максимальная стойкость блока, который ломает режим WEAK. */
    public static final float WEAK_MAX_RESISTANCE = 3.0F;

    private BlastMath() {
    }

    /** Линейный спад: полный урон в эпицентре, ноль на краю радиуса.
     *  {@code exposure} [0..1] — доля открытости цели (1.0 = полный урон). */
    public static float damage(float maxDamage, double dist, double radius, float exposure) {
        if (radius <= 0 || dist >= radius || maxDamage <= 0) {
            return 0F;
        }
        // With 20 max damage, dist 1, radius 4 and exposure 0.5: k is 0.75 and the result is 20 ×
        // 0.75 × 0.5 = 7.5. Exposure outside 0..1 is clamped.
        double k = 1.0 - dist / radius;
        return (float) (maxDamage * k * Math.max(0F, Math.min(1F, exposure)));
    }

    /** Отбрасывание с линейным спадом (ноль на границе). */
    public static double knock(double power, double dist, double radius) {
        if (radius <= 0 || dist >= radius) {
            return 0;
        }
        // The 0.12 scale turns power into a velocity push; power 2 at the center gives 0.24.
        return power * (1.0 - dist / radius) * 0.12;
    }

    /** Рушится ли блок при данной стойкости, мощности и удалении.
     *  {@code WEAK} ломает только блоки со стойкостью не выше {@link #WEAK_MAX_RESISTANCE}. */
    public static boolean breaks(BlockMode mode, float resistance, double dist, double radius, float power) {
        if (mode == BlockMode.NONE || resistance < 0 || dist > radius || radius <= 0) {
            return false;
        }
        if (mode == BlockMode.WEAK && resistance > WEAK_MAX_RESISTANCE) {
            return false;
        }
        // The threshold shrinks linearly with distance. With power 4, dist 2 and radius 4, it is
        // 4.5 × 4 × 0.5 = 9, so resistance 6 breaks and 10 does not; WEAK must pass both this test
        // and the 3.0 ceiling.
        return resistance <= STRENGTH_PER_POWER * power * (1.0 - dist / radius);
    }

    // кэш ячеек сферы

    /** Смещение ячейки от центра и расстояние {@code dist} в блоках. */
    public record Cell(int dx, int dy, int dz, double dist) {
    }

    private static final Map<Integer, List<Cell>> CACHE = new ConcurrentHashMap<>();

    /** Неизменяемый список ячеек в радиусе r (ограничен 1..16) от центра, ближайшие первыми.
     *  Центр (0,0,0) всегда включён (dist 0). */
    public static List<Cell> sphere(int r) {
        // The radius is clamped to 1..16 before lookup, so requests for 0 and 20 get the spheres
        // of 1 and 16.
        int rr = Math.max(1, Math.min(16, r));
        return CACHE.computeIfAbsent(rr, radius -> {
            List<Cell> cells = new ArrayList<>();
            for (int x = -radius; x <= radius; x++) {
                for (int y = -radius; y <= radius; y++) {
                    for (int z = -radius; z <= radius; z++) {
                        double dist = Math.sqrt(x * x + y * y + z * z);
                        // Keeps offsets within the Euclidean radius: r = 1 yields the center plus
                        // its six face neighbours, 7 cells.
                        if (dist <= radius) {
                            cells.add(new Cell(x, y, z, dist));
                        }
                    }
                }
            }
            // The sort is stable, so cells at equal distance keep their x, y, z loop order.
            cells.sort(Comparator.comparingDouble(Cell::dist));
            return Collections.unmodifiableList(cells);
        });
    }

    /** Число ячеек в сфере радиуса {@code r}. */
    public static int sphereSize(int r) {
        return sphere(r).size();
    }
}
