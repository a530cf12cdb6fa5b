/*
 * Creates deferred registers under "servearms" for the missile entity, the silo block with its
 * item and block entity, the silo key, one missile item per CruiseConfig tier, and a creative tab.
 * The holders are filled only after register(bus) attaches all five registers to the mod bus. The
 * static block adds the missile items when the class is initialised, which happens before register
 * can run. The tab lists the silo, key and missiles, then drone items from DroneReg and the radio.
 */
package com.example.servecruise;

import com.example.serveadmin.AdminSettings;
import com.example.servedrone.DroneReg;
import com.example.serveradio.RadioReg;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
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

public final class CruiseReg {
    private CruiseReg() {}

    /**
     * Converts the "render.far" setting (in blocks, default 500) to chunks, rounding up, then
     * clamps to 10..64. For example, 500 gives (500+15)/16 = 32, 100 gives 7 and is raised to 10,
     * and 2000 gives 125 and is cut to 64.
     */
    static int trackingChunks() { return Math.max(10, Math.min(64, (AdminSettings.ovrI("render.far", 500) + 15) / 16)); }

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "servearms");
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "servearms");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "servearms");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "servearms");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "servearms");

    /**
     * The tracking range is read once, when this supplier builds the type, so later setting
     * changes do not affect it. updateInterval(1) syncs position every tick. noSave keeps missiles
     * from being written to disk, so an in-flight missile is gone after its chunk unloads.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CruiseMissileEntity>> MISSILE =
            ENTITIES.register("cruise_missile", () -> EntityType.Builder
                    .<CruiseMissileEntity>of(CruiseMissileEntity::new, MobCategory.MISC)
                    .sized(0.8f, 0.8f).clientTrackingRange(trackingChunks())
                    .updateInterval(1).fireImmune().noSave().build("cruise_missile"));

    /**
     * Hardness 10 and blast resistance 80. noOcclusion keeps neighbouring faces rendered around
     * the block.
     */
    public static final DeferredHolder<Block, SiloBlock> SILO =
            BLOCKS.register("cruise_silo", () -> new SiloBlock(BlockBehaviour.Properties.of()
                    .strength(10f, 80f).sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops().noOcclusion()));
    public static final DeferredHolder<Item, BlockItem> SILO_ITEM =
            ITEMS.register("cruise_silo", () -> new BlockItem(SILO.get(), new Item.Properties().rarity(Rarity.EPIC)));
    @SuppressWarnings("DataFlowIssue")
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SiloBE>> SILO_BE =
            BLOCK_ENTITIES.register("cruise_silo",
                    () -> BlockEntityType.Builder.of(SiloBE::new, SILO.get()).build(null));

    public static final DeferredHolder<Item, SiloKeyItem> SILO_KEY = ITEMS.register("silo_key", SiloKeyItem::new);

    /** Ракеты по уровням из CruiseConfig.TIERS. */
    public static final List<DeferredHolder<Item, CruiseMissileItem>> MISSILE_ITEMS = new ArrayList<>();
    static {
        // Each tier registers "cruise_missile_" plus its id, and the item stores the tier's idx.
        for (var t : com.example.servecruise.CruiseConfig.TIERS) {
            int idx = t.idx();
            // Only the int idx is captured by the supplier, not the tier object.
            MISSILE_ITEMS.add(ITEMS.register("cruise_missile_" + t.id(), () -> new CruiseMissileItem(idx)));
        }
    }

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("cruise", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.servearms.cruise"))
                    .icon(() -> new ItemStack(MISSILE_ITEMS.get(1).get())).displayItems((p, out) -> {
                        out.accept(SILO_ITEM.get());
                        out.accept(SILO_KEY.get());
                        // Missiles appear in the tab in TIERS order.
                        for (var ms : MISSILE_ITEMS) out.accept(ms.get());
                        DroneReg.fillTab(out);
                        out.accept(RadioReg.RADIO.get()); }).build());

    public static void register(IEventBus bus) {
        // All five registers must be attached during mod construction, before the registry events
        // fire, or their holders stay empty.
        ENTITIES.register(bus); BLOCKS.register(bus); ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus); TABS.register(bus);
    }
}
