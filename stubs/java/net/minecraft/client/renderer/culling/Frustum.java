/* Stand-in for Minecraft 1.21.1's Frustum (stubs/): everything counts as visible. */
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
