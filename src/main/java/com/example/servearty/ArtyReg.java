/*
 * Registers all artillery content under the "servearms" namespace through deferred registers,
 * which register() attaches to the mod event bus. Static fields and static blocks run top to
 * bottom when the class is first loaded. That order registers the config settings and the legacy
 * aliases, builds the shell item list, and creates the sound holders. The suppliers themselves run
 * later, when the registry events fire. By then HOWITZER.get() inside the item and block-entity
 * suppliers resolves, because blocks are registered before items and block entities. The creative
 * tab lists the howitzer, every shell item and the binoculars.
 */
package com.example.servearty;

import com.example.serveadmin.AdminSettings;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** All artillery registrations: rounds, howitzer, binoculars, sounds and the creative tab. */
public final class ArtyReg {
    private ArtyReg() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "servearms");
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "servearms");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "servearms");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "servearms");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "servearms");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "servearms");

    /**
     * Hardness 8 and blast resistance 60. noOcclusion stops neighbouring faces from being culled
     * behind a non-full model, and the block drops only when mined with the correct tool.
     */
    public static final DeferredHolder<Block, ArtyBlock> HOWITZER =
            BLOCKS.register("artillery_howitzer", () -> new ArtyBlock(BlockBehaviour.Properties.of()
                    .strength(8f, 60f).sound(SoundType.METAL).requiresCorrectToolForDrops().noOcclusion()));
    /**
     * The holder is typed as BlockItem but supplies ArtyHowitzerItem. HOWITZER.get() runs only
     * when items register, after the block exists.
     */
    public static final DeferredHolder<Item, BlockItem> HOWITZER_ITEM =
            ITEMS.register("artillery_howitzer", () -> new ArtyHowitzerItem(HOWITZER.get(), new Item.Properties().rarity(Rarity.EPIC)));
    /**
     * build(null) registers the type without a data-fixer type; only HOWITZER may host this block
     * entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ArtyBE>> HOWITZER_BE =
            BLOCK_ENTITIES.register("artillery_howitzer", () -> BlockEntityType.Builder
                    .of(ArtyBE::new, HOWITZER.get()).build(null));

    /**
     * Subscribes each deferred register to the bus. This must happen during mod construction,
     * before the registry events fire, or nothing declared here is registered.
     */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus); BLOCKS.register(bus); ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus); SOUNDS.register(bus); TABS.register(bus);
    }

    /** Client tracking range in chunks from the render distance setting, clamped to 4..64. */
    static int trackingChunks() {
        // Adding 15 before dividing by 16 rounds blocks up to whole chunks. Unset, render.far
        // defaults to 500, giving (500+15)/16 = 32. A value of 40 gives 3, which is clamped to 4,
        // and 2000 gives 126, which is clamped to 64.
        return Math.max(4, Math.min(64,
                (AdminSettings.ovrI("render.far", 500) + 15) / 16));
    }

    static {
        // Runs once, at class initialization, before any deferred supplier in this class is
        // invoked.
        ArtyConfig.registerSettings();
        // Removed training blocks/items are aliased to air.
        ResourceLocation airId = ResourceLocation.fromNamespaceAndPath("minecraft", "air");
        // Aliasing these ids to minecraft:air lets worlds and inventories that still reference
        // them load as air or empty rather than as unknown entries.
        for (String n : new String[]{"training_console","training_target_inf","training_target_armor","training_target_hangar"}) {
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("servearms", n);
            BLOCKS.addAlias(rl, airId);
            ITEMS.addAlias(rl, airId);
        }
    }

    /**
     * trackingChunks() runs inside the supplier, so the range is fixed when the entity type
     * registers, and a later change to render.far does not affect it. updateInterval 1 syncs
     * position every tick, and noSave keeps shells out of chunk saves.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArtyShellEntity>> SHELL =
            ENTITIES.register("artillery_shell", () -> EntityType.Builder
                    .of(ArtyShellEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f).clientTrackingRange(trackingChunks()).updateInterval(1)
                    .fireImmune().noSave().build("artillery_shell"));

    /**
     * One item per ShellType.ITEMS entry, with the id "artillery_shell_" + t.id. List order is
     * also the tab order.
     */
    public static final List<DeferredHolder<Item, ArtyShellItem>> SHELL_ITEMS = new ArrayList<>();
    static {
        for (ShellType t : ShellType.ITEMS) {
            // Each supplier captures its own loop variable t, so every item is built with its own
            // shell type.
            SHELL_ITEMS.add(ITEMS.register("artillery_shell_" + t.id, () -> new ArtyShellItem(t)));
        }
    }
    public static final DeferredHolder<Item, ArtyBinoculars> BINOCULARS =
            ITEMS.register("artillery_binoculars", ArtyBinoculars::new);

    /**
     * Each name becomes a variable-range sound event whose id and sound name are both "servearms:"
     * plus the name.
     */
    private static final List<DeferredHolder<SoundEvent, SoundEvent>> SND = new ArrayList<>();
    static {
        for (String s : new String[]{"art_fire", "art_whistle", "art_impact", "art_impact_far", "art_reload", "art_motor"}) {
            SND.add(SOUNDS.register(s, () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("servearms", s))));
        }
    }

    /**
     * The tab's icon and contents are resolved lazily, so they read the item holders only after
     * items are registered.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("artillery", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.servearms.artillery"))
                    .icon(() -> new ItemStack(ArtyReg.HOWITZER_ITEM.get()))
                    .displayItems((params, out) -> {
                        // Display order is the howitzer first, then the shells in SHELL_ITEMS
                        // order, then the binoculars.
                        out.accept(HOWITZER_ITEM.get());
                        for (var s : SHELL_ITEMS) out.accept(s.get());
                        out.accept(BINOCULARS.get());
                    }).build());
}
