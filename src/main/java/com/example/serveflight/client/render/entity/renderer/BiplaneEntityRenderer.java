/*
 * Draws biplane entities through the shared aircraft renderer. It supplies a fixed model id and
 * one part handler that sends the part named "banners" to renderBanners.
 */
package com.example.serveflight.client.render.entity.renderer;

import com.example.serveflight.Main;
import com.example.serveflight.client.render.entity.renderer.utils.ModelPartRenderHandler;
import com.example.serveflight.client.render.entity.renderer.utils.ModelPartRenderer;
import com.example.serveflight.entity.AircraftEntity;
import com.example.serveflight.entity.BiplaneEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class BiplaneEntityRenderer<T extends BiplaneEntity> extends AircraftEntityRenderer<T> {
    private static final ResourceLocation ID = Main.locate("biplane");

    @Override
    protected ResourceLocation getModelId() {
        return ID;
    }

    /**
     * One handler is built per renderer instance and shared by every biplane it draws. The cast
     * makes the method reference fit the handler's consumer type.
     */
    private final ModelPartRenderHandler<T> model = new ModelPartRenderHandler<T>()
            .add("banners", (ModelPartRenderer.RenderConsumer<BiplaneEntity>) this::renderBanners);

    public BiplaneEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.8f;
    }

    @Override
    protected ModelPartRenderHandler<T> getModel(AircraftEntity entity) {
        return model;
    }
}
