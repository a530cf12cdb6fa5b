/*
 * Draws the cargo airship with the airship renderer's logic. The only changes are a separate model
 * id and a larger shadow radius.
 */
package com.example.serveflight.client.render.entity.renderer;

import com.example.serveflight.Main;
import com.example.serveflight.entity.AirshipEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the cargo airship. Shares the airship renderer logic but
 * draws its own model.
 */
public class CargoAirshipEntityRenderer<T extends AirshipEntity> extends AirshipEntityRenderer<T> {
    /**
     * The model id is resolved once in the mod's namespace and returned for every entity.
     */
    private static final ResourceLocation ID = Main.locate("cargo_airship");

    @Override
    protected ResourceLocation getModelId() {
        return ID;
    }

    public CargoAirshipEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.8f;
    }
}
