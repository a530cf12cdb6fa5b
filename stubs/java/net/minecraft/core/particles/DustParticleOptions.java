/* Stand-in for Minecraft 1.21.1's DustParticleOptions (stubs/): coloured dust particle. */
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        // Scale is stored unclamped here; vanilla clamps it to 0.01–4.
        this.scale = scale;
    }

    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
