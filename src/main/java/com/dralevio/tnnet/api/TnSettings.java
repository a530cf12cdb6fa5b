/*
 * Registry of named settings: dotted ids grouped by subsystem ("tick.sched.radarGeometry"). A flag
 * takes its default unless the JVM property "tnnet.<id>" overrides it; asking again for an id
 * returns the same setting.
 */
package com.dralevio.tnnet.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TnSettings {
    private static final Map<String, TnSetting> ALL = new ConcurrentHashMap<>();

    private TnSettings() {}

    public static TnSetting flag(String id, String description, boolean defaultValue) {
        return ALL.computeIfAbsent(id, k -> {
            String o = System.getProperty("tnnet." + k);
            return new TnSetting(k, description, o == null ? defaultValue : Boolean.parseBoolean(o.trim()));
        });
    }
}
