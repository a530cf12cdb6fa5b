/*
 * Shared radar constants and helpers for integration: persistent-data key names, the air-target
 * entity tag, and lookups for an entity's country and whether it counts as air.
 */
package com.example.serveradar;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Общие ключи и утилиты радара для интеграции с другими модами. */
public final class RadarApi {

    private RadarApi() {}

    /** Ключ persistent-данных: стелс. */
    public static final String K_STEALTH = "tn_stealth";
    /** Ключ persistent-данных: чафф. */
    public static final String K_CHAFF = "tn_chaff";
    /** Ключ persistent-данных: иллюминация. */
    public static final String K_ILLUM = "tn_illum";
    /** Ключ persistent-данных: захват РЛС. */
    public static final String K_LOCK = "tn_rlock";
    /** Ключ persistent-данных: код страны сущности. */
    public static final String K_COUNTRY = "tn_country";

    public static final int PER_BLOCK = 50;
    public static final int MAX_GROUP = 25;

    /** Тег воздушных целей (servearms:air_targets). */
    public static final TagKey<EntityType<?>> AIR = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("servearms", "air_targets"));

    /** Страна сущности: игрок, игрок-пассажир, иначе метка в persistent-данных. */
    public static String countryOf(Entity e) {
        // A player resolves directly. Otherwise the first direct passenger that is a server player
        // decides, and only after that the stored K_COUNTRY value, which reads as an empty string
        // when the key is absent.
        if (e instanceof ServerPlayer p) return Countries.of(p);
        for (Entity r : e.getPassengers())
            if (r instanceof ServerPlayer p) return Countries.of(p);
        return e.getPersistentData().getString(K_COUNTRY);
    }

    /**
     * Tag membership comes from data packs, so the set of air types can change without code
     * changes.
     */
    public static boolean isAir(Entity e) { return e.getType().is(AIR); }
}
