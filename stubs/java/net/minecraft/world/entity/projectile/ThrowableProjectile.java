/* Stand-in for Minecraft 1.21.1's ThrowableProjectile (stubs/): flies by its motion with drag and gravity; the first
   set block or entity box on its path is a hit (ProjectileImpactEvent, then onHit). */
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) { super(type, level); }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, level);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        setOwner(shooter);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    protected double getDefaultGravity() { return 0.03; }

    @Override
    public void tick() {
        super.tick();
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Here the move stops at the block hit; Minecraft moves by the full motion.
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        // The owner is never hit here; Minecraft lets it be hit once the projectile has left it.
        EntityHitResult eh = ProjectileUtil.getEntityHitResult(level(), this, from, to,
                getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0),
                e -> e != getOwner() && e.isAlive() && e.isPickable());
        if (eh != null) hit = eh;
        if (hit.getType() != HitResult.Type.MISS && !NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) {
            onHit(hit);
            if (isRemoved()) return;
        }
        setPos(to.x, to.y, to.z);
        // Drag is always 0.99 here; Minecraft uses 0.8 in water.
        Vec3 v = getDeltaMovement().scale(0.99);
        if (!isNoGravity()) v = v.add(0, -getDefaultGravity(), 0);
        setDeltaMovement(v);
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult e) onHitEntity(e);
        else if (hit instanceof BlockHitResult b) onHitBlock(b);
    }

    protected void onHitEntity(EntityHitResult hit) {}

    protected void onHitBlock(BlockHitResult hit) {}
}
