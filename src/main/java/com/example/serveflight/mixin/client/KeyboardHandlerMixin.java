/*
 * Runs at the head of every keyboard event, before the game handles it. Each digit key 1-9 owns
 * one bit in a per-handler mask. The bit is set only when a Ctrl press is consumed here and
 * cleared on release or on the next fresh press, so repeat events are cancelled only for presses
 * this handler took. A consumed press sends the vehicle's id and the zero-based seat to the
 * server.
 */
package com.example.serveflight.mixin.client;

import com.example.serveflight.cobalt.network.NetworkHandler;
import com.example.serveflight.entity.VehicleEntity;
import com.example.serveflight.network.c2s.SeatChangeMessage;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Turns Ctrl + number keys 1-9 into seat selectors while riding a vehicle: digit 1 selects seat 0,
 * digit 2 selects seat 1, and so on. A handled press is swallowed, and so are its auto-repeats
 * until the key is released.
 */
@Mixin(KeyboardHandler.class)
public class KeyboardHandlerMixin {

    /**
     * Bit n is set while digit key n+1 is held after a press this handler consumed; only bits 0-8
     * are ever used.
     */
    @Unique
    private int immersiveAircraft$seatKeys;

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void immersiveAircraft$selectSeat(long window, int key, int scanCode, int action, int modifiers, CallbackInfo callbackInfo) {
        Minecraft client = Minecraft.getInstance();
        // Skip events for other windows.
        if (window != client.getWindow().getWindow()) {
            return;
        }

        if (key < GLFW.GLFW_KEY_1 || key > GLFW.GLFW_KEY_9) {
            return;
        }

        // GLFW codes for 1-9 are consecutive, so digit 3 gives seat 2 and mask 0b100.
        int seat = key - GLFW.GLFW_KEY_1;
        int mask = 1 << seat;

        // A release clears the bit but is never cancelled, so the game still sees every release.
        if (action == GLFW.GLFW_RELEASE) {
            immersiveAircraft$seatKeys &= ~mask;
            return;
        } else if (action == GLFW.GLFW_REPEAT) {
            // Held auto-repeat: swallow it while the press we handled is still held; pass it through otherwise.
            if ((immersiveAircraft$seatKeys & mask) != 0) {
                callbackInfo.cancel();
            }
            return;
        }

        // A fresh press always clears the latch; it is set again below only if this press is handled.
        immersiveAircraft$seatKeys &= ~mask;

        // Without Ctrl, with the window unfocused or with a screen open, the press goes to the
        // game, and its latch stays clear so its repeats are not swallowed either.
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) == 0 || !client.isWindowActive() || client.screen != null) {
            return;
        }

        Player player = client.player;
        if (player == null || !(player.getVehicle() instanceof VehicleEntity vehicle)) {
            return;
        }

        // The bit is set before the range check, so repeats of an out-of-range digit are also
        // swallowed.
        immersiveAircraft$seatKeys |= mask;
        if (seat < vehicle.getPassengerSpace()) {
            NetworkHandler.sendToServer(new SeatChangeMessage(vehicle.getId(), seat));
        }
        // Cancel even when the seat index is out of range.
        callbackInfo.cancel();
    }
}
