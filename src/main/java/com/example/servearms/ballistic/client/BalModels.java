/*
 * Builds the ballistic missile and launcher geometry in code, as cones and boxes from Prims drawn
 * into a cutout buffer textured with one palette image. A theme string picks five palette indices
 * that colour the main parts of both models. The launcher reuses missile to show a loaded round,
 * rotating and lowering the pose so the missile stands upright below the deck. Every transform is
 * pushed and popped around its own parts, so callers get their pose stack back unchanged.
 */
package com.example.servearms.ballistic.client;

import com.example.servearms.proj.client.Prims;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Procedural models for the ballistic system, built from {@link Prims}
 * cones and boxes over the palette texture, with one colour theme per
 * faction: the missile (stacked cones, bands, swept fins, optional
 * exhaust flame) and the launcher deck (rim, two hinged leaves, status
 * lamp and an optional loaded missile).
 */
public final class BalModels {
    private BalModels() {
    }

    public static final ResourceLocation PALETTE = ResourceLocation.fromNamespaceAndPath(
            "servearms", "textures/entity/ballistic_palette_v1.png");

    /** Missile length in blocks (nose +Z, motor −Z). */
    public static final float LEN = 9.5f;

    private static final float PIVOT_Y = 2.0F;
    private static final float PIVOT_Z = -5.0F;

    /**
     * A null or unrecognised theme falls to the default row; each row's five entries are read as
     * c[0] to c[4] by both models.
     */
    static int[] theme(String t) {
        return switch (t == null ? "" : t) {
            // palette indices per theme
            case "ru" -> new int[] { 1, 12, 3, 2, 4 };
            case "eu" -> new int[] { 2, 0, 2, 3, 13 };
            case "usa" -> new int[] { 8, 2, 3, 3, 7 };
            default -> new int[] { 0, 6, 2, 3, 10 };
        };
    }

    // ---------------------------------------------------------- missile

    /**
     * The missile along Z (nose +Z, nozzle −Z); with {@code exhaust} a
     * flickering full-bright flame is drawn behind the nozzle.
     */
    public static void missile(PoseStack pose, MultiBufferSource buffers,
            int light, String theme, boolean exhaust, float t) {
        int[] c = theme(theme);
        // Each Prims.Ctx binds a buffer to the current pose matrix, so a context must be made
        // after any transform it should follow.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(PALETTE));
        Prims.Ctx ctx = new Prims.Ctx(vc, pose.last(), light);

        // The motor is slightly wider than the booster and sustainer above it; the body runs from
        // −4.75 to 4.75, matching LEN, with the nozzle extending to −5.10.
        float r = 0.42f, rb = 0.36f;
        Prims.cone(ctx, 0, 0, -4.75f, -0.50f, r, r, 12, c[2]);               // motor
        Prims.cone(ctx, 0, 0, -0.50f, -0.28f, r + 0.02f, r + 0.02f, 12, 6);  // motor seat ring
        Prims.cone(ctx, 0, 0, -0.28f, 0.20f, rb, rb, 12, c[3]);   // booster
        Prims.cone(ctx, 0, 0, 0.20f, 2.40f, rb, rb, 12, c[2]);    // sustainer
        Prims.cone(ctx, 0, 0, 2.40f, 3.50f, rb, 0.20f, 12, c[2]);   // nose taper
        Prims.cone(ctx, 0, 0, 3.50f, 4.75f, 0.20f, 0.0f, 12, c[1]); // tip
        Prims.cone(ctx, 0, 0, 2.35f, 2.55f, rb + 0.015f, rb + 0.015f, 12, c[4]); // band
        // motor bands
        Prims.cone(ctx, 0, 0, -3.20f, -2.90f, r + 0.015f, r + 0.015f, 12, c[4]);
        Prims.cone(ctx, 0, 0, -2.60f, -2.50f, r + 0.015f, r + 0.015f, 12, 5);
        Prims.sweptFins(ctx, r, 0.80f, -4.75f, -3.10f, 0.03f, 0);
        Prims.cone(ctx, 0, 0, -5.10f, -4.75f, 0.30f, 0.38f, 10, 6);   // nozzle
        if (exhaust) {
            // two full-bright cones behind the nozzle, length flickering with t
            VertexConsumer ev = buffers.getBuffer(RenderType.entityCutoutNoCull(PALETTE));
            Prims.Ctx ec = new Prims.Ctx(ev, pose.last(), LightTexture.FULL_BRIGHT);
            // Flame length swings between 2.5 and 3.9 blocks; the inner cone is 60% as long.
            float fl = 3.2f + 0.7f * Mth.sin(t * 1.9f);
            Prims.cone(ec, 0, 0, -5.10f - fl, -5.10f, 0.0f, 0.34f, 8, 15);
            Prims.cone(ec, 0, 0, -5.10f - fl * 0.6f, -5.10f, 0.0f, 0.2f, 8, 10);
        }
    }

    // ---------------------------------------------------------- wheel

    /** One road wheel at (cx, 0.6, cz): tyre and hub, axle along ±X. */
    private static void wheel(PoseStack pose, MultiBufferSource buffers, int light,
            float cx, float cz) {
        pose.pushPose();
        pose.translate(cx, 0.6f, cz);
        // Turning 90° about Y swings the cone axis from Z to X, giving the axle along ±X.
        pose.mulPose(Axis.YP.rotationDegrees(90f));
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(PALETTE));
        Prims.Ctx ctx = new Prims.Ctx(vc, pose.last(), light);
        Prims.cone(ctx, 0, 0, -0.28f, 0.28f, 0.60f, 0.60f, 10, 6);   // tyre
        Prims.cone(ctx, 0, 0, -0.30f, 0.30f, 0.30f, 0.30f, 8, 11);   // hub
        pose.popPose();
    }

    // ---------------------------------------------------------- launcher

    /**
     * The launcher deck: a rim, two leaves hinged on the X edges that
     * swing open with {@code open} (0..1, up to 95°), a status lamp
     * coloured by {@code status}, and, when {@code loaded}, the missile
     * standing nose up below the deck.
     */
    public static void launcher(PoseStack pose, MultiBufferSource buffers, int light, String theme,
            float open, float erect, boolean loaded, int status, float t) {
        int[] c = theme(theme);
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(PALETTE));
        Prims.Ctx ctx = new Prims.Ctx(vc, pose.last(), light);
        // deck rim
        Prims.box(ctx, -1.58f, 0.25f, -1.58f, -1.50f, 0.32f, 1.58f, c[1]);
        Prims.box(ctx, 1.50f, 0.25f, -1.58f, 1.58f, 0.32f, 1.58f, c[1]);
        Prims.box(ctx, -1.50f, 0.25f, -1.58f, 1.50f, 0.32f, -1.50f, c[1]);
        Prims.box(ctx, -1.50f, 0.25f, 1.50f, 1.50f, 0.32f, 1.58f, c[1]);
        // leaves, hinged on the deck's X edges
        for (int side : new int[] { -1, 1 }) {
            pose.pushPose();
            // Moves the origin to the hinge edge at x = ±1.5, so the rotation pivots there.
            pose.translate(side * 1.5f, 0.25f, 0.0f);
            // Opening is clamped to 0..1 and scaled to 95°; the sign flips with side so both
            // leaves lift their inner edges upward. Example: open 0.5 turns each leaf 47.5°.
            pose.mulPose(Axis.ZP.rotationDegrees(-side * Mth.clamp(open, 0.0f, 1.0f) * 95.0f));
            Prims.Ctx lc = new Prims.Ctx(buffers.getBuffer(RenderType.entityCutoutNoCull(PALETTE)),
                    pose.last(), light);
            // In hinge space each leaf spans 1.5 blocks inward from its hinge, meeting its twin at
            // the deck centre when closed.
            float x0 = side < 0 ? 0.0f : -1.5f;
            float x1 = side < 0 ? 1.5f : 0.0f;
            Prims.box(lc, x0, 0.0f, -1.5f, x1, 0.14f, 1.5f, c[0]);
            Prims.box(lc, x0 + 0.06f, 0.14f, -1.42f, x1 - 0.06f, 0.18f, 1.42f, c[1]);
            Prims.box(lc, x0 + 0.12f, 0.18f, -1.25f, x1 - 0.12f, 0.19f, -1.16f, c[4]);
            pose.popPose();
        }
        // status lamp
        int lamp = status == 3 ? 4 : status == 2 ? 5 : status == 1 ? 12 : 6;
        Prims.box(ctx, 1.75f, 0.25f, 1.75f, 2.10f, 0.50f, 2.10f, 0);
        Prims.box(ctx, 1.81f, 0.50f, 1.81f, 2.04f, 0.56f, 2.04f, lamp);
        if (loaded) {
            // missile stood upright, nose up
            pose.pushPose();
            // Rotating −90° about X turns the nose from +Z to +Y; after the 4.85 drop the tip sits
            // at y −0.10, just below the deck, and the nozzle near −9.95.
            pose.translate(0.0f, -4.85f, 0.0f);
            pose.mulPose(Axis.XP.rotationDegrees(-90.0f));
            missile(pose, buffers, light, theme, false, t);
            pose.popPose();
        }
    }
}
