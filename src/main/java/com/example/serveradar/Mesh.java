/*
 * Wraps meshes fetched from the shared servearms registry under the "serveradar" namespace and
 * caches one wrapper per name. Every draw passes the single static tint, so a tint(...) call
 * colours all later draws of every mesh until it is called again. When the shared registry
 * reloads, the wrappers and RadarStationBER pivots are cleared together.
 */
package com.example.serveradar;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

// Wraps a mesh from the shared servearms registry and draws it with this mod's current tint.
final class Mesh {
    /**
     * Keyed by mesh name and filled on first get; emptied by clear() on registry reload.
     */
    private static final Map<String, Mesh> CACHE = new HashMap<>();
    /**
     * ARGB, starting as opaque white.
     */
    private static int tint = 0xFFFFFFFF;
    record Group(float[] v, int[] idx) {}
    private final com.example.servearms.Mesh m;

    private Mesh(com.example.servearms.Mesh m) { this.m = m; }

    static float lod(Entity e) { return com.example.servearms.Mesh.lod(e); }

    static Mesh get(String name) {
        Mesh g = CACHE.get(name);
        // The first lookup of a name creates and stores the wrapper, and later calls return that
        // same instance.
        if (g == null) { g = new Mesh(com.example.servearms.Mesh.get("serveradar", name)); CACHE.put(name, g); }
        return g;
    }

    static { com.example.servearms.Mesh.onReload(Mesh::clear); }   // drop cached wrappers when the shared meshes reload
    static void clear() { CACHE.clear(); RadarStationBER.clearPivots(); }

    void draw(String part, PoseStack p, MultiBufferSource b, int light, float tx, float ty, float tz, float yaw, float pitch) {
        // This overload draws at scale 1.
        m.draw(part, p, b, light, tx, ty, tz, yaw, pitch, 1f, tint);
    }
    void draw(String part, PoseStack p, MultiBufferSource b, int light, float tx, float ty, float tz, float yaw, float pitch, float sc) {
        m.draw(part, p, b, light, tx, ty, tz, yaw, pitch, sc, tint);
    }
    void drawCut(String part, PoseStack p, MultiBufferSource b, int light, float pivX, float pivY, float[] lift, float sc) {
        m.drawCut(part, p, b, light, pivX, pivY, lift, sc, tint);
    }

    /**
     * Alpha is always forced to opaque and any high byte of rgb is dropped, e.g. 0x12345678
     * becomes 0xFF345678.
     */
    static void tint(int rgb) { tint = 0xFF000000 | (rgb & 0xFFFFFF); }
}
