/*
 * Mod entry point. It registers the common and client configs, then attaches every deferred
 * register to the mod event bus passed in by the loader.
 */
package com.example.serveradar;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

/** Точка входа мода: регистрирует конфиги и реестры. */
@Mod(RadarMod.MODID)
public class RadarMod {
    public static final String MODID = "serveradar";
    public RadarMod(IEventBus bus, ModContainer c) {
        c.registerConfig(ModConfig.Type.COMMON, RadarConfig.SPEC);
        // Клиентский конфиг — в отдельном файле.
        c.registerConfig(ModConfig.Type.CLIENT, RadarClientConfig.SPEC, "serveradar-client.toml");
        Reg.ITEMS.register(bus); Reg.BLOCKS.register(bus); Reg.BLOCK_ENTITIES.register(bus);
        Reg.ENTITIES.register(bus); Reg.SOUNDS.register(bus); Reg.TABS.register(bus);
    }
}
