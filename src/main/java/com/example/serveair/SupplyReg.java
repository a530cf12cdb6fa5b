/*
 * Registers the supply helicopter entity type on the mod event bus once the registry event fires,
 * and publishes the built type through HELI for other code.
 */
package com.example.serveair;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "serveair", bus = EventBusSubscriber.Bus.MOD)
public final class SupplyReg
{
    /**
     * Stays null until the entity type RegisterEvent has run, so read it only after registration.
     */
    public static EntityType<SupplyHeli> HELI;

    private SupplyReg() {}

    @SubscribeEvent
    public static void reg(RegisterEvent e)
    {
        e.register(Registries.ENTITY_TYPE, h ->
        {
            // A 4 by 3 hitbox, updates sent every tick, fire immune, and noSave so instances are
            // not written with chunks.
            HELI = EntityType.Builder.of(SupplyHeli::new, MobCategory.MISC)
                    .sized(4.0F, 3.0F)
                    .clientTrackingRange(32)
                    .updateInterval(1)
                    .fireImmune()
                    .noSave()
                    .build("serveair:supply_heli");
            h.register(ResourceLocation.fromNamespaceAndPath("serveair", "supply_heli"), HELI);
        });
    }
}
