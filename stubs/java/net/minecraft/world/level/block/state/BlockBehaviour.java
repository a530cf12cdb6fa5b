/* Stand-in for Minecraft 1.21.1's BlockBehaviour (stubs/): block properties, the overridable callbacks, and drops from
   the block's loot table on the class path. */
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }

    public float getExplosionResistance() { return properties.explosionResistance; }

    /** A codec that rebuilds the block from fresh properties (blocks are not serialized here). */
    protected static <B extends net.minecraft.world.level.block.Block> com.mojang.serialization.MapCodec<B> simpleCodec(
            java.util.function.Function<Properties, B> factory) {
        return com.mojang.serialization.MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {}

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return properties.hasCollision ? getShape(state, level, pos, ctx) : Shapes.empty();
    }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }

    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }

    /** What the block's loot table (data/NAMESPACE/loot_table/blocks/PATH.json) gives: each pool rolls its item
     *  entries; survives_explosion holds, as no explosion radius is given here. No table (or noLootTable): nothing. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        List<ItemStack> out = new ArrayList<>();
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock());
        com.google.gson.JsonObject table = properties.noLootTable || id == null ? null : LOOT.computeIfAbsent(id, BlockBehaviour::lootTable);
        if (table == null || !table.has("pools")) return out;
        for (com.google.gson.JsonElement pool : table.getAsJsonArray("pools")) {
            com.google.gson.JsonObject p = pool.getAsJsonObject();
            if (!conditions(p)) continue;
            // The rolls value must be a plain integer here, while the real format also takes
            // number providers such as uniform ranges (getAsInt cannot read those) and adds
            // bonus_rolls.
            for (int roll = 0; roll < p.get("rolls").getAsInt(); roll++) {
                // Every item entry whose conditions pass is added on each roll, while a real loot
                // pool picks one entry per roll by weight from the entries that pass.
                for (com.google.gson.JsonElement entry : p.getAsJsonArray("entries")) {
                    com.google.gson.JsonObject e = entry.getAsJsonObject();
                    if (!e.get("type").getAsString().equals("minecraft:item") || e.has("functions"))
                        throw new IllegalStateException("Loot table of " + id + ": only plain item entries are read here");
                    if (!conditions(e)) continue;
                    out.add(new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                            net.minecraft.resources.ResourceLocation.parse(e.get("name").getAsString()))));
                }
            }
        }
        return out;
    }

    private static final java.util.Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonObject> LOOT =
            new java.util.concurrent.ConcurrentHashMap<>();

    private static com.google.gson.JsonObject lootTable(net.minecraft.resources.ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json";
        try (java.io.InputStream in = BlockBehaviour.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? new com.google.gson.JsonObject() : com.google.gson.JsonParser.parseReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(path, e);
        }
    }

    private static boolean conditions(com.google.gson.JsonObject o) {
        if (!o.has("conditions")) return true;
        for (com.google.gson.JsonElement c : o.getAsJsonArray("conditions")) {
            String kind = c.getAsJsonObject().get("condition").getAsString();
            if (!kind.equals("minecraft:survives_explosion")) throw new IllegalStateException("Loot condition " + kind + " is not read here");
        }
        return true;
    }

    public static class Properties {
        public float destroyTime;
        public float explosionResistance;
        public SoundType soundType = SoundType.STONE;
        public MapColor mapColor = MapColor.NONE;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean requiresCorrectToolForDrops;
        public boolean noLootTable;
        public boolean replaceable;
        public boolean liquid;
        public java.util.function.ToIntFunction<BlockState> lightEmission = s -> 0;

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = new Properties();
            Properties o = block.properties;
            p.destroyTime = o.destroyTime;
            p.explosionResistance = o.explosionResistance;
            p.soundType = o.soundType;
            p.mapColor = o.mapColor;
            p.hasCollision = o.hasCollision;
            p.canOcclude = o.canOcclude;
            p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops;
            p.noLootTable = o.noLootTable;
            p.replaceable = o.replaceable;
            p.liquid = o.liquid;
            p.lightEmission = o.lightEmission;
            return p;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0f, explosionResistance);
            return this;
        }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties lightLevel(java.util.function.ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties sound(SoundType soundType) { this.soundType = soundType; return this; }

        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }

        public Properties noOcclusion() { this.canOcclude = false; return this; }

        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }

        public Properties noLootTable() { this.noLootTable = true; return this; }

    }
}
