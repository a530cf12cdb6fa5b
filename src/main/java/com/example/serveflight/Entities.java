/*
 * Entity types of serveflight, one per hangar price key (biplane, gyrodyne, quadrocopter, airship,
 * cargo_airship, warship, bamboo_hopper) and one per land or water vehicle (apc, truck, motorboat,
 * gunboat). The ids are the types' registry names, which the hangar uses as price keys.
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

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only deferred holders: each EntityType is built when the entity-type registry event runs
 * after Main attaches ENTITIES to the mod bus, so get() on a field is valid only after that.
 */
public final class Entities {
    private Entities() {}

    /**
     * All types register under the serveflight namespace, so each registry name is
     * serveflight:<id>, for example serveflight:apc.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "serveflight");

    public static final DeferredHolder<EntityType<?>, EntityType<BiplaneEntity>> BIPLANE =
            register("biplane", BiplaneEntity::new, 3.5f, 2.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<AircraftEntity>> GYRODYNE =
            register("gyrodyne", (t, l) -> new AircraftEntity(t, l, true), 2.5f, 2.5f);
    public static final DeferredHolder<EntityType<?>, EntityType<AircraftEntity>> QUADROCOPTER =
            register("quadrocopter", (t, l) -> new AircraftEntity(t, l, true), 2.5f, 1.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<AirshipEntity>> AIRSHIP =
            register("airship", AirshipEntity::new, 3.0f, 4.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<AirshipEntity>> CARGO_AIRSHIP =
            register("cargo_airship", AirshipEntity::new, 4.0f, 5.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<AirshipEntity>> WARSHIP =
            register("warship", AirshipEntity::new, 5.0f, 5.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<AirplaneEntity>> BAMBOO_HOPPER =
            register("bamboo_hopper", AirplaneEntity::new, 2.5f, 1.5f);
    public static final DeferredHolder<EntityType<?>, EntityType<ApcEntity>> APC =
            register("apc", ApcEntity::new, 3.0f, 2.2f);
    public static final DeferredHolder<EntityType<?>, EntityType<TruckEntity>> TRUCK =
            register("truck", TruckEntity::new, 2.8f, 2.4f);
    public static final DeferredHolder<EntityType<?>, EntityType<MotorboatEntity>> MOTORBOAT =
            register("motorboat", MotorboatEntity::new, 2.2f, 1.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<GunboatEntity>> GUNBOAT =
            register("gunboat", GunboatEntity::new, 3.0f, 1.6f);

    /**
     * Wraps the builder in a supplier so that nothing is built until the registry fires; the same
     * id is both the registry path and the build key.
     */
    private static <T extends Entity> DeferredHolder<EntityType<?>, EntityType<T>> register(
            String id, EntityType.EntityFactory<T> factory, float width, float height) {
        // MISC keeps vehicles out of mob spawning caps, width sets both x and z of the box, and
        // tracking range 10 is in chunks; build gets "serveflight:" + id, such as
        // "serveflight:truck".
        return ENTITIES.register(id, () -> EntityType.Builder.of(factory, MobCategory.MISC)
                .sized(width, height).clientTrackingRange(10).build("serveflight:" + id));
    }
}
