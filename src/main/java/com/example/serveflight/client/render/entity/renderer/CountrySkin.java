/*
 * Holds the per-country colour tint and insignia decals for skin indices. tint gives a colour
 * multiplier. renderBiplane picks the insignia texture for the index and adds four flat textured
 * quads, built by quad, to a cutout, no-cull buffer.
 */
package com.example.serveflight.client.render.entity.renderer;

import com.example.serveflight.Main;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Country skins: a multiplicative body tint plus insignia decals per country index.
 */
public final class CountrySkin {
    private CountrySkin() {}

    /** mark texture per country index: 1 EU, 2 USA, 3 RU, 0 none */
    private static final ResourceLocation[] MARKS = {
        null,
        Main.locate("textures/entity/insignia_eu.png"),
        Main.locate("textures/entity/insignia_usa.png"),
        Main.locate("textures/entity/insignia_ru.png") };

    /** Multiplicative body tint per country. Index 0 and unknown indices are neutral. */
    public static float[] tint(int skin) {
        // Each call returns a new array, so a caller may change it without affecting later calls.
        return switch (skin) {
            case 1 -> new float[] { 0.72f, 0.82f, 1.00f };
            case 2 -> new float[] { 0.84f, 0.90f, 0.66f };
            case 3 -> new float[] { 0.68f, 0.88f, 0.70f };
            default -> new float[] { 1f, 1f, 1f };
        };
    }

    /** Insignia decals on both sides of the biplane. */
    public static void renderBiplane(int skin, PoseStack pose, MultiBufferSource buffers, int light) {
        // Index 0 maps to a null texture and any index at or beyond the array length has none, so
        // both cases draw nothing.
        if (skin < 1 || skin >= MARKS.length) return;
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(MARKS[skin]));
        PoseStack.Pose m = pose.last();
        final float half = 0.42f;
        // dir takes only -1 and 1, which puts one pair of decals at x = -2.5 and one at x = 2.5.
        for (int dir = -1; dir <= 1; dir += 2) {
            // With half = 0.42, each decal is a 0.84 by 0.84 square in the x-z plane centred at z
            // = 1.125. For dir = -1 its corners run from x -2.92 to -2.08.
            float px = dir * 2.5f;
            // upward-facing decal
            quad(vc, m, light, px, 1.012f, 1.125f, half, 0, 0, 0, 0, half, 0, 1f, 0);
            // downward-facing decal
            quad(vc, m, light, px, 0.300f, 1.125f, half, 0, 0, 0, 0, half, 0, -1f, 0);
        }
    }

    /** Decal quad centred at c spanning ±u and ±v; UV 0..1 over the quad. */
    private static void quad(VertexConsumer vc, PoseStack.Pose m, int light,
                             float cx, float cy, float cz,
                             float ux, float uy, float uz, float vx, float vy, float vz,
                             float nx, float ny, float nz) {
        Matrix4f pm = m.pose();
        Matrix3f nm = m.normal();
        Vector3f n = nm.transform(nx, ny, nz, new Vector3f());
        // Each row gives the corner's sign along u and v, then its texture u and v. The corners go
        // around the square in order, and v is flipped so the image is not upside down.
        float[][] c = { {-1,-1, 0,1}, {1,-1, 1,1}, {1,1, 1,0}, {-1,1, 0,0} };
        for (float[] k : c) {
            Vector3f p = pm.transformPosition(cx + ux * k[0] + vx * k[1], cy + uy * k[0] + vy * k[1], cz + uz * k[0] + vz * k[1], new Vector3f());
            // A colour of -1 sets every ARGB bit, which leaves the texture untinted. The normal
            // goes through the normal matrix, while positions go through the pose matrix.
            vc.addVertex(p.x, p.y, p.z, -1, k[2], k[3], OverlayTexture.NO_OVERLAY, light, n.x, n.y, n.z);
        }
    }
}
