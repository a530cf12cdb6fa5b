/*
 * Draws a howitzer shell entity as three palette-coloured cones aligned with its direction of
 * travel. The direction comes from the position change since the last tick, falling back to the
 * entity's motion and then to straight down. That direction becomes a yaw and a pitch, which are
 * applied before scaling. BOMBLET shells are drawn at 0.45 scale, and the body and band palette
 * indices are chosen by ShellType.
 */
package com.example.servearty.client;

import com.example.servearms.proj.client.Prims;
import com.example.servearms.proj.client.ProjRenderer;
import com.example.servearty.ArtyShellEntity;
import com.example.servearty.ShellType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Рендер снаряда гаубицы, развёрнутого по направлению полёта. */
public class ArtyShellRenderer extends EntityRenderer<ArtyShellEntity> {

    public ArtyShellRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    /**
     * Frustum culling is bypassed, so every shell is drawn wherever it is relative to the view.
     */
    @Override
    public boolean shouldRender(ArtyShellEntity e, net.minecraft.client.renderer.culling.Frustum fr,
                                double x, double y, double z) { return true; }

    @Override
    public void render(ArtyShellEntity e, float yaw, float pt, PoseStack pose,
                       MultiBufferSource buf, int light) {
        // ориентация по направлению движения
        net.minecraft.world.phys.Vec3 v = new net.minecraft.world.phys.Vec3(
                e.getX() - e.xo, e.getY() - e.yo, e.getZ() - e.zo);
        // A length under 0.01 counts as no movement and falls through to the next source.
        if (v.lengthSqr() < 1e-4) v = e.getDeltaMovement();
        if (v.lengthSqr() < 1e-4) v = new net.minecraft.world.phys.Vec3(0, -1, 0);
        v = v.normalize();
        // atan2(-x, z) gives 0 for travel along +z; travel along +x gives -90.
        float yawDeg   = (float) Math.toDegrees(Math.atan2(-v.x, v.z));
        // y is clamped to [-1, 1] before asin because a normalised component can overshoot
        // slightly in floating point.
        float pitchDeg = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, v.y))));

        ShellType st = e.shellType();
        boolean tiny = st == ShellType.BOMBLET;
        float scale = tiny ? 0.45f : 1f;
        int bodyColor = switch (st) {
            case AP -> 0;
            case CLUSTER -> 1;
            case INCENDIARY -> 4;
            default -> 2;
        };
        int bandColor = switch (st) {
            case HE -> 5;
            case AP -> 6;
            case CLUSTER -> 3;
            default -> 10;
        };

        pose.pushPose();
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-yawDeg));
        pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-pitchDeg));
        pose.scale(scale, scale, scale);

        VertexConsumer vc = buf.getBuffer(
                net.minecraft.client.renderer.RenderType.entityCutoutNoCull(ProjRenderer.PALETTE));
        // Block and sky light are each raised to at least 10, the levels packed in 0xA000A0, so
        // the shell is never lit below that level.
        Prims.Ctx ctx = new Prims.Ctx(vc, pose.last(), LightTexture.pack(Math.max(LightTexture.block(light), 10),
                Math.max(LightTexture.sky(light), 10)));

        // корпус
        Prims.cone(ctx, 0,0,-0.45f, 0.25f, 0.13f, 0.13f, 10, bodyColor);
        // головная часть
        Prims.cone(ctx, 0,0, 0.25f, 0.62f, 0.13f, 0.0f, 10, bandColor);
        // поясок
        Prims.cone(ctx, 0,0,-0.30f, -0.22f, 0.14f, 0.14f, 10, 9);

        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(ArtyShellEntity e) {
        return ProjRenderer.PALETTE;
    }
}
