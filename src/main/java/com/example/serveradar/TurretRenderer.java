/*
 * Draws a turret entity in one of two ways, chosen by whether its Unit names a mesh. Both paths
 * interpolate body yaw, turret yaw and elevation for the partial tick, lift the model by ymin and
 * turn it by body yaw. They then apply the turret yaw offset at the tp point and the elevation
 * about Z at the gp point. The item path does this per part according to its group; the mesh path
 * does it for base, turret and gun in turn and cuts geometry near the camera when the local player
 * rides this turret in first person.
 */
package com.example.serveradar;

import com.example.servearms.seat.SeatConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Рендер турели. Собранная модель — куски через ItemRenderer. OBJ-модель —
 *  через Mesh: поворот башни, подъём ствола и срез модели для сидящего
 *  в турели в первом лице. */
public class TurretRenderer extends EntityRenderer<TurretEntity> {
    public TurretRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        shadowRadius = 1.6f;
    }

    /**
     * Maps a part's model id to the standalone model serveradar:item/<id>.
     */
    static ModelResourceLocation loc(String id) {
        return ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("serveradar", "item/" + id));
    }

    @Override
    public void render(TurretEntity e, float yaw, float pt, PoseStack ps, MultiBufferSource b, int light) {
        TSpec.Unit u = e.unit();
        // p turns model pixels into blocks at this scale, e.g. scale 2 gives 0.125 per pixel.
        float s = u.scale(), p = s / 16f;
        float bodyYaw = Mth.rotLerp(pt, e.yRotO, e.getYRot());
        // интерполяция угла башни по кратчайшей дуге
        float ty = e.tyawC - Mth.wrapDegrees(e.tyawC - e.tyawO) * (1f - pt);
        float el = Mth.lerp(pt, e.elevO, e.elevC);
        // Turret yaw relative to the hull, wrapped to -180..180, because the pose is already
        // turned by body yaw.
        float turOff = Mth.wrapDegrees(ty - bodyYaw);
        Minecraft mc = Minecraft.getInstance();
        var consumer = b.getBuffer(Sheets.cutoutBlockSheet());
        var irs = mc.getItemRenderer();
        ps.pushPose();
        ps.translate(0, -u.ymin() * p, 0); // нижняя точка модели — на уровень земли
        ps.mulPose(Axis.YP.rotationDegrees(-90f - bodyYaw)); // модель смотрит вдоль +X

        if (u.mesh() == null) {
            // ── собранная модель из предметов ──
            for (TSpec.Part part : u.parts()) {
                float[] off = part.off();
                ps.pushPose();
                // Parts in any group other than turret and gun get only their own offset and stay
                // fixed to the body.
                switch (part.group()) {
                    case "turret" -> {
                        float[] tp = u.tp();
                        ps.translate(tp[0] * p, tp[1] * p, tp[2] * p);
                        ps.mulPose(Axis.YP.rotationDegrees(-turOff));
                    }
                    case "gun" -> {
                        float[] tp = u.tp(), gp = u.gp();
                        ps.translate(tp[0] * p, tp[1] * p, tp[2] * p);
                        ps.mulPose(Axis.YP.rotationDegrees(-turOff));
                        ps.translate(gp[0] * p, gp[1] * p, gp[2] * p);
                        ps.mulPose(Axis.ZP.rotationDegrees(el));
                    }
                    default -> { }
                }
                ps.translate(off[0] * p, off[1] * p, off[2] * p);
                ps.scale(s, s, s);
                // Shifts the item model's unit cube so its centre sits on the offset point.
                ps.translate(-0.5, -0.5, -0.5);
                irs.renderModelLists(mc.getModelManager().getModel(loc(part.model())), ItemStack.EMPTY,
                        light, OverlayTexture.NO_OVERLAY, ps, consumer);
                ps.popPose();
            }
            // The outer pose is popped before the early return so the stack is balanced for
            // super.render.
            ps.popPose();
            super.render(e, yaw, pt, ps, b, light);
            return;
        }

        // ── OBJ-модель через Mesh ──
        Mesh m = Mesh.get(u.mesh());
        float[] tp = u.tp(), gp = u.gp();
        float lod = Mesh.lod(e);
        // Срез модели для сидящего в турели в первом лице
        var ss = SeatConfig.turret(u.id());
        // The cut applies only when this unit's seat config has a positive cut and the local
        // player rides this very entity in first person.
        boolean cut = ss != null && ss.cut() > 0 && mc.player != null
                && mc.player.getVehicle() == e && mc.options.getCameraType() == CameraType.FIRST_PERSON;
        // Example: cut 0.5 at scale 2 gives 0.5*16/2 = 4 model pixels.
        float bias = cut ? ss.cut() * 16f / s : 0; // локальные пиксели модели
        boolean patriotLook = PatriotLook.applies(u);
        if (patriotLook) Mesh.tint(PatriotLook.tint(u.country())); // окраска по стране
        // camPx is computed again for each part because each call must see the pose after the
        // transforms before it.
        if (cut) m.drawCut("base", ps, b, light, p, 1, camPx(ps, p), bias);
        else m.draw("base", ps, b, light, p, 0, 0, 0, 0, lod);
        if (patriotLook) PatriotLook.marks(ps, b, light, p, u.country()); // маркировка
        ps.pushPose(); // поворот башни
        ps.translate(tp[0] * p, tp[1] * p, tp[2] * p);
        ps.mulPose(Axis.YP.rotationDegrees(-turOff));
        if (cut) m.drawCut("turret", ps, b, light, p, 1, camPx(ps, p), bias);
        else m.draw("turret", ps, b, light, p, 0, 0, 0, 0, lod);
        ps.translate(gp[0] * p, gp[1] * p, gp[2] * p); // ось подъёма ствола
        ps.mulPose(Axis.ZP.rotationDegrees(el));
        if (cut) m.drawCut("gun", ps, b, light, p, 1, camPx(ps, p), bias);
        else m.draw("gun", ps, b, light, p, 0, 0, 0, 0, lod);
        // These two pops close the turret push and then the outer push.
        ps.popPose();
        ps.popPose();
        // Resets the tint set before the base to 0xFFFFFF, and only when one was set.
        if (patriotLook) Mesh.tint(0xFFFFFF);
        super.render(e, yaw, pt, ps, b, light);
    }

    /** Позиция камеры в локальных пикселях модели — для среза. */
    private static float[] camPx(PoseStack ps, float p) {
        return com.example.servearms.Mesh.camLocal(ps.last(), p);
    }

    @Override
    public ResourceLocation getTextureLocation(TurretEntity e) {
        // Matches the block-atlas cutout buffer that both drawing paths use.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
