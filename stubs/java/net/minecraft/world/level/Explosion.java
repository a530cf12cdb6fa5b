/* Stand-in for Minecraft 1.21.1's Explosion (stubs/): centre, radius, source and the blocks to blow.
   Level.explode() fills toBlow and damages entities; there is no ray-traced exposure. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow;
    private DamageSource damageSource;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire,
                     BlockInteraction blockInteraction, List<BlockPos> toBlow) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
        this.toBlow = new ArrayList<>(toBlow);
    }

    public List<BlockPos> getToBlow() { return toBlow; }

    public Vec3 center() { return new Vec3(x, y, z); }

    public float radius() { return radius; }

    public boolean fire() { return fire; }

    public Level level() { return level; }

    /** The living entity behind the blast: the source itself, or its controlling passenger. */
    public LivingEntity getIndirectSourceEntity() {
        if (source instanceof LivingEntity le) return le;
        return source == null ? null : source.getControllingPassenger();
    }

    public DamageSource getDamageSource() { return damageSource; }

    void setDamageSource(DamageSource damageSource) { this.damageSource = damageSource; }

    public enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK
    }
}
