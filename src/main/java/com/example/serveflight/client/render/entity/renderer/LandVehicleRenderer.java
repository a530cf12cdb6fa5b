/*
 * Draws ground vehicles with the aircraft renderer, taking the model id from a path given at
 * construction. The part handler has no parts, so only the base model is drawn.
 */
package com.example.serveflight.client.render.entity.renderer;

import com.example.serveflight.Main;
import com.example.serveflight.client.render.entity.renderer.utils.ModelPartRenderHandler;
import com.example.serveflight.entity.AircraftEntity;
import com.example.serveflight.entity.land.LandVehicleEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders ground vehicles. Each uses its own model id, given by path.
 */
public class LandVehicleRenderer<T extends LandVehicleEntity> extends AircraftEntityRenderer<T> {
    private final ResourceLocation id;
    /**
     * Nothing is added to this handler, and it is shared by every entity this renderer draws.
     */
    private final ModelPartRenderHandler<T> model = new ModelPartRenderHandler<>();

    public LandVehicleRenderer(EntityRendererProvider.Context context, String path) {
        super(context);
        // The path is resolved once in the mod's namespace, so one renderer class can serve
        // several vehicle models.
        this.id = Main.locate(path);
        this.shadowRadius = 1.4f;
    }

    @Override
    protected ResourceLocation getModelId() {
        return id;
    }

    @Override
    protected ModelPartRenderHandler<T> getModel(AircraftEntity entity) {
        return model;
    }
}
