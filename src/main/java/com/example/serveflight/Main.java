/*
 * Entry class of serveflight: attaches the item and entity-type registers to the mod bus,
 * registers the network messages and hooks their registration into RegisterPayloadHandlersEvent.
 * Client registrations (keys, renderers, item colours) are in client.ClientSetup.
 */
package com.example.serveflight;

import com.example.serveflight.cobalt.network.NetworkHandler;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(Main.MODID)
public class Main {
    public static final String MODID = "serveflight";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public Main(IEventBus modBus, ModContainer container) {
        Items.ITEMS.register(modBus);
        Entities.ENTITIES.register(modBus);
        Messages.loadMessages();
        modBus.addListener(NetworkHandler::register);
    }

    public static ResourceLocation locate(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
