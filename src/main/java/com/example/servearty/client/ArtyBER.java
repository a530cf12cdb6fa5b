/*
 * Renders the howitzer block entity as boxes and cones built with Prims from the shared palette
 * texture. Each frame it eases the displayed yaw and elevation stored on the block entity toward
 * the real values. It also picks palette indices by countryId and computes barrel recoil from the
 * game time since lastFire. Transforms are nested: a fixed platform, then a hull turned by yaw,
 * then a cradle tilted by elevation that carries the recoiling barrel.
 */
package com.example.servearty.client;

import com.example.servearms.proj.client.Prims;
import com.example.servearms.proj.client.ProjRenderer;
import com.example.servearty.ArtyBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

/** Рендер гаубицы: процедурная модель, ствол с откатом при выстреле. */
public class ArtyBER implements BlockEntityRenderer<ArtyBE> {

    public ArtyBER(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(ArtyBE be, float pt, PoseStack pose, MultiBufferSource buf,
                       int light, int overlay) {
        // Recoil needs the level's game time, so nothing is drawn without a level.
        if (be.getLevel() == null) return;
        // сглаживание поворота (по кратчайшей дуге) и угла возвышения
        be.dispYaw = angSmooth(be.dispYaw, be.yaw(), 0.3f);
        // Elevation is eased linearly, while yaw uses angSmooth. Each render call closes 30% of
        // the remaining gap, so the easing speed depends on frame rate.
        be.dispEl  = be.dispEl + (be.el() - be.dispEl) * 0.3f;

        // цвета по стране
        String c = be.countryId() == null ? "" : be.countryId();
        int body, dark, panel;
        // A null countryId has already become an empty string, so it lands in the default branch.
        switch (c) {
            case "ru"  -> { body = 1;  dark = 12; panel = 4;  }
            case "usa" -> { body = 8;  dark = 2;  panel = 7;  }
            case "eu"  -> { body = 2;  dark = 0;  panel = 13; }
            default    -> { body = 0;  dark = 6;  panel = 10; }
        }

        // Ticks since the last shot, divided by 20 ticks per second to give seconds; the tick
        // difference is taken in whole numbers first, so a large game time keeps the partial tick.
        float elapsed = (be.getLevel().getGameTime() - be.lastFire() + pt) / 20f;
        // Recoil is 0.7·e^(-6t), and it is zero after 1.2 s or while lastFire is ahead of the
        // current time. At t = 0.1 the barrel sits about 0.38 back.
        float recoil = elapsed >= 0 && elapsed < 1.2f
                ? 0.7f * (float) Math.exp(-6.0 * elapsed) : 0f;

        VertexConsumer vc = buf.getBuffer(
                net.minecraft.client.renderer.RenderType.entityCutoutNoCull(ProjRenderer.PALETTE));

        pose.pushPose();
        // Moves the origin to the block's horizontal centre, 0.25 above its base.
        pose.translate(0.5, 0.25, 0.5);

        // опорная платформа (без yaw)
        Prims.Ctx pc = new Prims.Ctx(vc, pose.last(), light);
        Prims.box(pc, -0.95f,0,-0.95f, 0.95f,0.28f,0.95f, dark);

        // верхняя часть поворачивается по yaw
        pose.translate(0, 0.28, 0);
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-be.dispYaw));

        // корпус
        Prims.Ctx hc = new Prims.Ctx(vc, pose.last(), light);
        Prims.box(hc, -0.75f,0,-0.7f, 0.75f,0.55f,0.85f, body);
        Prims.box(hc, -0.85f,0.45f,0.55f, 0.85f,1.25f,0.7f, body);
        Prims.box(hc, -0.85f,1.2f,0.55f, 0.85f,1.28f,0.7f, panel);
        Prims.box(hc, -1.05f,0,-1.2f, -0.85f,0.35f,0.4f, dark);
        Prims.box(hc, 0.85f,0,-1.2f, 1.05f,0.35f,0.4f, dark);

        // люлька: поворот по углу возвышения
        pose.translate(0, 0.92, 0);
        pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-be.dispEl));

        Prims.Ctx bc = new Prims.Ctx(vc, pose.last(), light);
        // ствол с откатом
        Prims.cone(bc, 0,0,-0.95f-recoil, 0.15f-recoil, 0.24f, 0.24f, 10, 0); // казённая часть
        // The breech, tube and muzzle brake all shift back along z by recoil. The last cone uses
        // fixed z and stays put.
        Prims.cone(bc, 0,0,0.15f-recoil, 3.05f-recoil, 0.17f, 0.14f, 12, 2);  // ствол
        Prims.cone(bc, 0,0,2.8f-recoil, 3.25f-recoil, 0.21f, 0.21f, 10, 6);   // дульный тормоз
        Prims.cone(bc, 0,0.3f,-0.4f, 1.6f,  0.07f,0.07f, 8, 11);

        pose.popPose();
    }

    private static float angSmooth(float current, float target, float k) {
        // Wraps the difference into [-180, 180) so smoothing takes the shorter way round. With
        // current 350 and target 10, da is 20, not -340.
        float da = ((target - current) % 360f + 540f) % 360f - 180f;
        return current + da * k;
    }

    /**
     * A view distance of 160 keeps the model drawn from far away.
     */
    @Override public int getViewDistance() { return 160; }
    @Override
    public AABB getRenderBoundingBox(ArtyBE be) {
        // The box is grown by 5 blocks each way so the barrel, which reaches past 3 blocks from
        // the centre at any yaw, still counts as visible.
        return new AABB(be.getBlockPos()).inflate(5.0);
    }
}
