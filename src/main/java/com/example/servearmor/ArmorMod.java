/*
 * Mod entry point. The constructor registers the common config file. It then registers the Reg
 * deferred registers on the mod bus in order: materials, items, blocks, then tabs. Finally it sets
 * up the admin plate events and the gear and medical registries.
 */
package com.example.servearmor;

import com.example.servearmor.combat.MedReg;
import com.example.servearmor.gear.GearReg;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod(ArmorMod.MODID)
public class ArmorMod {
    public static final String MODID = "servearmor";

    public ArmorMod(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, ArmorConfig.SPEC, "servemil-armor.toml");
        Reg.MATS.register(modBus);
        Reg.ITEMS.register(modBus);
        Reg.BLOCKS.register(modBus);
        Reg.TABS.register(modBus);
        PlateEvents.registerAdmin();
        GearReg.register(modBus);
        MedReg.register(modBus);
    }
}
