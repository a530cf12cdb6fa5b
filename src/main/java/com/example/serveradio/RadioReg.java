/*
 * Registers the radio item in the servearms item registry. register(bus) attaches that registry to
 * the event bus and then declares the radio's admin settings through RadioConfig.init.
 */
package com.example.serveradio;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Регистрация предметов рации. */
public final class RadioReg {
    private RadioReg() {}

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "servearms");

    /** Предмет рации. */
    public static final DeferredHolder<Item, RadioItem> RADIO =
            ITEMS.register("radio", RadioItem::new);

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        RadioConfig.init(); // настройки связи в AdminSettings
    }
}
