/*
 * Client-only registration on the mod event bus. The gear mesh is registered under LAYER. Once
 * renderers exist, a GearLayer is added to every player renderer, built from the part baked out of
 * that same layer.
 */
package com.example.servearmor.gear.client;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Registers the gear's own model and attaches {@link GearLayer} to the
 * player renderer.
 */
@EventBusSubscriber(modid = "servearmor", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GearClient {
    private GearClient() {}

    /**
     * Registration and baking must both use this key, or bakeLayer finds no definition for the
     * gear mesh.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("servearmor", "gear"), "main");

    @SubscribeEvent
    public static void defs(EntityRenderersEvent.RegisterLayerDefinitions e) {
        e.registerLayerDefinition(LAYER, GearModels::create);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers e) {
        for (PlayerSkin.Model skin : e.getSkins()) {
            EntityRenderer<? extends Player> r = e.getSkin(skin);
            // The cast through Object lets the pattern match a wildcard-typed renderer. One layer
            // is added for each skin model, so wide and slim players both get gear.
            if ((Object) r instanceof PlayerRenderer pr) {
                pr.addLayer(new GearLayer((RenderLayerParent) pr, e.getEntityModels().bakeLayer(LAYER)));
            }
        }
    }
}
