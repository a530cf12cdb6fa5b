/*
 * Draws a silo block entity from palette-indexed boxes centred on its block: a frame and core, the
 * loaded missile standing upright, and two hatch plates that slide apart. The displayed hatch
 * value lives in the block entity's dispHatch field and is eased each frame toward the server open
 * flag using wall-clock time. Colours depend on the country id and the tier.
 */
package com.example.servecruise.client;

import com.example.servearms.proj.client.Prims;
import com.example.servearms.proj.client.ProjRenderer;
import com.example.servecruise.SiloBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

/**
 * Geometric missile silo with a sliding two-part hatch.
 * A frame and dark base, the missile of the loaded tier on the axis, and two
 * hatch halves that slide sideways as the hatch opens. The hatch position is
 * moved toward the server state at a bounded rate in render time.
 */
public class SiloBER implements BlockEntityRenderer<SiloBE> {
    public SiloBER(BlockEntityRendererProvider.Context ctx) {}

    /**
     * Time of each silo's last render, so each silo's hatch delta spans its own consecutive
     * frames.
     */
    private final Map<SiloBE, Long> lastNsByBe = new WeakHashMap<>();

    @Override
    public void render(SiloBE be, float pt, PoseStack ps, MultiBufferSource buf, int light, int overlay) {
        if (be.getLevel() == null) return;
        long now = System.nanoTime();
        // The first frame gets dt 0, and a long pause is capped at 0.2 s so the hatch cannot jump.
        Long prevNs = lastNsByBe.put(be, now);
        float dt = prevNs == null ? 0 : Math.min(0.2F, (now - prevNs) / 1e9F);
        // move toward the server target, full travel takes 1.5 s
        float target = be.hatchOpen() ? 1.0F : 0.0F;
        float maxStep = dt / 1.5F;
        // Clamped step: at 60 fps dt is about 0.0167, giving a step near 0.011, so going from 0 to
        // 1 takes about 90 frames.
        be.dispHatch += Math.max(-maxStep, Math.min(maxStep, target - be.dispHatch));
        float h = be.dispHatch; // 0 closed, 1 open

        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(ProjRenderer.PALETTE));
        // palette indices per country: hatch plate, frame, hatch fin
        String fc = be.countryId() == null ? "" : be.countryId();
        int[] ck = switch (fc) {
            case "usa" -> new int[]{8, 2, 7};
            case "ru"  -> new int[]{1, 12, 4};
            case "eu"  -> new int[]{2, 0, 13};
            default    -> new int[]{0, 6, 10};
        };
        // ck[1] colours the frame, ck[0] the hatch plates and ck[2] the fins.
        int deck = ck[1], plate = ck[0], fin = ck[2];

        ps.pushPose();
        ps.translate(0.5, 0.5, 0.5); // block centre
        com.example.servearms.proj.client.Prims.Ctx c =
            new com.example.servearms.proj.client.Prims.Ctx(vc, ps.last(), light);

        // --- frame ---
        Prims.box(c, -1.5F, -0.50F, -1.5F, 1.5F, -0.38F, -1.3F, deck);
        // Four rails form a square ring 3 blocks wide, from -1.5 to 1.5 around the block centre.
        Prims.box(c, -1.5F, -0.50F, 1.3F, 1.5F, -0.38F, 1.5F, deck);
        Prims.box(c, -1.5F, -0.50F, -1.3F, -1.3F, -0.38F, 1.3F, deck);
        Prims.box(c, 1.3F, -0.50F, -1.3F, 1.5F, -0.38F, 1.3F, deck);
        Prims.box(c, -1.3F, -0.50F, -1.3F, 1.3F, -0.46F, 1.3F, 6);      // dark core

        // --- missile of the loaded tier; nothing when no tier is set ---
        if (be.tier() >= 0) {
            int body = be.tier() == 2 ? 0 : be.tier() == 1 ? 1 : 2;
            int band = be.tier() == 2 ? 4 : be.tier() == 1 ? 5 : 3;
            Prims.box(c, -0.20F, -0.46F, -0.20F, 0.20F, 0.90F, 0.20F, body);
            Prims.box(c, -0.22F, 0.50F, -0.22F, 0.22F, 0.62F, 0.22F, band);
            Prims.box(c, -0.10F, 0.90F, -0.10F, 0.10F, 1.10F, 0.10F, band);
        }

        // --- hatch: two halves slide apart along X ---
        float slide = h * 1.30F;
        // hatch plates
        Prims.box(c, -1.30F - slide, -0.42F, -1.30F, -0.05F - slide, -0.30F, 1.30F, plate);
        // At h = 1 the slide is 1.30, so the left plate spans -2.60 to -1.35 and clears the
        // opening.
        Prims.box(c, 0.05F + slide, -0.42F, -1.30F, 1.30F + slide, -0.30F, 1.30F, plate);
        // fins on the outer edges
        Prims.box(c, -1.3F - slide, -0.30F, -1.3F, -1.15F - slide, -0.26F, 1.3F, fin);   // left half
        Prims.box(c, 1.15F + slide, -0.30F, -1.3F, 1.3F + slide, -0.26F, 1.3F, fin);     // right half
        ps.popPose();
    }

    @Override public AABB getRenderBoundingBox(SiloBE be) {
        // Inflating by 3 covers geometry reaching out past the block, up to 2.6 from the centre
        // when the hatch is open.
        return new AABB(be.getBlockPos()).inflate(3);
    }
    public int getViewDistance() { return 128; }
}
