/* Stand-in for Minecraft 1.21.1's Items (stubs/): the vanilla items the code names or its data refers to by id,
   as plain instances registered into BuiltInRegistries.ITEM. */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers each named vanilla item, then the id-only list and a few items with set stack sizes or
 * durability, into BuiltInRegistries.ITEM under the minecraft namespace when the class loads.
 */
public final class Items {
    private Items() {}

    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item GUNPOWDER = register("gunpowder", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_NUGGET = register("iron_nugget", new Item(new Item.Properties()));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item TNT = register("tnt", new Item(new Item.Properties()));
    private static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));

    /** Items the project's recipes, costs and tag files name only by id. */
    private static final String[] BY_ID_ONLY = {
            "amethyst_shard", "bamboo", "bamboo_block", "barrel", "black_wool", "blast_furnace", "blaze_powder",
            "blaze_rod", "bone_meal", "brick", "charcoal", "chest", "clay_ball", "clock", "coal", "cobblestone",
            "comparator", "compass", "copper_ingot", "crafting_table", "dispenser",
            "feather", "fire_charge", "firework_rocket", "furnace", "glass_pane",
            "glistering_melon_slice", "golden_carrot", "green_wool", "iron_block", "leather", "lever",
            "lightning_rod", "magma_cream", "nether_brick", "netherite_ingot", "note_block", "oak_planks", "paper",
            "piston", "red_dye", "redstone_block", "redstone_lamp", "sand", "slime_ball", "smithing_table",
            "smooth_stone", "spider_eye", "stick", "stone", "string", "sugar", "tinted_glass",
            "tripwire_hook", "vine", "white_carpet", "white_wool", "yellow_dye", "glass",
            // members of the logs and planks tags the project's data lists
            "oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log", "dark_oak_log", "mangrove_log",
            // cost lists of the ballistic config
            "diamond_block", "obsidian", "nether_star", "netherite_block",
            "cherry_log", "crimson_stem", "warped_stem", "spruce_planks", "birch_planks", "jungle_planks",
            "acacia_planks", "dark_oak_planks", "mangrove_planks", "cherry_planks", "bamboo_planks",
            "crimson_planks", "warped_planks"};

    static {
        // These, like AIR and TNT above, are plain Items, even ids that are blocks in Minecraft
        // such as stone, chest or tnt, so none places a block and Item.byBlock finds none of them,
        // unlike Minecraft, where they are block items.
        for (String id : BY_ID_ONLY) register(id, new Item(new Item.Properties()));
        register("water_bucket", new Item(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
        register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
        register("spyglass", new Item(new Item.Properties().stacksTo(1)));
        register("crossbow", new Item(new Item.Properties().durability(465)));
        register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
