/* Stand-in for Minecraft 1.21.1's Blocks (stubs/): the vanilla blocks the code names, and those a player sets a
   scene with (/setblock stone, water), as plain instances registered under their vanilla ids. */
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new AirBlock(props(0f, 0f, MapColor.NONE, SoundType.EMPTY, false)));
    public static final Block STONE = register("stone", new Block(props(1.5f, 6f, MapColor.STONE, SoundType.STONE, true)));
    public static final Block WATER = register("water", new LiquidBlock(net.minecraft.world.level.material.FluidState.WATER,
            props(100f, 100f, MapColor.WATER, SoundType.EMPTY, false)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(props(2f, 3f, MapColor.WOOD, SoundType.WOOD, true)));
    /**
     * Vanilla makes both iron ores DropExperienceBlock instances; here they are plain Block, so no
     * experience range goes with them.
     */
    public static final Block IRON_ORE = register("iron_ore", new Block(props(3f, 3f, MapColor.STONE, SoundType.STONE, true)));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(props(4.5f, 3f, MapColor.DEEPSLATE, SoundType.STONE, true)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(props(5f, 6f, MapColor.STONE, SoundType.METAL, true)));
    public static final Block LIGHT = register("light", new LightBlock(props(-1f, 3600000.8f, MapColor.NONE, SoundType.EMPTY, false)));
    public static final Block CHEST = register("chest", new ChestBlock(props(2.5f, 2.5f, MapColor.WOOD, SoundType.WOOD, true)));

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

    private static BlockBehaviour.Properties props(float hardness, float resistance, MapColor color, SoundType sound, boolean solid) {
        BlockBehaviour.Properties p = BlockBehaviour.Properties.of().strength(hardness, resistance).sound(sound);
        p.mapColor = color;
        p.hasCollision = solid;
        p.canOcclude = solid;
        p.replaceable = !solid;
        return p;
    }
}
