/*
 * Simulates server-side projectiles as plain records that are advanced one step per server tick
 * rather than as world entities. fire() builds a record and appends it to one static list shared
 * by every level, unless the configured cap is reached. After each server tick, Events.tick walks
 * that list and calls step(), which ray-casts the path from the current position to the next,
 * resolves entity or block hits, and applies drag and gravity. Records are removed once their life
 * reaches zero, whether from a hit, an unloaded chunk, timeout or an exception.
 */
package com.example.servearms.proj;

import com.example.servearms.ArmsMod;
import com.dralevio.tnnet.aa.LagComp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class Shells {

  /**
   * Mutable per-shot state; pos and vel are in blocks and blocks per tick, and life counts the
   * remaining steps.
   */
  private static final class Shell {
    ServerLevel level;
    Entity src;
    UUID owner;
    Vec3 pos, vel;
    int life;
    float damage;
    double gravity, drag;
    boolean tracer;
    Predicate<Entity> canHit;
    BiConsumer<Entity, Vec3> onHit;
    /**
     * Game time at creation; the tick handler uses it to hold a new shell still during the tick in
     * which it was fired.
     */
    long born;
    /**
     * Value from LagComp for the owner, or 0; any positive value switches step() to also test
     * against rewound targets.
     */
    double rewind;
  }

  /**
   * Single list for all levels; only fire(), clear() and the tick iterator touch it.
   */
  private static final List<Shell> LIST = new ArrayList<>();

  private Shells() {}

  public static void clear() { LIST.clear(); }

  public static int active() { return LIST.size(); }

  public static boolean fire(ServerLevel level, Entity src, UUID owner, Vec3 pos, Vec3 dir, double speed,
      int lifeTicks, float damage, double gravity, double drag, boolean tracer, Predicate<Entity> canHit,
      BiConsumer<Entity, Vec3> onHit) {
    return fire(level, src, owner, pos, dir, speed, Vec3.ZERO, lifeTicks, damage, gravity, drag, tracer, canHit, onHit);
  }

  public static boolean fire(ServerLevel level, Entity src, UUID owner, Vec3 pos, Vec3 dir, double speed,
      Vec3 extraVel, int lifeTicks, float damage, double gravity, double drag, boolean tracer,
      Predicate<Entity> canHit, BiConsumer<Entity, Vec3> onHit) {
    return fire(level, src, owner, true, pos, dir, speed, extraVel, lifeTicks, damage, gravity, drag, tracer,
        canHit, onHit);
  }

  /**
   * @param lagComp вести ли пулю «в прошлое» (lag compensation): цели с
   * компенсацией проверяются по офсетной истории.
   */
  public static boolean fire(ServerLevel level, Entity src, UUID owner, boolean lagComp, Vec3 pos,
      Vec3 dir, double speed, Vec3 extraVel, int lifeTicks, float damage, double gravity, double drag,
      boolean tracer, Predicate<Entity> canHit, BiConsumer<Entity, Vec3> onHit) {
    // At capacity the shot is dropped and false is returned, so callers can react, e.g. by not
    // spending ammunition.
    if (LIST.size() >= ProjConfig.maxShells()) return false;

    Shell s = new Shell();
    s.level = level;
    s.src = src;
    s.owner = owner;
    s.pos = pos;
    // Speed applies only to the direction, and extraVel is added unscaled: dir (0,0,2), speed 3
    // and extraVel (0.5,0,0) give (0.5,0,3) per tick.
    s.vel = dir.normalize().scale(speed).add(extraVel);
    // Life is at least 2, so a shell always gets at least one step after the tick in which it was
    // fired.
    s.life = Math.max(2, lifeTicks);
    s.damage = damage;
    s.gravity = gravity;
    s.drag = drag;
    s.tracer = tracer;
    s.canHit = canHit;
    s.onHit = onHit;
    s.born = level.getGameTime();
    s.rewind = lagComp ? LagComp.rewindTicks(level, owner) : 0;
    LIST.add(s);
    return true;
  }

  /**
   * Moves a shell by one full velocity vector, looking for a hit first; any hit or stop case sets
   * life to 0 so the tick loop removes the shell.
   */
  private static void step(Shell s) {
    ServerLevel level = s.level;
    Vec3 from = s.pos;
    Vec3 to = from.add(s.vel);
    // An unloaded endpoint ends the shell instead of tracing into chunks that are not present.
    if (!level.hasChunkAt(BlockPos.containing(to))) {
      s.life = 0;
      return;
    }

    BlockHitResult bhr = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, s.src));
    // Entities are only searched up to the block hit point, so a wall shields anything behind it
    // on the same step.
    Vec3 limit = bhr.getType() == HitResult.Type.MISS ? to : bhr.getLocation();

    boolean lagComp = s.rewind > 0;
    // When lag compensation is on, entities that LagComp compensates are left out here and tested
    // only against their rewound positions below.
    EntityHitResult ehr = ProjectileUtil.getEntityHitResult(level, s.src, from, limit,
        new AABB(from, limit).inflate(1.0), e -> e.isAlive() && e.isPickable() && e != s.src
            && s.canHit.test(e) && !(lagComp && LagComp.compensates(e)));
    if (lagComp) {
      LagComp.RewoundHit rw = LagComp.clipAirDetailed(level, from, to, s.rewind,
          e -> e.isAlive() && e.isPickable() && e != s.src && s.canHit.test(e));
      // fraction squared times the squared segment length gives a squared distance, comparable
      // with distanceToSqr: fraction 0.5 on a 10-block step gives 25.
      double dRewound = rw == null ? Double.POSITIVE_INFINITY
          : rw.fraction() * rw.fraction() * from.distanceToSqr(to);
      // The rewound hit wins only if it lies no farther than the block limit and strictly nearer
      // than any present-time hit.
      if (rw != null && dRewound <= from.distanceToSqr(limit)
          && (ehr == null
              || dRewound < from.distanceToSqr(ehr.getLocation()))) {
        ehr = new EntityHitResult(rw.entity(), rw.location());
      }
    }

    if (ehr != null) {
      Entity e = ehr.getEntity();
      Vec3 p = ehr.getLocation();
      // onHit runs before damage is dealt, so it sees the target while it is still unharmed.
      if (s.onHit != null) s.onHit.accept(e, p);
      // The owner is looked up by UUID in this level; a missing or non-living owner leaves the
      // damage source without an attacker.
      Entity ownerEnt = s.owner == null ? null : level.getEntity(s.owner);
      e.hurt(level.damageSources()
          .mobProjectile(s.src, ownerEnt instanceof LivingEntity le ? le : null), s.damage);
      level.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 3, 0.1, 0.1, 0.1, 0.2);
      tracerSegment(s, from, p);
      s.life = 0;
      return;
    }
    if (bhr.getType() != HitResult.Type.MISS) {
      level.sendParticles(ParticleTypes.SMOKE, limit.x, limit.y, limit.z, 2, 0.1, 0.1, 0.1, 0.02);
      tracerSegment(s, from, limit);
      s.life = 0;
      return;
    }

    tracerSegment(s, from, to);
    // Drag is clamped to [0, 0.5] and gravity is subtracted after drag, so drag 0.02 and gravity
    // 0.05 turn (10,0,0) into (9.8,-0.05,0).
    double d = Math.max(0, Math.min(0.5, s.drag));
    s.vel = new Vec3(s.vel.x * (1 - d), s.vel.y * (1 - d) - s.gravity, s.vel.z * (1 - d));
    s.pos = to;
    s.life--;
  }

  /**
   * Draws END_ROD particles along a segment, but only for tracer shells.
   */
  private static void tracerSegment(Shell s, Vec3 from, Vec3 to) {
    if (!s.tracer) return;
    double len = from.distanceTo(to);
    if (len < 0.5) return;
    Vec3 step = to.subtract(from).normalize();
    // Particles start 0.5 in and repeat every 2.5 blocks: a length of 6 gives points at 0.5, 3.0
    // and 5.5.
    for (double t = 0.5; t < len; t += 2.5) {
      Vec3 pp = from.add(step.scale(t));
      s.level.sendParticles(ParticleTypes.END_ROD, pp.x, pp.y, pp.z, 1, 0, 0, 0, 0);
    }
  }

  @EventBusSubscriber(modid = "servearms")
  public static final class Events {
    private Events() {}

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
      if (LIST.isEmpty()) return;

      Iterator<Shell> it = LIST.iterator();
      while (it.hasNext()) {
        Shell s = it.next();
        // Dead shells are removed before they are stepped, which covers those killed between
        // ticks, e.g. by clear-free external changes to life.
        if (s.life <= 0) {
          it.remove();
          continue;
        }
        // A shell fired earlier in this same game tick waits until the next one.
        if (s.born == s.level.getGameTime()) continue;

        try {
          step(s);
        } catch (RuntimeException ex) {
          s.life = 0;
          ArmsMod.LOGGER.warn("[shells] сбой шага снаряда: {}", ex.toString());
        }
        // Removal happens in the same pass that ended the shell, so it is never stepped again.
        if (s.life <= 0) it.remove();
      }
    }
  }
}
