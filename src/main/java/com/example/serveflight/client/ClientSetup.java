/*
 * Client registrations of serveflight on the mod bus: the key mappings, a renderer for every
 * serveflight entity type, the item colour providers of ItemColors, and the client handler of
 * the server-to-client messages.
 */
package com.example.serveflight.client;

import com.example.serveflight.Entities;
import com.example.serveflight.ItemColors;
import com.example.serveflight.Main;
import com.example.serveflight.client.render.entity.renderer.AircraftEntityRenderer;
import com.example.serveflight.client.render.entity.renderer.AirshipEntityRenderer;
import com.example.serveflight.client.render.entity.renderer.BiplaneEntityRenderer;
import com.example.serveflight.client.render.entity.renderer.CargoAirshipEntityRenderer;
import com.example.serveflight.client.render.entity.renderer.LandVehicleRenderer;
import com.example.serveflight.cobalt.network.NetworkHandler;
import com.example.serveflight.entity.AircraftEntity;
import com.example.serveflight.entity.AirshipEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Limited to the physical client and the mod bus, so this class and the renderer classes it names
 * are never loaded on a dedicated server.
 */
@EventBusSubscriber(modid = "serveflight", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {
    private ClientSetup() {}

    /**
     * Until this runs, NetworkHandler has no client handler for server-to-client messages; it is
     * set once per client launch.
     */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        NetworkHandler.clientHandler = new ClientMessageHandler();
    }

    /**
     * Delegates to KeyBindings, whose static fields create the mappings when that class first
     * loads here.
     */
    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        KeyBindings.register(event);
    }

    @SubscribeEvent
    public static void colors(RegisterColorHandlersEvent.Item event) {
        // Each map entry pairs an item holder with its colour provider; item.get() resolves
        // because item registration has finished by the time colour handlers are registered.
        ItemColors.ITEM_COLOR_PROVIDERS.forEach((item, color) -> event.register(color, item.get()));
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each of the eleven entity types in Entities gets a renderer here; a type added there
        // without a line here would have no renderer on the client.
        event.registerEntityRenderer(Entities.BIPLANE.get(), BiplaneEntityRenderer::new);
        event.registerEntityRenderer(Entities.CARGO_AIRSHIP.get(), CargoAirshipEntityRenderer::new);
        event.registerEntityRenderer(Entities.AIRSHIP.get(), AirshipEntityRenderer::new);
        // The warship reuses the airship renderer, keeping its 1.5 shadow radius, and overrides
        // only the model id to serveflight:warship.
        event.registerEntityRenderer(Entities.WARSHIP.get(), ctx -> new AirshipEntityRenderer<AirshipEntity>(ctx) {
            @Override
            protected ResourceLocation getModelId() {
                return Main.locate("warship");
            }
        });
        // These types draw every part as a plain coloured box, because plain() supplies no part
        // handlers.
        event.registerEntityRenderer(Entities.GYRODYNE.get(), plain("gyrodyne"));
        event.registerEntityRenderer(Entities.QUADROCOPTER.get(), plain("quadrocopter"));
        event.registerEntityRenderer(Entities.BAMBOO_HOPPER.get(), plain("bamboo_hopper"));
        // The four land and water vehicles share LandVehicleRenderer, told apart only by the name
        // passed to it.
        event.registerEntityRenderer(Entities.APC.get(), ctx -> new LandVehicleRenderer<>(ctx, "apc"));
        event.registerEntityRenderer(Entities.TRUCK.get(), ctx -> new LandVehicleRenderer<>(ctx, "truck"));
        event.registerEntityRenderer(Entities.MOTORBOAT.get(), ctx -> new LandVehicleRenderer<>(ctx, "motorboat"));
        event.registerEntityRenderer(Entities.GUNBOAT.get(), ctx -> new LandVehicleRenderer<>(ctx, "gunboat"));
    }

    /** Renderer drawing the model of the given path with no part handlers. */
    private static <T extends AircraftEntity> EntityRendererProvider<T> plain(String path) {
        // The id is built once per provider and captured by every renderer instance that the
        // provider creates.
        ResourceLocation id = Main.locate(path);
        // An anonymous subclass is needed because AircraftEntityRenderer is abstract and its only
        // required method is getModelId.
        return ctx -> new AircraftEntityRenderer<T>(ctx) {
            @Override
            protected ResourceLocation getModelId() {
                return id;
            }
        };
    }
}
