/* Stand-in for Minecraft 1.21.1's MapColor (stubs/): map colour of a block (col is 0xRRGGBB). */
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor DEEPSLATE = new MapColor(59, 0x646464);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
