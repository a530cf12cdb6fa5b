package com.example.servearms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** Jobs of servearms that reach the client: bench results from chat, the attachment menu's screen, intro pickup ban. */
class ArmsClientJoinTest {
    static final BlockPos BENCH = new BlockPos(20030, 64, 5);

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void reset() {
        Minecraft.getInstance().setScreen(null);
        if (Host.player().containerMenu != Host.player().inventoryMenu) Host.player().closeContainer();
        Host.player().serverLevel().setBlock(BENCH, Blocks.AIR.defaultBlockState(), 3);
        Host.player().getInventory().selected = 0;
        Host.player().getInventory().clearContent();
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    /** ARMS bench feedback (WorkbenchFeedback): a craft refusal sent to the action bar shows in the open bench's panel. */
    @Test
    void benchPanelShowsCraftResult() throws Exception {
        ArmsGunTest.fresh(20030.5, 64, 3.5);
        BenchBlock.forget(Host.player().getUUID());
        Host.player().serverLevel().setBlock(BENCH, Reg.BENCH.get().defaultBlockState(), 3);
        Host.useItemOn(BENCH, Direction.NORTH, InteractionHand.MAIN_HAND);
        BenchScreen bench = assertInstanceOf(BenchScreen.class, Minecraft.getInstance().screen);
        PacketDistributor.sendToServer(new Net.Craft(0, "ru_pm"));
        Host.tick(1);
        Object panel = ArmsBenchTest.field(bench, "workbench");
        assertEquals("§cНе хватает материалов.", ((Component) ArmsBenchTest.field(panel, "status")).getString());
    }

    /** ARMS attachment menu (G): the client gets its own AttachMenu for the same hotbar slot, shown in AttachScreen. */
    @Test
    void attachMenuOpensOnClientForSelectedSlot() {
        ArmsGunTest.fresh(20030.5, 64, 9.5);
        Host.pressKey("key.hotbar.2");
        Host.pressKey("key.hotbar.4"); // a second key right after the first: the game ends on it
        Host.tick(1); // the game mode sends the new slot on the next client tick
        assertEquals(3, Host.player().getInventory().selected);
        ArmsGunTest.hold("ru_ak74", 30);
        Host.pressKey("key.servearms.attach");
        Host.tick(1);
        AttachMenu client = assertInstanceOf(AttachMenu.class, Host.localPlayer().containerMenu);
        assertNotSame(Host.player().containerMenu, client);
        assertEquals(3, client.sel);
        assertInstanceOf(AttachScreen.class, Minecraft.getInstance().screen);
    }

    /** ARMS-16: a player held in the intro course picks nothing up; once released the same item is picked up. */
    @Test
    void heldPlayerPicksUpNothing() {
        ArmsGunTest.fresh(20030.5, 64, 14.5);
        Host.command("/intro reset Dev");
        Host.tick(2);
        ItemEntity item = new ItemEntity(Host.player().level(), Host.player().getX(), Host.player().getY(),
                Host.player().getZ(), new ItemStack(Items.IRON_INGOT, 2));
        try {
            Host.player().level().addFreshEntity(item);
            Host.tick(3);
            assertTrue(item.isAlive());
            assertEquals(0, BenchBlock.count(Host.player(), Items.IRON_INGOT));
            Host.command("/intro skip Dev");
            Host.tick(3);
            assertFalse(item.isAlive());
            assertEquals(2, BenchBlock.count(Host.player(), Items.IRON_INGOT));
        } finally {
            Host.command("/intro skip Dev");
            item.discard();
        }
    }
}
