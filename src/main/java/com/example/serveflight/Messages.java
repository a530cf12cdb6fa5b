/*
 * Registers twelve network message types with the NetworkHandler under the "serveflight"
 * namespace, pairing each type with the codec that writes and reads it. Five carry
 * server-to-client traffic: aircraft data, fire responses, inventory updates, GUI opening and
 * upgrade sync. Seven carry client-to-server traffic: collisions, commands, engine power, pilot
 * input, fires, seat changes and inventory requests. loadMessages keeps no state of its own and is
 * a flat sequence of static calls.
 */
package com.example.serveflight;

import com.example.serveflight.cobalt.network.NetworkHandler;
import com.example.serveflight.network.c2s.CollisionMessage;
import com.example.serveflight.network.c2s.CommandMessage;
import com.example.serveflight.network.c2s.EnginePowerMessage;
import com.example.serveflight.network.c2s.FireMessage;
import com.example.serveflight.network.c2s.InventoryRequest;
import com.example.serveflight.network.c2s.PilotInputMessage;
import com.example.serveflight.network.c2s.SeatChangeMessage;
import com.example.serveflight.network.s2c.AircraftDataMessage;
import com.example.serveflight.network.s2c.FireResponse;
import com.example.serveflight.network.s2c.InventoryUpdateMessage;
import com.example.serveflight.network.s2c.OpenGuiRequest;
import com.example.serveflight.network.s2c.VehicleUpgradesMessage;

/**
 * NetworkHandler message registration.
 *
 * <p>Messages cover: aircraft data sync, inventory management, fire requests, GUI opening, upgrades,
 * collisions, commands, engine power, pilot input and seat changes.</p>
 */
public class Messages {
    /**
     * Registers all networking messages with the NetworkHandler.
     *
     * <p>Each message is registered with its TYPE and STREAM_CODEC for serialisation.</p>
     */
    public static void loadMessages() {
        // The first five registrations are the server-to-client messages from the s2c package;
        // every call repeats the "serveflight" literal, so a namespace change has to be made on
        // each line.
        NetworkHandler.registerMessage("serveflight", AircraftDataMessage.TYPE, AircraftDataMessage.STREAM_CODEC);
        NetworkHandler.registerMessage("serveflight", FireResponse.TYPE, FireResponse.STREAM_CODEC);
        NetworkHandler.registerMessage("serveflight", InventoryUpdateMessage.TYPE, InventoryUpdateMessage.STREAM_CODEC);
        NetworkHandler.registerMessage("serveflight", OpenGuiRequest.TYPE, OpenGuiRequest.STREAM_CODEC);
        NetworkHandler.registerMessage("serveflight", VehicleUpgradesMessage.TYPE, VehicleUpgradesMessage.STREAM_CODEC);
        // From here on the registrations are the client-to-server messages from the c2s package,
        // including CommandMessage, which ModuleKeys sends for every one-shot key press.
        NetworkHandler.registerMessage("serveflight", CollisionMessage.TYPE, CollisionMessage.STREAM_CODEC);
        NetworkHandler.registerMessage("serveflight", CommandMessage.TYPE, CommandMessage.STREAM_CODEC);
        NetworkHandler.registerMessage("serveflight", EnginePowerMessage.TYPE, EnginePowerMessage.STREAM_CODEC);
        NetworkHandler.registerMessage("serveflight", PilotInputMessage.TYPE, PilotInputMessage.STREAM_CODEC);
        NetworkHandler.registerMessage("serveflight", FireMessage.TYPE, FireMessage.STREAM_CODEC);
        NetworkHandler.registerMessage("serveflight", SeatChangeMessage.TYPE, SeatChangeMessage.STREAM_CODEC);
        // InventoryRequest is the last registration; a new message type needs its own call here
        // with its TYPE and STREAM_CODEC.
        NetworkHandler.registerMessage("serveflight", InventoryRequest.TYPE, InventoryRequest.STREAM_CODEC);
    }
}
