/*
 * Orders a snapshot of entities by squared distance to the radar position, nearest first. When the
 * flag is off or there are fewer than 64 entities, it sorts in place directly. Otherwise it copies
 * only coordinates into batches of 32, hands them to TnScheduler.map for ranking, and merges the
 * sorted batches back into the caller's list. The entities themselves are read only in the calling
 * thread.
 */
package com.example.serveradar;

import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.tick.TnScheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Эксперимент tick.sched для радара: при включённой настройке и от 64 сущностей расстояния
 * считаются в workers пачками по 32, но сами сущности (Entity) не покидают владеющий поток —
 * workers получают только координаты. Результат = индексы по возрастанию дистанции
 * (ничьи — по индексу).
 */
public final class RadarMath {
    public static final TnSetting ENABLED = TnSettings.flag("tick.sched.radarGeometry",
            "Радар: геометрия и сортировка снимка целей в workers (эксперимент)", false);

    private RadarMath() {}

    public record Sample(int index, double x, double y, double z) {}
    public record Batch(List<Sample> samples, double x, double y, double z) {}
    public record Rank(int index, double distanceSquared) {}

    /**
     * Each batch is sorted by distance, with ties broken by original index; the merge depends on
     * every batch being sorted this way.
     */
    public static List<Rank> rank(Batch b) {
        List<Rank> out = new ArrayList<>(b.samples().size());
        for (Sample s : b.samples()) {
            double dx = s.x() - b.x(), dy = s.y() - b.y(), dz = s.z() - b.z();
            out.add(new Rank(s.index(), dx * dx + dy * dy + dz * dz));
        }
        out.sort(ORDER);
        return out;
    }

    private static final Comparator<Rank> ORDER =
            Comparator.comparingDouble(Rank::distanceSquared).thenComparingInt(Rank::index);

    /** Сортирует снимок по дистанции: ранги считают workers, слияние пачек — в вызывающем потоке. */
    public static void sort(List<Entity> list, Vec3 radar) {
        if (!ENABLED.on() || list.size() < 64) {
            list.sort(Comparator.comparingDouble(e -> e.distanceToSqr(radar)));
            return;
        }
        // The copy is needed because list is cleared below and then refilled from it by index. For
        // example, 70 entities make batches of 32, 32 and 6.
        List<Entity> src = List.copyOf(list);
        List<Batch> batches = new ArrayList<>();
        for (int pos = 0; pos < src.size(); pos += 32) {
            List<Sample> chunk = new ArrayList<>();
            for (int i = pos; i < Math.min(pos + 32, src.size()); i++) {
                Entity e = src.get(i);
                chunk.add(new Sample(i, e.getX(), e.getY(), e.getZ()));
            }
            batches.add(new Batch(List.copyOf(chunk), radar.x, radar.y, radar.z));
        }
        List<List<Rank>> ranked = TnScheduler.map(List.copyOf(batches), RadarMath::rank);
        int[] ptr = new int[ranked.size()];
        list.clear();
        // Each pass takes the smallest head across all batches under ORDER and advances that
        // batch's pointer, so ties keep their original order, just as the stable sort above does.
        // The cost grows with the number of entities times the number of batches.
        while (list.size() < src.size()) {
            int best = -1;
            Rank bestRank = null;
            for (int b = 0; b < ranked.size(); b++)
                if (ptr[b] < ranked.get(b).size()) {
                    Rank r = ranked.get(b).get(ptr[b]);
                    if (bestRank == null || ORDER.compare(r, bestRank) < 0) { bestRank = r; best = b; }
                }
            list.add(src.get(bestRank.index()));
            ptr[best]++;
        }
    }
}
