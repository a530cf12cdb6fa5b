/*
 * Launches turret missiles through MissileLaunch and reports only whether one was created, with an
 * optional unit id passed through.
 */
package com.example.serveradar;

import com.example.servearms.MissileLaunch;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Thin facade over servearms' {@link MissileLaunch}. */
final class Missiles {
    private Missiles() {}

    static boolean available() { return MissileLaunch.available(); }

    /** Launches a missile without a unit id. */
    static boolean launch(ServerLevel level, UUID country, Vec3 origin, Vec3 facing, Entity target, float damage) {
        return launch(level, country, null, origin, facing, target, damage);
    }

    /** Launches a {@code turret_missile}; returns whether a missile was created. */
    static boolean launch(ServerLevel level, UUID country, String unit, Vec3 origin, Vec3 facing, Entity target, float damage) {
        // Always requests the "turret_missile" kind with null as the second argument, and returns
        // true only when MissileLaunch.launch gives back a non-null result.
        return MissileLaunch.launch(level, null, country, unit, "turret_missile", origin, facing, target, damage) != null;
    }
}
