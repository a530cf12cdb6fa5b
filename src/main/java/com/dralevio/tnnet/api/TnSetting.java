/*
 * One named boolean setting. The value is fixed when the flag is made (its default, or the JVM
 * property "tnnet.<id>" when set) and is safe to read from any thread.
 */
package com.dralevio.tnnet.api;

public final class TnSetting {
    private final String id;
    private final String description;
    private final boolean value;

    TnSetting(String id, String description, boolean value) {
        this.id = id;
        this.description = description;
        this.value = value;
    }

    public boolean on() { return value; }

    @Override public String toString() { return id + "=" + value + " (" + description + ")"; }
}
