/*
 * Immutable radar contact holding position offsets and horizontal velocity. Flag bits 1, 2 and 4
 * mean air, locked and designated.
 */
package com.example.serveradar;

/** Contact on the map: air/ground, classification, locked/designated flags. */
public record Contact(int id, float dx, float dy, float dz, float vx, float vz,
                      byte cls, byte flags) {
    public boolean air() {
        return (flags & 1) != 0;
    }

    public boolean locked() {
        return (flags & 2) != 0;
    }

    public boolean designated() {
        return (flags & 4) != 0;
    }
}
