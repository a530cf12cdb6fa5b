/*
 * Draws cruise missiles from primitive cones and boxes. render interpolates the entity's previous
 * and current client pose fields by partial tick, orients the pose stack by yaw, pitch and bank,
 * then hands off to the static drawMissile, which also takes a scale. Every part samples one
 * shared palette texture by index, so colour comes from the tier rather than from a model.
 */
package com.example.servecruise.client;

import com.example.servearms.proj.client.Prims;
import com.example.servearms.proj.client.ProjRenderer;
import com.example.servecruise.CruiseMissileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the missile coloured by its tier.
 * Uses the same {@link Prims} primitives as the ProjRenderer - reads the
 * client-side interpolated state.
 */
public class CruiseRenderer extends EntityRenderer<CruiseMissileEntity> {

    public CruiseRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public void render(CruiseMissileEntity e, float yaw, float pt,
                       PoseStack ps, MultiBufferSource buf, int light) {
        if (e.rcx == 0 && e.rcy == 0 && e.rcz == 0) return; // no data yet
        double x = Mth.lerp(pt, e.rpx, e.rcx);
        double y = Mth.lerp(pt, e.rpy, e.rcy);
        double z = Mth.lerp(pt, e.rpz, e.rcz);
        // rotLerp takes the short way round the yaw wrap, so 350 to 10 degrees passes through 0,
        // while pitch is interpolated linearly.
        float ryaw = Mth.rotLerp(pt, e.rpYaw, e.rcYaw);
        float rpitch = Mth.lerp(pt, e.rpPitch, e.rcPitch);

        ps.pushPose();
        // offset from the entity origin to the interpolated position, lifted slightly
        ps.translate(x - e.getX(), y - e.getY() + 0.30, z - e.getZ());
        // Order matters: yaw first, then pitch, then the bank roll about the already-turned nose
        // axis.
        ps.mulPose(Axis.YP.rotationDegrees(-ryaw));
        ps.mulPose(Axis.XP.rotationDegrees(-rpitch));
        ps.mulPose(Axis.ZP.rotationDegrees(e.bank)); // roll by bank angle

        // Block and sky light are each kept from falling below 10, the levels packed in 0xA000A0.
        drawMissile(ps, buf, e.tierIdx(), LightTexture.pack(Math.max(LightTexture.block(light), 10),
                Math.max(LightTexture.sky(light), 10)), 1.0F);
        ps.popPose();
    }

    /**
     * Draws a missile at the origin, nose toward +Z.
     * Sizes are in block units (1 = block).
     */
    public static void drawMissile(PoseStack ps, MultiBufferSource buf, int tier, int light, float scale) {
        // palette indices for body and band, by tier
        int body = tier == 2 ? 0 : tier == 1 ? 1 : 2;
        // Tier 2 gives body 0 and band 4, tier 1 gives 1 and 5, and any other tier gives 2 and 3.
        int band = tier == 2 ? 4 : tier == 1 ? 5 : 3;

        ps.pushPose();
        // Scale 1 skips the scale call, and the push/pop pair keeps any scaling from leaking into
        // the caller's stack.
        if (scale != 1.0F) ps.scale(scale, scale, scale);
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(ProjRenderer.PALETTE));
        // The context captures the current pose, so it is built after scaling in order to include
        // it.
        Prims.Ctx c = new Prims.Ctx(vc, ps.last(), light);

        // body - cylinder (10 facets)
        Prims.cone(c, 0, 0, -1.6F, 1.2F, 0.22F, 0.22F, 10, body);
        // nose cone
        Prims.cone(c, 0, 0, 1.2F, 2.1F, 0.22F, 0.0F, 10, band);
        // engine
        Prims.cone(c, 0, 0, -1.9F, -1.6F, 0.20F, 0.12F, 10, 6);

        // big horizontal wings
        Prims.box(c, -1.25F, -0.03F, -0.4F, 1.25F, 0.03F, 0.2F, body);
        // tail - horizontal plate
        Prims.box(c, -0.55F, -0.03F, -1.7F, 0.55F, 0.03F, -1.35F, body);
        // tail - vertical stabiliser
        Prims.box(c, -0.03F, 0.0F, -1.7F, 0.03F, 0.5F, -1.3F, body);
        // warhead
        Prims.box(c, -0.23F, -0.23F, 0.3F, 0.23F, 0.23F, 0.45F, band);

        ps.popPose();
    }

    @Override
    public boolean shouldRender(CruiseMissileEntity e, Frustum f, double x, double y, double z) {
        return true; // always render, no frustum culling
    }

    @Override
    public ResourceLocation getTextureLocation(CruiseMissileEntity e) {
        return ProjRenderer.PALETTE;
    }
}
