/*
 * Connects the hangar to NeoForge server events. Vehicle entities joining a server level are
 * checked with Hangar.isValidEntity and cancelled if they fail. Vehicles leaving a level are
 * handed to Hangar.onLeave. A server tick handler calls Hangar.refreshPositions periodically.
 */
package com.example.serveflight.hangar;

import com.example.serveflight.Main;
import com.example.serveflight.entity.InventoryVehicleEntity;
import com.example.serveflight.entity.VehicleEntity;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** События ангара. */
@EventBusSubscriber(modid = "serveflight")
public final class HangarEvents {
    private HangarEvents() {}

    /** Гейт: самолёт грузится на сервере ТОЛЬКО если Hangar.isValidEntity. Иначе cancel. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent ev) {
        // Client levels are skipped; only the server decides whether a vehicle loads.
        if (ev.getLevel().isClientSide()) return;
        Entity e = ev.getEntity();
        if (!(e instanceof VehicleEntity)) return;
        MinecraftServer s = ev.getLevel().getServer();
        // Without a server the check cannot run, so the entity is let through.
        if (s == null) return;
        if (!Hangar.isValidEntity(e, s)) {
            // Cancelling the event stops the entity from being added to the level; the warning
            // records its UUID and type.
            ev.setCanceled(true);
            Main.LOGGER.warn("Ангар: самолёт {} ({}) не числится в записях и не загружен",
                    e.getUUID(), e.getType());
        }
    }

    /** При выгрузке: гасим night() у InventoryVehicleEntity и передаём в Hangar.onLeave. */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent ev) {
        if (ev.getLevel().isClientSide()) return;
        Entity e = ev.getEntity();
        if (!(e instanceof VehicleEntity)) return;
        if (e instanceof InventoryVehicleEntity iv)
            iv.night().shutdown();
        Hangar.onLeave(e);
    }

    /** Тик ангара: раз в 100 тиков (~5 с) обновить позиции. */
    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post ev) {
        MinecraftServer s = ev.getServer();
        // Fires on every tick count divisible by 100, including tick 0.
        if (s.getTickCount() % 100 == 0) Hangar.refreshPositions(s);
    }
}
