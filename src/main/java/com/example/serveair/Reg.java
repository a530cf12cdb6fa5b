/*
 * Declares every registry entry the mod adds under the serveair namespace: items, blocks, entity
 * types, sound events, a menu type and a creative tab. Each entry is a deferred holder whose
 * supplier runs only when its register fires, so the static fields hold references long before the
 * objects exist. Static initializers run top to bottom, so maps and lists are declared before the
 * blocks that fill them. Later suppliers, such as the block items and the tab, read earlier
 * holders only when they are invoked. Other classes look sounds up by name through snd and
 * sndHolder.
 */
package com.example.serveair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All registry state for Server Air.
 * All registration explicitly uses the "serveair" namespace.
 */
final class Reg {
    /**
     * Holds only static state, so no instances are made.
     */
    private Reg() {}

    static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "serveair");
    static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "serveair");
    static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "serveair");
    static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "serveair");
    static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "serveair");
    /**
     * IMenuTypeExtension.create builds a menu type whose client side constructs AirMenu from the
     * extra data buffer sent when the menu opens, not from the id and inventory alone.
     */
    static final DeferredHolder<MenuType<?>, MenuType<AirMenu>> AIR_MENU =
            MENUS.register("air_hold", () -> IMenuTypeExtension.create(AirMenu::new));
    static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "serveair");

    // sounds registered as variable-range events, keyed by name
    static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> SND = new LinkedHashMap<>();

    /**
     * Both lookups go through SND. A name outside the list registered below makes get return null,
     * so snd throws a NullPointerException and sndHolder returns null. snd also needs registration
     * to have run, because the holder has no value before then.
     */
    static SoundEvent snd(String n) { return SND.get(n).get(); }
    static Holder<SoundEvent> sndHolder(String n) { return SND.get(n); }

    static {
        // Each name is both the map key and the path of its ResourceLocation, so
        // serveair:heli_loop is keyed as heli_loop, and the map keeps this order. Variable-range
        // events let the sound's audible distance follow the volume it is played at.
        for (String n : new String[]{"heli_loop", "jet_loop", "cannon", "rocket_launch", "missile_launch",
                "crash", "hit_metal", "alarm", "rearm", "repair", "spo_beep", "spo_lock",
                "engine_jet_idle", "engine_jet_full", "engine_heli_rotor", "engine_start", "engine_stop", "air_wind"}) {
            SND.put(n, SOUNDS.register(n, () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("serveair", n))));
        }
    }

    // ── entity types ──
    static final DeferredHolder<EntityType<?>, EntityType<AircraftEntity>> AIRCRAFT =
            ENTITIES.register("aircraft", () -> EntityType.Builder.<AircraftEntity>of(AircraftEntity::new, MobCategory.MISC)
                    .sized(3.6f, 2.8f).clientTrackingRange(32).updateInterval(1).fireImmune().build("serveair:aircraft"));
    /**
     * Projectile and ordnance types share a small hitbox and half the aircraft's tracking range.
     * They also send position updates every tick, so fast movers stay in step on clients. Aircraft
     * use a 3.6 by 2.8 box.
     */
    static final DeferredHolder<EntityType<?>, EntityType<RocketEntity>> ROCKET =
            ENTITIES.register("rocket", () -> EntityType.Builder.<RocketEntity>of(RocketEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f).clientTrackingRange(16).updateInterval(1).fireImmune().build("serveair:rocket"));
    // ordnance entity types
    static final DeferredHolder<EntityType<?>, EntityType<Ordnance.Atgm>> ATGM =
            ENTITIES.register("atgm", () -> EntityType.Builder.<Ordnance.Atgm>of(Ordnance.Atgm::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f).clientTrackingRange(16).updateInterval(1).fireImmune().build("serveair:atgm"));
    static final DeferredHolder<EntityType<?>, EntityType<Ordnance.Arm>> ARM =
            ENTITIES.register("arm", () -> EntityType.Builder.<Ordnance.Arm>of(Ordnance.Arm::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f).clientTrackingRange(16).updateInterval(1).fireImmune().build("serveair:arm"));
    static final DeferredHolder<EntityType<?>, EntityType<Ordnance.Bomb>> BOMB =
            ENTITIES.register("bomb", () -> EntityType.Builder.<Ordnance.Bomb>of(Ordnance.Bomb::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).clientTrackingRange(16).updateInterval(1).fireImmune().build("serveair:bomb"));

    /**
     * Ordnance and ammunition items are plain items; only stack size and rarity set them apart.
     */
    static final DeferredHolder<Item, Item> ATGM_ITEM =
            ITEMS.register("atgm_missile", () -> new Item(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));
    static final DeferredHolder<Item, Item> ARM_ITEM =
            ITEMS.register("arm_missile", () -> new Item(new Item.Properties().stacksTo(8).rarity(Rarity.RARE)));
    static final DeferredHolder<Item, Item> BOMB_ITEM =
            ITEMS.register("bomb", () -> new Item(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));
    // NAR unguided rocket / flare cartridge
    static final DeferredHolder<Item, Item> NAR_ITEM =
            ITEMS.register("nar_rocket", () -> new Item(new Item.Properties().stacksTo(16)));
    static final DeferredHolder<Item, Item> FLARE_ITEM =
            ITEMS.register("flare_cartridge", () -> new Item(new Item.Properties().stacksTo(64)));

    // reconnaissance UAV: one entity, three item tiers sharing it, plus a remote
    static final DeferredHolder<EntityType<?>, EntityType<ScoutEntity>> SCOUT_ENTITY =
            ENTITIES.register("scout", () -> EntityType.Builder.<ScoutEntity>of(ScoutEntity::new, MobCategory.MISC)
                    .sized(0.8f, 0.4f).eyeHeight(0.2f).clientTrackingRange(32).updateInterval(1)
                    .build("serveair:scout"));
    /**
     * Filled in the next static block, so it must stay declared above it. A scout item's index in
     * this list matches the tier passed to its ScoutItem.
     */
    static final List<DeferredHolder<Item, ScoutItem>> SCOUT_ITEMS = new ArrayList<>();
    static final DeferredHolder<Item, ScoutRemoteItem> SCOUT_REMOTE;

    static {
        String[] sk = {"scout", "scout_orlan", "scout_raven"};
        for (int i = 0; i < sk.length; i++) {
            // The loop counter changes, so its value is copied into a final local for the supplier
            // to capture. As a result, scout gets tier 0, scout_orlan gets 1 and scout_raven gets
            // 2.
            final int tier = i;
            DeferredHolder<Item, ScoutItem> si = ITEMS.register(sk[i], () ->
                    new ScoutItem(tier, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
            SCOUT_ITEMS.add(si);
        }
    }
    static {
        // SCOUT_REMOTE is a blank final, assigned exactly once here.
        SCOUT_REMOTE = ITEMS.register("scout_remote", () -> new ScoutRemoteItem(new Item.Properties().stacksTo(1)));
    }

    // ── aircraft items (one per Spec.LIST entry; fighters are epic, the rest rare) ──
    static final Map<String, DeferredHolder<Item, AircraftItem>> CRAFT_ITEMS = new LinkedHashMap<>();
    static {
        for (Spec.Craft c : Spec.LIST) {
            // Each Spec.Craft id serves as both item name and map key. A FIGHTER kind gets EPIC
            // rarity and any other kind gets RARE. The supplier captures c, so every item wraps
            // its own spec.
            CRAFT_ITEMS.put(c.id(), ITEMS.register(c.id(), () ->
                    new AircraftItem(c, new Item.Properties().stacksTo(1).rarity(c.kind() == Spec.Kind.FIGHTER ? Rarity.EPIC : Rarity.RARE))));
        }
    }

    // stealth plating item
    static final DeferredHolder<Item, Item> STEALTH =
            ITEMS.register("stealth_plating", () -> new Item(new Item.Properties().rarity(Rarity.EPIC).stacksTo(8)));

    // ── blocks ──
    static final DeferredHolder<Block, AirFactory> FACTORY =
            BLOCKS.register("air_factory", () -> new AirFactory(BlockBehaviour.Properties.of()
                    .strength(4.0f, 8.0f).sound(SoundType.METAL).requiresCorrectToolForDrops()));
    /**
     * noOcclusion keeps the pad from hiding neighbouring block faces, so it can render as a
     * partial block.
     */
    static final DeferredHolder<Block, ServicePad> PAD =
            BLOCKS.register("air_pad", () -> new ServicePad(BlockBehaviour.Properties.of()
                    .strength(3.0f, 6.0f).sound(SoundType.METAL).requiresCorrectToolForDrops().noOcclusion()));

    /**
     * PAD.get() runs inside the supplier, so this item relies on blocks being registered before
     * items.
     */
    static final DeferredHolder<Item, BlockItem> PAD_ITEM =
            ITEMS.register("air_pad", () -> new BlockItem(PAD.get(), new Item.Properties()));
    static final DeferredHolder<Item, BlockItem> FACTORY_ITEM =
            ITEMS.register("air_factory", () -> new BlockItem(FACTORY.get(), new Item.Properties()));

    // creative tab, with the usa_fighter aircraft item as icon
    static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("air", () ->
            CreativeModeTab.builder().title(Component.literal("Server Air"))
                    .icon(() -> new ItemStack(CRAFT_ITEMS.get("usa_fighter").get()))
                    .displayItems((p, out) -> {
                        // The tab lists blocks first, then equipment and ordnance, scouts in tier
                        // order, the remote, and finally aircraft in the Spec.LIST order kept by
                        // the LinkedHashMap. The icon needs a usa_fighter entry in CRAFT_ITEMS;
                        // otherwise the lookup returns null.
                        out.accept(FACTORY_ITEM.get());
                        out.accept(PAD_ITEM.get());
                        out.accept(STEALTH.get());
                        out.accept(ATGM_ITEM.get());
                        out.accept(ARM_ITEM.get());
                        out.accept(BOMB_ITEM.get());
                        out.accept(NAR_ITEM.get());
                        out.accept(FLARE_ITEM.get());
                        for (DeferredHolder<Item, ScoutItem> s : SCOUT_ITEMS) out.accept(s.get());
                        out.accept(SCOUT_REMOTE.get());
                        for (DeferredHolder<Item, AircraftItem> ci : CRAFT_ITEMS.values()) out.accept(ci.get());
                    }).build());
}
