/*
 * Registers the servearmor grave block, its block entity type and all gear items through deferred
 * registers, then adds the gear and grave options to the admin settings. Each holder resolves only
 * after register(bus) has attached the three registers to the mod event bus and registration has
 * run, so get() must not be called earlier. The item helpers fix which GearItem constructor is
 * used: gear passes slot, tier and weight, while pack adds a capacity and always uses the BACKPACK
 * slot.
 */
package com.example.servearmor.gear;

import com.example.serveadmin.AdminSettings;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Реестр экипировки и могилы.
 */
public final class GearReg {

    private GearReg() {}

    /**
     * All three registers share the servearmor namespace; names only need to be unique within each
     * registry, which is why block and block entity can both be called grave.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "servearmor");
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "servearmor");
    public static final DeferredRegister<BlockEntityType<?>> BE = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "servearmor");

    /**
     * A hardness of -1 makes the grave unbreakable by normal mining, the very large second value
     * gives it matching blast resistance, noLootTable means breaking it drops nothing by loot, and
     * noOcclusion keeps it from hiding neighbouring faces.
     */
    public static final DeferredHolder<Block, GraveBlock> GRAVE =
            BLOCKS.register("grave", () -> new GraveBlock(BlockBehaviour.Properties.of()
                    .strength(-1f, 3_600_000f)
                    .noLootTable()
                    .sound(SoundType.GRAVEL)
                    .noOcclusion()));
    /**
     * The supplier calls GRAVE.get(), so it only works once the block exists; it runs lazily
     * during block entity registration. build(null) passes no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GraveBE>> GRAVE_BE =
            BE.register("grave", () -> BlockEntityType.Builder.of(GraveBE::new, GRAVE.get()).build(null));

    private static DeferredHolder<Item, GearItem> gear(String name, GearSlot slot, int tier, double weight) {
        return ITEMS.register(name, () -> new GearItem(slot, tier, weight, new Item.Properties()));
    }
    /**
     * For example PACK_LARGE becomes a BACKPACK GearItem of tier 1, weight 0.025 and capacity 27.
     */
    private static DeferredHolder<Item, GearItem> pack(String name, int tier, double weight, int cap) {
        return ITEMS.register(name, () -> new GearItem(GearSlot.BACKPACK, tier, weight, cap, new Item.Properties()));
    }

    // --- база ---
    public static final DeferredHolder<Item, GearItem> RIG_LIGHT = gear("rig_light", GearSlot.RIG, 0, 0.005);
    public static final DeferredHolder<Item, GearItem> RIG_TACTICAL = gear("rig_tactical", GearSlot.RIG, 1, 0.010);
    public static final DeferredHolder<Item, GearItem> RIG_ASSAULT = gear("rig_assault", GearSlot.RIG, 2, 0.020);
    public static final DeferredHolder<Item, GearItem> TAC_BELT = gear("tac_belt", GearSlot.BELT, 0, 0.005);
    public static final DeferredHolder<Item, GearItem> PACK_SMALL = pack("pack_small", 0, 0.010, 18);
    public static final DeferredHolder<Item, GearItem> PACK_LARGE = pack("pack_large", 1, 0.025, 27);
    public static final DeferredHolder<Item, GearItem> BALACLAVA = gear("balaclava", GearSlot.FACE, 0, 0.000);
    public static final DeferredHolder<Item, GearItem> GOGGLES = gear("goggles", GearSlot.FACE, 1, 0.000);
    public static final DeferredHolder<Item, GearItem> GAS_MASK = gear("gas_mask", GearSlot.FACE, 2, 0.005);

    // --- расширение (разные модели/тиры) ---
    public static final DeferredHolder<Item, GearItem> RIG_SCOUT = gear("rig_scout", GearSlot.RIG, 0, 0.004);
    public static final DeferredHolder<Item, GearItem> RIG_MEDIC = gear("rig_medic", GearSlot.RIG, 1, 0.012);
    public static final DeferredHolder<Item, GearItem> BELT_DUTY = gear("belt_duty", GearSlot.BELT, 0, 0.003);
    public static final DeferredHolder<Item, GearItem> BELT_RANGER = gear("belt_ranger", GearSlot.BELT, 0, 0.008);
    public static final DeferredHolder<Item, GearItem> PACK_MINI = pack("pack_mini", 0, 0.006, 9);
    public static final DeferredHolder<Item, GearItem> PACK_TACTICAL = pack("pack_tactical", 1, 0.035, 36);
    /**
     * Registered directly rather than through pack, so its holder is typed MedBagItem and it takes
     * only 18 and the properties; nothing here gives it a slot or tier.
     */
    public static final DeferredHolder<Item, MedBagItem> PACK_MEDIC = ITEMS.register("pack_medic",
            () -> new com.example.servearmor.gear.MedBagItem(18, new Item.Properties()));
    public static final DeferredHolder<Item, GearItem> SHEMAGH = gear("shemagh", GearSlot.FACE, 0, 0.000);
    public static final DeferredHolder<Item, GearItem> TAC_GLASSES = gear("tac_glasses", GearSlot.FACE, 1, 0.000);
    public static final DeferredHolder<Item, GearItem> HALF_MASK = gear("half_mask", GearSlot.FACE, 2, 0.003);

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        BE.register(bus);
        ITEMS.register(bus);
        // Any Throwable from the settings calls is swallowed; the registers above are already
        // attached, so item registration goes on even if those options never appear.
        try {
            // Each option has a key, the category Экипировка and a description; the trailing
            // supplier returns 1.0 or 0.0 for the on/off keys and 120.0 and 1800.0 for the two
            // grave timers, which their descriptions give in seconds.
            com.example.serveadmin.AdminSettings.register("gear.drop", "Экипировка",
                    "Снаряжение выпадает при смерти (если не keepInventory)", 0, 1, 1,
                    com.example.serveadmin.AdminSettings.Kind.BOOL, () -> 1.0);
            com.example.serveadmin.AdminSettings.register("grave.on", "Экипировка",
                    "Могила вместо россыпи вещей при смерти", 0, 1, 1,
                    com.example.serveadmin.AdminSettings.Kind.BOOL, () -> 0.0);
            com.example.serveadmin.AdminSettings.register("grave.unlock", "Экипировка",
                    "Могила: через сколько секунд откроется всем", 0, 3600, 10,
                    com.example.serveadmin.AdminSettings.Kind.INT, () -> 120.0);
            com.example.serveadmin.AdminSettings.register("grave.expire", "Экипировка",
                    "Могила: через сколько секунд вещи высыпаются на землю", 30, 86400, 30,
                    com.example.serveadmin.AdminSettings.Kind.INT, () -> 1800.0);
            com.example.serveadmin.AdminSettings.register("gear.weight", "Экипировка",
                    "Штраф скорости от снаряжения включён", 0, 1, 1,
                    com.example.serveadmin.AdminSettings.Kind.BOOL, () -> 1.0);
        } catch (Throwable ignored) {}
    }
}
