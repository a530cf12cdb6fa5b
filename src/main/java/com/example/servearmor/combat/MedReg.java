/*
 * MedReg declares the item and block registries under the servearmor namespace and adds the seven
 * med items, the NVG goggles and two shelter blocks with their block items. Every entry is a
 * supplier, so an object is built only when its registry fires on the mod bus. register() must be
 * called with that bus during setup for any holder's get() to resolve. register() also triggers
 * the admin setup of Ballistics and Wounds, and the TACZ integration.
 */
package com.example.servearmor.combat;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Регистрация медицины, ПНВ и блоков-укрытий. */
public final class MedReg {
    private MedReg() {}

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "servearmor");
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "servearmor");

    /**
     * Each kind gets its own item with default properties, and the MedItem constructor applies
     * that kind's stack limit.
     */
    private static DeferredHolder<Item, MedItem> med(String id, MedItem.Kind kind) {
        return ITEMS.register(id, () -> new MedItem(kind, new Item.Properties()));
    }

    /**
     * Fields are initialized in order, so every med entry is added to ITEMS before the NVG and
     * block items.
     */
    public static final DeferredHolder<Item, MedItem> BANDAGE     = med("bandage",      MedItem.Kind.BANDAGE);
    public static final DeferredHolder<Item, MedItem> TOURNIQUET  = med("tourniquet",   MedItem.Kind.TOURNIQUET);
    public static final DeferredHolder<Item, MedItem> SPLINT      = med("splint",       MedItem.Kind.SPLINT);
    public static final DeferredHolder<Item, MedItem> MEDKIT_SMALL= med("medkit_small", MedItem.Kind.MEDKIT_S);
    public static final DeferredHolder<Item, MedItem> MEDKIT_LARGE= med("medkit_large", MedItem.Kind.MEDKIT_L);
    public static final DeferredHolder<Item, MedItem> PAINKILLER  = med("painkiller",   MedItem.Kind.PAINKILLER);
    public static final DeferredHolder<Item, MedItem> ADRENALINE  = med("adrenaline", MedItem.Kind.ADRENALINE);

    public static final DeferredHolder<Item,
            NvgItem> NVG =
            ITEMS.register("nvg_goggles", () -> new NvgItem(
                    new Item.Properties().rarity(Rarity.RARE)));

    /** Мешок с песком (твёрдый, невысокий) и маскировочная сеть (без коллизии). */
    public static final DeferredHolder<Block, ShelterBlock> SANDBAG =
            BLOCKS.register("sandbag", () -> new ShelterBlock(
                    BlockBehaviour.Properties.of()
                            .strength(2.0F, 12.0F).sound(SoundType.GRAVEL)
                            .noOcclusion(),
                    Block.box(0, 0, 0, 16, 10, 16), true));
    /**
     * noCollission makes the net passable, and its shape is only one pixel tall (1 of 16). The
     * sandbag above is 10 of 16 pixels tall and has higher blast resistance.
     */
    public static final DeferredHolder<Block, ShelterBlock> CAMO_NET =
            BLOCKS.register("camo_net", () -> new ShelterBlock(
                    BlockBehaviour.Properties.of()
                            .strength(0.2F).sound(SoundType.WOOL)
                            .noOcclusion().noCollission(),
                    Block.box(0, 0, 0, 16, 1, 16), false));
    /**
     * SANDBAG.get() is called inside the supplier, so the block is resolved only while items
     * register. Blocks have registered by then. The "sandbag" id can repeat because blocks and
     * items are separate registries.
     */
    public static final DeferredHolder<Item, BlockItem> SANDBAG_ITEM =
            ITEMS.register("sandbag", () -> new BlockItem(SANDBAG.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> CAMO_NET_ITEM =
            ITEMS.register("camo_net", () -> new BlockItem(CAMO_NET.get(), new Item.Properties()));

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        BLOCKS.register(bus);
        // Both admin registrations run on every setup, whether or not TACZ is present.
        Ballistics.registerAdmin();
        Wounds.registerAdmin();
        // TaczBallistics is touched only when the tacz mod is loaded, so its classes never load
        // without that mod.
        if (ModList.get().isLoaded("tacz")) {
            TaczBallistics.init();
        }
    }
}
