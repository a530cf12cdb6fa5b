/*
 * Vehicle stats with their base values, and module flags tied to the module_<id> items. A stat is
 * read through AircraftEntity.getProperties(); a module flag through
 * InventoryVehicleEntity.hasModule.
 */
package com.example.serveflight.item.upgrade;

public enum VehicleStat {
    // Degrees per tick at full input.
    YAW_SPEED(3.0f, null),
    PITCH_SPEED(2.5f, null),
    // Force per tick at full engine power.
    ENGINE_SPEED(0.035f, null),

    MOD_AAM(0f, "aam"),
    MOD_AGILITY(0f, "agility"),
    MOD_ARM(0f, "arm"),
    MOD_ARMOR(0f, "armor"),
    MOD_ATGM(0f, "atgm"),
    MOD_CAM(0f, "cam"),
    MOD_CHUTE(0f, "chute"),
    MOD_EXT(0f, "ext"),
    MOD_GUN(0f, "gun"),
    MOD_LTC(0f, "ltc"),
    MOD_NAR(0f, "nar"),
    MOD_NVG(0f, "nvg"),
    MOD_RADAR(0f, "radar"),
    MOD_SPO(0f, "spo");

    /** Base value of a stat; 0 for module flags. */
    public final float base;
    /** Module id for a module flag (matches ModuleItem.moduleId()), null for a stat. */
    public final String moduleId;

    VehicleStat(float base, String moduleId) {
        this.base = base;
        this.moduleId = moduleId;
    }

    /** Module flag for a module id, or null when no flag has that id. */
    public static VehicleStat byModule(String id) {
        for (VehicleStat s : values()) {
            if (id.equals(s.moduleId)) return s;
        }
        return null;
    }
}
