/*
 * Moves an unguided rocket each server tick. Speed builds during BOOST and decays afterwards, and
 * each step is swept for hits before the entity moves. Clients draw a smoke trail, plus a flame
 * while the motor runs.
 */
package com.example.serveair;

import com.example.servearms.proj.FlightPhase;
import com.example.servearms.proj.PhysProjectile;
import com.example.servearms.proj.ProjConfig;
import com.example.servearms.proj.ProjProps;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Aircraft unguided rocket (NAR). A physics projectile based on {@link PhysProjectile}:
 * accelerates during the boost phase, then coasts with slight drag.
 */
public class RocketEntity extends PhysProjectile {
    public RocketEntity(EntityType<? extends RocketEntity> t, Level l) { super(t, l); }

    @Override
    public ProjProps props() { return ProjConfig.props(ProjConfig.Kind.NAR); }

    @Override
    protected String weaponId() { return "aircraft_rocket"; }

    /** shooter + launching craft; the country is taken from a player shooter */
    public void setup(Entity shooter, Entity launcher) {
        // Only a ServerPlayer shooter supplies a country; any other shooter, null included, passes
        // an empty string.
        setup(shooter, launcher, shooter instanceof ServerPlayer sp ? Countries.of(sp) : "");
    }

    @Override
    protected void clientFx(Vec3 vel) {
        level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, getX() - vel.x * 0.9, getY() - vel.y * 0.9, getZ() - vel.z * 0.9, 0, 0.005, 0);
        // Particles sit behind the rocket along its velocity, with the smoke farther back than the
        // flame.
        if (motorOn())
            level().addParticle(ParticleTypes.FLAME, getX() - vel.x * 0.55, getY() - vel.y * 0.55, getZ() - vel.z * 0.55, 0, 0, 0);
    }

    @Override
    protected void serverMove(ServerLevel sl) {
        Vec3 v = getDeltaMovement();
        FlightPhase ph = FlightPhase.nextUnguided(this.life, 28);
        setPhase(ph);
        // Boost adds 0.22 per tick up to 3.2, so a rocket moving at 1.0 reaches the cap after ten
        // ticks. After boost, speed loses 0.5% per tick, so 3.2 becomes 3.184.
        double sp = ph == FlightPhase.BOOST ? Math.min(3.2, v.length() + 0.22) : v.length() * 0.995;
        // A near-zero velocity cannot be normalized, so direction falls back to +Z.
        Vec3 dir = v.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : v.normalize();
        Vec3 np = position().add(dir.scale(sp));
        // If sweep reports true, the method returns without advancing, so the rocket does not move
        // this tick.
        if (sweep(sl, np)) return;
        advance(np, dir.scale(sp), dir);
    }
}
