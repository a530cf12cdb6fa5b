/*
 * Registers vehicle and supply settings with AdminSettings once, then copies their current values
 * into static fields of LandVehicleEntity, RadioSupply and SupplyHeli. The copy runs when the
 * server is about to start and again every 100 ticks, so changes made through AdminSettings reach
 * those fields within 100 ticks. ensure() always runs before apply() so the keys exist before they
 * are read.
 */
package com.example.servearms;

import com.example.serveadmin.AdminSettings;
import com.example.serveair.SupplyHeli;
import com.example.serveflight.entity.land.LandVehicleEntity;
import com.example.serveradio.RadioSupply;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Настройки техники и снабжения через AdminSettings; применяются при старте сервера и раз в 100 тиков. */
@EventBusSubscriber(modid = "servearms")
public final class TechConfig {
    /**
     * Set on the first ensure() and never cleared, so registration happens once per process even
     * across several server starts.
     */
    private static boolean done;

    private TechConfig() {
    }

    static void ensure() {
        if (done) {
            return;
        }
        done = true;
        String tech = "Техника";
        // The default suppliers here match the fallbacks that apply() passes to ovr, flag and
        // ovrI.
        AdminSettings.register("tech.speed", tech, "Наземная/водная техника: множитель скорости",
                0.2, 3.0, 0.05, AdminSettings.Kind.DOUBLE, () -> 1.0);
        AdminSettings.register("tech.damage", tech, "Техника: множитель входящего урона (меньше — крепче)",
                0.1, 3.0, 0.05, AdminSettings.Kind.DOUBLE, () -> 1.0);
        String supply = "Снабжение";
        AdminSettings.register("supply.radio", supply, "Заказ снабжения по рации",
                0.0, 1.0, 1.0, AdminSettings.Kind.BOOL, () -> 1.0);
        AdminSettings.register("supply.heli", supply, "Доставка вертолётом (визуал)",
                0.0, 1.0, 1.0, AdminSettings.Kind.BOOL, () -> 1.0);
        AdminSettings.register("supply.lookRange", supply, "Точка «куда смотрю»: дальность, блоков",
                16.0, 400.0, 8.0, AdminSettings.Kind.INT, () -> 160.0);
        AdminSettings.register("supply.heliAlt", supply, "Вертолёт: высота сброса над землёй, блоков",
                15.0, 120.0, 1.0, AdminSettings.Kind.INT, () -> 40.0);
        AdminSettings.register("supply.heliFrom", supply, "Вертолёт: откуда прилетает, блоков",
                40.0, 400.0, 10.0, AdminSettings.Kind.INT, () -> 150.0);
    }

    static void apply() {
        // Doubles are narrowed to float for the vehicle fields. Each call overwrites all these
        // fields, so a value written to them directly lasts only until the next apply().
        LandVehicleEntity.SPEED_MULT = (float) AdminSettings.ovr("tech.speed", 1.0);
        LandVehicleEntity.DAMAGE_MULT = (float) AdminSettings.ovr("tech.damage", 1.0);
        RadioSupply.enabled = AdminSettings.flag("supply.radio", true);
        RadioSupply.heli = AdminSettings.flag("supply.heli", true);
        RadioSupply.lookRange = AdminSettings.ovrI("supply.lookRange", 160);
        SupplyHeli.ALT = AdminSettings.ovrI("supply.heliAlt", 40);
        SupplyHeli.FROM = AdminSettings.ovrI("supply.heliFrom", 150);
    }

    @SubscribeEvent
    public static void start(ServerAboutToStartEvent event) {
        ensure();
        apply();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post post) {
        // Tick 0 and every 100th tick after it pass. The repeated ensure() is only a flag check.
        if (post.getServer().getTickCount() % 100 == 0) {
            ensure();
            apply();
        }
    }
}
