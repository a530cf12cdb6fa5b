/*
 * Mod entry point whose constructor attaches every deferred registry of this mod and of the
 * companion packages to the mod event bus, then registers their configuration specs. Two static
 * helpers classify item stacks by their item type.
 */
package com.example.servearms;

import com.example.serveadmin.TessellateCompat;
import com.example.servearms.ballistic.BalConfig;
import com.example.servearms.ballistic.BalReg;
import com.example.servearms.proj.ProjConfig;
import com.example.servearms.safety.SafetyConfig;
import com.example.servearty.ArtyReg;
import com.example.servecruise.CruiseConfig;
import com.example.servecruise.CruiseReg;
import com.example.servedrone.DroneReg;
import com.example.serveradio.RadioReg;
import com.mojang.logging.LogUtils;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(ArmsMod.MODID)
public class ArmsMod {
    public static final String MODID = "servearms";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Registries must be attached here, during construction, before the bus fires its registry
     * events; otherwise their deferred entries are never added.
     */
    public ArmsMod(IEventBus modBus, ModContainer container) {
        TessellateCompat.init(modBus);
        Reg.COMPONENTS.register(modBus);
        Reg.ITEMS.register(modBus);
        Reg.BLOCKS.register(modBus);
        Reg.ENTITIES.register(modBus);
        Reg.MENUS.register(modBus);
        Reg.TABS.register(modBus);
        Reg.SOUNDS.register(modBus);
        BalReg.register(modBus);
        ArtyReg.register(modBus);
        CruiseReg.register(modBus);
        RadioReg.register(modBus);
        DroneReg.register(modBus);
        // Only this spec uses the default common-config file name; the other common specs pass
        // explicit file names so that each spec gets a file of its own.
        container.registerConfig(ModConfig.Type.COMMON, ArmsConfig.SPEC);
        container.registerConfig(ModConfig.Type.COMMON, FarView.SPEC, "servemil-farview.toml");
        container.registerConfig(ModConfig.Type.COMMON, ProjConfig.SPEC,
                "servemil-projectiles.toml");
        container.registerConfig(ModConfig.Type.COMMON, BalConfig.SPEC,
                "servemil-ballistic.toml");
        container.registerConfig(ModConfig.Type.COMMON, SafetyConfig.SPEC,
                "servemil-safety.toml");
        container.registerConfig(ModConfig.Type.COMMON, CruiseConfig.SPEC,
                "servemil-cruise.toml");
        // Персональные клиентские настройки игрока
        container.registerConfig(ModConfig.Type.CLIENT, ArmsClientConfig.SPEC, "servearms-client.toml");
    }

    public static boolean isGun(ItemStack st) {
        return st.getItem() instanceof GunItem;
    }

    /** Оружие класса ПЗРК (MANPADS). */
    public static boolean isManpads(ItemStack st) {
        // The pattern match binds g only when the item is a GunItem, so a non-gun stack returns
        // false without reaching gun.arch().
        return st.getItem() instanceof GunItem g && g.gun.arch().cls() == Roster.Cls.MANPADS;
    }
}
