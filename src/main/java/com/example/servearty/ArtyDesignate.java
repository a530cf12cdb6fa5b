/*
 * Routes a spotter's target mark to a howitzer of the spotter's country. mark first uses hasAny to
 * check that some slot record exists. nearest then picks one record and resolves it to its ArtyBE,
 * whose markFromSpotter produces the reply text. Both walk the same three slot keys that
 * ArtyBlock.slotFor builds.
 */
package com.example.servearty;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Передача отметки цели от наблюдателя ближайшей гаубице его страны. */
public final class ArtyDesignate {

    private ArtyDesignate() {}

    /** Слотов на страну: ключ + «ключ#2» + «ключ#3». */
    private static final int MAX_SLOTS = 3;

    /** Ближайшая к точке (x, z) установка страны игрока, или null. Приоритет — то же измерение,
     *  что у игрока; возвращается только если в позиции стоит блок-сущность ArtyBE. */
    static ArtyBE nearest(ServerPlayer player, double dx, double dz) {
        ArtyData d = ArtyData.get(player.server);
        String ключ = ArtyBlock.key(player);
        String dim = player.level().dimension().location().toString();
        ArtyData.Site best = null; double bd = Double.MAX_VALUE; boolean bestSameDim = false;
        for (int i = 0; i < MAX_SLOTS; i++) {
            ArtyData.Site s = d.site(i == 0 ? ключ : ключ + "#" + (i + 1));
            if (s == null) continue;
            boolean sameDim = s.dim().equals(dim);
            // Distance is horizontal only, measured from the block centre.
            double dd = Math.hypot((s.pos().getX() + 0.5) - dx, (s.pos().getZ() + 0.5) - dz);
            // A record in the player's dimension always beats one elsewhere, and distance decides
            // only between records of equal standing. Example: slot 1 elsewhere at 10 blocks, then
            // slot 2 here at 500 replaces it, then slot 3 here at 100 replaces that.
            if (best == null || sameDim && !bestSameDim || sameDim == bestSameDim && dd < bd) { best = s; bd = dd; bestSameDim = sameDim; }
        }
        if (best == null) return null;
        ServerLevel to = player.server.getLevel(
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(best.dim())));
        return to != null && to.getBlockEntity(best.pos()) instanceof ArtyBE be ? be : null;
    }

    /** Есть ли у страны хоть одна записанная установка (любой слот). */
    static boolean hasAny(ServerPlayer player) {
        ArtyData d = ArtyData.get(player.server);
        String ключ = ArtyBlock.key(player);
        for (int i = 0; i < MAX_SLOTS; i++) if (d.site(i == 0 ? ключ : ключ + "#" + (i + 1)) != null) return true;
        return false;
    }

    /** Отметка цели наблюдателем; возвращает сообщение для игрока. */
    public static String mark(ServerPlayer player, double x, double y, double z) {
        try {
        if (!hasAny(player)) return "У вашей страны нет гаубицы.";
        ArtyBE be = nearest(player, x, z);
        return be != null ? be.markFromSpotter(x, y, z) : "Гаубица недоступна.";
        } catch (RuntimeException ignored) {
            return "Артиллерия недоступна.";
        }
    }

}
