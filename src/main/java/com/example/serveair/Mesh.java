/*
 * Keeps one wrapper per model name around the shared servearms Mesh loader, requesting models
 * under the "serveair" namespace. The cache is emptied, together with ScoutRenderer.clear(),
 * whenever the shared loader reports a resource reload. The draw overloads forward to the shared
 * mesh with fixed trailing arguments.
 */
package com.example.serveair;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

/**
 * Тонкая обёртка над общим загрузчиком {@code com.example.servearms.Mesh}: кеширует модели
 * ServeAir и сбрасывает кеш при перезагрузке ресурсов.
 */
final class Mesh {

    /**
     * Keyed by model name; entries stay until clear() runs.
     */
    private static final Map<String, Mesh> CACHE = new HashMap<>();

    private final com.example.servearms.Mesh m;

    /** Ресурсы перезагрузились — сбрасываем свои кеши. */
    static {
        // Runs once, when this class is first used, so the reload hook is registered before any
        // model is cached.
        com.example.servearms.Mesh.onReload(Mesh::clear);
    }

    private Mesh(com.example.servearms.Mesh m) {
        this.m = m;
    }

    static record Group(float[] v, int[] idx) {}

    static float lod(Entity entity) {
        return com.example.servearms.Mesh.lod(entity);
    }

    static Mesh get(String model) {
        Mesh mesh = CACHE.get(model);
        if (mesh == null) {
            // Created lazily on first request and reused for every later call with the same name.
            mesh = new Mesh(com.example.servearms.Mesh.get("serveair", model));
            CACHE.put(model, mesh);
        }
        return mesh;
    }

    static void clear() {
        CACHE.clear();
        // ScoutRenderer.clear() runs in the same reload step.
        ScoutRenderer.clear();
    }

    void draw(String group, PoseStack pose, MultiBufferSource buffers, int light, float x, float y, float z, float yaw, float pitch) {
        // Scale 1 and a trailing −1 are fixed; the other overload differs only by taking the scale
        // as a parameter.
        m.draw(group, pose, buffers, light, x, y, z, yaw, pitch, 1, -1);
    }

    void draw(String group, PoseStack pose, MultiBufferSource buffers, int light, float x, float y, float z, float yaw, float pitch, float scale) {
        m.draw(group, pose, buffers, light, x, y, z, yaw, pitch, scale, -1);
    }
}
