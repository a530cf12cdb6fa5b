/*
 * Declares one callback for each server-to-client message type, so GUI open requests, inventory
 * updates and fire responses can all be handled by a single implementation.
 */
package com.example.serveflight.network;

import com.example.serveflight.network.s2c.FireResponse;
import com.example.serveflight.network.s2c.InventoryUpdateMessage;
import com.example.serveflight.network.s2c.OpenGuiRequest;

public interface MessageHandler {

    void handleOpenGuiRequest(OpenGuiRequest message);

    void handleInventoryUpdate(InventoryUpdateMessage message);

    void handleFire(FireResponse message);
}
