/* Stand-in for Minecraft 1.21.1's ExplosionDamageCalculator (stubs/): which blocks an explosion may break. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ExplosionDamageCalculator {
    /** A block gives way when the blast's power at it beats its explosion resistance. */
    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
        return !state.isAir() && state.getBlock().properties().explosionResistance < power * 5f;
    }
}
