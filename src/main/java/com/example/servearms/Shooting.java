/*
 * Runs server-side gun handling for the item in a player's main hand. fire() checks a trigger
 * event against reload, draw delay, the fire-rate schedule, wear, ammo and jams, then uses one
 * round. It picks a random spread direction and launches a missile, a rocket, or a bullet with
 * muzzle effects, and sends recoil to the shooter. All per-player state sits in static UUID-keyed
 * maps shared by fire, startReload and tick; clear() drops it all, and resetState() drops part of
 * it. tick() must run once per server tick for each player, and it drives speed tracking, draw
 * delay, bipods, the seeker, night vision, burst follow-ups, movement modifiers and reload
 * progress; all times are game ticks.
 */
package com.example.servearms;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side shooting: rate of fire, spread, recoil, reloads, muzzle fx & sound.
 * Rounds are spawned by Bullets.
 */
final class Shooting {
    private Shooting() {
    }

    /** Active reload with mid-reload anim phases. */
    private static final class Reloading {
        /**
         * Hotbar index at reload start; tick cancels the reload if the selected slot changes.
         */
        final int slot;
        /**
         * Absolute game times: ammo moves into the gun once at feedAt, and the reload entry is
         * dropped at end; ReloadFsm gets both as offsets from start.
         */
        final long start, feedAt, end;
        /**
         * Compared by identity in tick, so switching to another gun item in the same slot also
         * cancels the reload.
         */
        final net.minecraft.world.item.Item gun;
        /**
         * Target round count, including the +1 chambered round on a tactical reload; the feed
         * takes at most cap minus current ammo.
         */
        final int cap;
        /**
         * Latches after the single feed, so later ticks before end never pull more ammo.
         */
        boolean fed;
        /**
         * Compared against the freshly computed phase each tick, so the phase packet is sent only
         * when it changes.
         */
        int phase; // last phase sent

        Reloading(int slot, long start, long feedAt, long end, net.minecraft.world.item.Item gun, int cap) {
            this.slot = slot;
            this.start = start;
            this.feedAt = feedAt;
            this.end = end;
            this.gun = gun;
            this.cap = cap;
        }
    }

    /**
     * Earliest game time of the next allowed shot, kept fractional so periods like 1200/700 ≈
     * 1.714 ticks build up without rounding drift.
     */
    private static final Map<UUID, Double> nextShot = new HashMap<>();
    /** Game time when aiming started. */
    private static final Map<UUID, Double> aimSince = new HashMap<>();
    /**
     * Last "slot:gunId" seen by drawCheck, or "" when no gun is held.
     */
    private static final Map<UUID, String> heldKey = new HashMap<>();
    /**
     * Game time until which firing is blocked after a gun is drawn.
     */
    private static final Map<UUID, Long> drawEnd = new HashMap<>();
    /**
     * Running shot counter used only for tracer cadence; only clear() resets it.
     */
    private static final Map<UUID, Integer> shotCount = new HashMap<>();
    /**
     * The {weight, state} modifier amounts last applied, so movement() can skip updating
     * attributes when nothing changed.
     */
    private static final Map<UUID, double[]> mvApplied = new HashMap<>();
    private static final net.minecraft.resources.ResourceLocation MV_WEIGHT =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("servearms", "gun_weight");
    private static final net.minecraft.resources.ResourceLocation MV_STATE =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("servearms", "gun_state");
    /**
     * An entry means a reload is running: fire() refuses to shoot, and burst follow-ups are
     * dropped.
     */
    private static final Map<UUID, Reloading> reloading = new HashMap<>();
    /**
     * Players in ADS; aimSince holds the matching start time.
     */
    private static final java.util.Set<UUID> aiming = new HashSet<>();
    /**
     * Previous position and the horizontal blocks-per-tick speed that tick() derives from it.
     */
    private static final Map<UUID, net.minecraft.world.phys.Vec3> lastPos = new HashMap<>();
    private static final Map<UUID, Double> speed = new HashMap<>();
    private static final Random RNG = new Random();

    /** Сошки могут поставиться, если рядом есть стена/коллизия перед игроком. */
    static boolean bipodSupport(ServerPlayer p) {
        // Pitch is forced to 0, so the probe direction is horizontal even when the player looks up
        // or down.
        net.minecraft.world.phys.Vec3 fwd = net.minecraft.world.phys.Vec3.directionFromRotation(0, p.getYRot());
        net.minecraft.world.level.Level lvl = p.level();
        // Probes four points, 0.6 and 0.9 blocks ahead at 0.35 and 0.75 above the feet; any block
        // there with a non-empty collision shape counts as support.
        for (double d : new double[]{0.6, 0.9}) for (double h : new double[]{0.35, 0.75}) {
            net.minecraft.core.BlockPos bp = net.minecraft.core.BlockPos.containing(
                    p.getX() + fwd.x * d, p.getY() + h, p.getZ() + fwd.z * d);
            net.minecraft.world.level.block.state.BlockState bs = lvl.getBlockState(bp);
            if (!bs.getCollisionShape(lvl, bp).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Keyed "uuid:gunId", so each gun type keeps its own mode per player: 0 auto, 1 burst, 2
     * single.
     */
    private static final Map<String, Integer> modes = new HashMap<>(); // pid+gun
    /**
     * Follow-up shots still owed from the current burst press.
     */
    private static final Map<UUID, Integer> burst = new HashMap<>();  // remaining
    private static final java.util.Set<UUID> bipods = new java.util.HashSet<>();

    /**
     * Auto-capable guns start in mode 0, all others in single (2).
     */
    static int defaultMode(Roster.Gun g) {
        return g.arch().auto() ? 0 : 2;
    }

    /**
     * Non-auto guns always report single, whatever is stored; a missing entry for an auto gun
     * means auto.
     */
    static int modeOf(UUID id, Roster.Gun g) {
        if (!g.arch().auto()) return 2;
        return modes.getOrDefault(id + ":" + g.id(), 0);
    }

    static void cycleMode(ServerPlayer p) {
        ItemStack st = p.getMainHandItem();
        if (!(st.getItem() instanceof GunItem gi)) return;
        if (!gi.gun.arch().auto()) {
            p.displayClientMessage(net.minecraft.network.chat.Component.literal("§7У этого оружия только одиночный огонь."), true);
            return;
        }
        // Cycles 0→1→2→0, e.g. from single (2) the next mode is (2+1)%3 = 0.
        int m = (modeOf(p.getUUID(), gi.gun) + 1) % 3;
        modes.put(p.getUUID() + ":" + gi.gun.id(), m);
        // Drops any pending follow-ups so a burst started in the old mode does not keep firing.
        burst.remove(p.getUUID());
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new Net.Anim(2, m));
        p.displayClientMessage(net.minecraft.network.chat.Component.literal("§eРежим огня: " + new String[]{"автоматический", "очередь по 3", "одиночный"}[m]), true);
        Snd.at((net.minecraft.server.level.ServerLevel) p.level(), p.getX(), p.getY(), p.getZ(), "mode_switch", net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1f);
    }

    static void setAim(ServerPlayer p, boolean on) {
        UUID id = p.getUUID();
        if (on) {
            // Set.add returns true only on the off→on transition, so repeated "on" events do not
            // restart the zoom timer.
            if (aiming.add(id)) aimSince.put(id, (double) p.level().getGameTime());
        } else {
            aiming.remove(id);
            aimSince.remove(id);
        }
    }

    /** 0 = hipfire, 1 = fully zoomed. Gradual into scope (aim_time sec). */
    private static float aimFrac(ServerPlayer p, Profile.P pr) {
        Double since = aimSince.get(p.getUUID());
        if (since == null) return 0f;
        // Linear ramp over aimTime seconds, e.g. aimTime 0.25 → 5 ticks, so 2 ticks in gives 0.4;
        // the 1-tick floor avoids dividing by zero when aimTime is 0.
        return (float) Math.min(1.0, (p.level().getGameTime() - since) / Math.max(1.0, pr.aimTime() * 20.0));
    }

    /**
     * Drops every UUID-keyed entry for the player and tells Seeker and BenchBlock to forget them;
     * per-gun entries in modes stay.
     */
    static void clear(UUID id) {
        nextShot.remove(id);
        aimSince.remove(id);
        heldKey.remove(id);
        drawEnd.remove(id);
        shotCount.remove(id);
        burst.remove(id);
        bipods.remove(id);
        nvOn.remove(id);
        reloading.remove(id);
        aiming.remove(id);
        lastPos.remove(id);
        speed.remove(id);
        Seeker.forget(id);
        BenchBlock.forget(id);
        mvApplied.remove(id);
    }

    /**
     * Entry for trigger events; cont=false marks a real trigger event, not a burst follow-up from
     * tick.
     */
    static void fire(ServerPlayer p, boolean press) {
        fire(p, press, false);
    }

    /**
     * Players whose night vision was granted by an optic, so tick removes the effect only once,
     * when that stops.
     */
    private static final Set<UUID> nvOn = new HashSet<>();

    private static void fire(ServerPlayer p, boolean press, boolean cont) {
        if (!p.isAlive() || p.isSpectator()) return;
        ItemStack st = p.getMainHandItem();
        if (!(st.getItem() instanceof GunItem gi)) return;
        Roster.Gun g = gi.gun;
        GunData d = GunItem.data(st);
        Stats.Eff e = Stats.of(g, d);
        UUID id = p.getUUID();
        Profile.P pr = Profile.of(g);

        // During a reload a fresh press only shows the current phase name; a held trigger is
        // ignored silently.
        if (reloading.containsKey(id)) {
            if (press)
                p.displayClientMessage(net.minecraft.network.chat.Component
                        .literal("§eИдёт перезарядка: " + phaseRu(reloading.get(id).phase)), true);
            return;
        }
        long now = p.level().getGameTime();
        Long de = drawEnd.get(id);
        if (de != null && now < de) return; // доставание

        int mode = modeOf(id, g);
        // Shot period in ticks is 1200/rpm, e.g. 600 rpm → 2 ticks; burst follow-ups use the
        // faster burstBpm instead.
        double period = 1200.0 / pr.rpm();
        if (cont) period = 1200.0 / pr.burstBpm();
        Double ns = nextShot.get(id);
        // The 1e-4 tolerance keeps a shot that is due exactly now from being skipped through
        // floating-point error.
        if (ns != null && now + 1e-4 < ns) return;
        // A held trigger (press false) fires only in auto; burst and single need a fresh press,
        // and follow-ups come through cont.
        if (!cont && !press && mode != 0) return; // semi/burst: press only
        // Continues from the last due time if it is less than one tick overdue, keeping fractional
        // cadence; e.g. ns 11.714 at now 12 gives next 13.43, but after a long pause the schedule
        // restarts from now.
        double base = ns == null || now - ns > 1.0 ? now : ns;
        // The slot is used before the wear, ammo and jam checks, so failed attempts like dry
        // clicks also happen at most once per period.
        nextShot.put(id, base + period);

        // Износ: сломанный ствол не стреляет.
        if (Wear.broken(g, d)) {
            if (press) p.displayClientMessage(net.minecraft.network.chat.Component
                    .literal("§cОружие изношено. Почините на оружейном верстаке."), true);
            // Stops any burst so tick does not keep retrying on a broken gun.
            burst.remove(id);
            return;
        }

        ServerLevel level = (ServerLevel) p.level();
        // ПЗРК без ракеты в стволе — перезарядка из запаса в инвентаре.
        if (d.ammo() <= 0 && g.arch().cls() == Roster.Cls.MANPADS) {
            burst.remove(id);
            // With no schedule left, the launcher can fire as soon as the reload loads a rocket.
            nextShot.remove(id);
            net.minecraft.world.item.Item rocket = Reg.ammoItem(g.arch().ammo());
            if (BenchBlock.count(p, rocket) <= 0) {
                if (press) Snd.at(level, p.getX(), p.getY(), p.getZ(), "dry_click",
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.7F, 1f);
                if (press)
                    p.displayClientMessage(net.minecraft.network.chat.Component
                            .literal("§cНет ракет для ПЗРК в инвентаре."), true);
                return;
            }
            // startReload repeats its own checks and takes ammo only at its feed time.
            startReload(p);
            return;
        }
        if (d.ammo() <= 0) {
            burst.remove(id);
            // звук и сообщение только при нажатии, не в очереди
            if (press) Snd.at(level, p.getX(), p.getY(), p.getZ(), "dry_click",
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.0f);
            if (press)
                p.displayClientMessage(net.minecraft.network.chat.Component
                        .literal("§cПусто. R — перезарядка"), true);
            return;
        }

        // Jam chance comes from the gun's wear; a jam uses no round, ends the burst and locks
        // firing for 8 ticks.
        if (RNG.nextFloat() < Wear.jam(Wear.of(g, d))) {
            burst.remove(id);
            nextShot.put(id, now + 8.0);
            Snd.at(level, p.getX(), p.getY(), p.getZ(), "dry_click",
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.7f);
            p.displayClientMessage(net.minecraft.network.chat.Component
                    .literal("§cЗаклинило! Оружие изношено."), true);
            return;
        }
        // Writes ammo−1 and shots+1 back into the stack before anything spawns. In burst, the
        // press then queues burstCount−1 follow-ups, e.g. 3 → 2 more from tick. When the last
        // follow-up runs, tick has already removed the burst entry, so a burstMin-second pause is
        // added to the schedule.
        st.set(Reg.GUN.get(), d.withAmmo(d.ammo() - 1).withShots(d.shots() + 1));
        // очередь: нажатие запускает burstCount-1 досылов
        if (mode == 1 && press && !cont) burst.put(id, pr.burstCount() - 1);
        else if (mode == 1 && cont && !burst.containsKey(id))
            nextShot.put(id, base + period + pr.burstMin() * 20.0); // пауза после последнего выстрела очереди

        // --- spread: hip profile (aim/stand/move/sneak/lie) + ADS scope ---
        boolean ads = aiming.contains(id);
        // The ADS fraction blends hip spread toward the aim cone, e.g. af 0.5, baseDeg 4, aim×ads
        // 1 → 2.5 degrees.
        float af = ads ? aimFrac(p, pr) : 0f; // 0 = бедра, 1 = прицел
        Vec3 eye = p.getEyePosition();
        // Horizontal blocks per tick measured by tick; 0 until two ticks have been seen.
        double sp = speed.getOrDefault(id, 0.0);
        // Lying is detected as the swimming pose while out of water, i.e. crawling.
        boolean lie = p.getPose() == net.minecraft.world.entity.Pose.SWIMMING && !p.isInWater();
        float baseDeg;
        if (lie) baseDeg = pr.lie();
        else if (p.isCrouching()) baseDeg = pr.sneak();
        else {
            // Speed at or above 0.2 blocks/tick counts as fully moving, e.g. 0.1 gives halfway
            // between stand and move spread.
            float mv = (float) net.minecraft.util.Mth.clamp(sp / 0.2, 0.0, 1.0);
            baseDeg = net.minecraft.util.Mth.lerp(mv, pr.stand(), pr.move());
        }
        // Sprint and airborne factors stack, so sprint-jumping multiplies the hip cone by 3.75.
        if (sp > 0.08 && p.isSprinting()) baseDeg *= 1.5f; // спринт
        if (!p.onGround() && !p.isInWater()) baseDeg *= 2.5f; // в воздухе (не в воде)
        float deg = net.minecraft.util.Mth.lerp(af, baseDeg, pr.aim() * e.ads());
        // разброс экземпляра относительно базового разброса ствола
        deg *= e.spread() / Math.max(0.0001f, g.spread());
        // Auto guns in single mode get a tighter cone.
        if (mode == 2 && g.arch().auto()) deg *= 0.85f; // одиночным из авто точнее
        boolean bip = bipods.contains(id);
        if (bip) deg *= 0.3f; // сошки = ещё сильнее кучно
        // The square root of a uniform value spreads hits evenly over a disc of radius deg,
        // instead of bunching them at the centre; r is split into pitch and yaw offsets in
        // degrees.
        double r = deg * Math.sqrt(RNG.nextDouble());
        double a = RNG.nextDouble() * Math.PI * 2;
        Vec3 dir = Vec3.directionFromRotation(
                p.getXRot() + (float) (r * Math.sin(a)),
                p.getYRot() + (float) (r * Math.cos(a)));

        if (g.arch().cls() == Roster.Cls.MANPADS) {
            // A negative id means no locked target, and the missile is launched with a null
            // target.
            int tid = Seeker.takeLocked(p);
            net.minecraft.world.entity.Entity tgt = tid < 0 ? null : level.getEntity(tid);
            MissileEntity ms = new MissileEntity(level, p, tgt, g.damage() * (float) ArmsConfig.dmg());
            // Spawns 1.2 blocks ahead and 0.2 below the eye, moving at 0.8 blocks per tick along
            // the spread direction.
            ms.setPos(eye.x + dir.x * 1.2, eye.y + dir.y * 1.2 - 0.2, eye.z + dir.z * 1.2);
            ms.setDeltaMovement(dir.scale(0.8));
            ms.setYRot(p.getYRot());
            ms.setXRot(p.getXRot());
            level.addFreshEntity(ms);
            Snd.at(level, p.getX(), p.getY(), p.getZ(), "launch_manpads", net.minecraft.sounds.SoundSource.PLAYERS, 4f, 0.97f + RNG.nextFloat() * 0.06f);
            // Smoke 1.5 blocks behind the eye marks the back-blast.
            level.sendParticles(ParticleTypes.CLOUD, eye.x - dir.x * 1.5, eye.y - dir.y * 1.5 - 0.3, eye.z - dir.z * 1.5, 14, 0.25, 0.25, 0.25, 0.04);
            // Shows the rockets still in the inventory, not the one just launched.
            p.displayClientMessage(net.minecraft.network.chat.Component
                    .literal("§eРакет в запасе: " + BenchBlock.count(p, Reg.ammoItem(g.arch().ammo()))), true);
        } else if (g.arch().cls() == Roster.Cls.RPG) {
            RocketEntity rk = new RocketEntity(level, p);
            rk.setPos(eye.x + dir.x, eye.y + dir.y - 0.15, eye.z + dir.z);
            rk.setDeltaMovement(dir.scale(ArmsConfig.rocketSpeed()));
            level.addFreshEntity(rk);
            Snd.at(level, p.getX(), p.getY(), p.getZ(), "shot_rpg", net.minecraft.sounds.SoundSource.PLAYERS, 3f, 1f);
            level.sendParticles(ParticleTypes.SMOKE, eye.x - dir.x, eye.y - dir.y, eye.z - dir.z, 12, 0.3, 0.3, 0.3, 0.02);
        } else {
            // Increments and returns the shot count; a tracer value of 4 marks shots 4, 8, 12…,
            // and a value of 1 or less makes every round a tracer.
            int n = shotCount.merge(id, 1, Integer::sum);
            boolean tracer = pr.tracer() <= 1 || n % pr.tracer() == 0;
            Bullets.spawn(level, p, g, e, pr, eye, dir, tracer);
            // The rapid sound variant plays only for auto guns outside single mode at 420 rpm or
            // more.
            muzzleFx(level, p, g, e, eye, dir,
                    g.arch().auto() && mode != 2 && pr.rpm() >= 420);
        }
        // --- recoil kick: база из пресета × ads × сошки × поза × разброс ±10% ---
        float kick = e.recoil() * (ads ? 0.7f : 1f) * (bip ? 0.45f : 1f)
                * (lie ? 0.5f : (p.isCrouching() ? 0.85f : 1f))
                * (0.9f + RNG.nextFloat() * 0.2f);
        // горизонтальная отдача: случайно между min/max первой строки таблицы yaw
        float[][] raw = pr.recoil().yaw();
        // Columns 1 and 2 of the first yaw row are read as min and max; a row shorter than 3 gives
        // no horizontal kick.
        float[] y0 = raw[0].length >= 3 ? new float[]{raw[0][1], raw[0][2]} : new float[]{0f, 0f};
        // E.g. range [−0.2, 0.2] with random 0.75 gives 0.1/0.2×0.35 = 0.175 times kick.
        float yawK = net.minecraft.util.Mth.lerp(RNG.nextFloat(), y0[0], y0[1]) / 0.2f * 0.35f * kick;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                new Net.Recoil(kick, yawK));
    }

    /**
     * Chooses a sound name and volume by weapon class and whether the gun is firing rapidly, plays
     * it with a ±4% random pitch, and spawns particles at the muzzle.
     */
    private static void muzzleFx(ServerLevel level, ServerPlayer p, Roster.Gun g, Stats.Eff e,
                                 Vec3 eye, Vec3 dir, boolean rapid) {
        // звук по классу оружия и темпу огня
        float vol;
        float pitch = 0.96f + RNG.nextFloat() * 0.08f;
        String name;
        switch (g.arch().cls()) {
            case PISTOL -> {
                vol = 2f;
                name = "shot_pistol";
            }
            case SMG -> {
                vol = 2f;
                name = rapid ? "shot_smg_auto" : "shot_smg";
            }
            case AR, LMG -> {
                vol = 3f;
                name = rapid ? "shot_rifle_auto" : "shot_rifle";
            }
            case DMR -> {
                vol = 3.5f;
                name = "shot_dmr";
            }
            case SNIPER -> {
                vol = 5f;
                // Sniper archetypes whose id contains "amr" get their own sound.
                name = g.arch().id().contains("amr") ? "shot_amr" : "shot_sniper";
            }
            default -> {
                vol = 3f;
                name = "shot_rifle";
            }
        }
        // A suppressor overrides whatever the class chose.
        if (e.suppressed()) {
            vol = 0.9f;
            name = "shot_suppressed";
        }
        Snd.at(level, p.getX(), p.getY(), p.getZ(), name, net.minecraft.sounds.SoundSource.PLAYERS, vol, pitch);
        // The muzzle point is 1.1 blocks along the shot and 0.12 below the eye.
        Vec3 m = eye.add(dir.scale(1.1)).add(0, -0.12, 0);
        if (e.suppressed()) {
            level.sendParticles(ParticleTypes.SMOKE, m.x, m.y, m.z, 1, 0.02, 0.02, 0.02, 0.0);
        } else {
            level.sendParticles(ParticleTypes.FLAME, m.x, m.y, m.z, 3, 0.02, 0.02, 0.02, 0.015);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, m.x, m.y, m.z, 2, 0.04, 0.04, 0.04, 0.12);
            level.sendParticles(ParticleTypes.SMOKE, m.x + dir.x * 0.3, m.y + dir.y * 0.3, m.z + dir.z * 0.3, 1, 0.03, 0.03, 0.03, 0.01);
        }
    }

    /** Start reload: find matching ammo in inventory, server-authoritative. */
    static void startReload(ServerPlayer p) {
        // Does nothing unless a gun is in the main hand.
        ItemStack st = p.getMainHandItem();
        if (!(st.getItem() instanceof GunItem gi)) return;
        UUID id = p.getUUID();
        // Only one reload per player; a second request while reloading is ignored.
        if (reloading.containsKey(id)) return;
        GunData d = GunItem.data(st);
        Stats.Eff e = Stats.of(gi.gun, d);
        net.minecraft.world.item.Item ammo = Reg.ammoItem(gi.gun.arch().ammo());
        if (BenchBlock.count(p, ammo) <= 0) {
            p.displayClientMessage(net.minecraft.network.chat.Component.literal("§cНет патронов: " + GunItem.ammoName(gi.gun.arch().ammo())), true);
            return;
        }
        // chamber-aware: tactical reload keeps the chambered round (+1 capacity)
        Profile.P pr = Profile.of(gi.gun);
        boolean tactical = d.ammo() > 0;
        // E.g. mag 30 with 5 rounds and a chamber-capable gun gives a cap of 31; an empty gun gets
        // 30.
        int cap = e.mag() + ((tactical && pr.chamber()) ? 1 : 0);
        // A full 30/30 tactical reload can still top up to 31 when the gun has a chamber.
        if (d.ammo() >= cap) {
            p.displayClientMessage(net.minecraft.network.chat.Component.literal("§7Магазин полон."), true);
            return;
        }
        // темп из профиля (cool/feed).
        int total = Math.round(e.reload() * (tactical ? pr.coolTac() / pr.coolTac()
                : pr.coolEmpty() / pr.coolTac()));
        // The feed point uses the same scale, e.g. 40 × feedTac 1.2 / coolTac 2.0 → 24 ticks into
        // the reload.
        int feed = Math.round(e.reload() * (tactical ? pr.feedTac() / pr.coolTac()
                : pr.feedEmpty() / pr.coolTac()));
        long now = p.level().getGameTime();
        // Records slot, item and cap; no ammo leaves the inventory until feedAt.
        reloading.put(id, new Reloading(p.getInventory().selected, now, now + feed, now + total,
                st.getItem(), cap));
        Snd.at((ServerLevel) p.level(), p.getX(), p.getY(), p.getZ(),
                "mag_out", net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 1f); // mag drop
        // анимация перезарядки на клиенте
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new Net.Anim(0, total));
        // фаза перезарядки 1 сразу.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new Net.Anim(7, 1));
        p.displayClientMessage(net.minecraft.network.chat.Component.literal("§eПерезарядка..."), true);
    }

    static void tick(ServerPlayer p) {
        UUID id = p.getUUID();
        net.minecraft.world.phys.Vec3 pos = p.position();
        // Only horizontal movement counts, so falling or jumping does not change speed or bipod
        // eligibility.
        net.minecraft.world.phys.Vec3 prev = lastPos.put(id, pos);
        if (prev != null)
            speed.put(id, Math.sqrt((pos.x - prev.x) * (pos.x - prev.x) + (pos.z - prev.z) * (pos.z - prev.z)));
        // Runs first, so a gun swap this tick sets its draw delay before any burst follow-up
        // below.
        drawCheck(p, p.getMainHandItem());
        ItemStack hs = p.getMainHandItem(); // одна выборка (tick — горячий путь)
        // A bipod needs an LMG or sniper, crouching, near stillness below 0.02 blocks per tick,
        // and a blocking block ahead.
        boolean bip = hs.getItem() instanceof GunItem bg
                && (bg.gun.arch().cls() == Roster.Cls.LMG || bg.gun.arch().cls() == Roster.Cls.SNIPER)
                && p.isCrouching() && speed.getOrDefault(id, 0.0) < 0.02 && bipodSupport(p);
        // Packet, message and sound are sent only when the bipod state changes.
        if (bip != bipods.contains(id)) {
            if (bip) bipods.add(id);
            else bipods.remove(id);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new Net.Anim(4, bip ? 1 : 0));
            p.displayClientMessage(net.minecraft.network.chat.Component.literal(bip ? "§aСошки установлены" : "§7Сошки сложены"), true);
            Snd.at((ServerLevel) p.level(), p.getX(), p.getY(), p.getZ(), "bipod",
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, bip ? 1f : 0.85f);
        }

        boolean mp = hs.getItem() instanceof GunItem mg && mg.gun.arch().cls() == Roster.Cls.MANPADS;
        if (mp) {
            GunData md = GunItem.data(hs);
            Long drawEndAt = drawEnd.get(id);
            // Tells Seeker the launcher is armed only with a rocket loaded, no reload running, the
            // draw delay over and the gun not broken.
            boolean armed = md.ammo() > 0 && !reloading.containsKey(id)
                    && (drawEndAt == null || p.level().getGameTime() >= drawEndAt)
                    && !Wear.broken(((GunItem) hs.getItem()).gun, md);
            Seeker.tick(p, true, aiming.contains(id), armed);
            // пусто → авто-перезарядка из запаса, если ракета не в полёте
            if (md.ammo() <= 0 && !reloading.containsKey(id) && p.level().getGameTime() % 10 == 0
                    && BenchBlock.count(p, Reg.ammoItem(((GunItem) hs.getItem()).gun.arch().ammo())) > 0
                    && Seeker.stateOf(id) != com.example.servearms.lock.LockFsm.State.LAUNCHED) {
                startReload(p);
            }
        } else {
            // Seeker still ticks for other items, with every flag false.
            Seeker.tick(p, false, false, false);
        }
        // ночной прицел (optic nv): эффект Night Vision пока в ADS
        boolean nv = false;
        if (hs.getItem() instanceof GunItem && aiming.contains(id)) {
            Roster.Att oa = Roster.ATT_BY_ID.get(GunItem.data(hs).optic());
            nv = oa != null && oa.mods().containsKey("nv");
        }
        if (nv) {
            net.minecraft.world.effect.MobEffectInstance cur = p.getEffect(net.minecraft.world.effect.MobEffects.NIGHT_VISION);
            // Re-adds a 400-tick effect only when under 260 ticks remain, so it renews about every
            // 140 ticks instead of every tick, with no particles or icon.
            if (cur == null || cur.getDuration() < 260)
                p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.NIGHT_VISION, 400, 0, false, false, false));
            nvOn.add(id);
        } else if (nvOn.remove(id)) {
            p.removeEffect(net.minecraft.world.effect.MobEffects.NIGHT_VISION);
        }
        // burst continuation: follow-ups fire regardless of trigger state
        Integer b = burst.get(id);
        if (b != null) {
            ItemStack bs = p.getMainHandItem();
            Double ns = nextShot.get(id);
            // Switching away from a gun or starting a reload cancels the rest of the burst.
            if (!(bs.getItem() instanceof GunItem) || reloading.containsKey(id)) {
                burst.remove(id);
            } else if (ns == null || p.level().getGameTime() + 1e-4 >= ns) {
                // The count is lowered before firing, so the last follow-up finds no entry and
                // fire adds the post-burst pause.
                if (b <= 1) burst.remove(id);
                else burst.put(id, b - 1);
                fire(p, false, true);
            }
        }
        // Runs after this tick's aim and reload changes, so the movement modifiers match the
        // current state.
        movement(p, hs);
        Reloading r = reloading.get(id);
        if (r == null) return;
        ItemStack st = p.getMainHandItem();
        long now = p.level().getGameTime();
        // Leaving the slot, swapping the item or dying cancels the reload through cancelReload,
        // which also resets the client.
        if (p.getInventory().selected != r.slot || st.getItem() != r.gun || !p.isAlive()) {
            // отмена перезарядки по смене оружия/слота или смерти
            cancelReload(p, "§7Перезарядка прервана.");
            return;
        }
        int elapsed = (int) (now - r.start);
        // The phase code comes from ReloadFsm, using elapsed ticks and the feed and end offsets.
        int ph = com.example.servearms.lock.ReloadFsm.phaseAt(elapsed,
                (int) (r.feedAt - r.start), (int) (r.end - r.start)).code;
        if (ph != r.phase) {
            r.phase = ph;
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new Net.Anim(7, ph));
        }
        if (!r.fed && now >= r.feedAt) {
            r.fed = true;
            GunItem gi = (GunItem) st.getItem();
            GunData d = GunItem.data(st);
            net.minecraft.world.item.Item ammo = Reg.ammoItem(gi.gun.arch().ammo());
            // E.g. cap 31, ammo 5, stock 12 → take 12; with stock 40 → take 26.
            int take = Math.min(r.cap - d.ammo(), BenchBlock.count(p, ammo));
            // With nothing to take, no ammo or sound changes, but the reload still runs to its end
            // time.
            if (take > 0) {
                BenchBlock.take(p, ammo, take);
                st.set(Reg.GUN.get(), d.withAmmo(d.ammo() + take));
                Snd.at((ServerLevel) p.level(), p.getX(), p.getY(), p.getZ(),
                        gi.gun.arch().cls() == Roster.Cls.PISTOL ? "bolt_rack" : "reload_end",
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 1f);
                p.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "§a" + (d.ammo() + take) + " / " + Stats.of(gi.gun, d).mag()), true);
            }
        }
        // Only at end does the reload entry go away, letting fire() shoot again, and the client
        // phase resets to 0.
        if (now >= r.end) {
            reloading.remove(id);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new Net.Anim(7, 0));
        }
    }

    /**
     * Russian labels for reload phase codes 1–3; any other code shows "...".
     */
    static String phaseRu(int phase) {
        return switch (phase) {
            case 1 -> "начало";
            case 2 -> "процесс";
            case 3 -> "завершение";
            default -> "...";
        };
    }

    /**
     * Единая отмена перезарядки: сервер + клиент (сброс анимации и фазы).
     * Вызывать из ВСЕХ путей, которые сбрасывают перезарядку, иначе у клиента
     * зависнет перезарядная анимация. msg=null → без сообщения.
     */
    static void cancelReload(ServerPlayer p, String msg) {
        // Returns early when no reload exists, so the cancel packets go only for real reloads.
        if (reloading.remove(p.getUUID()) == null) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new Net.Anim(1, 0)); // отмена перезарядки на клиенте
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new Net.Anim(7, 0)); // фаза → 0
        if (msg != null && !msg.isEmpty()) p.displayClientMessage(net.minecraft.network.chat.Component.literal(msg), true);
    }

    /**
     * Сброс состояния: отмена перезарядки, сброс стрельбы, прицеливания и
     * захвата цели на сервере, сброс анимации на клиенте.
     */
    static void resetState(ServerPlayer p) {
        // Also clears shot timing, bursts, aim, draw delay, held key and seeker lock; fire modes,
        // bipods, speed, night vision and movement modifiers stay as they are.
        UUID id = p.getUUID();
        cancelReload(p, null);
        nextShot.remove(id);
        burst.remove(id);
        aiming.remove(id);
        aimSince.remove(id);
        drawEnd.remove(id);
        heldKey.remove(id);
        Seeker.reset(p);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new Net.Anim(5, 0)); // сброс клиента
    }

    /** Movement speed: weight penalty + state-specific speed
     *  (reload / ADS / base). */
    private static void movement(ServerPlayer p, ItemStack hs) {
        // The weight modifier is a fraction of base speed, e.g. weight 4 → −0.06 (−6%); the state
        // modifier multiplies the total.
        UUID id = p.getUUID();
        net.minecraft.world.entity.ai.attributes.AttributeInstance at =
                p.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        // Players without a movement speed attribute are left alone.
        if (at == null) return;
        double w = 0, st = 0;
        if (hs.getItem() instanceof GunItem g) {
            Profile.P pr = Profile.of(g.gun);
            w = -0.015 * pr.weight();
            st = reloading.containsKey(id) ? pr.mvReload()
                    : aiming.contains(id) ? pr.mvAim() : pr.mvBase();
        }
        // идемпотентно: модификаторы обновляются только при изменении
        double[] cur = mvApplied.get(id);
        // The exact comparison works because the same profile and state give identical values each
        // tick.
        if (cur != null && cur[0] == w && cur[1] == st) return;
        // Holding no gun removes both modifiers and forgets the applied pair.
        if (w == 0 && st == 0) {
            at.removeModifier(MV_WEIGHT);
            at.removeModifier(MV_STATE);
            mvApplied.remove(id);
            return;
        }
        at.addOrUpdateTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                MV_WEIGHT, w, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        at.addOrUpdateTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                MV_STATE, st, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        mvApplied.put(id, new double[]{w, st});
    }

    /** Equip delay: switching guns locks the trigger. */
    private static void drawCheck(ServerPlayer p, ItemStack hs) {
        // Records the held "slot:gunId" key and starts a draw delay whenever it changes to a gun.
        UUID id = p.getUUID();
        String key = hs.getItem() instanceof GunItem g
                ? p.getInventory().selected + ":" + g.gun.id() : "";
        String old = heldKey.put(id, key);
        // Moving to another slot with the same gun type also counts as a draw; switching to a
        // non-gun starts no delay, but coming back does.
        if (!key.equals(old) && !key.isEmpty()) {
            Profile.P pr = Profile.of(((GunItem) hs.getItem()).gun);
            // The draw time is in seconds, turned to ticks, e.g. 0.6 s → 12 ticks.
            drawEnd.put(id, p.level().getGameTime() + Math.round(pr.draw() * 20f));
        }
    }
}
