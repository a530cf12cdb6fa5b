/* Stand-in for Minecraft 1.21.1's CubeListBuilder (stubs/): the boxes of one model part (kept as plain numbers). */
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    final List<float[]> cubes = new ArrayList<>();
    private int u;
    private int v;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation def) {
        cubes.add(new float[] {x, y, z, w, h, d, def.growX, def.growY, def.growZ, u, v});
        return this;
    }
}
