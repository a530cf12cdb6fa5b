/*
 * Client tick of a vehicle for its local rider: one-shot keys (ModuleKeys) for every rider; for
 * the pilot the movement keys become pilot input (turn A/D, climb Space or mouse flight, forward
 * W/S), sent as PilotInputMessage on change or every 10 ticks and through TnBridge. Sneak sends
 * DISMOUNT with the vehicle's motion, sprint asks for a boost, a held attack key fires the first
 * weapon slot along the rider's look. Boarding a vehicle asks the server for its inventory.
 */
package com.example.serveflight.client;

import com.example.serveflight.cobalt.network.NetworkHandler;
import com.example.serveflight.entity.VehicleEntity;
import com.example.serveflight.network.c2s.CommandMessage;
import com.example.serveflight.network.c2s.FireMessage;
import com.example.serveflight.network.c2s.InventoryRequest;
import com.example.serveflight.network.c2s.PilotInputMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class VehicleControls {
    private VehicleControls() {}

    private static float lastX, lastY, lastZ;
    private static int sinceSent;
    /** Id of the vehicle whose inventory was last asked for. */
    private static int boarded = -1;

    public static void tick(VehicleEntity vehicle) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null || !vehicle.hasPassenger(mc.player)) return;
        if (boarded != vehicle.getId()) {
            boarded = vehicle.getId();
            NetworkHandler.sendToServer(new InventoryRequest(vehicle.getId()));
        }
        ModuleKeys.tick(vehicle);
        if (mc.screen != null) return;
        Options o = mc.options;
        if (o.keyShift.consumeClick()) {
            NetworkHandler.sendToServer(new CommandMessage(CommandMessage.Key.DISMOUNT, vehicle.getDeltaMovement()));
            return;
        }
        if (o.keyAttack.isDown() && vehicle.tickCount % 2 == 0) {
            Vec3 look = mc.player.getLookAngle();
            NetworkHandler.sendToServer(new FireMessage(0, 0, new Vector3f((float) look.x, (float) look.y, (float) look.z)));
        }
        if (vehicle.getControllingPassenger() != mc.player) return;
        if (o.keySprint.consumeClick()) {
            NetworkHandler.sendToServer(new CommandMessage(CommandMessage.Key.BOOST, vehicle.getDeltaMovement()));
        }
        float x = (o.keyLeft.isDown() ? 1f : 0f) - (o.keyRight.isDown() ? 1f : 0f);
        float y = MouseFlight.isEnabled(vehicle) ? MouseFlight.climbInput(vehicle) : (o.keyJump.isDown() ? 1f : 0f);
        float z = (o.keyUp.isDown() ? 1f : 0f) - (o.keyDown.isDown() ? 1f : 0f);
        if (x != lastX || y != lastY || z != lastZ || ++sinceSent >= 10) {
            NetworkHandler.sendToServer(new PilotInputMessage(vehicle.getId(), x, y, z));
            TnBridge.send(vehicle, x, y, z);
            lastX = x;
            lastY = y;
            lastZ = z;
            sinceSent = 0;
        }
    }
}
