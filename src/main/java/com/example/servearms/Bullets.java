/*
 * Simulates server-side projectiles as per-bullet state objects kept in one static list. spawn
 * fills a state from the gun, effective stats and profile, then steps it once immediately. tickAll
 * steps every live bullet once per game tick and drops finished ones. Each step ray-casts blocks
 * and entities along the tick's segment, damages entities nearest first while pierce lasts, draws
 * tracer dust, stops on a block hit, and otherwise applies drag and gravity for the next tick.
 */
package com.example.servearms;

import com.example.serveradar.ShotLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/** Пули из каталога Profile: полёт, падение, попадание. */
final class Bullets {
    private Bullets() {
    }

    /**
     * Per-bullet state: vel is in blocks per tick and life is ticks remaining. hit holds entity
     * ids already damaged, so a piercing bullet never damages the same entity again in later
     * steps.
     */
    private static final class B {
        ServerLevel level;
        ServerPlayer owner;
        Vec3 pos, vel, start;
        int life;
        long born;
        float damage, head, armorIgnore, range;
        int pierce;
        boolean tracer, suppressed;
        Profile.P prof;
        final Set<Integer> hit = new HashSet<>();
    }

    /**
     * Shared by spawn, tickAll and clear. Bullets from every level live here together.
     */
    private static final List<B> LIST = new ArrayList<>();

    static void clear() {
        LIST.clear();
    }

    static void spawn(ServerLevel level, ServerPlayer p, Roster.Gun g, Stats.Eff e,
                      Profile.P pr, Vec3 from, Vec3 dir, boolean tracer) {
        B b = new B();
        b.level = level;
        b.owner = p;
        b.pos = from;
        b.start = from;
        // Speed is per second, so with a unit dir and speed 300 the bullet moves 15 blocks per
        // tick.
        b.vel = dir.scale(pr.speed() / 20.0);
        // Lifetime is converted from seconds to ticks with a floor of 2; a life of 0.05 s rounds
        // to 1 tick and is raised to 2.
        b.life = Math.max(2, Math.round(pr.life() * 20.0F));
        b.damage = e.damage() * (float) ArmsConfig.dmg();
        b.head = g.head();
        b.armorIgnore = pr.armorIgnore();
        b.pierce = pr.pierce();
        b.range = e.range();
        // Tracers need the caller's request, the config switch, and an unsuppressed weapon.
        b.tracer = tracer && ArmsConfig.tracers() && !e.suppressed();
        b.suppressed = e.suppressed();
        b.prof = pr;
        // The spawn tick is recorded so tickAll does not step this bullet a second time in the
        // same tick.
        b.born = level.getGameTime();
        LIST.add(b);
        step(b); // первый шаг — сразу из дула
        // The first step can already end the bullet, for example with a hit right at the muzzle,
        // so it is removed at once.
        if (b.life <= 0) {
            LIST.remove(b);
        }
    }

    static void tickAll(MinecraftServer server) {
        if (LIST.isEmpty()) {
            return;
        }
        Iterator<B> it = LIST.iterator();
        while (it.hasNext()) {
            B b = it.next();
            // The owner supplies the ray context and damage sources, so bullets whose owner is
            // gone or in another level are dropped.
            if (b.life <= 0 || b.owner.isRemoved() || b.owner.level() != b.level) {
                it.remove();
                continue;
            }
            if (b.born == b.level.getGameTime()) {
                continue;
            }
            step(b);
            if (b.life <= 0) {
                it.remove();
            }
        }
    }

    private static void step(B b) {
        ServerLevel level = b.level;
        Profile.P pr = b.prof;
        Vec3 from = b.pos;
        Vec3 to = from.add(b.vel);
        // A destination chunk that is not loaded ends the bullet before any ray cast.
        if (!level.hasChunkAt(BlockPos.containing(to))) {
            b.life = 0; // уехали в незагруженный мир — дальше считать нечем
            return;
        }

        // Uses collision shapes, ignores fluids, and passes the owner as the context entity.
        BlockHitResult bh = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, b.owner));
        Vec3 end = bh.getType() == HitResult.Type.MISS ? to : bh.getLocation();

        // Сущности по лучу: clip() по BoundingBox, расширенному на pick-радиус.
        record Hit(Entity e, Vec3 at, double d) {
        }
        List<Hit> hits = new ArrayList<>();
        // The coarse box around the segment, grown by 1, only gathers candidates. The precise
        // segment test follows per entity.
        AABB box = new AABB(from, end).inflate(1.0);
        for (Entity t : level.getEntities(b.owner, box,
                x -> !x.isSpectator() && x.isPickable() && x != b.owner && !b.hit.contains(x.getId()))) {
            // The entity box is grown by its pick radius plus 0.1. The clip result is the point
            // where the segment enters that box, or the segment start if it already lies inside
            // (not inside the shooter's own vehicle, which the shot leaves from).
            AABB tb = t.getBoundingBox().inflate(Math.max(0.0, t.getPickRadius()) + 0.1);
            Optional<Vec3> r = tb.contains(from) && t.getRootVehicle() != b.owner.getRootVehicle()
                    ? Optional.of(from) : tb.clip(from, end);
            if (r.isPresent()) {
                hits.add(new Hit(t, r.get(), from.distanceToSqr(r.get())));
            }
        }
        // Entities are sorted by squared distance from the segment start, so the nearest is hit
        // first.
        hits.sort((a, c) -> Double.compare(a.d, c.d));

        Vec3 stop = end;
        boolean ended = false;
        for (var h : hits) {
            b.hit.add(h.e.getId());
            hurt(b, h.e, h.at);
            // Each hit uses one pierce. With pierce 2, the first target takes full damage, the
            // second takes 75%, and the bullet stops there. A pierce of 0 or 1 stops at the first
            // target.
            if (--b.pierce <= 0) { stop = h.at; ended = true; break; }
            b.damage *= 0.75F;
        }
        // The tracer is drawn only up to where the bullet stopped.
        trace(b, from, stop);
        if (ended) {
            b.life = 0;
            return;
        }

        // Entities are checked first because the segment already ends at the block. A block hit
        // then spawns particles and the block's hit sound, and ends the bullet.
        if (bh.getType() != HitResult.Type.MISS) {
            BlockState bs = level.getBlockState(bh.getBlockPos());
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, bs),
                    end.x, end.y, end.z, 6, 0.08, 0.08, 0.08, 0.05);
            level.playSound(null, end.x, end.y, end.z, bs.getSoundType().getHitSound(),
                    SoundSource.BLOCKS, 0.6F, 1.6F);
            b.life = 0;
            return;
        }
        // Полёт: сопротивление и падение применяются каждый тик.
        Vec3 v = b.vel.scale(1.0 - pr.friction());
        // With friction 0.01 the bullet keeps 99% of its velocity each tick. With gravity 1 it
        // loses 0.04 blocks per tick of vertical speed.
        b.vel = new Vec3(v.x, v.y - pr.gravity() * 0.04, v.z);
        b.pos = to;
        b.life--;
    }

    private static void trace(B b, Vec3 a, Vec3 c) {
        if (!b.tracer) {
            return;
        }
        double len = a.distanceTo(c);
        // Segments shorter than 0.5 blocks draw nothing.
        if (len < 0.5) {
            return;
        }
        Vec3 dir = c.subtract(a).normalize();
        var dust = new DustParticleOptions(new Vector3f(1.0F, 0.85F, 0.4F), 0.6F);
        // Dust is placed every 1.6 blocks. Points closer than about 2.45 blocks (squared distance
        // 6) to the spawn point are skipped, so no trail appears right at the muzzle.
        for (double t = 0; t < len; t += 1.6) {
            Vec3 q = a.add(dir.scale(t));
            if (q.distanceToSqr(b.start) < 6.0) {
                continue;
            }
            b.level.sendParticles(dust, q.x, q.y - 0.05, q.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private static void hurt(B b, Entity target, Vec3 at) {
        ServerLevel level = b.level;
        ServerPlayer p = b.owner;
        // Players are not damaged at all when the config disallows it.
        if (target instanceof Player && !ArmsConfig.players()) {
            return;
        }
        double dist = b.start.distanceTo(at);
        // Falloff uses the distance from the spawn point to the impact point, not the length of
        // the current segment.
        float dmg = b.damage * Profile.damageMul(b.prof, dist, b.range);
        boolean head = false;
        if (target instanceof LivingEntity le) {
            double hy = at.y;
            // A headshot is an impact height from 0.2 below to 0.35 above the target's eye height.
            head = hy >= le.getEyeY() - 0.2 && hy <= le.getEyeY() + 0.35;
            if (head) {
                dmg *= b.head;
            }
            // Сбрасываем неуязвимость, чтобы частые попадания не терялись.
            le.invulnerableTime = 0;
        }
        // Damage is split: 10 damage with armorIgnore 0.3 gives 7 as a player attack and 3 as a
        // second hit. The second hit happens only if that share exceeds 0.05 and the target
        // survived the first.
        float ign = dmg * b.armorIgnore;
        ShotLog.noteHit(target, p.getUUID(), null, "small_arms");
        target.hurt(level.damageSources().playerAttack(p), dmg - ign);
        if (ign > 0.05F && target.isAlive()) {
            // Часть урона, игнорирующая броню, — отдельным ударом indirectMagic.
            if (target instanceof LivingEntity le2) {
                le2.invulnerableTime = 0;
            }
            target.hurt(level.damageSources().indirectMagic(p, p), ign);
        }
        // Death is checked after both hits, so the shooter's feedback reflects the final result.
        boolean dead = target instanceof LivingEntity dl && !dl.isAlive();
        // Обратная связь стрелку: звук, анимация и частица попадания.
        p.playNotifySound(dead ? SoundEvents.PLAYER_LEVELUP : SoundEvents.ARROW_HIT_PLAYER,
                SoundSource.PLAYERS, dead ? 0.35F : 0.5F, dead ? 1.9F : head ? 1.7F : 1.0F);
        // The second value selects the feedback kind: 2 for a kill, 1 for a headshot, 0 for a body
        // hit.
        PacketDistributor.sendToPlayer(p, new Net.Anim(3, dead ? 2 : head ? 1 : 0));
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, at.x, at.y, at.z, 1,
                0.05, 0.05, 0.05, 0.0);
    }
}
