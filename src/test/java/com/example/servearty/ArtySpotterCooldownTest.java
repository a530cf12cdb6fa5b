/*
 * Checks that a successful binoculars mark blocks the next use, which returns PASS with no mark,
 * until 20 ticks pass. The class has no @AfterEach, so the finally block does all the cleanup: the
 * gun, its drop, the screen, the inventory, messages, the blocks around G and the player's
 * position.
 */
package com.example.servearty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import standin.Host;

/** ARTY-8 (b): a successful binoculars mark puts them on a 20-tick cooldown. */
class ArtySpotterCooldownTest {
    /**
     * X is shared with ArtyTest, but Z 260 puts the gun 60 blocks from that class's gun.
     */
    static final int X = Acdu.X, Z = 260;
    static final BlockPos G = new BlockPos(X, 64, Z);

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @Test
    void binocularsWaitOutCooldownAfterMark() {
        try {
            Host.tick(20); // a mark by an earlier test (ArtyTest) leaves the binoculars up to 20 ticks of cooldown
            Acdu.floor(X, Z, 4);
            Acdu.place(G, "artillery_howitzer");
            Minecraft.getInstance().setScreen(null);
            Acdu.hold("artillery_binoculars", 1);
            // Pitch 80 looks down at the floor near the gun, so the binoculars find a block to
            // mark.
            Host.player().moveTo(X + 2.5, 64, Z + 0.5, 0f, 80f);
            Host.player().messages.clear();
            Host.useItem(InteractionHand.MAIN_HAND);
            assertTrue(Acdu.said(Host.player(), "Цель корректировщика отмечена"), () -> Host.player().messages.toString());
            Host.player().messages.clear();
            assertEquals(InteractionResult.PASS, Host.useItem(InteractionHand.MAIN_HAND));
            assertFalse(Acdu.said(Host.player(), "Цель корректировщика отмечена"));
            // After 20 more ticks the cooldown has passed and the same use marks again.
            Host.tick(20);
            Host.useItem(InteractionHand.MAIN_HAND);
            assertTrue(Acdu.said(Host.player(), "Цель корректировщика отмечена"));
        } finally {
            if (Acdu.level().getBlockEntity(G) instanceof ArtyBE) Host.breakBlock(G, Direction.UP);
            Acdu.near(net.minecraft.world.entity.item.ItemEntity.class, G, 8).forEach(e -> e.discard()); // the gun's drop
            Minecraft.getInstance().setScreen(null);
            Host.player().getInventory().clearContent();
            Host.player().messages.clear();
            Acdu.clear(new BlockPos(X - 4, 63, Z - 4), new BlockPos(X + 4, 66, Z + 4));
            Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
        }
    }
}
