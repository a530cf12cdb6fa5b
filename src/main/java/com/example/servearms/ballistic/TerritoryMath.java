/*
 * Decides ownership of a point from a list of circular zones and parses zone lines from config.
 * resolve collects each distinct country whose zone contains the point, in first-seen zone order,
 * and maps zero, one or several owners to NEUTRAL, OWNED or CONTESTED. parse keeps malformed lines
 * out of the list resolve reads.
 */
package com.example.servearms.ballistic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure geography: decides who owns a point of the plane from a list of
 * zones, with overlap allowed. No Minecraft, no IO.
 *
 * <p>Overlap is not arbitration — no zone ever wins. A point inside zones of
 * several countries is simply "contested".
 */
public final class TerritoryMath {

    private TerritoryMath() {}

    /** A territory declaration for one country. */
    public record Zone(String country, double x, double z, double radius) {}

    public enum Status { OWNED, CONTESTED, NEUTRAL }

    /** {@code countries} is empty for neutral; one entry for owned; all zone
     *  owners present for contested. */
    public record Result(Status status, List<String> countries) {}

    /**
     * Who owns (x, z)? Pure function of the zone set.
     *
     * <p>Zones with a null or empty country never own anything. A country
     * is listed at most once, however many of its zones cover the point.
     */
    public static Result resolve(List<Zone> zones, double x, double z) {
        List<String> owners = new ArrayList<>();
        for (Zone zone : zones) {
            if (zone.country() == null || zone.country().isEmpty()) continue; // unowned never claims land
            // The boundary counts as inside: a zone at (0,0) with radius 10 owns the point (6,8),
            // whose distance is exactly 10.
            if (Math.hypot(x - zone.x(), z - zone.z()) <= zone.radius()) {
                // The owners list follows zone order, so a contested result names countries in the
                // order their first covering zone appears.
                if (!owners.contains(zone.country())) owners.add(zone.country());
            }
        }
        if (owners.isEmpty()) {
            return new Result(Status.NEUTRAL, List.of());
        }
        return new Result(owners.size() == 1 ? Status.OWNED : Status.CONTESTED, owners);
    }

    /**
     * Parse a {@code territories} line {@code "country:x:z:radius"} into a
     * Zone, or null if malformed. The country is lower-cased; a non-positive
     * or oversized radius is rejected here so a bad line never reaches resolve.
     */
    public static Zone parse(String s) {
        if (s == null) return null;
        // Splitting on every colon means any extra ':' yields more than four parts and the line is
        // rejected.
        String[] parts = s.trim().split(":");
        if (parts.length != 4) return null;
        try {
            double radius = Double.parseDouble(parts[3]);
            // Examples: "a:0:0:0" and "a:0:0:-5" both return null, as does a NaN radius, since
            // !(NaN > 0) is true.
            if (parts[0].isBlank() || !(radius > 0) || radius > 100_000) return null; // non-finite radius fails the bound
            // Lower-casing the country means "Red" and "red" zones count as one country in
            // resolve.
            return new Zone(parts[0].trim().toLowerCase(Locale.ROOT),
                Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                radius);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
