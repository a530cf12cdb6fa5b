/* Stand-in for Minecraft 1.21.1's Item (stubs/): properties (stack size, durability, rarity, component defaults) and the overridable use callbacks. */
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps stack size, durability and crafting remainder from the Properties it was built with, maps
 * blocks to their items for byBlock, and gives default use, tooltip and durability-bar callbacks
 * for subclasses to override.
 */
public class Item implements ItemLike {
    /** Block to its item, filled by BlockItem; Block.asItem() reads it through byBlock. */
    public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    private final int maxStackSize;
    private final int maxDamage;
    private final Item craftingRemainingItem;

    public Item(Properties properties) {
        // Only stack size, durability and remainder are read from Properties; rarity and
        // fireResistant are stored there but never reach the item or its stacks, unlike Minecraft,
        // which turns them into default data components.
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.stacksTo;
        this.maxDamage = properties.maxDamage;
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    public static Item byBlock(Block block) {
        Item i = BY_BLOCK.get(block);
        return i == null ? Items.AIR : i;
    }

    @Override public Item asItem() { return this; }

    public int getDefaultMaxStackSize() { return maxStackSize; }
    public int getMaxDamage() { return maxDamage; }

    /** What is left in the grid after crafting with one of this (a bucket from a water bucket), or EMPTY. */
    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        return craftingRemainingItem == null ? ItemStack.EMPTY : new ItemStack(craftingRemainingItem);
    }

    /** "item.<namespace>.<path>" from the registry id. */
    public String getDescriptionId() {
        ResourceLocation id = registryId();
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    private ResourceLocation registryId() {
        return BuiltInRegistries.ITEM.getResourceKey(this).map(k -> k.location()).orElse(null);
    }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    // ---- callbacks the project overrides ----

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Passes for every item, food included, unlike Minecraft, whose use, getUseDuration and
        // finishUsingItem start, time and finish eating when the stack has a food component.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }

    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return stack; }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}

    public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }

    public int getBarWidth(ItemStack stack) {
        return Math.round(13.0F - stack.getDamageValue() * 13.0F / Math.max(1, stack.getMaxDamage()));
    }

    public int getBarColor(ItemStack stack) {
        float f = Math.max(0.0F, (stack.getMaxDamage() - stack.getDamageValue()) / (float) Math.max(1, stack.getMaxDamage()));
        return net.minecraft.util.Mth.hsvToRgb(f / 3.0F, 1.0F, 1.0F);
    }

    public boolean isValidRepairItem(ItemStack stack, ItemStack repair) { return false; }

    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) { return true; }

    public boolean overrideStackedOnOther(ItemStack stack, Slot slot, ClickAction action, Player player) { return false; }

    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot, ClickAction action,
                                            Player player, SlotAccess access) {
        return false;
    }

    /** NeoForge's item extension: whether swapping stacks replays the equip animation. */
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return !oldStack.equals(newStack);
    }

    @Override
    public String toString() {
        ResourceLocation id = registryId();
        return id == null ? super.toString() : id.toString();
    }

    /** Where a tooltip is built: gives the registries (or none). */
    public interface TooltipContext {
        net.minecraft.core.HolderLookup.Provider registries();
    }

    public static class Properties {
        int stacksTo = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        Item craftingRemainingItem;

        public Properties stacksTo(int n) {
            this.stacksTo = n;
            return this;
        }

        public Properties durability(int d) {
            this.maxDamage = d;
            this.stacksTo = 1;
            return this;
        }

        public Properties rarity(Rarity r) {
            this.rarity = r;
            return this;
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }
    }
}
