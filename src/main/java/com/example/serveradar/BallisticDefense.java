/*
 * Static entry points for other code to query and trigger air defence against ballistic targets.
 * sites and mannedSite turn turrets into Site snapshots through ballisticSite. fire and fireManual
 * look a site back up by UUID and launch through ballisticFire. radarsOf and radarCoverage count
 * online radar stations whose radius covers a point, for the launching side and for everyone else
 * respectively.
 */
package com.example.serveradar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Публичное API ПВО против баллистических целей. */
public final class BallisticDefense {
    private BallisticDefense() {}

    /** Установка, способная работать по баллистической цели. */
    public record Site(UUID id, Vec3 pos, boolean operational, boolean longRange,
                       boolean detects,
                       int missiles,
                       boolean ready,
                       double horizDist,
                       double range,
                       String country, UUID owner) {}

    /**
     * Установки в радиусе от точки, которые годятся для перехвата.
     */
    public static List<Site> sites(ServerLevel sl, Vec3 at, String launcherCountry, double radius) {
        List<Site> out = new ArrayList<>();
        // A zero-size box at the point grown by radius is a cube, so its corners reach about 1.73
        // × radius. Turrets are not re-tested against radius here.
        AABB box = new AABB(at, at).inflate(radius);
        for (TurretEntity t : sl.getEntities(
                net.minecraft.world.level.entity.EntityTypeTest.forClass(TurretEntity.class), box, x -> true)) {
            // A null result from ballisticSite leaves the turret out of the list.
            Site s = t.ballisticSite(sl, at, launcherCountry);
            if (s != null) out.add(s);
        }
        return out;
    }

    /** Автоматический пуск с установки. true = пущено. */
    public static boolean fire(ServerLevel sl, UUID site, Entity br, Vec3 aim, boolean success) {
        Entity e = sl.getEntity(site);
        // Returns false without launching when the UUID resolves to nothing or to an entity that
        // is not a turret.
        return e instanceof TurretEntity t && t.ballisticFire(sl, br, aim, success);
    }

    /** Ручной режим: установка, на которой сидит игрок. */
    public static Site mannedSite(ServerLevel sl, Entity vehicle, Vec3 at, String launcherCountry) {
        // Only the turret the player is riding is considered. Any other vehicle, or null, yields
        // null because instanceof fails.
        return vehicle instanceof TurretEntity t ? t.ballisticSite(sl, at, launcherCountry) : null;
    }

    /** Ручной пуск с установки. true = пущено. */
    public static boolean fireManual(ServerLevel sl, UUID site, Entity br, Vec3 aim, boolean success) {
        Entity e = sl.getEntity(site);
        return e instanceof TurretEntity t && t.ballisticFire(sl, br, aim, success);
    }

    /** Число включённых РЛС страны (или "*"), прикрывающих точку. */
    public static int radarsOf(ServerLevel sl, Vec3 at, String country) {
        // A null or empty country gives zero before any station is checked.
        if (country == null || country.isEmpty()) return 0;
        int n = 0;
        for (RadarStationBE st : RadarStationBE.all(sl)) {
            String co = st.ownerCountry();
            // Stations with country "*" count toward every country.
            if (!(co.equals(country) || co.equals("*"))) continue;
            // The radius test is inclusive, so a point exactly on the edge counts.
            if (st.online() && st.center().distanceTo(at) <= st.radius()) n++;
        }
        return n;
    }

    /** Число включённых чужих РЛС (не страны запуска), видящих точку. */
    public static int radarCoverage(ServerLevel sl, Vec3 at, String launcherCountry) {
        int n = 0;
        for (RadarStationBE st : RadarStationBE.all(sl)) {
            String co = st.ownerCountry();
            // A station is skipped only when its country is real and equals the launcher's.
            // Example: for launcher "A", stations "A" are skipped, while "B", "*" and empty are
            // counted.
            if (!co.isEmpty() && !co.equals("*") && co.equals(launcherCountry)) continue; // свои — нет
            if (st.online() && st.center().distanceTo(at) <= st.radius()) n++;
        }
        return n;
    }
}
