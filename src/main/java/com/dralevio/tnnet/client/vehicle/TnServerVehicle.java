/*
 * A vehicle entity that takes its pilot's control input through the library's input packet.
 * Side-neutral: the server calls tnOnInput, the client reads tnRoll to reconcile the predicted roll.
 */
package com.dralevio.tnnet.client.vehicle;

import net.minecraft.server.level.ServerPlayer;

public interface TnServerVehicle {
    /** Called on the server thread for each accepted input packet from a passenger. */
    void tnOnInput(ServerPlayer player, TnVehicleInput input);

    /** The synced roll in degrees, current on both sides. */
    float tnRoll();
}
