/*
 * Names the three payload kinds and maps names or ordinals to them, with HE as the fallback for
 * anything unrecognised.
 */
package com.example.servearms.ballistic;

/**
 * The payload profiles a missile can carry.
 */
public enum Warhead {
    HE,
    MIRV,
    NUKE;

    public static Warhead of(String name) {
        // valueOf is case-sensitive, so "nuke" and null both give HE.
        try { return valueOf(name); } catch (IllegalArgumentException | NullPointerException e) { return HE; }
    }

    public static Warhead of(int ordinal) {
        Warhead[] v = values();
        return ordinal >= 0 && ordinal < v.length ? v[ordinal] : HE;
    }

    /** The cycle HE → MIRV → NUKE → HE. NUKE is only reachable when
     *  {@code nukeGate} is on — otherwise the cycle skips it. */
    public Warhead next(boolean nukeGate) {
        // Modulo wraps NUKE back to HE; with the gate off, MIRV goes straight to HE.
        Warhead n = values()[(ordinal() + 1) % values().length];
        if (n == NUKE && !nukeGate) n = HE;
        return n;
    }

    /** Production cost kind: 0 = HE, 1 = MIRV, 2 = NUKE. */
    public int costKind() {
        return this == MIRV ? 1 : this == NUKE ? 2 : 0;
    }

    /** True for every warhead except HE. */
    public boolean decoys() { return this != HE; }
}
