/* Stand-in for Minecraft 1.21.1's Fluid (stubs/): a named fluid kind (no flow). */
package net.minecraft.world.level.material;

public class Fluid {
    public static final Fluid EMPTY = new Fluid("empty");
    public static final Fluid WATER = new Fluid("water");
    public static final Fluid LAVA = new Fluid("lava");

    private final String id;

    public Fluid(String id) { this.id = id; }

    public String id() { return id; }

    @Override public String toString() { return "minecraft:" + id; }
}
