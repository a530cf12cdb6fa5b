/*
 * Draws a missile entity on the client as the aa_missile ammo item model, turned to face its
 * direction of motion and scaled 1.7 times, then hands over to the base renderer.
 */
package com.example.servearms;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class MissileRenderer extends EntityRenderer<MissileEntity> {

    public MissileRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public void render(MissileEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource buf, int light) {
        Vec3 v = e.getDeltaMovement();
        // Near-zero motion falls back to the look vector, so a missile at rest still has a
        // direction to normalise.
        if (v.lengthSqr() < 1.0e-6) v = e.getLookAngle();
        Vec3 d = v.normalize();

        pose.pushPose();
        pose.translate(0.0, e.getBbHeight() / 2.0, 0.0);
        // Turns first about Y by atan2(-z, x) and then about Z by asin(y), in radians. For
        // example, d = (0,1,0) gives a Y turn of 0 and a Z turn of π/2.
        pose.mulPose(Axis.YP.rotation((float) Math.atan2(-d.z, d.x)));
        pose.mulPose(Axis.ZP.rotation((float) Math.asin(d.y)));
        pose.scale(1.7f, 1.7f, 1.7f);
        // The full-bright light 0xF000F0 is used in place of the light passed in. The entity id is
        // passed as the last argument.
        Minecraft.getInstance().getItemRenderer().renderStatic(new ItemStack(Reg.ammoItem("aa_missile")),
                ItemDisplayContext.FIXED, 0xF000F0, OverlayTexture.NO_OVERLAY,
                pose, buf, e.level(), e.getId());
        pose.popPose();
        super.render(e, yaw, pt, pose, buf, light);
    }

    /**
     * Returns the block atlas.
     */
    @Override
    public ResourceLocation getTextureLocation(MissileEntity e) { return TextureAtlas.LOCATION_BLOCKS; }
}
