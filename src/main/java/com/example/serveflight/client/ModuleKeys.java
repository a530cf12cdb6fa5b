/*
 * Turns one-shot key presses into CommandMessages sent to the server while the local player rides
 * the given vehicle with no screen open. Each message carries the vehicle's current motion vector,
 * except the camera command, which carries the new zoom level instead. The camera key also changes
 * client state through CameraZoom, and shows an action-bar notice when it cannot apply.
 */
package com.example.serveflight.client;

import com.example.serveflight.cobalt.network.NetworkHandler;
import com.example.serveflight.entity.InventoryVehicleEntity;
import com.example.serveflight.entity.VehicleEntity;
import com.example.serveflight.item.upgrade.VehicleStat;
import com.example.serveflight.network.c2s.CommandMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * One-shot module and system keys: countermeasure/weapon fires, roll, powered-item
 * toggles, and the camera cycle — forwarded to the server as {@link CommandMessage}s.
 */
public final class ModuleKeys {
    private ModuleKeys() {}

    /**
     * Call once per client tick for the vehicle; each while loop drains every press queued since
     * the last call, so three quick presses of one key send three messages.
     */
    public static void tick(VehicleEntity self) {
        Minecraft mcClient = Minecraft.getInstance();
        if (mcClient == null || mcClient.player == null || !self.hasPassenger(mcClient.player)) return;
        // With a screen open the method returns before any consumeClick call, so this method takes
        // no presses while a menu is up.
        if (mcClient.screen != null) return;
        // Keys are processed in this fixed order, so within one call a flare command is always
        // sent before, for example, an ATGM or roll command.
        while (KeyBindings.moduleFlare.consumeClick())
            NetworkHandler.sendToServer(new CommandMessage(CommandMessage.Key.FLARE, self.getDeltaMovement()));
        while (KeyBindings.moduleAtgm.consumeClick())
            NetworkHandler.sendToServer(new CommandMessage(CommandMessage.Key.ATGM, self.getDeltaMovement()));
        while (KeyBindings.rollLeft.consumeClick())
            NetworkHandler.sendToServer(new CommandMessage(CommandMessage.Key.ROLL_LEFT, self.getDeltaMovement()));
        while (KeyBindings.rollRight.consumeClick())
            NetworkHandler.sendToServer(new CommandMessage(CommandMessage.Key.ROLL_RIGHT, self.getDeltaMovement()));
        while (KeyBindings.moduleArm.consumeClick())
            NetworkHandler.sendToServer(new CommandMessage(CommandMessage.Key.ARM, self.getDeltaMovement()));
        while (KeyBindings.moduleGun.consumeClick())
            NetworkHandler.sendToServer(new CommandMessage(CommandMessage.Key.GUN, self.getDeltaMovement()));
        while (KeyBindings.moduleNar.consumeClick())
            NetworkHandler.sendToServer(new CommandMessage(CommandMessage.Key.NAR, self.getDeltaMovement()));
        while (KeyBindings.moduleAam.consumeClick())
            NetworkHandler.sendToServer(new CommandMessage(CommandMessage.Key.AAM, self.getDeltaMovement()));
        while (KeyBindings.moduleExt.consumeClick())
            NetworkHandler.sendToServer(new CommandMessage(CommandMessage.Key.EXTINGUISH, self.getDeltaMovement()));
        while (KeyBindings.moduleChute.consumeClick())
            NetworkHandler.sendToServer(new CommandMessage(CommandMessage.Key.CHUTE, self.getDeltaMovement()));
        while (KeyBindings.afterburner.consumeClick())
            NetworkHandler.sendToServer(new CommandMessage(CommandMessage.Key.AFTERBURNER, self.getDeltaMovement()));
        while (KeyBindings.headlights.consumeClick())
            NetworkHandler.sendToServer(new CommandMessage(CommandMessage.Key.HEADLIGHT, self.getDeltaMovement()));
        while (KeyBindings.nvg.consumeClick())
            NetworkHandler.sendToServer(new CommandMessage(CommandMessage.Key.NVG, self.getDeltaMovement()));
        while (KeyBindings.camera.consumeClick()) {
            // The camera cycle needs a non-controlling seat on a vehicle with the camera module;
            // otherwise the key only shows feedback.
            if (self instanceof InventoryVehicleEntity iv && self.getControllingPassenger() != mcClient.player
                    && iv.hasModule(VehicleStat.MOD_CAM)) {
                int zoom = CameraZoom.cycle();
                // The new zoom level travels as the x component of the vector; y and z are sent as
                // zero.
                NetworkHandler.sendToServer(new CommandMessage(CommandMessage.Key.CAM, new Vec3(zoom, 0, 0)));
            } else {
                // The true flag shows the message above the hotbar instead of in chat.
                mcClient.player.displayClientMessage(
                        Component.translatable("serveflight.camera.unavailable"), true);
            }
        }
    }
}
