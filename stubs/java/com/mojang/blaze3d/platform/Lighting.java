/* Stand-in for Minecraft 1.21.1's Lighting (stubs/): light setup calls are accepted and dropped. */
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}

    public static void setupFor3DItems() {}

    public static void setupForFlatItems() {}
}
