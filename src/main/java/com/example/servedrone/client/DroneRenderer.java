/*
 * Draws the drone procedurally from palette-textured boxes, turned to the entity's yaw. The body,
 * a front block and two crossing arms are drawn in the entity's frame. Each of the four rotors is
 * then drawn inside its own pushed pose, so its translation and spin affect only that rotor.
 * Rotors stand still when the entity state is 0 and otherwise turn with tick count plus partial
 * tick.
 */
package com.example.servedrone.client;

import com.example.servearms.proj.client.Prims;
import com.example.servearms.proj.client.ProjRenderer;
import com.example.servedrone.DroneEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Процедурный квадрокоптер: корпус, две перекрещенные рамы и четыре винта. */
public class DroneRenderer extends EntityRenderer<DroneEntity> {
    public DroneRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public ResourceLocation getTextureLocation(DroneEntity e) { return ProjRenderer.PALETTE; }

    @Override
    public void render(DroneEntity e, float yaw, float pt, PoseStack ps,
                       MultiBufferSource buf, int packedLight) {
        ps.pushPose();
        // Applied before every box so the whole model turns together; it is popped at the end so
        // the caller's pose is unchanged.
        ps.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(ProjRenderer.PALETTE));
        // The Ctx holds the pose as it is now, so it must be rebuilt whenever the pose changes, as
        // the rotor loop does.
        Prims.Ctx c = new Prims.Ctx(vc, ps.last(), packedLight);

        // корпус и рамы
        Prims.box(c, -0.12F, 0.04F, -0.16F, 0.12F, 0.14F, 0.16F, 0);
        // This block spans z 0.15 to 0.20, just past the body's 0.16 edge.
        Prims.box(c, -0.05F, 0.06F, 0.15F, 0.05F, 0.11F, 0.20F, 6);
        // The two arms reach ±0.30 on x and on z, matching the rotor positions below.
        Prims.box(c, -0.30F, 0.08F, -0.02F, 0.30F, 0.10F, 0.02F, 2);
        Prims.box(c, -0.02F, 0.08F, -0.30F, 0.02F, 0.10F, 0.30F, 2);

        // на земле (LANDED) винты стоят
        float spin = e.state() == DroneEntity.LANDED ? 0 : (e.tickCount + pt) * 70F;
        float[][] rotors = {{-0.30F, 0.00F}, {0.30F, 0.00F}, {0.00F, -0.30F}, {0.00F, 0.30F}};
        for (int r = 0; r < rotors.length; r++) {
            ps.pushPose();
            ps.translate(rotors[r][0], 0.12F, rotors[r][1]);
            // Even-indexed rotors turn one way and odd-indexed ones the other, so the two rotors
            // on each arm spin in opposite directions.
            ps.mulPose(Axis.YP.rotationDegrees(spin * (r % 2 == 0 ? 1 : -1)));
            Prims.Ctx cc = new Prims.Ctx(vc, ps.last(), packedLight);
            Prims.box(cc, -0.02F, 0.00F, -0.02F, 0.02F, 0.04F, 0.02F, 6);
            // Blades on the x-arm rotors use colour index 4 and those on the z-arm use 3, so the
            // pairs are drawn differently.
            Prims.box(cc, -0.14F, 0.04F, -0.015F, 0.14F, 0.045F, 0.015F, r < 2 ? 4 : 3);
            ps.popPose();
        }
        ps.popPose();
    }
}
