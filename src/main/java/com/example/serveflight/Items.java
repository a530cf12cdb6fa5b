/*
 * Items of serveflight: one placing item per vehicle (dyeable for warship, airship and
 * cargo_airship), the module items and the plain parts that the servearms bench crafts with.
 */
package com.example.serveflight;

import com.example.serveflight.entity.AircraftEntity;
import com.example.serveflight.entity.AirplaneEntity;
import com.example.serveflight.entity.AirshipEntity;
import com.example.serveflight.entity.BiplaneEntity;
import com.example.serveflight.entity.land.ApcEntity;
import com.example.serveflight.entity.land.GunboatEntity;
import com.example.serveflight.entity.land.MotorboatEntity;
import com.example.serveflight.entity.land.TruckEntity;
import com.example.serveflight.item.AircraftItem;
import com.example.serveflight.item.DyeableAircraftItem;
import com.example.serveflight.item.ModuleItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration order follows execution: the static field initializers run in textual order first,
 * then the static block, all when the class first loads, which Main triggers by touching ITEMS.
 */
public final class Items {
    private Items() {}

    /**
     * Main attaches this register to the mod bus; the holders resolve only after the item registry
     * event.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "serveflight");

    /**
     * Entities.WARSHIP.get() sits inside the factory lambda, so it is called when an entity is
     * created from the item, by which time the entity type is registered; calling it while
     * building the item would be too early.
     */
    public static final DeferredHolder<Item, Item> WARSHIP = ITEMS.register("warship",
            () -> new DyeableAircraftItem(vehicle(), level -> new AirshipEntity(Entities.WARSHIP.get(), level)));
    public static final DeferredHolder<Item, Item> AIRSHIP = ITEMS.register("airship",
            () -> new DyeableAircraftItem(vehicle(), level -> new AirshipEntity(Entities.AIRSHIP.get(), level)));
    public static final DeferredHolder<Item, Item> CARGO_AIRSHIP = ITEMS.register("cargo_airship",
            () -> new DyeableAircraftItem(vehicle(), level -> new AirshipEntity(Entities.CARGO_AIRSHIP.get(), level)));
    /**
     * Land and water vehicles get the non-dyeable AircraftItem, and their entities are never
     * tinted by ItemColors-style dye.
     */
    public static final DeferredHolder<Item, Item> APC = ITEMS.register("apc",
            () -> new AircraftItem(vehicle(), level -> new ApcEntity(Entities.APC.get(), level)));
    public static final DeferredHolder<Item, Item> TRUCK = ITEMS.register("truck",
            () -> new AircraftItem(vehicle(), level -> new TruckEntity(Entities.TRUCK.get(), level)));
    public static final DeferredHolder<Item, Item> MOTORBOAT = ITEMS.register("motorboat",
            () -> new AircraftItem(vehicle(), level -> new MotorboatEntity(Entities.MOTORBOAT.get(), level)));
    public static final DeferredHolder<Item, Item> GUNBOAT = ITEMS.register("gunboat",
            () -> new AircraftItem(vehicle(), level -> new GunboatEntity(Entities.GUNBOAT.get(), level)));
    /**
     * The only plain part kept in a field; the other parts registered in the static block have no
     * holder and can be reached only by registry name.
     */
    public static final DeferredHolder<Item, Item> ROTARY_CANNON = ITEMS.register("rotary_cannon",
            () -> new Item(new Item.Properties().stacksTo(1)));

    static {
        // These four vehicle items keep no holder; other code has to look them up as
        // serveflight:biplane and the like.
        ITEMS.register("biplane", () -> new AircraftItem(vehicle(), level -> new BiplaneEntity(Entities.BIPLANE.get(), level)));
        ITEMS.register("gyrodyne", () -> new AircraftItem(vehicle(), level -> new AircraftEntity(Entities.GYRODYNE.get(), level, true)));
        ITEMS.register("quadrocopter", () -> new AircraftItem(vehicle(), level -> new AircraftEntity(Entities.QUADROCOPTER.get(), level, true)));
        ITEMS.register("bamboo_hopper", () -> new AircraftItem(vehicle(), level -> new AirplaneEntity(Entities.BAMBOO_HOPPER.get(), level)));
        // Fourteen module ids; each becomes the registry name "module_" + id (for example
        // module_aam), and the bare id is passed to ModuleItem.
        for (String id : new String[]{"aam", "agility", "arm", "armor", "atgm", "cam", "chute", "ext", "gun",
                "ltc", "nar", "nvg", "radar", "spo"}) {
            // Each loop pass has its own effectively final id, so every deferred supplier captures
            // the right module id even though it runs later.
            ITEMS.register("module_" + id, () -> new ModuleItem(new Item.Properties().stacksTo(1), id));
        }
        // Nineteen crafting parts; the registry name is the id itself, such as
        // serveflight:bomb_bay.
        for (String id : new String[]{"boiler", "bomb_bay", "eco_engine", "engine", "enhanced_propeller", "gyroscope",
                "gyroscope_dials", "gyroscope_hud", "heavy_crossbow", "hull", "hull_reinforcement",
                "improved_landing_gear", "industrial_gears", "nether_engine", "propeller", "sail", "steel_boiler",
                "sturdy_pipes", "telescope"}) {
            // Default properties, so these parts stack to 64, unlike the vehicles and modules,
            // which stack to 1.
            ITEMS.register(id, () -> new Item(new Item.Properties()));
        }
    }

    /**
     * Returns a fresh Properties on every call because Properties is a mutable builder; sharing
     * one instance would let one item's settings leak into another's.
     */
    private static Item.Properties vehicle() {
        return new Item.Properties().stacksTo(1);
    }
}
