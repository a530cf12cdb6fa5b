/* Stand-in for Minecraft 1.21.1's ProjectileUtil (stubs/): the nearest entity box a segment enters. */
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        return getEntityHitResult(level, shooter, from, to, area, filter, 0.3f);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area,
                                                     Predicate<Entity> filter, float inflate) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : level.getEntities(shooter, area, filter)) {
            Optional<Vec3> p = e.getBoundingBox().inflate(inflate).clip(from, to);
            if (p.isEmpty()) continue;
            double d = from.distanceToSqr(p.get());
            if (d < best) { best = d; hit = e; at = p.get(); }
        }
        // Unlike vanilla, which builds the result at the hit entity's position, this stub stores
        // the point where the segment enters the box.
        return hit == null ? null : new EntityHitResult(hit, at);
    }
}
