/*
 * Drives the servearms bench blocks end to end through the shared Host. Each test places a bench
 * block at BENCH and opens it with a simulated use, then sends Net.Craft packets from the client.
 * It then checks the player's chat messages and inventory counts. Before each test the player is
 * reset by ArmsGunTest.fresh about two blocks in front of BENCH, and BenchBlock.forget is called
 * with its UUID. After each test the bench is removed, the inventory emptied, the screen closed
 * and the player moved back near the origin.
 */
package com.example.servearms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** Bench jobs of servearms: gunsmith crafting and repair, gear and factory benches, territory terminal. */
class ArmsBenchTest {
    /**
     * Sits at x 20010, apart from the shooting tests' floor at x 20000.5, so their blocks do not
     * meet.
     */
    static final BlockPos BENCH = new BlockPos(20010, 64, 5);

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @BeforeEach
    void place() {
        // With yaw 0 the player at z 3.5 faces +Z, so the bench at z 5 lies ahead, two blocks from
        // the block centre at 5.5.
        ArmsGunTest.fresh(20010.5, 64, 3.5);
        // The first test expects a craft to be refused before any bench is used, so this runs
        // before every test.
        BenchBlock.forget(Host.player().getUUID());
    }

    @AfterEach
    void reset() {
        // Flag 3 is the usual block-update plus send-to-clients setting.
        Host.player().serverLevel().setBlock(BENCH, Blocks.AIR.defaultBlockState(), 3);
        Host.player().getInventory().clearContent();
        // Closing the screen keeps the next test's screen checks to its own bench.
        Minecraft.getInstance().setScreen(null);
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    /**
     * Places the block, uses its north face (the face toward the player), then ticks once so the
     * interaction and any screen opening are handled.
     */
    static void use(Block block) {
        Host.player().serverLevel().setBlock(BENCH, block.defaultBlockState(), 3);
        Host.useItemOn(BENCH, Direction.NORTH, InteractionHand.MAIN_HAND);
        Host.tick(1);
    }

    /**
     * As used below, kind 0 crafts guns, 1 parts, 2 repairs the held item, 6 ammo, and 7 takes a
     * full registry id; one tick lets the server handle the packet.
     */
    static void craft(int kind, String id) {
        PacketDistributor.sendToServer(new Net.Craft(kind, id));
        Host.tick(1);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        var f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** ARMS-12: gunsmith crafting needs an opened bench within 8 blocks; costs are all-or-nothing, #tags count. */
    @Test
    void gunsmithCraftsAllOrNothing() throws Exception {
        craft(0, "ru_pm");
        assertTrue(ArmsGunTest.said(Host.player(), "Подойдите к верстаку."));

        use(Reg.BENCH.get());
        assertTrue(Minecraft.getInstance().screen instanceof BenchScreen);
        // The gunsmith bench opens its screen with sec 0; the gear bench test expects 1.
        assertEquals(0, field(Minecraft.getInstance().screen, "sec"));

        // ru_pm costs 3 iron and 1 aluminium: with only the iron nothing is taken.
        Host.player().getInventory().add(new ItemStack(Items.IRON_INGOT, 3));
        craft(0, "ru_pm");
        assertTrue(ArmsGunTest.said(Host.player(), "Не хватает материалов."));
        // The 3 iron survive the refused craft, which shows the cost is not taken in part.
        assertEquals(3, BenchBlock.count(Host.player(), Items.IRON_INGOT));

        Host.player().getInventory().add(new ItemStack(Reg.ALU_INGOT.get()));
        craft(0, "ru_pm");
        assertTrue(ArmsGunTest.said(Host.player(), "Создано"));
        assertEquals(1, BenchBlock.count(Host.player(), Reg.GUNS.get("ru_pm").get()));
        // Iron goes from 3 to 0 and one pistol appears.
        assertEquals(0, BenchBlock.count(Host.player(), Items.IRON_INGOT));

        // A #tag cost key takes any member of the tag: the angled grip wants 1 iron and 1 of #minecraft:planks.
        Host.player().getInventory().add(new ItemStack(Items.IRON_INGOT));
        Host.player().getInventory().add(new ItemStack(BenchBlock.itemOf("minecraft:spruce_planks"), 2));
        craft(1, "grip_angled");
        assertEquals(1, BenchBlock.count(Host.player(), Reg.PARTS.get("grip_angled").get()));
        // Of the 2 spruce planks exactly one was taken, leaving 1.
        assertEquals(1, BenchBlock.count(Host.player(), BenchBlock.itemOf("minecraft:spruce_planks")));

        // Rockets (tab 20) are refused at the gunsmith bench.
        craft(7, "servearms:ammo_aa_missile");
        assertTrue(ArmsGunTest.said(Host.player(), "делают на Заводе"));

        // More than 8 blocks from the bench nothing is made, even with the materials.
        Host.player().getInventory().add(new ItemStack(Items.IRON_INGOT, 3));
        Host.player().getInventory().add(new ItemStack(Reg.ALU_INGOT.get()));
        // At z -4.5 the player is 10 blocks from the bench centre at z 5.5, beyond the 8-block
        // reach.
        Host.player().moveTo(20010.5, 64, -4.5, 0f, 0f);
        // The same refusal was already said at the start of this test, so the messages are cleared
        // to prove it is said again.
        Host.player().messages.clear();
        craft(0, "ru_pm");
        assertTrue(ArmsGunTest.said(Host.player(), "Подойдите к верстаку."));
        assertEquals(1, BenchBlock.count(Host.player(), Reg.GUNS.get("ru_pm").get()));
        // Still one pistol and all 3 iron: nothing was taken.
        assertEquals(3, BenchBlock.count(Host.player(), Items.IRON_INGOT));
    }

    @Test
    void repairResetsWearForMaterials() {
        use(Reg.BENCH.get());
        ItemStack gun = new ItemStack(Reg.GUNS.get("ru_pm").get());
        // 1500 shots is half of the 3000 at which ArmsGunTest finds the gun worn, hence the wear
        // of 0.5 below.
        gun.set(Reg.GUN.get(), GunData.EMPTY.withShots(1500));
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, gun);
        // The id held makes kind 2 repair the main-hand gun; with no iron it is refused.
        craft(2, "held");
        assertTrue(ArmsGunTest.said(Host.player(), "Не хватает материалов для ремонта."));
        Host.player().getInventory().add(new ItemStack(Items.IRON_INGOT, 10));
        craft(2, "held");
        // Repair sets the shot count back to zero.
        assertEquals(0, GunItem.data(Host.player().getMainHandItem()).shots());
        // pistol base 6 iron × wear 0.5 = 3
        assertEquals(7, BenchBlock.count(Host.player(), Items.IRON_INGOT));
    }

    @Test
    void gearBenchOpensGearGroupAndCrafts() throws Exception {
        use(Reg.GEAR_BENCH.get());
        assertEquals(1, field(Minecraft.getInstance().screen, "sec"));
        Host.player().getInventory().add(new ItemStack(BenchBlock.itemOf("minecraft:copper_ingot")));
        Host.player().getInventory().add(new ItemStack(Items.GUNPOWDER));
        craft(6, "9mm");
        // One copper ingot and one gunpowder yield 24 rounds of 9mm.
        assertEquals(24, BenchBlock.count(Host.player(), Reg.ammoItem("9mm")));
    }

    @Test
    void factoryBenchTakesOnlyFactoryRecipes() {
        use(Reg.FACTORY_BENCH.get());
        assertTrue(Minecraft.getInstance().screen instanceof BenchScreen);
        assertEquals("Завод", Minecraft.getInstance().screen.getTitle().getString());
        Host.player().getInventory().add(new ItemStack(Items.IRON_INGOT, 10));
        Host.player().getInventory().add(new ItemStack(Reg.ALU_INGOT.get(), 10));
        craft(0, "ru_pm");
        assertEquals(0, BenchBlock.count(Host.player(), Reg.GUNS.get("ru_pm").get()));
        // The factory does not make the gunsmith pistol, and all 10 iron remain.
        assertEquals(10, BenchBlock.count(Host.player(), Items.IRON_INGOT));

        Host.player().getInventory().add(new ItemStack(Reg.ALLOY_INGOT.get(), 1));
        Host.player().getInventory().add(new ItemStack(Items.DIAMOND, 1));
        Host.player().getInventory().add(new ItemStack(Items.GUNPOWDER, 2));
        Host.player().getInventory().add(new ItemStack(Items.GOLD_INGOT, 1));
        Host.player().getInventory().add(new ItemStack(BenchBlock.itemOf("minecraft:redstone_block"), 1));
        Host.player().getInventory().add(new ItemStack(BenchBlock.itemOf("minecraft:comparator"), 1));
        craft(7, "servearms:ammo_aa_missile");
        assertEquals(1, BenchBlock.count(Host.player(), Reg.ammoItem("aa_missile")));
        // A gear bench recipe is refused at the factory, as rockets are at the gunsmith bench.
        craft(7, "servearms:gear_bench");
        assertTrue(ArmsGunTest.said(Host.player(), "Это делают на верстаке снаряжения."));
    }

    @Test
    void territoryTerminalReportsMissingCompanion() {
        use(Reg.COUNTRY_TERMINAL.get());
        assertTrue(ArmsGunTest.said(Host.player(), "Для управления территорией нужен ServerCore."));
        // The terminal only reports the missing companion and opens no bench screen.
        assertFalse(Minecraft.getInstance().screen instanceof BenchScreen);
    }
}
