/*
 * Checks that a server player's worn rig reaches the client-side GearView when that player joins:
 * the rig is equipped, the client's view of the player is emptied, then the player is placed on
 * the server and the client's RIG item is compared.
 */
package com.example.servearmor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.servearmor.gear.Gear;
import com.example.servearmor.gear.GearSlot;
import com.example.servearmor.gear.GearView;
import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import standin.Host;

/** ARMOR-19 (start tracking): a player coming into view has its worn gear sent to the local client. */
class GearTrackTest {
    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @Test
    void playerComingIntoViewSendsItsGear() {
        ServerPlayer o = new ServerPlayer(Host.server(), A.level(), new GameProfile(UUID.randomUUID(), "Scout"));
        o.connection = new ServerGamePacketListenerImpl(Host.server(), o);
        o.moveTo(A.X + 0.5, 64, 70.5, 0f, 0f);
        try {
            Gear.set(o, GearSlot.RIG, A.stack("rig_scout"));
            Host.pump();
            // Emptying the view here means the assertion below can pass only from gear sent on
            // joining, not from the earlier Gear.set.
            GearView.apply(o.getId(), List.of()); // the client has not seen this player yet
            Host.server().getPlayerList().placeNewPlayer(o);
            Host.pump();
            assertEquals(A.item("rig_scout"), GearView.get(o.getId(), GearSlot.RIG).getItem());
        } finally {
            // Being in the finally block, this cleanup also runs when the assertion fails.
            A.gone(o);
        }
    }
}
