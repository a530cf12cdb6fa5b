/*
 * Draws a serveflight vehicle from the part model named by getModelId(), turned by the hull's
 * yaw, pitch and roll. Parts with a handler from getModel(entity) are drawn by it, the rest as
 * plain boxes coloured by the country tint and the dye colour. The biplane's "banners" part also
 * carries its country insignia (renderBanners).
 */
package com.example.serveflight.client.render.entity.renderer;

import com.example.serveflight.client.render.entity.renderer.utils.ModelPartRenderHandler;
import com.example.serveflight.client.render.entity.renderer.utils.ModelPartRenderer;
import com.example.serveflight.entity.AircraftEntity;
import com.example.serveflight.entity.DyeableVehicleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public abstract class AircraftEntityRenderer<T extends AircraftEntity> extends EntityRenderer<T> {
    private final ModelPartRenderHandler<T> plain = new ModelPartRenderHandler<>();

    protected AircraftEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    protected abstract ResourceLocation getModelId();

    protected ModelPartRenderHandler<T> getModel(AircraftEntity entity) {
        return plain;
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return ModelPartRenderer.load(getModelId()).texture();
    }

    @Override
    public void render(T entity, float yaw, float tickDelta, PoseStack pose, MultiBufferSource buffers, int light) {
        ModelPartRenderer.Model model = ModelPartRenderer.load(getModelId());
        ModelPartRenderHandler<T> handler = getModel(entity);
        int color = color(entity);
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.mulPose(Axis.XP.rotationDegrees(entity.getViewXRot(tickDelta)));
        pose.mulPose(Axis.ZP.rotationDegrees(entity.getRoll(tickDelta)));
        for (ModelPartRenderer.Part part : model.parts()) {
            ModelPartRenderer.RenderConsumer<? super T> consumer = handler.get(part.name());
            if (consumer != null) {
                consumer.render(part, entity, pose, buffers, light, tickDelta);
            } else {
                ModelPartRenderer.draw(part, model.texture(), color, pose, buffers, light);
            }
        }
        pose.popPose();
        super.render(entity, yaw, tickDelta, pose, buffers, light);
    }

    /** Banner part: drawn like the body, then the country insignia of the entity's skin. */
    protected void renderBanners(ModelPartRenderer.Part part, AircraftEntity entity, PoseStack pose,
                                 MultiBufferSource buffers, int light, float tickDelta) {
        ModelPartRenderer.draw(part, ModelPartRenderer.load(getModelId()).texture(), color(entity), pose, buffers, light);
        if (entity instanceof DyeableVehicleEntity dyeable) {
            CountrySkin.renderBiplane(dyeable.getSkin(), pose, buffers, light);
        }
    }

    /** ARGB body colour: the country tint times the dye colour (-1 undyed). */
    static int color(AircraftEntity entity) {
        if (!(entity instanceof DyeableVehicleEntity dyeable)) return -1;
        float[] tint = CountrySkin.tint(dyeable.getSkin());
        int dye = dyeable.getDyeColor();
        int r = (int) (((dye >> 16) & 0xFF) * tint[0]);
        int g = (int) (((dye >> 8) & 0xFF) * tint[1]);
        int b = (int) ((dye & 0xFF) * tint[2]);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
