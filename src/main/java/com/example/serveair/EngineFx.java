/*
 * Drives client-side aircraft audio and particles from one Track per aircraft entity, created when
 * the entity joins a client level and kept in a map keyed by entity id. Each client tick, unless
 * paused, every track runs in a fixed order: update() derives motion, listener distance, g-force,
 * rotor load and Doppler, then sounds() starts or drops looping layers, then particles() spends a
 * small per-tick particle budget. Loop and Shot sound instances read the same Track on their own
 * ticks, so their volume, pitch and position follow the values update() last computed. Exhaust,
 * wingtip and rotor geometry is built once per craft id in model pixels and turned into world
 * positions by Track.world().
 */
package com.example.serveair;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Engine + wind effects and aircraft wear particles.
 *
 * <p>Derives every engine tone from the aircraft's live spool/throttle, applies
 * Doppler pitch shift, and plays positional engine/wind loops to listeners
 * out to 175 blocks. Wear particles (smoke, fire, sparks), exhaust, rotor
 * downwash and wingtip vapour are emitted per aircraft state. Client-only.
 */
@EventBusSubscriber(modid = "serveair", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class EngineFx {
    /**
     * Particles are skipped entirely when the camera is farther than this from the aircraft
     * centre; beyond half of it the budget is halved.
     */
    static final double FX_DIST = 96.0;
    /**
     * Engine loops and start/stop cues start only within this distance of the sound source, and
     * loops are dropped only past SND_DROP, so a listener near the edge doesn't restart a loop
     * every tick.
     */
    static final double SND_START = 150.0;
    static final double SND_DROP = 175.0;
    /**
     * Same start/drop pair for the wind layer, measured against the same source distance.
     */
    static final double WIND_START = 40.0;
    static final double WIND_DROP = 56.0;
    /**
     * Per-aircraft particle budget per tick at the ALL setting; integer division gives 4 for
     * DECREASED and 2 for MINIMAL.
     */
    static final int CAP = 6;
    /**
     * Speed of sound in blocks per second for the Doppler ratio; velocities are converted from
     * blocks per tick by multiplying by 20 before they are compared with it.
     */
    static final double C_SOUND = 255.0;
    /**
     * Volume multipliers applied in mix() when the local player rides this aircraft in first
     * person.
     */
    static final float COCKPIT_ENGINE = 0.38F;
    static final float COCKPIT_WIND = 0.7F;

    private EngineFx() {
    }

    // ===== Geometry: real exhaust origins / rotor center from the model =====

    record Geo(float[][] nozzles, float[][] tips, float[] rotor, float rotorR) {
    }

    /**
     * Geometry cache keyed by craft id, filled lazily and never evicted, so each craft's geometry
     * is computed once.
     */
    private static final Map<String, Geo> GEO = new HashMap<>();

    private static Geo geo(Spec.Craft c) {
        return GEO.computeIfAbsent(c.id(), k -> build(c));
    }

    /**
     * Named meshes get hand-placed points; anything else falls back to a rotor-derived pair for
     * helicopters or the mirrored flare point for jets. A null mesh is treated as an empty name
     * and so takes the default branches.
     */
    private static Geo build(Spec.Craft c) {
        String m = c.mesh() == null ? "" : c.mesh();
        float[] rotor = rotorCenter(c);
        // Rotor radius in model px per mesh; unknown meshes use 20.
        float rotorR = switch (m) {
            case "ah64" -> 21.9f;
            case "mi26" -> 27.2f;
            case "ka52" -> 20.0f;
            case "ch47" -> 23.2f;
            case "tiger" -> 19.1f;
            case "nh90" -> 25.6f;
            default -> 20f;
        };
        float[][] nozzles;
        float[][] tips;
        switch (m) {
            case "f22" -> {
                // Two bells: (x=-18.2, y=1.0, z=±2.8) px.
                nozzles = pair(-18.2f, 1.0f, 2.8f);
                tips = pair(-7.5f, 0.5f, 24.7f); // wingtips
            }
            case "su35" -> {
                // Two bells: (x=-20.5, y=0.3, z=±3.8) px.
                nozzles = pair(-20.5f, 0.3f, 3.8f);
                tips = pair(-11.1f, 1.8f, 23.4f);
            }
            case "rafale" -> {
                // Two bells: (x=-19.8, y=4.2, z=±2.4) px.
                nozzles = pair(-19.8f, 4.2f, 2.4f);
                tips = pair(-8.2f, 2.5f, 21.5f);
            }
            case "ch47" -> {
                // Twin turboshaft exhausts; no wingtips.
                nozzles = pair(-38f, 10.0f, 6.0f);
                // An empty tips array makes the wingtip vapour check (tips().length > 0) skip this
                // craft.
                tips = new float[0][];
            }
            default -> {
                if (c.kind().heli()) {
                    // Exhausts sit 6 px behind and 2.5 px below the rotor hub; for example, a hub
                    // at (10, 40, 0) gives (4, 37.5, ±3.5). Without any vertical rotor group they
                    // are placed from the flare point instead.
                    nozzles = rotor != null ? pair(rotor[0] - 6f, rotor[1] - 2.5f, 3.5f)
                            : pair(c.flare()[0] * 0.3f, c.flare()[1], 3.5f);
                    tips = new float[0][];
                } else {
                    // The generic jet flare sits at one bell on the centreline;
                    // mirror it onto both engines about the model X axis.
                    float[] f = c.flare();
                    nozzles = pair(f[0] - 1.0f, f[1], 2.5f);
                    // Kind width is in blocks; multiplying by 16 and dividing by scale undoes
                    // world()'s px-to-block factor, and the result is halved. Example: width 12 at
                    // scale 16 gives 6 px, raised to the 8 px floor.
                    float halfSpan = c.kind().width * 16f / c.scale() * 0.5f;
                    tips = pair(f[0] * 0.5f, f[1], Math.max(halfSpan, 8f));
                }
            }
        }
        return new Geo(nozzles, tips, rotor, rotorR);
    }

    /** Two points at ±z about the model X axis, in model px. */
    private static float[][] pair(float x, float y, float mz) {
        // Index 0 is the -z side and index 1 the +z side; update() averages the two to get a
        // centreline point.
        return new float[][]{{x, y, -mz}, {x, y, mz}};
    }

    /** Mean pivot of every vertical rotor group — the lift rotor. */
    private static float[] rotorCenter(Spec.Craft c) {
        // Averages the pivots of groups whose name starts with "rotor" and that turn about "y". It
        // returns null when none match, and callers then fall back to the entity centre or the
        // flare point.
        float sx = 0f, sy = 0f, sz = 0f;
        int n = 0;
        for (Map.Entry<String, Spec.Group> g : c.groups().entrySet()) {
            if (g.getKey().startsWith("rotor") && "y".equals(g.getValue().axis())) {
                float[] p = g.getValue().pivot();
                sx += p[0];
                sy += p[1];
                sz += p[2];
                n++;
            }
        }
        return n == 0 ? null : new float[]{sx / n, sy / n, sz / n};
    }

    // ===== Client driver =====

    enum Layer {JET_IDLE, JET_FULL, ROTOR, TURBINE, WIND}

    /**
     * join() replaces an entry when the id now belongs to a different entity object.
     */
    private static final Map<Integer, Track> TRACKS = new HashMap<>();

    /** Per-aircraft audio + particle state. */
    static final class Track {
        final AircraftEntity e;
        /**
         * At most one live loop per layer; an entry is removed once its loop is stopped or out of
         * range.
         */
        final EnumMap<Layer, Loop> loops = new EnumMap<>(Layer.class);
        /**
         * Current start/stop cue; playShot() kills the previous one, so cues never overlap.
         */
        Shot shot;
        int age;
        /**
         * Last spool direction seen (1 rising, -1 falling, 0 none yet); a cue plays only when the
         * direction changes, not on every tick the spool moves.
         */
        int spoolDir;
        /**
         * Blocks the start cue for the first 20 ticks, so an aircraft that appears already running
         * doesn't play one.
         */
        boolean suppressStart = true;

        // Per-tick derived state (recomputed in update()).
        Vec3 vel = Vec3.ZERO, src = Vec3.ZERO, center = Vec3.ZERO;
        double speedMs, dist;
        float gForce = 1f;
        /**
         * Smoothed values carried across ticks: load starts mid-range, while doppler and gForce
         * start neutral.
         */
        float load = 0.5f, doppler = 1f, prevYaw, prevPitch;
        /**
         * rotInit marks that prevYaw and prevPitch hold a real earlier sample, so no turn rate is
         * computed on the first tick.
         */
        boolean inside, rotInit;
        Quaternionf rot = new Quaternionf();
        float scale;

        Track(AircraftEntity e) {
            this.e = e;
        }

        /**
         * Kills every loop and the pending cue; called whenever a track is dropped or replaced.
         */
        void stopAll() {
            for (Loop l : loops.values()) {
                l.kill();
            }
            loops.clear();
            if (shot != null) {
                shot.kill();
                shot = null;
            }
        }

        /** Model-px → world-meters for a point in the entity's local frame. */
        Vec3 world(float[] local) {
            // Scales px to blocks by scale (c.scale()/16), rotates by the cabin rotation, then
            // raises the point by -ymin*scale so the model's lowest point sits at the entity's Y.
            // It is valid only after update() has set scale and rot this tick.
            Vector3f v = new Vector3f(local[0] * scale, local[1] * scale, local[2] * scale);
            rot.transform(v);
            float bot = e.craft().ymin() * scale;
            return new Vec3(e.getX() + v.x, e.getY() - bot + v.y, e.getZ() + v.z);
        }

        /**
         * Must run before sounds() and particles() each tick, since both read the distance, speed,
         * source and flags it sets.
         */
        void update(Minecraft mc, Vec3 camPos, Vec3 camVel) {
            age++;
            Spec.Craft c = e.craft();
            Spec.Kind k = c.kind();
            scale = c.scale() / 16f;
            rot = e.cabinRot(1f);
            // Displacement over the last tick in blocks; multiplied by 20 below to give blocks per
            // second.
            vel = new Vec3(e.getX() - e.xo, e.getY() - e.yo, e.getZ() - e.zo);
            // A jump of more than 4 blocks in one tick is zeroed, so Doppler, g-force and particle
            // trails don't spike.
            if (vel.lengthSqr() > 4.0 * 4.0) {
                vel = Vec3.ZERO; // teleport/respawn jump, not real motion
            }
            speedMs = vel.length() * 20.0;
            Geo g = geo(c);
            center = new Vec3(e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ());
            // Sound source is the rotor hub for helicopters, or the entity centre when there is no
            // rotor; for jets it is the midpoint of the two nozzles on the centreline.
            src = k.heli()
                    ? (g.rotor() != null ? world(g.rotor()) : center)
                    : world(new float[]{(g.nozzles()[0][0] + g.nozzles()[1][0]) / 2f,
                    (g.nozzles()[0][1] + g.nozzles()[1][1]) / 2f, 0f});
            dist = camPos.distanceTo(src);
            // Selects the cockpit volumes in mix() and Shot.
            inside = mc.player != null && mc.player.getVehicle() == e && mc.options.getCameraType().isFirstPerson();

            // During the first second, a crewed aircraft with its engine on
            // starts at full spool instead of cranking up.
            if (age <= 20 && e.engine() && e.getFirstPassenger() instanceof Player && !e.crashing() && e.hp() > 0) {
                // Setting spool and spoolO equal means grew and shrank below see no change, so
                // this forced spool-up plays no start cue.
                e.spool = e.spoolO = 1f;
                spoolDir = 1;
            }
            if (age > 20) {
                suppressStart = false;
            }

            // G-force from the turn rate, at the aircraft's own speed.
            float yaw = e.getYRot(), pitch = e.getXRot();
            if (rotInit) {
                // Angular rate in rad/s: the yaw change is scaled by cos(pitch) so yaw counts less
                // near vertical, combined with the pitch change, and multiplied by 20 ticks per
                // second.
                double rate = Math.hypot(Math.toRadians(Mth.wrapDegrees(yaw - prevYaw)) * Math.cos(Math.toRadians(pitch)),
                        Math.toRadians(pitch - prevPitch)) * 20.0;
                // Centripetal load g = 1 + v·ω/9.81. Example: at 50 m/s with 2° of level yaw per
                // tick, ω≈0.70 rad/s and g≈4.6; the value is capped at 12 and eased 30% per tick.
                float gNow = (float) (1 + speedMs * rate / 9.81);
                gForce += (Math.min(gNow, 12f) - gForce) * 0.3f;
            }
            prevYaw = yaw;
            prevPitch = pitch;
            rotInit = true;

            // Rotor load, normalized by the type's climb rate and top speed.
            if (k.heli()) {
                double cl = Math.max(0.05, k.climb);
                double vx = Math.max(0.2, k.vmax);
                double horiz = Math.hypot(vel.x, vel.z);
                // Hover baseline is 0.5, raised by climb and forward speed and lowered by descent.
                // Example: vel.y equal to k.climb with no horizontal motion gives 0.95. The clamp
                // floors the value at 0.15, and on the ground it is pinned to 0.25.
                float target = (float) Mth.clamp(0.5 + 0.45 * (vel.y / cl) + 0.3 * (horiz / vx), 0.15, 1.0);
                if (e.onGround()) {
                    target = 0.25f;
                }
                // Eased 8% per tick toward the target, so the rotor tone changes slowly.
                load += (target - load) * 0.08f;
            }

            // Doppler from the radial speeds of aircraft and listener; off for
            // the aircraft's own riders.
            float d = 1f;
            // Riders get no Doppler; dist > 1 also avoids normalizing a near-zero vector.
            if ((mc.player == null || mc.player.getVehicle() != e) && dist > 1) {
                Vec3 dir = camPos.subtract(src).normalize();
                double aircraftTowards = vel.scale(20.0).dot(dir);
                double listenerTowards = camVel.scale(20.0).dot(dir);
                // Ratio (c - listener radial speed) / (c - source radial speed), with dir pointing
                // from source to camera. Example: an aircraft closing at 50 blocks/s on a still
                // listener gives 255/205 ≈ 1.24. The result is clamped to 0.75–1.35 and eased 35%
                // per tick.
                d = (float) Mth.clamp((C_SOUND - listenerTowards) / (C_SOUND - aircraftTowards), 0.75, 1.35);
            }
            doppler += (d - doppler) * 0.35f;

            // Start / spin-down cues when the listener is within range.
            boolean grew = e.spool > e.spoolO + 1e-4f;
            boolean shrank = e.spool < e.spoolO - 1e-4f;
            if (grew && spoolDir != 1) {
                spoolDir = 1;
                // The start cue needs spin-up to begin below 0.3 spool, the engine on, the first
                // second over, and the listener within SND_START.
                if (!suppressStart && e.spoolO < 0.3f && e.engine() && dist < SND_START) {
                    playShot(mc, "engine_start");
                }
            } else if (shrank && spoolDir != -1) {
                spoolDir = -1;
                // The stop cue needs spin-down to begin above 0.35 spool and is skipped while
                // crashing.
                if (e.spoolO > 0.35f && !e.crashing() && dist < SND_START) {
                    playShot(mc, "engine_stop");
                }
            }
        }

        private void playShot(Minecraft mc, String id) {
            if (shot != null) {
                shot.kill();
            }
            shot = new Shot(this, id);
            mc.getSoundManager().play(shot);
        }

        // ===== Loop management =====

        void sounds(Minecraft mc) {
            // A loop counts as active while the sound manager reports it playing, or for 20 ticks
            // after it was started. Without that grace, a loop not yet reported active would be
            // killed and restarted on every tick.
            SoundManager sm = mc.getSoundManager();
            boolean heli = e.craft().kind().heli();
            boolean alive = !e.crashing() && e.hp() > 0;
            for (Layer l : Layer.values()) {
                // Rotor and turbine layers on helicopters, jet layers on jets; wind always.
                if (l != Layer.WIND && heli != (l == Layer.ROTOR || l == Layer.TURBINE)) {
                    continue;
                }
                if (retry[l.ordinal()] > 0) {
                    retry[l.ordinal()]--;
                }
                Loop lp = loops.get(l);
                boolean active = lp != null && !lp.isStopped() && (sm.isActive(lp) || retry[l.ordinal()] > 0);
                if (!active && lp != null) {
                    lp.kill();
                    loops.remove(l);
                    lp = null;
                }
                double range = l == Layer.WIND ? WIND_START : SND_START;
                double dropr = l == Layer.WIND ? WIND_DROP : SND_DROP;
                boolean want = l == Layer.WIND
                        ? speedMs > 5
                        : e.engine() && e.spool > 0.01f;
                // An unwanted loop is dropped only once Loop.tick has faded it to silence, so it
                // isn't cut off abruptly; out of range it is dropped at once.
                if (active) {
                    if (dist > dropr || (!want && lp.silent())) {
                        lp.kill();
                        loops.remove(l);
                    }
                } else if (alive && want && dist < range && retry[l.ordinal()] == 0) {
                    lp = new Loop(this, l);
                    loops.put(l, lp);
                    sm.play(lp);
                    retry[l.ordinal()] = 20;
                }
            }
        }

        /**
         * Per-layer countdown in ticks, indexed by Layer ordinal.
         */
        private final int[] retry = new int[Layer.values().length];

        /** Layer gain + pitch from {spool, throttle, speed, load}. */
        float[] mix(Layer l) {
            float s = Mth.clamp(e.spool, 0f, 1f);
            float t = Mth.clamp(e.throttle(), 0f, 1f);
            float vol, pitch;
            switch (l) {
                case JET_IDLE -> {
                    vol = s * (0.55f - 0.3f * t);
                    pitch = 0.62f + 0.38f * s + 0.12f * t;
                }
                case JET_FULL -> {
                    vol = s * s * (0.1f + 0.88f * (float) Math.pow(t, 1.4));
                    vol *= (t > 0.9f) ? 1.1f : 1f;
                    pitch = 0.80f + 0.22f * t + 0.08f * s;
                }
                case ROTOR -> {
                    vol = (float) Math.pow(s, 1.5) * (0.55f + 0.45f * load);
                    pitch = 0.55f + 0.45f * s + 0.06f * load;
                }
                case TURBINE -> {
                    vol = s * 0.28f;
                    pitch = 0.80f + 0.45f * s;
                }
                default -> {
                    // Wind fades in between 6 and 44 m/s. Example: at 25 m/s, k=0.5, giving volume
                    // ≈0.28 and pitch ≈1.03.
                    float k = (float) Mth.clamp((speedMs - 6) / (44 - 6), 0, 1);
                    vol = (float) Math.pow(k, 1.3) * 0.70f;
                    pitch = 0.75f + 0.50f * (float) Mth.clamp(speedMs / 45.0, 0, 1);
                }
            }
            if (l != Layer.WIND && e.broken(AircraftEntity.D_ENGINE)) {
                // Damaged engine: the tone turns unsteady.
                pitch *= 1f + 0.035f * Mth.sin(e.tickCount * 0.9f) + 0.020f * Mth.sin(e.tickCount * 2.3f);
                vol *= 0.9f + 0.1f * Mth.sin(e.tickCount * 1.7f);
            }
            if (inside) {
                vol *= l == Layer.WIND ? COCKPIT_WIND : COCKPIT_ENGINE;   // cockpit filtering
            }
            // Only volume is clamped here; Loop clamps pitch to 0.5–2.0. Wind pitch takes no
            // Doppler.
            return new float[]{Mth.clamp(vol, 0f, 1f), pitch * (l == Layer.WIND ? 1f : doppler)};
        }

        // ===== Wear particles =====

        private int budget;

        /**
         * Spends one unit of the tick's budget per particle. Once the budget is spent, later calls
         * in the same tick do nothing and return false, so earlier emitters in particles() take
         * priority.
         */
        private boolean emit(Level lvl, ParticleOptions opt, Vec3 p, double vx, double vy, double vz) {
            if (budget <= 0) {
                return false;
            }
            budget--;
            lvl.addAlwaysVisibleParticle(opt, p.x, p.y, p.z, vx, vy, vz);
            return true;
        }

        /**
         * Emission order sets the budget priority: crash and wear effects first, then exhaust,
         * rotor downwash and wingtip vapour.
         */
        void particles(Minecraft mc, Vec3 camPos) {
            double fd = camPos.distanceTo(center);
            if (fd > FX_DIST) {
                return;
            }
            ParticleStatus st = mc.options.particles().get();
            // Example: ALL gives 6, DECREASED 4 and MINIMAL 2; beyond 48 blocks these halve to 3,
            // 2 and 1.
            int n = st == ParticleStatus.ALL ? CAP : st == ParticleStatus.DECREASED ? CAP * 2 / 3 : CAP / 3;
            if (fd > FX_DIST * 0.5) {
                n = Math.max(1, n / 2);   // LOD: farther from the camera, fewer
            }
            budget = n;
            Level lvl = e.level();
            RandomSource r = lvl.random;
            Spec.Craft c = e.craft();
            Spec.Kind k = c.kind();
            Geo g = geo(c);
            float sp = e.spool;
            float t = e.throttle();
            // Unit vector opposite the look direction, used to push exhaust rearward.
            Vec3 back = Vec3.directionFromRotation(e.getXRot(), e.getYRot()).scale(-1.0);
            double maxHp = Math.max(1, k.hp * AirConfig.hp());
            // Damage fraction, 0 at full hp and 1 at zero hp; maxHp is at least 1 to avoid
            // division by zero.
            float dmg = (float) (1.0 - e.hp() / maxHp);

            if (e.crashing()) {
                emit(lvl, ParticleTypes.LARGE_SMOKE, jitter(center, r, 0.6), 0, 0.06, 0);
                emit(lvl, ParticleTypes.FLAME, jitter(center, r, 0.6), 0, 0.02, 0);
                if (r.nextInt(3) == 0) {
                    emit(lvl, ParticleTypes.LAVA, jitter(center, r, 0.5), 0, 0, 0);
                }
            } else {
                // Smoke chance rises from 0 at half damage to 0.8 at zero hp. Example: dmg 0.8
                // gives a 0.48 chance, using large smoke because dmg exceeds 0.75.
                if (dmg > 0.5f && r.nextFloat() < (dmg - 0.5f) * 1.6f) {
                    emit(lvl, dmg > 0.75f ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE, trail(jitter(center, r, 0.8), r), vel.x * 0.3, 0.05, vel.z * 0.3);
                }
                if (dmg > 0.5f && r.nextFloat() < (dmg - 0.5f) * 0.5f) {
                    emit(lvl, r.nextBoolean() ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.LAVA, jitter(center, r, 0.9), r.nextGaussian() * 0.1, 0.05, r.nextGaussian() * 0.1);
                }
                if (e.broken(AircraftEntity.D_ENGINE) && sp > 0.05f && r.nextInt(2) == 0) {
                    Vec3 nz = trail(world(g.nozzles()[r.nextInt(g.nozzles().length)]), r);
                    emit(lvl, r.nextInt(7) == 0 ? ParticleTypes.FLAME : ParticleTypes.LARGE_SMOKE, nz, back.x * 0.05 + vel.x * 0.4, 0.03, back.z * 0.05 + vel.z * 0.4);
                }
                if (e.broken(AircraftEntity.D_AVIONICS) && r.nextInt(8) == 0) {
                    emit(lvl, ParticleTypes.ELECTRIC_SPARK, jitter(center, r, 0.6), 0, 0.02, 0);
                }
                if (e.broken(AircraftEntity.D_CONTROL) && r.nextInt(6) == 0) {
                    emit(lvl, ParticleTypes.SMOKE, jitter(center.add(0, e.getBbHeight() * 0.4, 0), r, 0.4), 0, 0.05, 0);
                }
            }
            // Exhaust, downwash and vapour need a spooled engine and no crash in progress.
            if (e.crashing() || sp < 0.05f) {
                return;
            }

            // Exhaust from up to three bells; jets use the model's real
            // nozzle origins, helicopters their rotor/engine pair, presets the
            // flare origin mirrored onto both sides.
            int emitted = 0;
            for (float[] nzz : g.nozzles()) {
                if (emitted >= 3) {
                    break;
                }
                Vec3 nz = trail(world(nzz), r);
                if (k.heli()) {
                    if (r.nextFloat() < 0.35f * sp) {
                        emit(lvl, ParticleTypes.SMOKE, nz, back.x * 0.06 + vel.x * 0.6, 0.02, back.z * 0.06 + vel.z * 0.6);
                        emitted++;
                    }
                } else if (speedMs < 3 && e.onGround() && r.nextInt(30) == 0) {
                    emit(lvl, ParticleTypes.CAMPFIRE_COSY_SMOKE, nz, 0, 0.01, 0);
                    emitted++;
                } else if (t > 0.9f && r.nextFloat() < 0.6f) {
                    // Flame velocity is the large-smoke velocity scaled by 1.5.
                    emit(lvl, ParticleTypes.FLAME, nz, back.x * 0.22 * 1.5 + vel.x * 0.5 * 1.5, back.y * 0.22 * 1.5 + vel.y * 0.5 * 1.5, back.z * 0.22 * 1.5 + vel.z * 0.5 * 1.5);
                    emitted++;
                } else if (t >= 0.35f && r.nextFloat() < (t - 0.3f) * 0.7f) {
                    emit(lvl, ParticleTypes.LARGE_SMOKE, nz, back.x * 0.22 + vel.x * 0.5, back.y * 0.22 + vel.y * 0.5, back.z * 0.22 + vel.z * 0.5);
                    emitted++;
                } else if (r.nextFloat() < 0.3f * sp) {
                    emit(lvl, ParticleTypes.SMOKE, nz, back.x * 0.22 * 0.6 + vel.x * 0.3, 0.01 + back.y * 0.22 * 0.6 + vel.y * 0.3, back.z * 0.22 * 0.6 + vel.z * 0.3);
                    emitted++;
                }
            }

            if (k.heli() && sp > 0.4f && g.rotor() != null) {
                Vec3 hub = world(g.rotor());
                float R = g.rotorR() * scale;
                // Scan depth in blocks, capped at 14. Example: rotorR 20 px at scale 0.25 gives
                // R=5 and depth 11.
                double depth = Math.min(14.0, R * 1.8 + 2.0);
                BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
                int bx = Mth.floor(hub.x);
                int bz = Mth.floor(hub.z);
                int by = Mth.floor(hub.y);
                double surface = Double.NaN;
                boolean fluid = false;
                BlockState ground = null;
                // Walks down from the hub block through depth+1 blocks. Air is skipped, the first
                // fluid ends the scan and sets a surface only for water, and the first block with
                // a collision shape gives the ground top.
                for (int y = by; y >= by - (int) depth - 1; y--) {
                    m.set(bx, y, bz);
                    BlockState s = lvl.getBlockState(m);
                    if (s.isAir()) {
                        continue;
                    }
                    if (!s.getFluidState().isEmpty()) {
                        if (s.getFluidState().is(FluidTags.WATER)) {
                            fluid = true;
                            surface = y + s.getFluidState().getHeight(lvl, m);
                        }
                        break;
                    }
                    if (!s.getCollisionShape(lvl, m).isEmpty()) {
                        ground = s;
                        surface = y + s.getCollisionShape(lvl, m).max(Direction.Axis.Y);
                        break;
                    }
                }
                double agl = hub.y - surface;
                // surface stays NaN when nothing was found, so this check also rejects the NaN
                // agl.
                if (!Double.isNaN(surface) && agl >= 0 && agl < depth) {
                    // Strength falls from the spool value at the surface to 0 at depth. Example:
                    // agl 5.5 with depth 11 and full spool gives near≈0.44 and 2 particles.
                    float near = (float) (sp * Math.pow(1 - agl / depth, 1.2));
                    int count = Math.min(3, Math.round(near * 3.5f + r.nextFloat() * 0.5f));
                    for (int i = 0; i < count; i++) {
                        double ang = r.nextDouble() * Math.PI * 2;
                        // Particles land on a ring from 0.5 to 1.4 rotor radii around the hub and
                        // are pushed outward.
                        double rr = R * (0.5 + r.nextDouble() * 0.9);
                        double dx = Math.cos(ang);
                        double dz = Math.sin(ang);
                        double out = (0.15 + 0.3 * r.nextDouble()) * near;
                        Vec3 p = new Vec3(hub.x + dx * rr, surface + 0.1, hub.z + dz * rr);
                        if (fluid) {
                            emit(lvl, r.nextInt(4) == 0 ? ParticleTypes.CLOUD : ParticleTypes.SPLASH, p, dx * out, r.nextInt(4) == 0 ? 0.02 : 0, dz * out);
                        } else if (ground != null) {
                            ParticleOptions dust = r.nextInt(5) == 0 ? ParticleTypes.POOF : new BlockParticleOption(ParticleTypes.BLOCK, ground);
                            emit(lvl, dust, p, dx * out, 0.03 + 0.05 * r.nextDouble(), dz * out);
                        }
                    }
                }
            }

            // Wingtip vapour at high g and speed; fixed-wing only.
            if (!k.heli() && gForce > 4.5f && speedMs > 22 && g.tips().length > 0
                    && r.nextFloat() < Math.min(0.6f, (gForce - 4.5f) / 4f)) {
                // Chance grows by 0.25 per g above 4.5, capped at 0.6; for example, 6.5 g gives
                // 0.5. When it fires, both tips emit together.
                for (float[] tip : g.tips()) {
                    emit(lvl, ParticleTypes.CLOUD, trail(world(tip), r), vel.x * 0.25, vel.y * 0.25, vel.z * 0.25);
                }
            }
        }

        private Vec3 trail(Vec3 p, RandomSource r) {
            return p.subtract(vel.scale(r.nextDouble()));   // emitted along the recent path, not only at the mesh origin
        }

        private static Vec3 jitter(Vec3 p, RandomSource r, double a) {
            // Vertical spread is 60% of the horizontal spread.
            return p.add(r.nextGaussian() * a, r.nextGaussian() * a * 0.6, r.nextGaussian() * a);
        }
    }

    /**
     * An aircraft that rejoins as the same entity keeps its old track and loops. A different
     * entity under a reused id stops the old track's sounds before being replaced.
     */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent ev) {
        if (ev.getLevel().isClientSide() && ev.getEntity() instanceof AircraftEntity a) {
            Track old = TRACKS.get(a.getId());
            if (old == null || old.e != a) {
                if (old != null) {
                    old.stopAll();
                }
                TRACKS.put(a.getId(), new Track(a));
            }
        }
    }

    /**
     * On client level unload, stops every sound and forgets all tracks.
     */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload ev) {
        if (ev.getLevel().isClientSide()) {
            for (Track t : TRACKS.values()) {
                t.stopAll();
            }
            TRACKS.clear();
        }
    }

    /**
     * With no level, leftover tracks are stopped and cleared. While paused, nothing advances, so
     * ages and smoothed values freeze.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post ev) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            if (!TRACKS.isEmpty()) {
                for (Track t : TRACKS.values()) {
                    t.stopAll();
                }
                TRACKS.clear();
            }
            return;
        }
        if (mc.isPaused()) {
            return;
        }
        // Listener position comes from the render camera; listener velocity comes from the camera
        // entity, or is zero when there is none.
        Entity cam = mc.getCameraEntity() != null ? mc.getCameraEntity() : mc.player;
        Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 camVel = cam == null ? Vec3.ZERO : new Vec3(cam.getX() - cam.xo, cam.getY() - cam.yo, cam.getZ() - cam.zo);
        Iterator<Track> it = TRACKS.values().iterator();
        while (it.hasNext()) {
            Track t = it.next();
            // Removed entities, and entities from another level, are dropped through the iterator,
            // so the map can change during the walk.
            if (t.e.isRemoved() || t.e.level() != mc.level) {
                t.stopAll();
                it.remove();
                continue;
            }
            t.update(mc, camPos, camVel);
            t.sounds(mc);
            t.particles(mc, camPos);
        }
    }

    // ===== Sound instances =====

    static final class Loop extends AbstractTickableSoundInstance {
        /**
         * Looping sound for one layer; it reads volume and pitch from its Track's mix() on every
         * sound tick.
         */
        private final Track track;
        private final Layer layer;
        /**
         * Multiplies the mix volume: it eases toward 1 while the engine runs and decays while it
         * is off.
         */
        private float fade = 1f;
        /**
         * Consecutive ticks spent off; reset when the engine is back on.
         */
        private int offTicks;

        Loop(Track t, Layer l) {
            // TURBINE reuses the jet idle sample, shaped by its own mix.
            super(Reg.snd(soundName(l)), SoundSource.NEUTRAL, SoundInstanceRandom.RANDOM);
            this.track = t;
            this.layer = l;
            // World-positioned with linear attenuation, so loudness falls with distance from the
            // point place() sets.
            this.relative = false;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            this.looping = true;
            this.delay = 0;
            // Starts near zero and rises over the following ticks; canStartSilent lets the manager
            // accept the sound at this volume.
            this.volume = 0.0001f;
            this.pitch = Mth.clamp(t.mix(l)[1], 0.5f, 2.0f);
            place();
        }

        private static String soundName(Layer l) {
            return switch (l) {
                case JET_IDLE, TURBINE -> "engine_jet_idle";
                case JET_FULL -> "engine_jet_full";
                case ROTOR -> "engine_heli_rotor";
                case WIND -> "air_wind";
            };
        }

        private void place() {
            // Wind sits at the body centre, engines at src.
            Vec3 p = layer == Layer.WIND ? track.center : track.src;
            this.x = p.x;
            this.y = p.y;
            this.z = p.z;
        }

        void kill() {
            this.stop();
            Minecraft.getInstance().getSoundManager().stop(this);
        }

        boolean silent() {
            // Threshold above the 1e-4 floor that tick() holds, so a fully faded loop reads as
            // silent.
            return volume <= 0.0005f;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            AircraftEntity a = track.e;
            if (a.isRemoved() || a.level() != Minecraft.getInstance().level) {
                this.stop();
                return;
            }
            boolean on = layer == Layer.WIND || a.engine();
            if (a.crashing() || a.hp() <= 0 || !on) {
                // After 12 off ticks at 0.75 each, fade is ≈0.03 and the loop kills itself. Coming
                // back on before then eases fade up by 35% per tick.
                fade *= 0.75f;   // fade out, then release after a short while
                if (++offTicks >= 12) {
                    kill();
                    return;
                }
            } else {
                offTicks = 0;
                fade += (1f - fade) * 0.35f;
            }
            place();
            float[] m = track.mix(layer);
            float target = m[0] * fade;
            // Volume and pitch ease 35% and 30% per tick toward their targets, so changes are
            // gradual.
            volume += (target - volume) * 0.35f;
            pitch += (Mth.clamp(m[1], 0.5f, 2.0f) - pitch) * 0.3f;
            if (volume < 1e-4f) {
                volume = 0.0001f;
            }
        }
    }

    /** One-shot start/stop cue that follows the aircraft, never looping. */
    static final class Shot extends AbstractTickableSoundInstance {
        /**
         * Follows track.src each tick. Base volume is 0.6 for helicopters and 0.85 for jets,
         * scaled by 0.53 when the listener is inside.
         */
        private final Track track;
        private final float base;

        Shot(Track t, String id) {
            super(Reg.snd(id), SoundSource.NEUTRAL, SoundInstanceRandom.RANDOM);
            this.track = t;
            boolean heli = t.e.craft().kind().heli();
            this.base = (heli ? 0.6f : 0.85f);
            this.looping = false;
            this.delay = 0;
            // Helicopters play the cue 12% higher; tick() then multiplies this by Doppler.
            this.pitch = heli ? 1.12f : 1.0f;
            this.volume = base * (t.inside ? 0.53f : 1f);
            this.x = t.src.x;
            this.y = t.src.y;
            this.z = t.src.z;
        }

        void kill() {
            this.stop();
            Minecraft.getInstance().getSoundManager().stop(this);
        }

        @Override
        public void tick() {
            // Stops early if the aircraft is removed, leaves the level or starts crashing.
            if (track.e.isRemoved() || track.e.level() != Minecraft.getInstance().level || track.e.crashing()) {
                this.stop();
                return;
            }
            this.x = track.src.x;
            this.y = track.src.y;
            this.z = track.src.z;
            this.volume = base * (track.inside ? 0.53f : 1f);
            // Doppler is applied here and clamped to the same 0.5–2.0 range as loops.
            this.pitch = Mth.clamp((track.e.craft().kind().heli() ? 1.12f : 1.0f) * track.doppler, 0.5f, 2.0f);
        }
    }

    /** Shared random source for the sound instances. */
    private static final class SoundInstanceRandom {
        /**
         * One random source shared by every Loop and Shot, passed to the sound instance base
         * constructor.
         */
        static final RandomSource RANDOM = RandomSource.create();
    }
}
