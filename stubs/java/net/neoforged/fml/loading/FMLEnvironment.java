/* Stand-in for FML's FMLEnvironment (stubs/): the physical side; the launcher runs as a client with an integrated server. */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
