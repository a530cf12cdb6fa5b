/*
 * The single place the server plays its own sounds. Names are resolved to SoundEvents in the
 * servearms namespace and cached. Positional sounds go through a shared SndPolicy.Gate, which
 * drops duplicates in the same spot on the same tick and enforces a per-tick budget from
 * ArmsConfig; names in CRITICAL skip only the budget. Sounds for a single player skip the gate
 * entirely.
 */
package com.example.servearms;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Единая точка серверных звуков: позиционные звуки идут через SndPolicy.Gate (бюджет + дедуп),
 * критические события бюджет минуют.
 */
public final class Snd {
    private Snd() {}

    /**
     * One gate for every level; the dimension in the key keeps budgets apart.
     */
    private static final SndPolicy.Gate GATE = new SndPolicy.Gate();
    /**
     * Only resolved names are cached, so an unregistered name is looked up in the registry again
     * on every call.
     */
    private static final Map<String, SoundEvent> CACHE = new HashMap<>();
    private static final Set<String> WARNED = new HashSet<>(); // предупреждаем о каждом имени один раз

    /** Критические события — минуют бюджет. Остальное — под бюджет. */
    private static final Set<String> CRITICAL = Set.of(
        "launch_manpads", "launch_atgm", "launch_arm", "launch_nar", "bomb_release",
        "intercept", "intercept_ballistic", "explosion_small", "explosion_medium", "explosion_large",
        "explosion_ballistic", "ballistic_siren", "ballistic_launch", "ballistic_countdown",
        "ballistic_step", "ballistic_mount", "works_done", "lock_acquire", "lock_lost", "lock_warn");

    /** Звук из реестра в namespace servearms. null — имя не зарегистрировано. */
    public static SoundEvent event(String name) {
        SoundEvent e = CACHE.get(name);
        if (e != null) return e;
        e = BuiltInRegistries.SOUND_EVENT
                .getOptional(ResourceLocation.fromNamespaceAndPath("servearms", name))
                .orElse(null);
        if (e == null) {
            // The name is logged once; later misses return null without a log entry.
            if (WARNED.add(name)) ArmsMod.LOGGER.warn("[snd] звук servearms:{} не зарегистрирован — пропущен", name);
            return null;
        }
        CACHE.put(name, e);
        return e;
    }

    /** Позиционный звук с бюджетом и дедупом; громкость через SndPolicy.loud. */
    public static void at(ServerLevel sl, double x, double y, double z, String name, SoundSource src, float loud, float pitch) {
        SoundEvent ev = event(name);
        if (ev == null) return;
        // Бюджет — по звуку и измерению.
        if (!GATE.allow(name + "|" + sl.dimension().location(), x, y, z, sl.getGameTime(),
                        ArmsConfig.soundBudget(), CRITICAL.contains(name))) return;
        // loud above 1 is scaled by the configured range and clamped to [1, 64]; values up to 1
        // pass unchanged.
        sl.playSound(null, x, y, z, ev, src, SndPolicy.loud(loud, ArmsConfig.soundRange()), pitch);
    }

    /** То же; loud>1 трактуется как дальностный множитель (SndPolicy.loud). */
    public static void at(ServerLevel sl, Vec3 p, String name, SoundSource src, float loud, float pitch) {
        at(sl, p.x, p.y, p.z, name, src, loud, pitch);
    }

    /** То же в центр блока. */
    public static void at(ServerLevel sl, BlockPos p, String name, SoundSource src, float loud, float pitch) {
        // Adding 0.5 places the sound at the block's center instead of its corner.
        at(sl, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, name, src, loud, pitch);
    }

    /** Слышно одному игроку, без бюджета. */
    public static void to(ServerPlayer p, String name, SoundSource src, float vol, float pitch) {
        SoundEvent ev = event(name);
        if (ev == null || p == null) return;
        // Heard only by this player and not counted against the gate.
        p.playNotifySound(ev, src, vol, pitch);
    }

    /** Взрыв: класс по радиусу → small/medium/large, громкость по классу и лёгкий разброс pitch. */
    public static void explosion(ServerLevel sl, Vec3 at, float radius) {
        int k = SndPolicy.boomKind(radius);
        // Example: radius 6 gives kind 1, the medium sound at loud 4.5; kind 0 gives 3.0 and kind
        // 2 gives 6.0, with pitch spread over 0.95 to 1.05.
        at(sl, at, SndPolicy.boomName(k), SoundSource.BLOCKS,
           3.0f + 1.5f * k, 0.95f + sl.random.nextFloat() * 0.1f);
    }

    /** Взрыв баллистической ракеты. */
    public static void ballisticBoom(ServerLevel sl, Vec3 at) {
        at(sl, at, "explosion_ballistic", SoundSource.BLOCKS, 12.0f, 1.0f);
    }

    /** Звук перехвата; баллистический громче. */
    public static void intercept(ServerLevel sl, Vec3 at, boolean ballistic) {
        // Only the plain intercept gets a random pitch; the ballistic one is fixed at 1.0 and
        // louder.
        if (ballistic) at(sl, at, "intercept_ballistic", SoundSource.NEUTRAL, 10.0f, 1.0f);
        else           at(sl, at, "intercept",           SoundSource.NEUTRAL, 4.0f,  0.95f + sl.random.nextFloat() * 0.1f);
    }
}
