/*
 * Declares every registry entry under the "servearms" namespace: entity types, blocks, items,
 * block entity types, sounds and a creative tab. Each entry is a holder wrapping a supplier, and
 * the suppliers run only when the registry events fire after register(IEventBus) has attached the
 * six registers. Several suppliers call get() on other holders, such as SAT.get() inside SAT_ITEM.
 * That works because block registration completes before item and block entity type registration.
 * Sounds are reached by name through snd.
 */
package com.example.servearms.ballistic;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BalReg {

    /**
     * All six registers share the namespace, and a register adds nothing to the game until
     * register(IEventBus) attaches it to the bus.
     */
    public static final DeferredRegister<EntityType<?>>        ENTITIES      = DeferredRegister.create(Registries.ENTITY_TYPE, "servearms");
    public static final DeferredRegister<Block>                BLOCKS        = DeferredRegister.create(Registries.BLOCK, "servearms");
    public static final DeferredRegister<Item>                 ITEMS         = DeferredRegister.create(Registries.ITEM, "servearms");
    public static final DeferredRegister<BlockEntityType<?>>   BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "servearms");
    public static final DeferredRegister<SoundEvent>           SOUNDS        = DeferredRegister.create(Registries.SOUND_EVENT, "servearms");
    public static final DeferredRegister<CreativeModeTab>      TABS          = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "servearms");

    /**
     * The missile is a 1.2-block cube, tracked by clients up to 32 chunks away, with updates sent
     * every tick; noSave keeps it out of chunk storage and fireImmune stops fire damage.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BallisticMissileEntity>> MISSILE =
            ENTITIES.register("ballistic_missile", () ->
                    EntityType.Builder.<BallisticMissileEntity>of(BallisticMissileEntity::new, MobCategory.MISC)
                            .sized(1.2f, 1.2f).clientTrackingRange(32).updateInterval(1)
                            .fireImmune().noSave().build("ballistic_missile"));

    /**
     * Hardness 8 and blast resistance 60; noOcclusion stops the block from hiding the faces of
     * neighbouring blocks.
     */
    public static final DeferredHolder<Block, LauncherBlock> LAUNCHER =
            BLOCKS.register("ballistic_launcher", () ->
                    new LauncherBlock(BlockBehaviour.Properties.of().strength(8f, 60f)
                            .sound(SoundType.METAL).requiresCorrectToolForDrops().noOcclusion()));

    /**
     * Same properties as the launcher plus noLootTable, so breaking a silo part yields no
     * loot-table drops; it also gets no item here.
     */
    public static final DeferredHolder<Block, SiloPartBlock> SILO_PART =
            BLOCKS.register("ballistic_silo_part", () ->
                    new SiloPartBlock(BlockBehaviour.Properties.of().strength(8f, 60f)
                            .sound(SoundType.METAL).requiresCorrectToolForDrops().noOcclusion().noLootTable()));

    public static final DeferredHolder<Block, WorksBlock> WORKS =
            BLOCKS.register("missile_works", () ->
                    new WorksBlock(BlockBehaviour.Properties.of().strength(6f, 40f)
                            .sound(SoundType.METAL).requiresCorrectToolForDrops()));

    public static final DeferredHolder<Block, SatBlock> SAT =
            BLOCKS.register("early_warning_sat", () ->
                    new SatBlock(BlockBehaviour.Properties.of().strength(5f, 30f)
                            .sound(SoundType.METAL).requiresCorrectToolForDrops()));

    public static final DeferredHolder<Block, LaserBlock> LASER =
            BLOCKS.register("laser_abm", () ->
                    new LaserBlock(BlockBehaviour.Properties.of().strength(6f, 40f)
                            .sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops()));

    /**
     * SAT.get() runs inside the supplier, so it resolves only after block registration has bound
     * SAT.
     */
    public static final DeferredHolder<Item, BlockItem> SAT_ITEM =
            ITEMS.register("early_warning_sat", () ->
                    new BlockItem(SAT.get(), new Item.Properties().rarity(Rarity.RARE)));

    public static final DeferredHolder<Item, BlockItem> LASER_ITEM =
            ITEMS.register("laser_abm", () ->
                    new BlockItem(LASER.get(), new Item.Properties().rarity(Rarity.EPIC)));

    /**
     * build(null) gives the block entity type no data-fixer type; it is valid only for blocks of
     * the SAT holder.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SatBE>> SAT_BE =
            BLOCK_ENTITIES.register("early_warning_sat", () ->
                    BlockEntityType.Builder.of(SatBE::new, SAT.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LaserBE>> LASER_BE =
            BLOCK_ENTITIES.register("laser_abm", () ->
                    BlockEntityType.Builder.of(LaserBE::new, LASER.get()).build(null));

    /**
     * The holder's value type is BlockItem while the instance is a LauncherItem, so LauncherItem
     * has to be a BlockItem subclass for this to compile.
     */
    public static final DeferredHolder<Item, BlockItem> LAUNCHER_ITEM =
            ITEMS.register("ballistic_launcher", () ->
                    new LauncherItem(LAUNCHER.get(), new Item.Properties().rarity(Rarity.EPIC)));

    public static final DeferredHolder<Item, BlockItem> WORKS_ITEM =
            ITEMS.register("missile_works", () ->
                    new BlockItem(WORKS.get(), new Item.Properties().rarity(Rarity.RARE)));

    /**
     * A plain unstackable item; the anonymous subclass only adds one grey tooltip line taken from
     * a translation key.
     */
    public static final DeferredHolder<Item, Item> MISSILE_ITEM =
            ITEMS.register("ballistic_missile", () ->
                    new Item(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)) {
                        @Override
                        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tip, TooltipFlag flag) {
                            tip.add(Component.translatable("item.servearms.ballistic_missile.desc").withStyle(ChatFormatting.GRAY));
                        }
                    });

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LauncherBE>> LAUNCHER_BE =
            BLOCK_ENTITIES.register("ballistic_launcher", () ->
                    BlockEntityType.Builder.of(LauncherBE::new, LAUNCHER.get()).build(null));

    /**
     * Maps each short sound name to its holder; only the three names in the loop below are ever
     * present.
     */
    private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> SND = new LinkedHashMap<>();
    static {
        // Each name becomes id servearms:<name>, and as a variable-range event its hearing range
        // grows with the volume it is played at.
        for (String n : new String[]{"ballistic_launch", "ballistic_countdown", "ballistic_step"})
            SND.put(n, SOUNDS.register(n, () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("servearms", n))));
    }

    /**
     * An unknown name gives null from the map and then a NullPointerException, and the holder must
     * already be bound by sound registration.
     */
    public static SoundEvent snd(String n) {
        return SND.get(n).get();
    }

    /**
     * The icon supplier is lazy, so the missile item is looked up only when the tab is drawn; the
     * tab lists exactly these five items in this order.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("strategic",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.servearms.strategic"))
                    .icon(() -> new ItemStack(MISSILE_ITEM.get()))
                    .displayItems((params, out) -> {
                        out.accept(WORKS_ITEM.get());
                        out.accept(LAUNCHER_ITEM.get());
                        out.accept(MISSILE_ITEM.get());
                        out.accept(SAT_ITEM.get());
                        out.accept(LASER_ITEM.get());
                    })
                    .build());

    /**
     * Holds only static members, so it is never instantiated.
     */
    private BalReg() {}

    /**
     * Must run once with the bus that fires registry events; a register left out here keeps its
     * holders unbound, and get() on them then fails.
     */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        SOUNDS.register(bus);
        TABS.register(bus);
    }
}
