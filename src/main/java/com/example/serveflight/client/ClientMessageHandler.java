/*
 * Client side of the server-to-client messages: an inventory update fills one slot of the
 * client's copy of the vehicle, an open request asks for the vehicle's inventory contents, and a
 * fire response shows a puff of smoke at the muzzle.
 */
package com.example.serveflight.client;

import com.example.serveflight.cobalt.network.NetworkHandler;
import com.example.serveflight.entity.InventoryVehicleEntity;
import com.example.serveflight.network.MessageHandler;
import com.example.serveflight.network.c2s.InventoryRequest;
import com.example.serveflight.network.s2c.FireResponse;
import com.example.serveflight.network.s2c.InventoryUpdateMessage;
import com.example.serveflight.network.s2c.OpenGuiRequest;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;

public class ClientMessageHandler implements MessageHandler {
    @Override
    public void handleOpenGuiRequest(OpenGuiRequest message) {
        NetworkHandler.sendToServer(new InventoryRequest(message.getVehicleId()));
    }

    @Override
    public void handleInventoryUpdate(InventoryUpdateMessage message) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getEntity(message.getVehicleId()) instanceof InventoryVehicleEntity v
                && message.getIndex() >= 0 && message.getIndex() < v.getInventory().getContainerSize()) {
            v.getInventory().setItem(message.getIndex(), message.getStack());
        }
    }

    @Override
    public void handleFire(FireResponse message) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            mc.level.addParticle(ParticleTypes.SMOKE, message.position.x, message.position.y, message.position.z,
                    message.direction.x * 0.1, message.direction.y * 0.1, message.direction.z * 0.1);
        }
    }
}
