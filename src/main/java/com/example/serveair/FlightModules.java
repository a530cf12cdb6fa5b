/*
 * Runs server-side behaviour for flight entities each tick, driven entirely by keys in each
 * flight's persistent NBT: a one-shot queued weapon act, a running cannon burst, a radar lock, a
 * shared-target window and a comma-separated module list. onTick reads those keys after every
 * entity tick and dispatches to act, which consumes the queued act and fires flares, ATGM, ARM,
 * cannon, rockets or an AAM, and then to burstTick, lockTick, spoTick, sharedTick and iffTick.
 * lockTick stores the locked entity's id and stamps lock and illumination times on the target,
 * which a targeted flight's spoTick reads back as warnings. lockTick also pushes the target into
 * allied flights through shareTarget, and lockedOf on those flights falls back to it. Per-act
 * cooldowns live under K_CD plus the act name, and every refused shot writes 0 back so it costs no
 * wait.
 */
package com.example.serveair;

import com.example.servearms.MissileEntity;
import com.example.servearms.Snd;
import com.example.serveradar.FlightBridge;
import com.example.serveradar.RadarApi;
import com.example.serveradar.RadarScan;
import com.example.serveradar.TurretEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/** Flight-mounted modules: radar lock, SPO warning, target sharing across the
 * allied wing, IFF gate on boresight weapons, and the weapon acts (flares,
 * ATGM, ARM, cannon, NAR, AAM). */
@net.neoforged.fml.common.EventBusSubscriber(modid = "serveair")
public final class FlightModules {
    /**
     * Holds only static handlers and helpers, so it is never instantiated.
     */
    private FlightModules() {}

    /**
     * Module list that onTick reads with a leading comma added and searches for ",name,"; a name
     * therefore matches only when a comma follows it in the stored string, including the last one.
     */
    static final String K_MODS = "tn_mods";
    /**
     * K_ACT is a one-shot act name that onTick removes before firing, K_ACT_BY the optional UUID
     * of the player who queued it, and K_LOCK the runtime entity id (getId) of the current radar
     * lock, resolved through level.getEntity.
     */
    static final String K_ACT = "tn_act", K_ACT_BY = "tn_act_by", K_LOCK = "tn_lock";
    /**
     * Prefix only: the act name is appended, so the gun cooldown lives under "tn_cdgun" and holds
     * the game time until which that act is refused.
     */
    static final String K_CD = "tn_cd";
    /**
     * Written on receiving flights by shareTarget: the target's runtime id and the game time its
     * share expires.
     */
    static final String K_SH_TGT = "tn_sh_tgt", K_SH_UNTIL = "tn_sh_until";
    // Aircraft gun: server-side burst state and loaded rounds.
    static final String K_BURST = "tn_burst", K_BURST_BY = "tn_burst_by", K_ROUNDS = "tn_rounds";
    // Range (blocks) within which a target is shared with the wing.
    static final double SHARE_RANGE = 600;
    // Lock range (blocks) and the acquire / keep cone cosines.
    static final double LOCK_RANGE = 380;
    /**
     * Acquire cone of 14 degrees around the pilot's look, about 0.970 as a cosine; a candidate's
     * cosine must exceed it.
     */
    static final double LOCK_COS = Math.cos(Math.toRadians(14));
    /**
     * Keep cone of 32 degrees (about 0.848) is wider than the acquire cone, so a held lock
     * survives manoeuvring and a target near the 14 degree edge does not flicker between locked
     * and lost.
     */
    static final double KEEP_COS = Math.cos(Math.toRadians(32));

    /** A flight's shooter: a player passenger other than the driver, else the
     * driving player. Null when no player rides. */
    static net.minecraft.server.level.ServerPlayer shooterOf(Entity flight) {
        // Non-driver passengers are scanned first so a gunner seat takes the weapons; with several
        // such players the first in passenger order wins.
        var driver = flight.getControllingPassenger();
        for (Entity e : flight.getPassengers()) {
            if (e != driver && e instanceof net.minecraft.server.level.ServerPlayer p) return p;
        }
        return driver instanceof net.minecraft.server.level.ServerPlayer p ? p : null;
    }

    /**
     * Fires after every entity's tick on both sides; the level check restricts the work to the
     * server, and the key checks keep the cost near zero for flights with nothing set.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onTick(net.neoforged.neoforge.event.tick.EntityTickEvent.Post e) {
        Entity flight = e.getEntity();
        if (!(flight.level() instanceof ServerLevel level)) return;
        if (!FlightBridge.isFlight(flight)) return;
        CompoundTag tag = flight.getPersistentData();
        long t = level.getGameTime();
        // Computed up front because a flight that only receives shared targets may carry no other
        // key yet must still run sharedTick.
        boolean shared = tag.getLong(K_SH_UNTIL) > t;
        if (tag.contains(K_MODS) || tag.contains(K_ACT) || tag.contains(K_BURST) || shared) {
            // Resolved once per tick for lock, shared display and IFF; a queued act may instead
            // fire as the player who queued it.
            net.minecraft.server.level.ServerPlayer pilot = shooterOf(flight);
            // Leading comma so a module is matched as ",name,".
            String mods = "," + tag.getString(K_MODS);
            if (tag.contains(K_ACT)) {
                String act = tag.getString(K_ACT);
                // An act queued by a specific player is fired as that player.
                net.minecraft.server.level.ServerPlayer shooter = pilot;
                // When the queuing player is not found in this level, getPlayerByUUID yields null
                // and the act falls back to the pilot.
                if (tag.hasUUID(K_ACT_BY)) {
                    var sp = level.getPlayerByUUID(tag.getUUID(K_ACT_BY));
                    if (sp instanceof net.minecraft.server.level.ServerPlayer p) shooter = p;
                }
                // Both keys are removed before act runs, so each queued act is attempted exactly
                // once whether it fires or is refused by cooldown, ammo or IFF.
                tag.remove(K_ACT);
                tag.remove(K_ACT_BY);
                // Only fire while the shooter still rides this flight.
                if (shooter != null && shooter.getRootVehicle() == flight) {
                    act(level, flight, shooter, act, t);
                }
            }
            // Server-side burst fire continuation.
            if (tag.contains(K_BURST)) burstTick(level, flight, tag);
            // Without the radar module or a player aboard a stale lock id is dropped, so lockedOf
            // stops returning it to ATGM and AAM.
            if (mods.contains(",radar,") && pilot != null) lockTick(level, flight, pilot, t);
            else if (tag.contains(K_LOCK)) tag.remove(K_LOCK);
            // SPO runs even without a player aboard; it only sends messages to player riders.
            if (mods.contains(",spo,")) spoTick(level, flight, t);
            if (pilot != null) {
                if (shared) sharedTick(level, flight, pilot, tag, t);
                // IFF warning only when a boresight weapon module is fitted.
                if (t % 10 == 0 && (mods.contains(",gun,") || mods.contains(",nar,")
                        || mods.contains(",aam,") || mods.contains(",atgm,")))
                    iffTick(level, flight, pilot);
            }
        }
    }

    /**
     * Returns true to refuse while the stored time is later than t; otherwise it arms the cooldown
     * at once and returns false, so callers must write 0 back when the shot does not happen.
     * Example: gun with 14 ticks at t=100 stores 114, a press at 113 is refused, one at 114
     * passes. A missing key reads as 0, so a first use always passes.
     */
    private static boolean cooldown(CompoundTag tag, String key, long t, int ticks) {
        if (tag.getLong(K_CD + key) > t) return true;
        tag.putLong(K_CD + key, t + ticks);
        return false;
    }

    /**
     * Creative players lose nothing and always succeed; otherwise slots are scanned in order and
     * the first matching stack shrinks by one.
     */
    private static boolean take(net.minecraft.server.level.ServerPlayer p, net.minecraft.world.item.Item it) {
        if (p.getAbilities().instabuild) return true;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            var st = p.getInventory().getItem(i);
            if (st.is(it)) {
                st.shrink(1);
                return true;
            }
        }
        return false;
    }

    /** Consume up to `want` items; returns how many were consumed
     * (creative consumes nothing and reports `want`). */
    private static int takeUpTo(net.minecraft.server.level.ServerPlayer p, net.minecraft.world.item.Item it, int want) {
        // AIR is rejected before the creative shortcut, so even a creative player gets 0 for it.
        if (it == net.minecraft.world.item.Items.AIR) return 0;
        if (p.getAbilities().instabuild) return want;
        int taken = 0;
        // Stops as soon as the wanted count is met. Example: want 4 with stacks of 3 and 5 takes 3
        // then 1 and returns 4; with only 2 in total it returns 2.
        for (int i = 0; i < p.getInventory().getContainerSize() && taken < want; i++) {
            var st = p.getInventory().getItem(i);
            if (st.is(it)) {
                int n = Math.min(want - taken, st.getCount());
                st.shrink(n);
                taken += n;
            }
        }
        return taken;
    }

    /** IFF check against the shooter's UUID and country. */
    private static boolean friend(Entity e, net.minecraft.server.level.ServerPlayer shooter) {
        // Friendship is decided from the shooter's UUID and country rather than from the flight
        // itself.
        return RadarScan.isFriend(e, shooter.getUUID(), RadarApi.countryOf(shooter));
    }

    /** The first entity along the shooter's look ray, up to the first block
     * hit. Own vehicle and its riders are never returned. */
    private static Entity aimedEntity(ServerLevel level, Entity own,
                                      net.minecraft.server.level.ServerPlayer shooter, double range) {
        net.minecraft.world.phys.Vec3 eye = shooter.getEyePosition();
        net.minecraft.world.phys.Vec3 end = eye.add(shooter.getLookAngle().scale(range));
        // Blocks are clipped first so the entity search stops at terrain; an entity behind a wall
        // is never returned.
        net.minecraft.world.phys.BlockHitResult br = level.clip(new net.minecraft.world.level.ClipContext(
                eye, end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, shooter));
        net.minecraft.world.phys.Vec3 stop = br.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                ? end : br.getLocation();
        // The search box spans the eye-to-stop segment inflated by one block, and the filter drops
        // dead, unpickable and spectator entities plus the own vehicle and everything riding it,
        // so the nearest other entity along the ray is returned.
        net.minecraft.world.phys.EntityHitResult er = net.minecraft.world.entity.projectile.ProjectileUtil
                .getEntityHitResult(level, shooter, eye, stop,
                        new net.minecraft.world.phys.AABB(eye, stop).inflate(1.0),
                        en -> en.isAlive() && en.isPickable() && !en.isSpectator()
                                && en != own && en.getRootVehicle() != own);
        return er == null ? null : er.getEntity();
    }

    /**
     * Players are named by their profile name, other entities by their display name.
     */
    private static String nameOf(Entity e) {
        return e instanceof net.minecraft.server.level.ServerPlayer p
                ? p.getGameProfile().getName() : e.getDisplayName().getString();
    }

    /** IFF gate shared by cannon/NAR/ATGM. Returns true when the fire is
     * BLOCKED (a friend sits along the look ray within 300 blocks). */
    private static boolean iffBlocked(ServerLevel level, Entity own,
                                      net.minecraft.server.level.ServerPlayer shooter) {
        // Distance in the message is measured from the flight, not the shooter's eye, and
        // truncated to whole blocks.
        Entity aimed = aimedEntity(level, own, shooter, 300);
        if (aimed != null && friend(aimed, shooter)) {
            shooter.displayClientMessage(Component.translatable("serveflight.iff.friend",
                    nameOf(aimed), (int) aimed.position().distanceTo(own.position())), true);
            return true;
        }
        return false;
    }

    /** Periodic warn-only IFF scan. */
    private static void iffTick(ServerLevel level, Entity own,
                                net.minecraft.server.level.ServerPlayer shooter) {
        // The result is ignored: this periodic call only shows the friend warning.
        iffBlocked(level, own, shooter);
    }

    /**
     * Dispatches on the act name; unknown names do nothing. Each case checks its cooldown first
     * and takes ammo last, so a shot refused by IFF, the projectile limit or a missing target
     * costs no item and its cooldown is reset to 0.
     */
    private static void act(ServerLevel level, Entity flight, net.minecraft.server.level.ServerPlayer pilot,
                            String act, long t) {
        CompoundTag tag = flight.getPersistentData();
        // The flight's look sets launch points; aim mostly comes from the pilot's own look.
        net.minecraft.world.phys.Vec3 look = flight.getLookAngle();
        switch (act) {
            case "ltc" -> {
                if (cooldown(tag, "ltc", t, 10)) return;
                // The flare entity type is looked up by registry id at fire time; if it is not
                // registered nothing fires.
                var flareOpt = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getOptional(
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("servearms", "flare"));
                if (flareOpt.isEmpty()) return;
                if (!take(pilot, Reg.FLARE_ITEM.get())) {
                    pilot.displayClientMessage(net.minecraft.network.chat.Component.literal(
                            "§cНет патронов ЛТЦ в инвентаре."), true);
                    tag.putLong(K_CD + "ltc", 0);
                    return;
                }
                net.minecraft.world.phys.Vec3 pod = flight.position()
                        .add(0, flight.getBbHeight() * 0.4, 0).add(look.scale(-1.2));
                // One flare item releases two flares.
                for (int i = 0; i < 2; i++) {
                    Entity flare = flareOpt.get().create(level);
                    if (flare == null) continue;
                    flare.setPos(pod.x, pod.y, pod.z);
                    // Each flare keeps 40 percent of the flight's velocity, drifts 0.15 backward,
                    // scatters up to 0.25 sideways on both horizontal axes and falls 0.15 to 0.30
                    // per tick initially.
                    flare.setDeltaMovement(flight.getDeltaMovement().scale(0.4)
                            .add(look.scale(-0.15)).add((level.random.nextDouble() - 0.5) * 0.5,
                            -0.15 - level.random.nextDouble() * 0.15,
                            (level.random.nextDouble() - 0.5) * 0.5));
                    level.addFreshEntity(flare);
                }
                level.playSound(null, pod.x, pod.y, pod.z,
                        AircraftEntity.sound("servearms", "flare"),
                        net.minecraft.sounds.SoundSource.NEUTRAL, 2f, 1f);
            }
            case "atgm" -> {
                if (cooldown(tag, "atgm", t, 16)) return;
                // With a lock (own or shared) the IFF ray check is skipped; only unguided shots
                // along the look ray pass through iffBlocked.
                Entity locked = lockedOf(level, tag, t);
                if (locked == null && iffBlocked(level, flight, pilot)) {
                    tag.putLong(K_CD + "atgm", 0); // no penalty
                    return;
                }
                // The per-player projectile limit is checked before ammo so a refusal does not
                // consume a missile.
                if (!com.example.servearms.proj.PhysProjectile.admit(pilot.getUUID())) {
                    pilot.displayClientMessage(net.minecraft.network.chat.Component
                            .translatable("servearms.proj.limit"), true);
                    tag.putLong(K_CD + "atgm", 0);
                    return;
                }
                if (!take(pilot, Reg.ATGM_ITEM.get())) {
                    pilot.displayClientMessage(net.minecraft.network.chat.Component.literal(
                            "§cНет ПТУР в инвентаре."), true);
                    tag.putLong(K_CD + "atgm", 0);
                    return;
                }
                net.minecraft.world.phys.Vec3 tube = flight.position()
                        .add(0, flight.getBbHeight() * 0.4, 0).add(look.scale(1.6));
                // A locked shot launches straight at the target's box centre; otherwise it follows
                // the pilot's look.
                net.minecraft.world.phys.Vec3 dir = locked != null
                        ? locked.getBoundingBox().getCenter().subtract(tube).normalize()
                        : pilot.getLookAngle();
                var mb = new Ordnance.Atgm(Reg.ATGM.get(), level);
                mb.setup(pilot, flight);
                mb.setPos(tube.x, tube.y, tube.z);
                mb.setDeltaMovement(dir.scale(0.9).add(flight.getDeltaMovement().scale(0.5)));
                // lockOn receives null when there is no lock, and the message tells the pilot
                // which mode was used.
                mb.lockOn(locked);
                level.addFreshEntity(mb);
                Snd.at(level, tube, "launch_atgm", SoundSource.PLAYERS, 5.0F, 1.0F);
                pilot.displayClientMessage(net.minecraft.network.chat.Component.literal(locked != null
                        ? "§aПТУР пущен на захваченную цель."
                        : "§aПТУР пущен: держите цель в перекрестии."), true);
            }
            case "arm" -> {
                if (cooldown(tag, "arm", t, 24)) return;
                // Anti-radiation target: the turret or radar station closest to
                // the pilot's look direction within a 24° cone, 25–1000 blocks away.
                net.minecraft.world.phys.Vec3 origin = flight.position()
                        .add(0, flight.getBbHeight() * 0.5, 0);
                net.minecraft.world.phys.Vec3 fwd = pilot.getLookAngle();
                // Starting best at the cosine of 24 degrees (about 0.914) admits only targets
                // inside that cone and keeps the one nearest the pilot's look.
                double best = Math.cos(Math.toRadians(24));
                Entity bestE = null;
                net.minecraft.world.phys.Vec3 bestPt = null;
                // The box query is a cube of 1000 blocks each way; the distance test below trims
                // it to a 25 to 1000 block sphere.
                for (Entity en : level.getEntities(flight,
                        flight.getBoundingBox().inflate(1000),
                        x -> x.isAlive() && x instanceof TurretEntity)) {
                    net.minecraft.world.phys.Vec3 c = en.getBoundingBox().getCenter();
                    net.minecraft.world.phys.Vec3 to = c.subtract(origin);
                    double d = to.length();
                    if (d < 25 || d > 1000) continue;
                    // fwd is a unit vector, so dot over distance is the cosine of the angle off
                    // the look.
                    double cos = to.dot(fwd) / d;
                    if (cos > best) {
                        best = cos;
                        bestE = en;
                        bestPt = c;
                    }
                }
                // Radar stations and radar masters compete with the turrets through the same best
                // value; when an anchor wins, bestE is cleared so only a point is handed on.
                java.util.List<net.minecraft.core.BlockPos> anchors = new java.util.ArrayList<>();
                for (var be : com.example.serveradar.RadarStationBE.all(level))
                    anchors.add(be.getBlockPos());
                for (var be : com.example.serveradar.RadarBlockEntity.masters(level))
                    anchors.add(be.getBlockPos());
                for (net.minecraft.core.BlockPos bp : anchors) {
                    net.minecraft.world.phys.Vec3 c = net.minecraft.world.phys.Vec3.atCenterOf(bp);
                    net.minecraft.world.phys.Vec3 to = c.subtract(origin);
                    double d = to.length();
                    if (d < 25 || d > 1000) continue;
                    double cos = to.dot(fwd) / d;
                    if (cos > best) {
                        best = cos;
                        bestE = null;
                        bestPt = c;
                    }
                }
                // Nothing emitting lies in the cone, so the cooldown is reset and no missile is
                // used.
                if (bestPt == null) {
                    pilot.displayClientMessage(net.minecraft.network.chat.Component.literal(
                            "§eНет излучающей цели в секторе пуска (наведите нос на РЛС/ПВО)."), true);
                    tag.putLong(K_CD + "arm", 0);
                    return;
                }
                if (!com.example.servearms.proj.PhysProjectile.admit(pilot.getUUID())) {
                    pilot.displayClientMessage(net.minecraft.network.chat.Component
                            .translatable("servearms.proj.limit"), true);
                    tag.putLong(K_CD + "arm", 0);
                    return;
                }
                if (!take(pilot, Reg.ARM_ITEM.get())) {
                    pilot.displayClientMessage(net.minecraft.network.chat.Component.literal(
                            "§cНет ПРР в инвентаре."), true);
                    tag.putLong(K_CD + "arm", 0);
                    return;
                }
                net.minecraft.world.phys.Vec3 rail = flight.position()
                        .add(0, flight.getBbHeight() * 0.4, 0).add(look.scale(1.6));
                var arm = new Ordnance.Arm(Reg.ARM.get(), level);
                arm.setup(pilot, flight);
                arm.setPos(rail.x, rail.y, rail.z);
                // Launched along the pilot's look at 1.2 plus half the flight's velocity, not
                // toward the target; lockOn hands over the chosen entity, or null with the anchor
                // point.
                arm.setDeltaMovement(fwd.scale(1.2).add(flight.getDeltaMovement().scale(0.5)));
                arm.lockOn(bestE, bestPt);
                level.addFreshEntity(arm);
                Snd.at(level, rail, "launch_arm", net.minecraft.sounds.SoundSource.PLAYERS, 6f, 1f);
                pilot.displayClientMessage(net.minecraft.network.chat.Component
                        .literal("§aПРР пущена на излучающую цель."), true);
            }
            case "gun" -> {
                // A running burst refuses a new press before cooldown is checked, so that refusal
                // does not arm the cooldown.
                if (tag.contains(K_BURST) || cooldown(tag, "gun", t, 14)) return;
                if (iffBlocked(level, flight, pilot)) {
                    tag.putLong(K_CD + "gun", 0);
                    return;
                }
                // Fewer than 12 rounds (one burst) triggers a reload: one gunpowder adds 100
                // rounds. Example: 5 left becomes 105; with 12 or more no gunpowder is taken.
                if (tag.getInt(K_ROUNDS) < 12) {
                    if (!take(pilot, net.minecraft.world.item.Items.GUNPOWDER)) {
                        pilot.displayClientMessage(net.minecraft.network.chat.Component.literal(
                                "§cНет пороха для пушки в инвентаре."), true);
                        tag.putLong(K_CD + "gun", 0);
                        return;
                    }
                    tag.putInt(K_ROUNDS, tag.getInt(K_ROUNDS) + Loadout.ROUNDS_PER_POWDER);
                }
                tag.putInt(K_BURST, 12); // 6 server ticks at 2 rounds/tick
                // The owner is stored so burstTick can resolve the shooter afresh on each tick.
                tag.putUUID(K_BURST_BY, pilot.getUUID());
            }
            case "nar" -> {
                if (cooldown(tag, "nar", t, 30)) return;
                if (iffBlocked(level, flight, pilot)) {
                    tag.putLong(K_CD + "nar", 0);
                    return;
                }
                if (!com.example.servearms.proj.PhysProjectile.admit(pilot.getUUID())) {
                    pilot.displayClientMessage(net.minecraft.network.chat.Component
                            .translatable("servearms.proj.limit"), true);
                    tag.putLong(K_CD + "nar", 0);
                    return;
                }
                // Salvo of up to 4 rockets from the inventory, each spread in a cone.
                int n = takeUpTo(pilot, Reg.NAR_ITEM.get(), 4);
                // Zero rockets taken means no salvo; cooldown is reset.
                if (n <= 0) {
                    pilot.displayClientMessage(net.minecraft.network.chat.Component.literal(
                            "§cНет НАР в инвентаре."), true);
                    tag.putLong(K_CD + "nar", 0);
                    return;
                }
                // Aim at the point 400 blocks along the pilot's view; fall back
                // to the look vector when that point is too close to the pod.
                net.minecraft.world.phys.Vec3 aim = Ordnance.aimGeneric(pilot, 400);
                net.minecraft.world.phys.Vec3 pod = flight.position()
                        .add(0, flight.getBbHeight() * 0.4, 0).add(look.scale(1.8));
                // 36 is six blocks squared: an aim point closer than that to the pod gives an
                // unstable direction, so the pilot's look is used.
                net.minecraft.world.phys.Vec3 fwd = aim.subtract(pod).lengthSqr() > 36
                        ? aim.subtract(pod).normalize() : pilot.getLookAngle();
                // Crossing with world up gives a horizontal side axis for spacing; it vanishes
                // when fwd is nearly vertical, so the x axis is used instead.
                net.minecraft.world.phys.Vec3 side = fwd.cross(new net.minecraft.world.phys.Vec3(0, 1, 0));
                if (side.lengthSqr() < 1e-4) side = new net.minecraft.world.phys.Vec3(1, 0, 0);
                else side = side.normalize();
                for (int i = 0; i < n; i++) {
                    // Rockets are spaced 0.9 apart around the pod. Example: n=4 gives offsets
                    // -1.35, -0.45, 0.45, 1.35; n=1 gives 0.
                    net.minecraft.world.phys.Vec3 off = pod.add(side.scale((i - (n - 1) / 2.0) * 0.9));
                    // Each rocket draws its own random direction inside the configured spread cone
                    // around fwd from two uniform samples.
                    double[] d = com.example.servearms.proj.Flight.cone(
                            new double[]{fwd.x, fwd.y, fwd.z}, com.example.servearms.proj.ProjConfig.narSpreadRad(),
                            level.random.nextDouble(), level.random.nextDouble());
                    net.minecraft.world.phys.Vec3 v = new net.minecraft.world.phys.Vec3(d[0], d[1], d[2]);
                    var rocket = new RocketEntity(Reg.ROCKET.get(), level);
                    rocket.setup(pilot, flight);
                    rocket.setPos(off.x, off.y, off.z);
                    rocket.setDeltaMovement(v.scale(1.2).add(flight.getDeltaMovement().scale(0.5)));
                    // Yaw and pitch are derived from the velocity in degrees (57.29578 is 180 over
                    // pi); the clamp keeps asin inside its domain.
                    rocket.setYRot((float) (Math.atan2(-v.x, v.z) * 57.29578));
                    rocket.setXRot((float) (Math.asin(Math.max(-1, Math.min(1, v.y))) * 57.29578));
                    level.addFreshEntity(rocket);
                }
                Snd.at(level, pod, "launch_nar", SoundSource.PLAYERS, 4.0F,
                        0.95F + level.random.nextFloat() * 0.1F);
                pilot.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "§aЗалп НАР: " + n), true);
            }
            case "aam" -> {
                // Infrared AAM: needs a locked or shared airborne hostile;
                // consumes an "ammo_aa_missile" item.
                if (cooldown(tag, "aam", t, 40)) return;
                // The pilot's country goes both to the hostility check and to the launched
                // missile.
                String owner = RadarApi.countryOf(pilot);
                Entity locked = lockedOf(level, tag, t);
                // The target must be airborne by type, so a shared player on foot is refused even
                // though hostile would accept players.
                if (locked == null || !locked.getType().is(RadarApi.AIR)
                        || !hostile(locked, flight, pilot, owner)) {
                    pilot.displayClientMessage(net.minecraft.network.chat.Component.literal(
                            "§eНет воздушной цели: нужен захват (модуль радара) или цель союзника."), true);
                    tag.putLong(K_CD + "aam", 0);
                    return;
                }
                if (!com.example.servearms.MissileLaunch.available()) {
                    pilot.displayClientMessage(net.minecraft.network.chat.Component.literal(
                            "§cТребуется мод ServerArms с ракетой воздух-воздух."), true);
                    tag.putLong(K_CD + "aam", 0);
                    return;
                }
                // The missile item is resolved by name and consumed only after target and launcher
                // checks pass.
                net.minecraft.world.item.Item miss = AirFactory.itemOf("ammo_aa_missile");
                if (!take(pilot, miss)) {
                    pilot.displayClientMessage(net.minecraft.network.chat.Component.literal(
                            "§cНет ракет «воздух-воздух» в инвентаре."), true);
                    tag.putLong(K_CD + "aam", 0);
                    return;
                }
                net.minecraft.world.phys.Vec3 rail = flight.position()
                        .add(0, flight.getBbHeight() * 0.3, 0).add(look.scale(1.8));
                // The missile inherits the flight's full velocity plus 1.1 along the flight's
                // look.
                net.minecraft.world.phys.Vec3 v = look.scale(1.1).add(flight.getDeltaMovement());
                Entity fired = com.example.servearms.MissileLaunch.launch(level, flight,
                        pilot.getUUID(), owner, "aircraft_rocket", rail, v, locked, 60f);
                // When the launch returns no entity, the missile goes back and the cooldown is cleared.
                if (fired == null) {
                    if (!pilot.getAbilities().instabuild) pilot.getInventory().add(new net.minecraft.world.item.ItemStack(miss));
                    tag.putLong(K_CD + "aam", 0);
                    return;
                }
                level.playSound(null, rail.x, rail.y, rail.z,
                        Reg.snd("missile_launch"),
                        net.minecraft.sounds.SoundSource.PLAYERS, 5f, 1f);
                pilot.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "§aИК-ракета пущена на " + nameOf(locked) + "."), true);
            }
        }
    }

    /** One burst tick: fires up to 2 rounds and counts the burst down. */
    private static void burstTick(ServerLevel level, Entity flight, CompoundTag tag) {
        // Remaining burst rounds as set by act, counted down by up to 2 per tick.
        int left = tag.getInt(K_BURST);
        // The shooter is re-resolved each tick from the stored UUID, so a player who left the
        // level ends the burst.
        var by = tag.hasUUID(K_BURST_BY) ? level.getPlayerByUUID(tag.getUUID(K_BURST_BY)) : null;
        net.minecraft.server.level.ServerPlayer shooter = by instanceof net.minecraft.server.level.ServerPlayer p ? p : null;
        // Both burst keys are removed together when the count runs out, the shooter is gone or has
        // dismounted, or no rounds remain.
        if (left <= 0 || shooter == null || shooter.getRootVehicle() != flight
                || tag.getInt(K_ROUNDS) <= 0) {
            tag.remove(K_BURST);
            tag.remove(K_BURST_BY);
            return;
        }
        // Example: 12 left and 100 rounds fires 2 per tick for 6 ticks; with only 1 round loaded
        // it fires 1, and the next tick ends the burst.
        int shots = Math.min(2, Math.min(left, tag.getInt(K_ROUNDS)));
        tag.putInt(K_BURST, left - shots);
        tag.putInt(K_ROUNDS, tag.getInt(K_ROUNDS) - shots);
        net.minecraft.world.phys.Vec3 look = flight.getLookAngle();
        net.minecraft.world.phys.Vec3 mouth = flight.position()
                .add(0, flight.getBbHeight() * 0.4, 0).add(look.scale(2.0));
        net.minecraft.world.phys.Vec3 aim = Ordnance.aimGeneric(shooter, 400);
        // Fall back to the look vector when the aim point is too close to the muzzle.
        net.minecraft.world.phys.Vec3 fwd = aim.subtract(mouth).lengthSqr() > 36
                ? aim.subtract(mouth).normalize() : shooter.getLookAngle();
        for (int i = 0; i < shots; i++) {
            // Each round is jittered up to 0.006 per axis and renormalised; the flash goes only on
            // the first round of ticks where left is a multiple of 4, so with 12 left that is at
            // 12, 8 and 4, every other tick.
            cannonRound(level, flight, shooter, mouth,
                    fwd.add((level.random.nextDouble() - 0.5) * 0.012,
                            (level.random.nextDouble() - 0.5) * 0.012,
                            (level.random.nextDouble() - 0.5) * 0.012).normalize(),
                    (float) (4.0 * AirConfig.damage()), i == 0 && left % 4 == 0);
        }
        // The burst sound follows the same every-other-tick rhythm as the flash.
        if (left % 4 == 0)
            Snd.at(level, mouth, "cannon_burst", SoundSource.PLAYERS, 5.0F,
                    0.95F + level.random.nextFloat() * 0.1F);
    }

    /** One cannon shell; the filter skips the shooter, own vehicle and friends. */
    private static void cannonRound(ServerLevel level, Entity flight,
                                    net.minecraft.server.level.ServerPlayer shooter,
                                    net.minecraft.world.phys.Vec3 pos, net.minecraft.world.phys.Vec3 dir,
                                    float dmg, boolean flash) {
        // Shells inherit the flight's velocity; the filter skips the shooter, anything riding this
        // flight and IFF friends, and the hit callback does nothing.
        com.example.servearms.proj.Shells.fire(level, flight, shooter.getUUID(), pos, dir,
                com.example.servearms.proj.ProjConfig.cannonShellSpeed(), flight.getDeltaMovement(),
                40, dmg, 0.012, 0, flash,
                e -> e != shooter && e.getRootVehicle() != flight && !friend(e, shooter),
                (e, ppos) -> {});
    }

    /**
     * Reads only the flight's own radar lock, never the shared target, so lockTick never treats a
     * shared target as its own.
     */
    private static Entity ownLock(ServerLevel level, CompoundTag tag) {
        if (!tag.contains(K_LOCK)) return null;
        Entity e = level.getEntity(tag.getInt(K_LOCK));
        return e != null && e.isAlive() ? e : null;
    }

    /**
     * The own lock wins over a shared one; either is ignored when the id no longer resolves or the
     * entity is dead.
     */
    private static Entity lockedOf(ServerLevel level, CompoundTag tag, long t) {
        if (tag.contains(K_LOCK)) {
            Entity e = level.getEntity(tag.getInt(K_LOCK));
            if (e != null && e.isAlive()) return e;
        }
        if (tag.getLong(K_SH_UNTIL) > t) {
            Entity e = level.getEntity(tag.getInt(K_SH_TGT));
            if (e != null && e.isAlive()) return e;
        }
        return null;
    }

    /** Push the given target for 24 ticks to every allied, player-flown
     * airborne flight within SHARE_RANGE. */
    private static void shareTarget(ServerLevel level, Entity own,
                                    net.minecraft.server.level.ServerPlayer leader, Entity targetE, long t) {
        // Friendship of receivers is judged against the leader's UUID and country.
        String country = RadarApi.countryOf(leader);
        // The box is a cube, so the spherical distance check trims it to 600 blocks; only airborne
        // flights driven by a player and friendly to the leader receive the target.
        for (Entity en : level.getEntities(own, own.getBoundingBox().inflate(SHARE_RANGE),
                x -> FlightBridge.isFlight(x) && x.getType().is(RadarApi.AIR)
                        && x.getControllingPassenger() instanceof net.minecraft.server.level.ServerPlayer
                        && x.distanceToSqr(own) <= SHARE_RANGE * SHARE_RANGE
                        && RadarScan.isFriend(x, leader.getUUID(), country))) {
            CompoundTag ct = en.getPersistentData();
            ct.putInt(K_SH_TGT, targetE.getId());
            // lockTick calls this every 4 ticks while the lock holds, so the 24 tick window stays
            // open and closes about 24 ticks after the lock ends.
            ct.putLong(K_SH_UNTIL, t + 24);
        }
    }

    private static void sharedTick(ServerLevel level, Entity own,
                                   net.minecraft.server.level.ServerPlayer pilot, CompoundTag tag, long t) {
        // Runs once per second and stays quiet while the flight carries its own lock key, so an
        // own lock always takes over the display.
        if (t % 20 != 0 || tag.contains(K_LOCK)) return;
        Entity e = level.getEntity(tag.getInt(K_SH_TGT));
        if (e == null || !e.isAlive()) return;
        // The message shows the target's name and distance in whole blocks.
        pilot.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                "serveflight.shared.target", nameOf(e),
                (int) e.position().distanceTo(own.position())), true);
        // Glow the shared target's living riders and the target itself.
        for (Entity seat : e.getPassengers()) {
            // Glowing lasts 30 ticks, longer than the 20 tick refresh, so the outline stays
            // continuous while the share lasts; ambient, particles and icon are all off.
            if (seat instanceof net.minecraft.world.entity.LivingEntity le)
                le.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.GLOWING, 30, 0, false, false, false));
        }
        if (e instanceof net.minecraft.world.entity.LivingEntity le)
            le.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.GLOWING, 30, 0, false, false, false));
    }

    /** A track a vehicle may radar-lock: a live airborne entity or a player,
     * not the own vehicle or its direct riders, and not a friend by IFF. */
    private static boolean hostile(Entity e, Entity own, net.minecraft.server.level.ServerPlayer pilot,
                                   String owner) {
        // Excludes the own flight and its direct riders only, and spectators.
        if (!e.isAlive() || e == own || e.getVehicle() == own || e.isSpectator()) return false;
        // Only airborne types and players can be locked; other ground entities never qualify.
        boolean lockable = e.getType().is(RadarApi.AIR)
                || e instanceof net.minecraft.server.level.ServerPlayer;
        if (!lockable) return false;
        return !RadarScan.isFriend(e, pilot.getUUID(), owner);
    }

    private static void lockTick(ServerLevel level, Entity own, net.minecraft.server.level.ServerPlayer pilot, long t) {
        // Runs every 4 ticks, which also sets the rate of target stamping and sharing.
        if (t % 4 != 0) return;
        CompoundTag tag = own.getPersistentData();
        // Lock range is the same for every aircraft.
        double range = LOCK_RANGE;
        String owner = RadarApi.countryOf(pilot);
        net.minecraft.world.phys.Vec3 muz = own.position().add(0, own.getBbHeight() * 0.5, 0);
        // The pilot's look, not the flight's, steers acquisition and the keep cone.
        net.minecraft.world.phys.Vec3 look = pilot.getLookAngle();

        Entity lock = ownLock(level, tag);
        if (lock != null) {
            net.minecraft.world.phys.Vec3 d = lock.getBoundingBox().getCenter().subtract(muz);
            double dist = d.length();
            // Keep test: within 1.2 times range (456 blocks), inside the 32 degree cone, still
            // hostile, detectable and in line of sight; the max guards against dividing by zero
            // when the target overlaps the muzzle point.
            boolean held = dist <= range * 1.2
                    && d.dot(look) / Math.max(dist, 0.001) >= KEEP_COS
                    && hostile(lock, own, pilot, owner)
                    && RadarScan.detectable(muz, lock, range * 1.2, t, level.random)
                    && RadarScan.losClear(level, muz, lock);
            // Drop the lock once the target leaves range, the keep cone,
            // radar detection or line of sight.
            if (!held) {
                tag.remove(K_LOCK);
                pilot.displayClientMessage(Component.literal("§7Захват потерян."), true);
                lock = null;
            }
        }
        if (lock == null) {
            Entity best = null;
            double bestCos = LOCK_COS;
            // New lock search runs only when no lock is held or it was just dropped, so a lost
            // lock can be replaced on the same tick.
            for (Entity e : level.getEntities(own, own.getBoundingBox().inflate(range),
                    x -> hostile(x, own, pilot, owner))) {
                net.minecraft.world.phys.Vec3 d = e.getBoundingBox().getCenter().subtract(muz);
                double dist = d.length();
                // Targets under 10 blocks are skipped.
                if (dist < 10 || dist > range) continue;
                double cos = d.dot(look) / dist;
                // The cheap angle test runs before detection and line of sight; raising bestCos
                // each time keeps the candidate nearest the look.
                if (cos <= bestCos) continue;
                if (!RadarScan.detectable(muz, e, range, t, level.random)) continue;
                if (!RadarScan.losClear(level, muz, e)) continue;
                bestCos = cos;
                best = e;
            }
            if (best != null) {
                tag.putInt(K_LOCK, best.getId());
                pilot.playNotifySound(AircraftEntity.sound("servearms", "lock_ok"), net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 1f);
                lock = best;
            }
        }
        if (lock != null) {
            // Stamps the target so its own spoTick warns within 15 ticks; refreshed every 4 ticks,
            // the warning holds while the lock does, and the lock stamp outranks illumination
            // there.
            lock.getPersistentData().putLong("tn_rlock", t);
            lock.getPersistentData().putLong("tn_illum", t);
            shareTarget(level, own, pilot, lock, t);
            // The lock readout is shown once per second with name and whole-block distance.
            if (t % 20 == 0) {
                pilot.displayClientMessage(Component.literal("§aЗАХВАТ: §f"
                        + (lock instanceof net.minecraft.server.level.ServerPlayer p ? p.getGameProfile().getName()
                        : lock.getDisplayName().getString()) + " §7"
                        + (int) lock.position().distanceTo(own.position()) + " м"), true);
            }
        }
    }

    /** SPO warning to the flight's players: a missile targeting this flight
     * within 260 blocks, or a radar lock / illumination in the last 15 ticks. */
    private static void spoTick(ServerLevel level, Entity own, long t) {
        // Checked every 5 ticks.
        if (t % 5 != 0) return;
        CompoundTag tag = own.getPersistentData();
        String warn = null;
        boolean inbound = false;
        // Any missile within 260 blocks whose target is this flight counts; the loop stops at the
        // first one.
        for (Entity ml : level.getEntities(own, own.getBoundingBox().inflate(260),
                x -> x instanceof MissileEntity mm && mm.target() == own)) {
            inbound = true;
            break;
        }
        // Priority is inbound missile, then lock, then illumination, each lock or illumination
        // stamp counting for 15 ticks; an unset stamp reads 0.
        if (inbound) warn = "§4§l⚠ РАКЕТА! ЛТЦ!";
        else if (t - tag.getLong("tn_rlock") < 15) warn = "§c⚠ СПО: ЗАХВАТ";
        else if (t - tag.getLong("tn_illum") < 15) warn = "§e⚠ СПО: ОБЛУЧЕНИЕ";
        if (warn == null) return;
        // Every player riding the flight gets the warning, not only the pilot.
        for (Entity rider : own.getPassengers()) {
            if (rider instanceof net.minecraft.server.level.ServerPlayer p) {
                p.displayClientMessage(Component.literal(warn), true);
                // Warning sound every 10 ticks.
                if (t % 10 == 0) p.playNotifySound(
                        AircraftEntity.sound("servearms", "lock_warn"),
                        net.minecraft.sounds.SoundSource.PLAYERS, inbound ? 1f : 0.7f, inbound ? 1.2f : 0.9f);
            }
        }
    }
}
