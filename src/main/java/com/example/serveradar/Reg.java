/*
 * Declares every game object the mod adds under the serveradar namespace: sounds, blocks with
 * their block items and block entity types, the turret entity, turret items built from TSpec.LIST,
 * a linker item and a creative tab. Each entry is a DeferredHolder whose supplier runs only when
 * its registry is populated, so a supplier may call get() on a holder from another register, as
 * the block items and block entity types do with their blocks. Static fields and static blocks run
 * in source order when the class loads, which is why each map is declared before the block that
 * fills it.
 */
package com.example.serveradar;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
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
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Every registry entry for the mod, in one DeferredRegister per kind. */
final class Reg {

    /**
     * All six registers share one namespace, so a path can repeat across registers without
     * clashing, as radar_screen does for block, item and block entity type.
     */
    static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "serveradar");
    static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "serveradar");
    static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "serveradar");
    static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "serveradar");
    static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "serveradar");
    static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "serveradar");

    /**
     * Maps each sound key to its holder, and keeps the keys in the order they are listed below.
     */
    static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> SND = new LinkedHashMap<>();

    static {
        // Each key is both the registry path and the sound id, so flak registers serveradar:flak;
        // a variable-range event is heard over a distance that scales with the volume it is played
        // at.
        for (String key : new String[] { "flak", "sam_launch", "turret_boom", "air_raid" }) {
            SND.put(key, SOUNDS.register(key, () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("serveradar", key))));
        }
    }

    /**
     * Throws NullPointerException for a key not in SND, because the map lookup returns null before
     * get() is called.
     */
    static SoundEvent snd(String key) { return SND.get(key).get(); }
    /**
     * Returns the holder without resolving it, and returns null rather than throwing for an
     * unknown key.
     */
    static Holder<SoundEvent> sndHolder(String key) { return SND.get(key); }

    // --- radar screen ---
    static final DeferredHolder<Block, RadarBlock> RADAR = BLOCKS.register("radar_screen",
            () -> new RadarBlock(metal().lightLevel(s -> 6)));
    static final DeferredHolder<Item, BlockItem> RADAR_ITEM =
            ITEMS.register("radar_screen", () -> new BlockItem(RADAR.get(), new Item.Properties()));
    /**
     * build(null) passes no data-fixer type, and the builder ties the block entity type to the one
     * block that may hold it.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RadarBlockEntity>> RADAR_BE =
            BLOCK_ENTITIES.register("radar_screen",
                    () -> BlockEntityType.Builder.of(RadarBlockEntity::new, RADAR.get()).build(null));

    /**
     * noOcclusion lets light and neighbouring faces show through the station, unlike the other
     * metal blocks.
     */
    static final DeferredHolder<Block, RadarStationBlock> STATION = BLOCKS.register("radar_station",
            () -> new RadarStationBlock(metal().noOcclusion()));
    static final DeferredHolder<Item, BlockItem> STATION_ITEM =
            ITEMS.register("radar_station", () -> new BlockItem(STATION.get(), new Item.Properties().rarity(Rarity.RARE)));
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RadarStationBE>> STATION_BE =
            BLOCK_ENTITIES.register("radar_station",
                    () -> BlockEntityType.Builder.of(RadarStationBE::new, STATION.get()).build(null));

    // --- anti-air ---
    static final DeferredHolder<Block, AaConsole> CONSOLE = BLOCKS.register("aa_console",
            () -> new AaConsole(metal().lightLevel(s -> 4)));
    static final DeferredHolder<Item, BlockItem> CONSOLE_ITEM =
            ITEMS.register("aa_console", () -> new BlockItem(CONSOLE.get(), new Item.Properties()));

    static final DeferredHolder<Block, CommandPostBlock> POST = BLOCKS.register("aa_post",
            () -> new CommandPostBlock(metal().lightLevel(s -> 5)));
    static final DeferredHolder<Item, BlockItem> POST_ITEM =
            ITEMS.register("aa_post",
                    () -> new BlockItem(POST.get(), new Item.Properties().rarity(Rarity.RARE)));
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CommandPostBE>> POST_BE =
            BLOCK_ENTITIES.register("aa_post",
                    () -> BlockEntityType.Builder.of(CommandPostBE::new, POST.get()).build(null));

    static final DeferredHolder<Block, RadarFactory> FACTORY = BLOCKS.register("aa_factory",
            () -> new RadarFactory(metal()));
    static final DeferredHolder<Item, BlockItem> FACTORY_ITEM =
            ITEMS.register("aa_factory", () -> new BlockItem(FACTORY.get(), new Item.Properties()));

    /**
     * The hitbox is 3.2 blocks wide and 3.0 tall. Clients track the entity within 32 chunks and
     * get position updates every tick, and fire damage does not apply. The string passed to build
     * matches the registered id.
     */
    static final DeferredHolder<EntityType<?>, EntityType<TurretEntity>> TURRET =
            ENTITIES.register("aa_turret", () -> EntityType.Builder.<TurretEntity>of(TurretEntity::new, MobCategory.MISC)
                    .sized(3.2f, 3.0f)
                    .clientTrackingRange(32).updateInterval(1)
                    .fireImmune()
                    .build("serveradar:aa_turret"));

    /**
     * Maps each turret item id to its holder in TSpec.LIST order, which is also the order the
     * items appear in the tab; a repeated id would replace the earlier holder.
     */
    static final Map<String, DeferredHolder<Item, TurretItem>> TURRET_ITEMS = new LinkedHashMap<>();

    static {
        for (TSpec.Unit u : TSpec.LIST) {
            // Each unit gets a single-stack item, Uncommon for GUN units and Rare for every other
            // kind.
            TURRET_ITEMS.put(u.id(), ITEMS.register(u.id(),
                    () -> new TurretItem(u, new Item.Properties().stacksTo(1)
                            .rarity(u.kind() == TSpec.Kind.GUN ? Rarity.UNCOMMON : Rarity.RARE))));
        }
    }

    static final DeferredHolder<Item, LinkerItem> LINKER =
            ITEMS.register("aa_linker",
                    () -> new LinkerItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    /**
     * The tab lists items in the order they are accepted below, with turret items last in
     * TURRET_ITEMS order; the lambda runs only when the tab contents are built, after the items
     * exist.
     */
    static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("radar",
            () -> CreativeModeTab.builder()
                    .title(Component.literal("Server Radar"))
                    .icon(() -> new ItemStack(RADAR_ITEM.get()))
                    .displayItems((params, out) -> {
                        out.accept(FACTORY_ITEM.get());
                        out.accept(RADAR_ITEM.get());
                        out.accept(STATION_ITEM.get());
                        out.accept(CONSOLE_ITEM.get());
                        out.accept(POST_ITEM.get());
                        out.accept(LINKER.get());
                        for (DeferredHolder<Item, TurretItem> t : TURRET_ITEMS.values()) out.accept(t.get());
                    })
                    .build());

    private Reg() {}

    /**
     * Returns a fresh builder on every call, so blocks that add lightLevel or noOcclusion don't
     * change each other's properties. Hardness is 3.5 and blast resistance is 8; requiring the
     * correct tool means that breaking the block without it drops nothing.
     */
    static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.of().strength(3.5f, 8f).sound(SoundType.METAL)
                .requiresCorrectToolForDrops();
    }
}
