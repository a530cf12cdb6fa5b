/* Stand-in for Minecraft 1.21.1's ParticleOptions (stubs/): what a particle spawn names; particles are dropped. */
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
