/*
 * Checks the chain from the factory block to the equipment bench. Using the factory block sends a
 * chat line that points to the bench's AA tab. The bench then assembles an aa_gun from a Craft
 * packet, and the player's inventory is checked one tick later. count() sums the matching stacks
 * in the main inventory list only.
 */
package com.example.serveradar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** RADAR-12: the factory block's notice and the radar recipes on the equipment bench. */
class FactoryTest {
    /**
     * The factory and the bench stand 3 blocks apart on one row, so reset() clears both blocks and
     * their planks with a single box from F.below() to BENCH.
     */
    static final BlockPos F = new BlockPos(R.X + 600, 64, 0), BENCH = new BlockPos(R.X + 603, 64, 0);

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void reset() {
        Minecraft.getInstance().setScreen(null);
        R.clear(F.below(), BENCH);
        Host.player().getInventory().clearContent();
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    static int count(String id) {
        int n = 0;
        for (ItemStack s : Host.player().getInventory().items) if (s.is(R.item(id))) n += s.getCount();
        return n;
    }

    @Test
    void factoryPointsToTheBenchWhichAssemblesTurrets() {
        Host.player().moveTo(F.getX() + 1.5, 64, 3.5, 180f, 0f);
        R.place(F, "serveradar:aa_factory");
        Host.player().messages.clear();
        Host.useItemOn(F, Direction.UP, InteractionHand.MAIN_HAND);
        assertTrue(R.said(Host.player(), "вкладка «ПВО»"));

        R.place(BENCH, "servearms:gear_bench");
        Host.player().getInventory().clearContent();
        // The bench is opened by the player before the craft packet is sent.
        Host.useItemOn(BENCH, Direction.UP, InteractionHand.MAIN_HAND);
        // 30 iron and 8 redstone go in, and 6 iron and no redstone are left, so the turret takes
        // 24 iron and all 8 redstone.
        Host.player().getInventory().add(new ItemStack(Items.IRON_INGOT, 30));
        Host.player().getInventory().add(new ItemStack(R.item("minecraft:redstone"), 8));
        PacketDistributor.sendToServer(new com.example.servearms.Net.Craft(7, "serveradar:aa_gun"));
        // The server handles the packet within this tick.
        Host.tick(1);
        assertEquals(1, count("serveradar:aa_gun"));
        assertEquals(6, count("minecraft:iron_ingot"));
        assertEquals(0, count("minecraft:redstone"));
    }
}
