/*
 * Plays client-side flight sounds for missiles, physics projectiles, bombs and ballistic missiles.
 * Each entity that joins and is recognised by kindOf gets a Track stored in TRACKS under its id.
 * Every client tick each track recomputes speed, camera distance and a smoothed Doppler factor,
 * starts or drops its single looping Loop by distance with hysteresis, and may fire a one-shot
 * FlybyShot. Both sound classes read their Track on each sound tick to follow the entity and
 * adjust volume and pitch. A track is dropped when its entity is removed, leaves the client level,
 * or finishes as a projectile, and all tracks are cleared on unload or when no level exists.
 */
package com.example.servearms;

import com.example.servearms.ballistic.BallisticMissileEntity;
import com.example.servearms.proj.PhysProjectile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Звук полёта ракет, бомб и баллистики — клиентская сторона.
 *
 *  На каждую сущность — трек с одним зацикленным слоем, который включается ближе
 *  заданной дальности, и разовый звук пролёта мимо слушателя.
 *
 *  Доплер — f' = f · c_s/(c_s − v_r), v_r — радиальная скорость к слушателю в м/с. */
@EventBusSubscriber(modid = "servearms", value = Dist.CLIENT,
        bus = EventBusSubscriber.Bus.GAME)
public final class MslSounds {

    // Дальность включения петли слоя, блоки; множится на ArmsClientConfig.loopRange().
    static final double START_MOTOR    = 80.0;
    /**
     * START_COAST applies to LAYER_COAST.
     */
    static final double START_COAST    = 50.0;
    static final double START_BOMB     = 80.0;
    static final double START_BALLISTIC = 240.0;
    /**
     * The layer number of the ballistic loop. startOf maps it to START_BALLISTIC, and Loop maps it
     * to the ballistic_flight sound.
     */
    static final int LAYER_BALLISTIC = 4;
    // Скорость звука для доплера, м/с.
    static final double C_SOUND = 255.0;

    private MslSounds() {}

    /**
     * Keyed by entity id, so a different entity that shows up with the same id replaces the old
     * track in join.
     */
    private static final Map<Integer, Track> TRACKS = new HashMap<>();

    /**
     * The kind codes returned by kindOf; -1 means the entity is not tracked.
     */
    private static final int K_SAM = 0, K_PHYS = 1, K_BOMB = 2, K_BAL = 3;

    // ================= Сущности =================

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent e) {
        if (!e.getLevel().isClientSide()) return;
        Entity ent = e.getEntity();
        int kind = kindOf(ent);
        if (kind < 0) return;
        Track old = TRACKS.get(ent.getId());
        // The same entity joining again keeps its existing track. A different entity under that id
        // first has the old loop stopped.
        if (old != null && old.entity == ent) return;          // уже отслеживается
        if (old != null) old.stopAll();
        TRACKS.put(ent.getId(), new Track(ent, kind));
    }

    // Выгрузка мира — остановить все петли и очистить треки.
    @SubscribeEvent
    public static void unload(LevelEvent.Unload e) {
        if (!e.getLevel().isClientSide()) return;
        stopEverything();
    }

    private static void stopEverything() {
        for (Track t : TRACKS.values()) t.stopAll();
        TRACKS.clear();
    }

    // ================= Тик =================

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // With no level loaded, every loop is stopped and the map is emptied.
            if (!TRACKS.isEmpty()) stopEverything();    // мира нет — всё остановить
            return;
        }
        // No track updates run while paused.
        if (mc.isPaused() || TRACKS.isEmpty()) return;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        boolean loops = ArmsClientConfig.projectileLoops();
        boolean flyby = ArmsClientConfig.flyby();
        Iterator<Track> it = TRACKS.values().iterator();
        while (it.hasNext()) {
            Track t = it.next();
            // The level check drops entities left over from a previous client level. Removal goes
            // through the iterator so the map can change during the loop.
            if (t.entity.isRemoved() || t.entity.level() != mc.level || t.finished()) {
                t.stopAll();
                it.remove();
                continue;
            }
            t.update(mc, cam, loops, flyby);
        }
    }

    // ================= Вид сущности =================

    private static int kindOf(Entity e) {
        if (e instanceof MissileEntity) return K_SAM;
        if (e instanceof BallisticMissileEntity) return K_BAL;
        // A physics projectile counts as a bomb when its registry path contains "bomb"; every
        // other one is K_PHYS.
        if (e instanceof PhysProjectile) {
            ResourceLocation k = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
            return k != null && k.getPath().contains("bomb") ? K_BOMB : K_PHYS;
        }
        return -1;
    }

    // ================= Трек =================

    private static final class Track {
        final Entity entity;
        final int kind;
        Loop loop;
        /**
         * The number of ticks before another loop may start. Each start sets it to 20, so a loop
         * that dies at once is retried at most once a second.
         */
        int retry;
        final SndPolicy.Flyby flyby = new SndPolicy.Flyby();
        /**
         * dist is measured in blocks from the camera. speedMs is the per-tick displacement times
         * 20 ticks per second.
         */
        double dist, speedMs;
        float doppler = 1f;
        Vec3 vel = Vec3.ZERO;

        Track(Entity entity, int kind) { this.entity = entity; this.kind = kind; }

        boolean finished() {
            // Only physics projectiles can finish early. The others end only when removed or when
            // they leave the level.
            return entity instanceof PhysProjectile p && p.resolved();
        }

        void stopAll() {
            if (loop != null) { loop.kill(); loop = null; }
        }

        /** Нужный слой петли; для снарядов — по фазе полёта. */
        int desiredLayer() {
            switch (kind) {
                case K_SAM:  return SndPolicy.LAYER_MOTOR;
                case K_BOMB: return SndPolicy.LAYER_BOMB;
                case K_BAL:  return LAYER_BALLISTIC;
                default: break;
            }
            // For K_PHYS the layer follows the projectile's phase code through
            // SndPolicy.loopLayer.
            int ph = entity instanceof PhysProjectile p ? p.phase().code : 0;
            return SndPolicy.loopLayer(ph, false);
        }

        /**
         * LAYER_NONE and unknown layers give 0, and since dist < 0 never holds, no loop starts for
         * them.
         */
        static double startOf(int layer) {
            return switch (layer) {
                case SndPolicy.LAYER_MOTOR -> START_MOTOR;
                case SndPolicy.LAYER_COAST -> START_COAST;
                case SndPolicy.LAYER_BOMB -> START_BOMB;
                case LAYER_BALLISTIC -> START_BALLISTIC;
                default -> 0.0D;
            };
        }

        void update(Minecraft mc, Vec3 cam, boolean loops, boolean flybyOn) {
            Vec3 p = entity.position();
            // Velocity is taken from the position minus the previous-tick position, not from the
            // entity's delta movement.
            vel = new Vec3(p.x - entity.xo, p.y - entity.yo, p.z - entity.zo);
            speedMs = vel.length() * 20.0;
            dist = cam.distanceTo(p);

            // Доплер — c_s/(c_s − v_r), клэмп [0,8; 1,3], со сглаживанием.
            float dop = 1.0f;
            // Within 1 block the Doppler target stays at 1, because the direction to the camera
            // would be unstable.
            if (dist > 1.0) {
                Vec3 toCam = cam.subtract(p).normalize();
                double vr = vel.scale(20.0).dot(toCam);
                // vr is positive when the entity moves toward the camera. For example, 51 m/s
                // toward gives 255/204 = 1.25, and 51 m/s away gives 255/306 ≈ 0.83. The factor
                // reaches the 1.3 clamp at about 58.8 m/s toward and the 0.8 clamp at 63.75 m/s
                // away.
                dop = (float) Mth.clamp(C_SOUND / (C_SOUND - vr), 0.8, 1.3);
            }
            // Each tick closes 35% of the gap, so 1.0 aiming at 1.25 becomes 1.0875.
            doppler += (dop - doppler) * 0.35f;

            if (retry > 0) retry--;

            // Гейт по дистанции с гистерезисом: включение ближе start, выключение дальше start·1,2.
            int want = loops ? desiredLayer() : SndPolicy.LAYER_NONE;
            double start = startOf(want) * ArmsClientConfig.loopRange();
            if (loop != null) {
                // A loop that has stopped, or that the sound manager no longer plays, is treated
                // as dead and released.
                boolean dead = loop.isStopped() || !mc.getSoundManager().isActive(loop);
                // Hysteresis: with start 80, a loop starts below 80 blocks and is kept until it
                // passes 96.
                if (dead || loop.layer != want || dist > start * 1.2) {
                    loop.kill(); loop = null;
                }
            }
            if (loop == null && want != SndPolicy.LAYER_NONE && dist < start && retry == 0) {
                loop = new Loop(this, want);
                mc.getSoundManager().play(loop);
                retry = 20;
            }

            // Пролёт мимо слушателя; у баллистики звука пролёта нет.
            if (flybyOn && kind != K_BAL && entity.tickCount > 5) {
                // Flyby checks begin only after the entity's fifth tick. rel is the camera
                // position relative to the entity.
                Vec3 rel = cam.subtract(p);
                if (flyby.update(rel.x, rel.y, rel.z, vel.x, vel.y, vel.z,
                        40.0, 3.0, 10)) {
                    // The flyby volume is 0.9 times the configured volume, clamped to [0,1]. At
                    // 0.01 or below the flyby is skipped.
                    float fv = Mth.clamp(0.9f * ArmsClientConfig.soundVolume(), 0f, 1f);
                    if (fv > 0.01f) {
                        mc.getSoundManager().play(new FlybyShot(this, fv));
                    }
                }
            }
        }

        float layerVolume() {
            switch (kind) {
                // Variant 1 missiles play at full volume; all others play at 0.85.
                case K_SAM:  return ((MissileEntity) entity).variant() == 1
                        ? 1.0f : 0.85f;
                // Bomb volume rises with speed. For example, 20 m/s gives 0.25 + 0.333 = 0.583,
                // and the 0.8 cap is reached at 33 m/s.
                case K_BOMB: return (float) Mth.clamp(
                        0.25 + speedMs / 60.0, 0.25, 0.8);
                case K_BAL: {
                    BallisticMissileEntity b = (BallisticMissileEntity) entity;
                    // A ballistic missile that is not ready plays at 0.5. Once ready, tau below
                    // 0.25 gives 1, tau above 0.85 gives 0.8, and anything between gives 0.5.
                    if (!b.ready()) return 0.5f;
                    double tau = b.tau(b.clientElapsed(0f));
                    return tau < 0.25 ? 1f : (tau > 0.85 ? 0.8f : 0.5f);
                }
                default: {
                    int ph = entity instanceof PhysProjectile pp ? pp.phase().code : 0;
                    // Phase code 0 gives 1, code 2 gives 0.9, code 1 gives 0.75, and any other
                    // code gives 0.6.
                    return ph == 0 ? 1f : (ph == 2 ? 0.9f : (ph == 1 ? 0.75f : 0.6f));
                }
            }
        }

        float layerPitch() {
            if (kind == K_SAM) {
                return ((MissileEntity) entity).variant() == 1 ? 0.85f : 1f;
            }
            if (kind == K_BAL) return 1f;
            // Bomb pitch rises from 0.8 with speed and is capped at 1.3 from 75 m/s. For example,
            // 45 m/s gives 1.1.
            if (kind == K_BOMB) return 0.8f + (float) Mth.clamp(speedMs / 150.0, 0.0, 0.5);
            return 1f;
        }
    }

    /** Зацикленный слой полёта; громкость и высота плавно подстраиваются каждый тик. */
    private static final class Loop extends AbstractTickableSoundInstance {
        final Track track;
        final int layer;
        private float fade = 1f;

        Loop(Track track, int layer) {
            // Motor, coast and bomb layers pick their own loop sound; any other layer, which means
            // LAYER_BALLISTIC, uses ballistic_flight.
            super(Reg.snd(switch (layer) {
                        case SndPolicy.LAYER_MOTOR -> "msl_loop_motor";
                        case SndPolicy.LAYER_COAST -> "msl_loop_coast";
                        case SndPolicy.LAYER_BOMB -> "msl_loop_bomb";
                        default -> "ballistic_flight";
                    }),
                    SoundSource.NEUTRAL, RandomSource.create());
            this.track = track;
            this.layer = layer;
            this.looping = true;
            this.delay = 0;
            // The loop starts almost silent and fades in through tick. canStartSilent lets the
            // sound manager accept a sound at this volume.
            this.volume = 0.0001f;
            this.pitch = Mth.clamp(track.layerPitch() * track.doppler, 0.5f, 2f);
            place();
        }

        private void place() {
            Vec3 p = track.entity.position();
            this.x = p.x; this.y = p.y; this.z = p.z;
        }

        void kill() { this.stop(); }

        @Override public boolean canStartSilent() { return true; }

        @Override
        public void tick() {
            // When the loop stops itself, the owning Track sees it as dead on its next update and
            // drops it.
            if (track.entity.isRemoved() || track.finished()) { this.stop(); return; }
            place();
            double start = Track.startOf(layer) * ArmsClientConfig.loopRange();
            // Плавное затухание у границы дальности.
            float tv = track.layerVolume() * ArmsClientConfig.soundVolume()
                    * SndPolicy.distanceFade(track.dist, start * 0.8, start * 1.2) * fade;
            // Volume moves 35% of the way to its target each tick. The target is layer volume
            // times configured volume times SndPolicy.distanceFade between 0.8 and 1.2 of start.
            // The floor of 0.0001 keeps the volume from reaching zero.
            volume += (Mth.clamp(tv, 0f, 1f) - volume) * 0.35f;
            if (volume < 0.0001f) volume = 0.0001f;
            float tp = Mth.clamp(track.layerPitch() * track.doppler, 0.5f, 2f);
            // Pitch follows layer pitch times Doppler, kept in [0.5, 2] and moved 30% of the way
            // each tick.
            pitch += (tp - pitch) * 0.3f;
        }
    }

    /** Разовый звук пролёта, следует за сущностью. */
    private static final class FlybyShot extends AbstractTickableSoundInstance {
        private final Track track;
        FlybyShot(Track track, float vol) {
            super(Reg.snd("flyby"), SoundSource.NEUTRAL, RandomSource.create());
            this.track = track;
            this.looping = false;
            this.delay = 0;
            this.volume = vol;
            // The pitch is picked at random between 0.95 and 1.05.
            this.pitch = Mth.clamp(
                    0.95f + 0.1f * (float) Math.random(), 0.5f, 2f);
            Vec3 p = track.entity.position();
            this.x = p.x; this.y = p.y; this.z = p.z;
        }
        @Override
        public void tick() {
            // The shot follows the entity until the entity is removed or finishes. After that,
            // only a stop ends it early.
            if (track.entity.isRemoved() || track.finished()) { this.stop(); return; }
            Vec3 p = track.entity.position();
            this.x = p.x; this.y = p.y; this.z = p.z;
        }
    }
}
