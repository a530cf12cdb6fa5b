/*
 * Draws one of three shoulder-launcher models built from cones and boxes, chosen by country code,
 * and has tells callers whether a code matches one of the three. draw moves and scales the pose,
 * then passes one shared drawing context to a per-country builder. Each builder lays the tube out
 * along its local z axis. Only the pieces beyond the tube's far end change, depending on whether a
 * missile is loaded.
 */
package com.example.servearms;

import com.example.servearms.proj.client.Prims;
import com.example.servearms.proj.client.ProjRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Процедурные модели переносных ПЗРК: RU («Игла»), US («Стингер») и EU
 * («Мистраль»). Вид хвостовой части зависит от того, заряжена ли труба.
 */
public final class ManpadsModels {
    private ManpadsModels() {}

    /** Положение оси трубы в пикселях модели (1/16 блока). */
    private static final float AXIS_Y = 7.6F;
    /**
     * Both are divided by 16 in draw, which places the tube axis 0.475 blocks up and 0.5 blocks
     * along z.
     */
    private static final float AXIS_Z = 8.0F;

    /**
     * Exact, case-sensitive match, and null gives false; draw still renders any other code, using
     * the ru model.
     */
    public static boolean has(String country) {
        return "ru".equals(country) || "usa".equals(country) || "eu".equals(country);
    }

    /** Рисует модель ПЗРК страны {@code country}; любая другая страна рисуется как «Игла». */
    public static void draw(PoseStack pose, MultiBufferSource buffers, int light, String country, boolean missileLoaded) {
        // Every transform below stays local to this push, and the popPose at the end restores the
        // caller's pose.
        pose.pushPose();
        // Translating before scaling keeps these offsets in blocks, while builder coordinates
        // after the scale count in sixteenths of a block.
        pose.translate(0.0F, AXIS_Y / 16.0F, AXIS_Z / 16.0F);
        pose.scale(1.0F / 16.0F, 1.0F / 16.0F, 1.0F / 16.0F);
        // A 90° turn about +Y maps local +Z onto +X, so the tubes end up along the caller's x
        // axis.
        pose.mulPose(Axis.YP.rotationDegrees(90.0F));
        // Built after the transforms so every builder draws through them, all with one cutout
        // no-cull type over the ProjRenderer palette texture.
        Prims.Ctx c = new Prims.Ctx(buffers.getBuffer(RenderType.entityCutoutNoCull(ProjRenderer.PALETTE)),
                pose.last(), light);
        // A null country throws NullPointerException here, and unknown codes fall to the default
        // branch.
        switch (country) {
            case "usa" -> stinger(c, missileLoaded);
            case "eu" -> mistral(c, missileLoaded);
            default -> igla(c, missileLoaded);
        }
        pose.popPose();
    }

    // --- RU: «Игла» ---------------------------------------------------

    private static void igla(Prims.Ctx c, boolean loaded) {
        // The rings and end pieces are sized from r; the rings use r + 0.05 so they are just wider
        // than the tube.
        float r = 1.5F;
        Prims.cone(c, 0, 0, 2.2F, 22.5F, r, r, 10, 1); // труба
        Prims.cone(c, 0, 0, -0.9F, 2.2F, r + 0.85F, r, 10, 0);
        Prims.cone(c, 0, 0, 4.0F, 4.7F, r + 0.05F, r + 0.05F, 10, 3); // обоймы
        Prims.cone(c, 0, 0, 16.0F, 16.9F, r + 0.05F, r + 0.05F, 10, 5);
        Prims.cone(c, 0, 0, 19.3F, 19.8F, r + 0.05F, r + 0.05F, 10, 4);
        Prims.cone(c, 0, 0, 22.5F, 24.2F, r, r + 0.45F, 10, 12);
        // When loaded, two cones continue from 24.2 and close at radius zero by 29.0; when empty,
        // one 0.4-long ring closes the end.
        if (loaded) {
            Prims.cone(c, 0, 0, 24.2F, 25.6F, r + 0.45F, r - 0.6F, 10, 0);
            Prims.cone(c, 0, 0, 25.6F, 29.0F, r - 1.05F, 0.0F, 6, 11);
        } else {
            Prims.cone(c, 0, 0, 24.2F, 24.6F, r + 0.45F, r + 0.45F, 10, 6);
        }

        Prims.box(c, -0.8F, -4.9F, 8.4F, 0.8F, -1.2F, 10.8F, 6);
        Prims.box(c, -0.5F, -2.3F, 10.8F, 0.5F, -1.4F, 14.2F, 2);
        Prims.cone(c, 0, -3.3F, 12.6F, 16.8F, 0.85F, 0.85F, 8, 11);

        Prims.box(c, 1.5F, -0.2F, 6.5F, 2.1F, 3.4F, 7.3F, 6);
        Prims.box(c, 1.5F, 2.8F, 6.5F, 2.1F, 3.4F, 12.5F, 0);

        Prims.box(c, 1.5F, -0.2F, 17.4F, 2.1F, 2.4F, 18.2F, 6);
        Prims.box(c, -1.1F, 1.45F, 2.6F, 1.1F, 2.2F, 6.2F, 6);
    }

    // --- US: «Стингер» ------------------------------------------------

    private static void stinger(Prims.Ctx c, boolean loaded) {
        float r = 1.9F;
        Prims.cone(c, 0, 0, 1.0F, 21.5F, r, r, 12, 8); // труба
        Prims.cone(c, 0, 0, -0.5F, 1.0F, r + 0.3F, r, 12, 6);
        Prims.cone(c, 0, 0, 21.5F, 23.2F, r, r + 0.35F, 12, 6);
        Prims.cone(c, 0, 0, 6.4F, 7.4F, r + 0.04F, r + 0.04F, 12, 3); // обоймы
        Prims.cone(c, 0, 0, 12.0F, 12.8F, r + 0.04F, r + 0.04F, 12, 5);
        // Same scheme: loaded runs to radius zero at 26.5, and empty adds a ring from 23.2 to
        // 23.6.
        if (loaded) {
            Prims.cone(c, 0, 0, 23.2F, 24.6F, r + 0.1F, 1.5F, 12, 2);
            Prims.cone(c, 0, 0, 24.6F, 26.5F, 1.5F, 0.0F, 12, 6);
        } else {
            Prims.cone(c, 0, 0, 23.2F, 23.6F, r + 0.1F, r + 0.1F, 12, 6);
        }

        Prims.box(c, -0.9F, 1.8F, 14.4F, 0.9F, 2.4F, 19.8F, 6);
        Prims.box(c, -0.2F, 2.4F, 15.0F, 0.2F, 5.0F, 19.5F, 11);

        Prims.box(c, -0.9F, -5.4F, 9.0F, 0.9F, -1.7F, 11.6F, 6);
        Prims.box(c, -0.5F, -2.8F, 11.6F, 0.5F, -1.8F, 14.6F, 2);

        Prims.cone(c, 0, -3.5F, 12.8F, 18.0F, 1.2F, 1.2F, 10, 11);
        Prims.cone(c, 0, -3.5F, 18.0F, 18.7F, 1.2F, 0.7F, 10, 6);

        Prims.box(c, 2.0F, 0.2F, 4.0F, 2.6F, 4.9F, 5.0F, 6);
        Prims.box(c, 2.0F, 4.3F, 4.0F, 2.6F, 4.9F, 10.2F, 0);
    }

    // --- EU: «Мистраль» -----------------------------------------------

    private static void mistral(Prims.Ctx c, boolean loaded) {
        float r = 2.05F;
        Prims.cone(c, 0, 0, 2.0F, 19.5F, r, r, 12, 2); // труба
        Prims.cone(c, 0, 0, -0.8F, 2.0F, r + 0.25F, r, 12, 0);
        Prims.cone(c, 0, 0, 7.4F, 8.4F, r + 0.04F, r + 0.04F, 12, 13); // обоймы
        Prims.cone(c, 0, 0, 13.0F, 13.6F, r + 0.04F, r + 0.04F, 12, 7);
        Prims.cone(c, 0, 0, 19.5F, 22.4F, r, r + 0.35F, 12, 3);
        // Loaded tapers from r + 0.35 down to zero by 26.5, and empty ends in a 0.5-long ring at
        // 22.4.
        if (loaded) {
            Prims.cone(c, 0, 0, 22.4F, 25.2F, r + 0.35F, 0.9F, 12, 3);
            Prims.cone(c, 0, 0, 25.2F, 26.5F, 0.9F, 0.0F, 10, 0);
        } else {
            Prims.cone(c, 0, 0, 22.4F, 22.9F, r + 0.35F, r + 0.35F, 12, 6);
        }

        Prims.box(c, 2.0F, -0.6F, 4.6F, 4.9F, 3.0F, 11.6F, 6);
        Prims.box(c, 4.9F, 0.4F, 10.8F, 5.3F, 2.3F, 11.6F, 7);
        Prims.box(c, 2.4F, 0.4F, 3.2F, 3.8F, 2.4F, 4.6F, 0);

        Prims.box(c, -0.9F, -5.3F, 9.4F, 0.9F, -2.0F, 12.0F, 6);

        Prims.box(c, -1.2F, -3.0F, 12.0F, 1.2F, -2.0F, 17.0F, 0);

        // These three boxes are symmetric about x = 0, with the third centred, and the three below
        // repeat the pattern just under them at y -6.9 to -6.6.
        Prims.box(c, 1.2F, -6.6F, 5.0F, 1.9F, -1.8F, 5.9F, 0);
        Prims.box(c, -1.9F, -6.6F, 5.0F, -1.2F, -1.8F, 5.9F, 0);
        Prims.box(c, -0.35F, -6.6F, 6.8F, 0.35F, -1.8F, 7.7F, 0);

        Prims.box(c, 1.0F, -6.9F, 4.7F, 2.1F, -6.6F, 6.2F, 6);
        Prims.box(c, -2.1F, -6.9F, 4.7F, -1.0F, -6.6F, 6.2F, 6);
        Prims.box(c, -0.6F, -6.9F, 6.5F, 0.6F, -6.6F, 8.0F, 6);
    }
}
