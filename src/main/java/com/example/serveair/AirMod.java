/*
 * Registers the COMMON config spec from AirConfig with the mod container, then attaches each Reg
 * holder (items, blocks, entities, sounds, tabs, menus) to the mod event bus.
 */
package com.example.serveair;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod(AirMod.MODID)
public class AirMod {
    public static final String MODID = "serveair";

    public AirMod(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, AirConfig.SPEC);
        Reg.ITEMS.register(modBus);
        Reg.BLOCKS.register(modBus);
        Reg.ENTITIES.register(modBus);
        Reg.SOUNDS.register(modBus);
        Reg.TABS.register(modBus);
        Reg.MENUS.register(modBus);
    }
}
