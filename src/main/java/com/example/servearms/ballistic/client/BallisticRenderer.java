/*
 * Draws an in-flight missile model at the point of its computed trajectory for the current client
 * time rather than at the entity's own position. It skips drawing until the entity reports it is
 * ready. It orients the model along the trajectory direction at that time. It passes the country,
 * a flag that is true while tau of the elapsed time is below 0.80, and an animation clock to the
 * shared model code.
 */
package com.example.servearms.ballistic.client;

import com.example.servearms.ballistic.BallisticMissileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Draws the missile at its position and attitude along the trajectory. */
public class BallisticRenderer extends EntityRenderer<BallisticMissileEntity> {

    public BallisticRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    /**
     * Never frustum-culled, because the model is drawn away from the entity's position and its
     * bounding box could be off-screen while the model is visible.
     */
    @Override public boolean shouldRender(BallisticMissileEntity e, Frustum f, double x, double y, double z) { return true; }

    @Override
    public void render(BallisticMissileEntity e, float yaw, float pt, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        if (!e.ready()) return;
        double s = e.clientElapsed(pt);
        double[] p = e.at(s);
        double[] dir = e.dir(s);
        // The model is placed at the trajectory point, relative to the interpolated entity position.
        double lx = Mth.lerp(pt, e.xo, e.getX());
        double ly = Mth.lerp(pt, e.yo, e.getY());
        double lz = Mth.lerp(pt, e.zo, e.getZ());

        // Converts the heading to degrees with atan2 of minus x over z, so a direction of (0, 0,
        // 1) gives a yaw of 0.
        float yawDeg = (float) (Math.atan2(-dir[0], dir[2]) * 57.29578);
        // The y component is clamped to [-1, 1] because asin returns NaN for a value even slightly
        // outside that range. A straight-up direction (0, 1, 0) gives a pitch of 90.
        float pitch = (float) (Math.asin(Math.max(-1, Math.min(1, dir[1]))) * 57.29578);

        pose.pushPose();
        pose.translate(p[0] - lx, p[1] - ly, p[2] - lz);
        // Yaw is applied before pitch, so the pitch tilts the model about its own already-turned
        // axis.
        pose.mulPose(Axis.YP.rotationDegrees(-yawDeg));
        pose.mulPose(Axis.XP.rotationDegrees(-pitch));
        // Block and sky light are each kept from falling below 10, the levels packed in 0xA000A0.
        int full = LightTexture.pack(Math.max(LightTexture.block(light), 10), Math.max(LightTexture.sky(light), 10));
        // The last argument is the tick count plus partial tick, giving a continuous animation
        // time.
        BalModels.missile(pose, buffer, full, e.country(), e.tau(s) < 0.80, e.tickCount + pt);
        pose.popPose();
    }

    @Override public ResourceLocation getTextureLocation(BallisticMissileEntity e) { return BalModels.PALETTE; }
}
