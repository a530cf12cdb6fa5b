/* Stand-in for Minecraft 1.21.1's Blocks (stubs/): the vanilla blocks the code names, as plain instances. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = named("air", new AirBlock(props(0f, 0f, MapColor.NONE, SoundType.EMPTY, false)));
    public static final Block OAK_PLANKS = named("oak_planks", new Block(props(2f, 3f, MapColor.WOOD, SoundType.WOOD, true)));
    public static final Block IRON_ORE = named("iron_ore", new Block(props(3f, 3f, MapColor.STONE, SoundType.STONE, true)));
    public static final Block DEEPSLATE_IRON_ORE = named("deepslate_iron_ore", new Block(props(4.5f, 3f, MapColor.DEEPSLATE, SoundType.STONE, true)));
    public static final Block LIGHT = named("light", new LightBlock(props(-1f, 3600000.8f, MapColor.NONE, SoundType.EMPTY, false)));

    private static BlockBehaviour.Properties props(float hardness, float resistance, MapColor color, SoundType sound, boolean solid) {
        BlockBehaviour.Properties p = BlockBehaviour.Properties.of().strength(hardness, resistance).sound(sound);
        p.mapColor = color;
        p.hasCollision = solid;
        p.canOcclude = solid;
        p.replaceable = !solid;
        return p;
    }

    private static Block named(String id, Block b) {
        b.debugName = id;
        return b;
    }
}
