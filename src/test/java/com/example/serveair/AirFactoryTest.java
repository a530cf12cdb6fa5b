/*
 * Covers building aircraft: the factory window's build button, Net.Craft requests and the server's
 * refusals, and the servearms bench crafting an aircraft item. Host.boot runs once per class.
 * Before each test the player is reset beside the factory spot AT, and afterwards the block at AT
 * is cleared and the area handed to AirTest.cleanup. Outcomes are read from inventory counts, the
 * chat lines AirTest.said finds, and the client's open screen.
 */
package com.example.serveair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** The air factory window and build request, and the aircraft recipes on the servearms bench (AIR-1, AIR-2). */
class AirFactoryTest {
    static final BlockPos AT = new BlockPos(40200, 64, 0);

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @BeforeEach
    void before() {
        // The player stands 2.5 blocks north of AT, the side whose NORTH face the tests click.
        AirTest.reset(AT.getX() + 0.5, AT.getY(), AT.getZ() - 2.5);
    }

    @AfterEach
    void after() {
        // Flag 3 updates neighbours and sends the change to clients, so the next test finds
        // neither a factory nor a bench here.
        AirTest.level().setBlock(AT, Blocks.AIR.defaultBlockState(), 3);
        AirTest.cleanup(AT.getX(), AT.getY(), AT.getZ());
    }

    @Test
    void factoryWindowBuildsWithAllMaterials() {
        ServerPlayer p = Host.player();
        AirTest.level().setBlock(AT, Reg.FACTORY.get().defaultBlockState(), 3);
        Host.useItemOn(AT, Direction.NORTH, InteractionHand.MAIN_HAND);
        FactoryScreen screen = assertInstanceOf(FactoryScreen.class, Minecraft.getInstance().screen);
        // clickButton returns false for an inactive button, so an empty inventory leaves the build
        // off.
        assertFalse(Host.clickButton("Собрать"), "no materials: the button is off");
        Spec.Craft first = Spec.LIST.get(0);
        first.cost().forEach((k, v) -> p.getInventory().add(new ItemStack(AirFactory.itemOf(k), v)));
        // Gold is not in the first craft's cost, so its unchanged count shows the build takes only
        // what the cost lists.
        p.getInventory().add(new ItemStack(Items.GOLD_INGOT, 3));
        assertTrue(Host.clickButton("Собрать"));
        Host.tick(1);
        assertEquals(1, AirFactory.count(p, Reg.CRAFT_ITEMS.get(first.id()).get()));
        assertEquals(0, AirFactory.count(p, Items.IRON_INGOT), "materials are used");
        assertEquals(3, AirFactory.count(p, Items.GOLD_INGOT), "other items stay");
        assertTrue(AirTest.said(p, "Собрано: " + new ItemStack(Reg.CRAFT_ITEMS.get(first.id()).get()).getHoverName().getString()),
                "the message names the craft");
        assertTrue(screen == Minecraft.getInstance().screen);

        // a second request without materials, then from too far away
        PacketDistributor.sendToServer(new Net.Craft(first.id()));
        Host.tick(1);
        assertTrue(AirTest.said(p, "Не хватает материалов"));
        // Moved to 12.5 blocks north of the factory, where the same request is refused for
        // distance.
        p.moveTo(AT.getX() + 0.5, AT.getY(), AT.getZ() - 12.5, 0f, 0f);
        PacketDistributor.sendToServer(new Net.Craft(first.id()));
        Host.tick(1);
        assertTrue(AirTest.said(p, "Подойдите к авиазаводу"));
    }

    @Test
    void noCountryMeansNoBuildButton() {
        Spec.LIST.get(0).cost().forEach((k, v) -> Host.player().getInventory().add(new ItemStack(AirFactory.itemOf(k), v)));
        // The server opens the window with the country carried in the packet, and one tick
        // delivers it to the client.
        PacketDistributor.sendToPlayer(Host.player(), new Net.OpenFactory(""));
        Host.tick(1);
        assertInstanceOf(FactoryScreen.class, Minecraft.getInstance().screen);
        assertFalse(Host.clickButton("Собрать"), "a player without a country cannot build");
        PacketDistributor.sendToPlayer(Host.player(), new Net.OpenFactory("ru"));
        Host.tick(1);
        assertFalse(Host.clickButton("Собрать"), "the ru list starts with ru_attack, which needs gold");
        PacketDistributor.sendToPlayer(Host.player(), new Net.OpenFactory("usa"));
        Host.tick(1);
        assertTrue(Host.clickButton("Собрать"), "the usa list starts with usa_fighter, whose materials are here");
    }

    @Test
    void benchCraftsAircraft() {
        ServerPlayer p = Host.player();
        AirTest.level().setBlock(AT, BuiltInRegistries.BLOCK.get(
                ResourceLocation.fromNamespaceAndPath("servearms", "gunsmith_bench")).defaultBlockState(), 3);
        Host.useItemOn(AT, Direction.NORTH, InteractionHand.MAIN_HAND);
        // The bench screen is closed; the craft request that follows goes by packet alone.
        Minecraft.getInstance().setScreen(null);
        p.getInventory().add(new ItemStack(Items.IRON_INGOT, 20));
        PacketDistributor.sendToServer(new com.example.servearms.Net.Craft(7, "serveair:usa_cargo"));
        Host.tick(1);
        assertEquals(1, AirFactory.count(p, Reg.CRAFT_ITEMS.get("usa_cargo").get()));
        // All twenty iron ingots are used for the single usa_cargo item.
        assertEquals(0, AirFactory.count(p, Items.IRON_INGOT));
    }
}
