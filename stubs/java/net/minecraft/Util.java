/* Stand-in for Minecraft 1.21.1's Util (stubs/): the millisecond clock. */
package net.minecraft;

public final class Util {
    private Util() {}

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
