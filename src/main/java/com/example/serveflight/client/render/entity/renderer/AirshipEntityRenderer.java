/*
 * Draws airships (model serveflight:airship unless a subclass names another) with the shared
 * aircraft renderer; the whole hull takes the dye colour.
 */
package com.example.serveflight.client.render.entity.renderer;

import com.example.serveflight.Main;
import com.example.serveflight.entity.AirshipEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class AirshipEntityRenderer<T extends AirshipEntity> extends AircraftEntityRenderer<T> {
    private static final ResourceLocation ID = Main.locate("airship");

    public AirshipEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.5f;
    }

    @Override
    protected ResourceLocation getModelId() {
        return ID;
    }
}
