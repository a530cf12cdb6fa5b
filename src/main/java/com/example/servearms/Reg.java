/*
 * Declares every game object the mod adds, each in a deferred register under the servearms
 * namespace: sounds, the gun data component, items, blocks, entity types, a menu type and a
 * creative tab. Gun, attachment and ammo items are generated from the Roster lists, so the first
 * access to this class also loads roster.json. Static fields and static blocks run in textual
 * order, so each register must be declared above any code that calls register on it. Suppliers
 * that call get() on another holder run later, when the register fills the game registry. Lookups
 * go through the SND, GUNS, PARTS and AMMO maps, keyed by bare ids.
 */
package com.example.servearms;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** DeferredRegister-реестры мода. */
final class Reg {
    private Reg() {}

    static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "servearms");
    static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "servearms");
    static final DeferredRegister<net.minecraft.world.entity.EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "servearms");
    static final DeferredRegister<net.minecraft.world.inventory.MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "servearms");
    static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "servearms");
    static final DeferredRegister<net.minecraft.sounds.SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "servearms");

    /**
     * Maps each short sound name to its holder, in insertion order. It is filled by the static
     * block below, which must come after SOUNDS is initialised.
     */
    static final Map<String, DeferredHolder<net.minecraft.sounds.SoundEvent,
            net.minecraft.sounds.SoundEvent>> SND = new LinkedHashMap<>();

    static {
        // Each name is used twice: as the registry path and as the sound event id
        // servearms:<name>. The event is created as variable-range rather than fixed-range.
        for (String s : new String[]{"shot_pistol", "shot_smg", "shot_rifle", "shot_dmr", "shot_sniper",
                "shot_amr", "shot_suppressed", "shot_rpg", "shot_manpads", "missile_fly",
                "dry_click", "mag_out", "mag_in", "reload_end", "bolt_rack", "mode_switch",
                "bipod", "lock_search", "lock_ok", "lock_warn", "lock_lost",
                "flare", "launch_manpads", "launch_atgm", "launch_arm", "launch_nar", "bomb_release",
                "msl_loop_motor", "msl_loop_coast", "msl_loop_bomb",
                "ballistic_flight", "flyby", "lock_acquire", "guide_track", "guide_terminal",
                "intercept", "intercept_ballistic",
                "explosion_small", "explosion_medium", "explosion_large", "explosion_ballistic",
                "ballistic_siren", "ballistic_mount",
                "works_run", "works_done",
                "shot_rifle_auto", "shot_smg_auto", "cannon_burst", "flak_burst"}) {
            SND.put(s, SOUNDS.register(s, () -> net.minecraft.sounds.SoundEvent
                    .createVariableRangeEvent(net.minecraft.resources.ResourceLocation
                            .fromNamespaceAndPath("servearms", s))));
        }
    }

    /**
     * Resolves a sound by its short name. An unknown name makes SND.get return null, so the call
     * throws a NullPointerException instead of returning a default.
     */
    static net.minecraft.sounds.SoundEvent snd(String k) { return SND.get(k).get(); }

    /** Вкладка творческого режима. */
    static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "servearms");

    /**
     * Gun state stored on an ItemStack: GunData.CODEC saves it with the world and GunData.STREAM
     * keeps it synchronised with clients.
     */
    static final DeferredHolder<DataComponentType<?>, DataComponentType<GunData>> GUN =
            COMPONENTS.register("gun", () -> DataComponentType.<GunData>builder()
                    .persistent(GunData.CODEC).networkSynchronized(GunData.STREAM).build());

    /**
     * These maps are keyed by roster id and kept in roster order, which is also the order their
     * items appear in the creative tab.
     */
    static final Map<String, DeferredHolder<Item, GunItem>> GUNS = new LinkedHashMap<>();
    static final Map<String, DeferredHolder<Item, PartItem>> PARTS = new LinkedHashMap<>();
    /**
     * The key is the bare ammo id, but the item is registered as ammo_<id>. ammoItem expects the
     * bare id.
     */
    static final Map<String, DeferredHolder<Item, Item>> AMMO = new LinkedHashMap<>();

    static {
        // Reading Roster.GUNS triggers Roster's static loader, so a broken roster.json fails here.
        // Each supplier captures its own record and builds the item only at registration.
        for (Roster.Gun g : Roster.GUNS)
            GUNS.put(g.id(), ITEMS.register(g.id(), () -> new GunItem(g)));
        for (Roster.Att a : Roster.ATTS)
            PARTS.put(a.id(), ITEMS.register(a.id(), () -> new PartItem(a)));
        // Only the ammo whose id is exactly rocket stacks to 8; every other ammo type stacks to
        // 64.
        for (Roster.Ammo am : Roster.AMMO)
            AMMO.put(am.id(), ITEMS.register("ammo_" + am.id(),
                    () -> new Item(new Item.Properties().stacksTo(am.id().equals("rocket") ? 8 : 64))));
    }

    // Алюминиевая руда и её продукты.
    static final DeferredHolder<Block, Block> ALU_ORE = BLOCKS.register("aluminum_ore",
            () -> new net.minecraft.world.level.block.DropExperienceBlock(
                    net.minecraft.util.valueproviders.UniformInt.of(0, 2),
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.IRON_ORE)));
    /**
     * Like the ore above, it drops 0 to 2 experience, because UniformInt bounds are inclusive. It
     * copies every property of deepslate iron ore, hardness included.
     */
    static final DeferredHolder<Block, Block> DEEP_ALU_ORE = BLOCKS.register("deepslate_aluminum_ore",
            () -> new net.minecraft.world.level.block.DropExperienceBlock(
                    net.minecraft.util.valueproviders.UniformInt.of(0, 2),
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.DEEPSLATE_IRON_ORE)));
    /**
     * The block is fetched inside the supplier, not at class load, so the ore block exists by the
     * time this item is built.
     */
    static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> ALU_ORE_ITEM =
            ITEMS.register("aluminum_ore", () -> new net.minecraft.world.item.BlockItem(ALU_ORE.get(),
                    new Item.Properties()));
    static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> DEEP_ALU_ORE_ITEM =
            ITEMS.register("deepslate_aluminum_ore", () -> new net.minecraft.world.item.BlockItem(DEEP_ALU_ORE.get(),
                    new Item.Properties()));

    static final DeferredHolder<Item, Item> RAW_ALU = ITEMS.register("raw_aluminum",
            () -> new Item(new Item.Properties()));
    static final DeferredHolder<Item, Item> ALU_INGOT = ITEMS.register("aluminum_ingot",
            () -> new Item(new Item.Properties()));

    /** Руководство. */
    static final DeferredHolder<Item, Item> GUIDE = ITEMS.register("guide_book",
            () -> new GuideBook(new Item.Properties().stacksTo(1)
                    .rarity(net.minecraft.world.item.Rarity.UNCOMMON)));

    static final DeferredHolder<Item, Item> ALLOY_INGOT = ITEMS.register("alloy_ingot",
            () -> new Item(new Item.Properties().rarity(net.minecraft.world.item.Rarity.RARE)));

    // Терминалы страны и города.
    static final DeferredHolder<Block, TerritoryBlock> COUNTRY_TERMINAL =
            BLOCKS.register("country_terminal", () -> new TerritoryBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                            .strength(3.0f, 6.0f).sound(net.minecraft.world.level.block.SoundType.METAL),
                    "country"));
    /**
     * Uses the same TerritoryBlock class as the country terminal and differs only in the last
     * string argument and in copying oak planks' properties.
     */
    static final DeferredHolder<Block, TerritoryBlock> CITY_TERMINAL =
            BLOCKS.register("city_terminal", () -> new TerritoryBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(
                            net.minecraft.world.level.block.Blocks.OAK_PLANKS),
                    "city"));
    static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> COUNTRY_TERMINAL_ITEM =
            ITEMS.register("country_terminal", () -> new net.minecraft.world.item.BlockItem(
                    COUNTRY_TERMINAL.get(), new Item.Properties()));
    static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> CITY_TERMINAL_ITEM =
            ITEMS.register("city_terminal", () -> new net.minecraft.world.item.BlockItem(
                    CITY_TERMINAL.get(), new Item.Properties()));

    /** Оружейный верстак. */
    static final DeferredHolder<Block, BenchBlock> BENCH = BLOCKS.register("gunsmith_bench",
            () -> new BenchBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .strength(3.0f, 6.0f).sound(net.minecraft.world.level.block.SoundType.METAL)
                    .requiresCorrectToolForDrops().noOcclusion()));
    static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> BENCH_ITEM =
            ITEMS.register("gunsmith_bench", () -> new net.minecraft.world.item.BlockItem(
                    BENCH.get(), new Item.Properties()));

    /** Стол экипировки. */
    static final DeferredHolder<Block, BenchBlock> GEAR_BENCH = BLOCKS.register("gear_bench",
            () -> new GearBenchBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .strength(3.0f, 6.0f).sound(net.minecraft.world.level.block.SoundType.WOOD)
                    .noOcclusion()));
    static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> GEAR_BENCH_ITEM =
            ITEMS.register("gear_bench", () -> new net.minecraft.world.item.BlockItem(
                    GEAR_BENCH.get(), new Item.Properties()));

    /** Заводской верстак. */
    static final DeferredHolder<Block, BenchBlock> FACTORY_BENCH = BLOCKS.register("factory_bench",
            () -> new FactoryBenchBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .strength(3.5f, 6.0f).sound(net.minecraft.world.level.block.SoundType.METAL)
                    .requiresCorrectToolForDrops().noOcclusion()));
    static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> FACTORY_BENCH_ITEM =
            ITEMS.register("factory_bench", () -> new net.minecraft.world.item.BlockItem(
                    FACTORY_BENCH.get(), new Item.Properties()));

    // ----- Сущности -----
    static final DeferredHolder<net.minecraft.world.entity.EntityType<?>,
            net.minecraft.world.entity.EntityType<RocketEntity>> ROCKET_ENTITY =
            ENTITIES.register("rocket", () -> net.minecraft.world.entity.EntityType.Builder
                    .<RocketEntity>of(RocketEntity::new, net.minecraft.world.entity.MobCategory.MISC)
                    .sized(0.3f, 0.3f).clientTrackingRange(8).updateInterval(2).build("rocket"));

    /**
     * Missiles are tracked from 32 chunks away, sent to clients every tick and ignore fire.
     * Rockets use 8 chunks and every 2 ticks.
     */
    static final DeferredHolder<net.minecraft.world.entity.EntityType<?>,
            net.minecraft.world.entity.EntityType<MissileEntity>> MISSILE =
            ENTITIES.register("missile", () -> net.minecraft.world.entity.EntityType.Builder
                    .<MissileEntity>of(MissileEntity::new, net.minecraft.world.entity.MobCategory.MISC)
                    .sized(0.4f, 0.4f).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("missile"));

    /**
     * Flares sit between the two: a 10-chunk tracking range, updates every 2 ticks, and immunity
     * to fire.
     */
    static final DeferredHolder<net.minecraft.world.entity.EntityType<?>,
            net.minecraft.world.entity.EntityType<FlareEntity>> FLARE =
            ENTITIES.register("flare", () -> net.minecraft.world.entity.EntityType.Builder
                    .<FlareEntity>of(FlareEntity::new, net.minecraft.world.entity.MobCategory.MISC)
                    .sized(0.3f, 0.3f).clientTrackingRange(10).updateInterval(2).fireImmune()
                    .build("flare"));

    /**
     * The client rebuilds this menu from the extra buffer and reads exactly one var-int as
     * AttachMenu's third argument. Whatever opens the menu must write that value and nothing
     * before it.
     */
    static final DeferredHolder<net.minecraft.world.inventory.MenuType<?>,
            net.minecraft.world.inventory.MenuType<AttachMenu>> ATTACH_MENU =
            MENUS.register("attach", () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension
                    .create((id, inv, buf) -> new AttachMenu(id, inv, buf.readVarInt())));

    /**
     * The icon supplier looks up ru_manpads in GUNS. The roster must define a gun with that id, or
     * building the icon throws.
     */
    static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("arms",
            () -> CreativeModeTab.builder()
                    .title(net.minecraft.network.chat.Component.literal("Server Arms"))
                    .icon(() -> new ItemStack(GUNS.get("ru_manpads").get()))
                    .displayItems((params, output) -> {
                        // Fixed blocks and materials come first in this order, then all ammo,
                        // attachments and guns in roster order.
                        output.accept(COUNTRY_TERMINAL_ITEM.get());
                        output.accept(CITY_TERMINAL_ITEM.get());
                        output.accept(BENCH_ITEM.get());
                        output.accept(GEAR_BENCH_ITEM.get());
                        output.accept(FACTORY_BENCH_ITEM.get());
                        output.accept(ALU_ORE_ITEM.get());
                        output.accept(DEEP_ALU_ORE_ITEM.get());
                        output.accept(RAW_ALU.get());
                        output.accept(ALU_INGOT.get());
                        output.accept(ALLOY_INGOT.get());
                        for (var h : AMMO.values()) output.accept(h.get());
                        for (var h : PARTS.values()) output.accept(h.get());
                        for (var h : GUNS.values()) output.accept(h.get());
                    })
                    .build());

    /**
     * Takes the bare ammo id, not the ammo_ registry name. An id absent from the roster makes
     * AMMO.get return null, and the call throws.
     */
    static Item ammoItem(String type) { return AMMO.get(type).get(); }
}
