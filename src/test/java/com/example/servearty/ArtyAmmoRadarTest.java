/*
 * Checks how the howitzer gets its ammunition from a chest, how radars detect its shots, and what
 * its creative tab lists, all at a site around G. Each test lays its own blocks and then drives
 * the gun in one of two ways: through the open screen with the ArtyTest helpers, or with raw
 * ArtyNet.AAct packets. It then ticks the host and asserts on the gun's block entity and the
 * synced screen state. reset runs after every test and removes the gun, its dropped item, shells,
 * chests, radars and the landing pad. It also puts the game mode, the player and arty.spread back,
 * so no test depends on another's leftovers.
 */
package com.example.servearty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.serveadmin.AdminSettings;
import com.example.serveradar.RadarStationBE;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** Howitzer ammunition from a chest (nearby or linked by look), counter-battery detection by radars, creative tab. */
class ArtyAmmoRadarTest {
    /**
     * ArtyRulesTest works at X 76000, and ArtyTest and ArtySpotterCooldownTest at Acdu.X. The
     * remote radar at X + 2600 lies beyond the 2500-block detection range.
     */
    static final int X = 75000, Z = 200;
    /**
     * The gun stands at y 64, and the clear boxes in reset start at y 63 so that they also take in
     * the floor under it.
     */
    static final BlockPos G = new BlockPos(X, 64, Z);

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void reset() {
        // The screen is closed first, so the block and item steps that follow act on the world
        // rather than on an open menu.
        Minecraft.getInstance().setScreen(null);
        // This undoes the creative mode that creativeTab switches on.
        Host.localPlayer().setGameMode(false, false);
        Host.player().setShiftKeyDown(false);
        Host.player().getInventory().clearContent();
        Host.player().messages.clear();
        // The gun is broken only if it still exists. Breaking it drops its item, so the item sweep
        // has to come after this.
        if (Acdu.level().getBlockEntity(G) instanceof ArtyBE) Host.breakBlock(G, Direction.UP);
        for (ItemEntity e : Acdu.near(ItemEntity.class, G, 40)) e.discard();
        for (ArtyShellEntity e : Acdu.near(ArtyShellEntity.class, G, 600)) e.discard();
        // This box covers the floor of radius 14 and both chests, and at y 65 the radars and the
        // linked chests.
        Acdu.clear(new BlockPos(X - 14, 63, Z - 14), new BlockPos(X + 14, 66, Z + 14));
        // This is the 3×3 plank landing pad that counterBattery lays 800 blocks south of the gun.
        Acdu.clear(new BlockPos(X - 1, 63, Z + 799), new BlockPos(X + 1, 63, Z + 801));
        AdminSettings.reset("arty.spread");
        // This removes the remote radar, which lies outside the other clear boxes.
        Acdu.clear(new BlockPos(X + 2600, 64, Z), new BlockPos(X + 2600, 64, Z));
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    /**
     * Yields null when no block entity is at G, and throws ClassCastException if another kind of
     * block entity is there.
     */
    static ArtyBE gun() {
        return (ArtyBE) Acdu.level().getBlockEntity(G);
    }

    /**
     * Flag 3 makes setBlock both update the block and send it to clients. The items fill slots 0,
     * 1 and so on in order, which the slot asserts rely on.
     */
    static Container chest(BlockPos p, ItemStack... items) {
        Acdu.level().setBlock(p, Blocks.CHEST.defaultBlockState(), 3);
        Container c = (Container) Acdu.level().getBlockEntity(p);
        for (int i = 0; i < items.length; i++) c.setItem(i, items[i]);
        return c;
    }

    /**
     * Counts of what the gun can draw on, as synced to the screen. In these tests index 0 holds HE
     * shells, index 1 AP shells and index 4 gunpowder.
     */
    static int[] cont() {
        return ArtyTest.screenState().cont();
    }

    /** Floor, gun, the player beside it with an empty hand and the fire control open. */
    static void openGun() {
        Acdu.floor(X, Z, 14);
        Acdu.place(G, "artillery_howitzer");
        // With an empty hand, the use on G opens ArtyScreen instead of placing a held item.
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Host.useItemOn(G, Direction.UP, InteractionHand.MAIN_HAND);
    }

    /** ARTY-10: without a link the nearby chest feeds loading; a looked-at chest is linked (≤12 blocks), a lost link
     *  scans nothing, unlinking scans again. */
    @Test
    void ammunitionContainer() {
        Acdu.floor(X, Z, 14);
        // This chest sits 2 blocks from the gun. The first counts, 2 HE and 10 powder, match it
        // alone, so neither chest farther out is summed while the gun is unlinked.
        Container near = chest(new BlockPos(X, 64, Z + 2), new ItemStack(Acdu.item("artillery_shell_he"), 2),
                new ItemStack(Items.GUNPOWDER, 10));
        BlockPos far = new BlockPos(X + 8, 65, Z);
        chest(far, new ItemStack(Acdu.item("artillery_shell_ap"), 3), new ItemStack(Items.GUNPOWDER, 5));
        // This chest lies about 13.4 blocks from G (√(13² + 1² + 3²)), which is over the 12-block
        // link limit. The first link attempt looks at it and gets refused.
        chest(new BlockPos(X + 13, 65, Z + 3), new ItemStack(Items.GUNPOWDER, 1));
        openGun();
        assertEquals(2, cont()[0]);
        assertEquals(10, cont()[4]);
        // Loading draws from the chest rather than the inventory, which reset emptied. HE in slot
        // 0 drops from 2 to 1, and the powder falls by POWDER[0].
        assertTrue(ArtyTest.press("Загрузить"));
        assertEquals(0, gun().pendShell);
        assertEquals(1, near.getItem(0).getCount());
        assertEquals(10 - ArtyConfig.POWDER[0], near.getItem(1).getCount());

        ArtyTest.tab(3);
        // Yaw -90 faces +X. From X + 9.5 the player's line of sight meets the chest at X + 13
        // first, and the look-based link is refused for distance.
        Host.player().moveTo(X + 9.5, 64, Z + 3.5, -90f, 0f);
        assertTrue(ArtyTest.press("Привязать контейнер (взгляд)"));
        assertEquals("Контейнер дальше 12 блоков от гаубицы.", ArtyTest.shown());
        // From X + 5.5 the eye line at about y 65.6 passes through the block at X + 8, y 65, so
        // the far chest is linked.
        Host.player().moveTo(X + 5.5, 64, Z + 0.5, -90f, 0f);
        assertTrue(ArtyTest.press("Привязать контейнер (взгляд)"));
        assertEquals("Контейнер привязан: " + far.getX() + " " + far.getY() + " " + far.getZ(), ArtyTest.shown());
        // Once linked, the counts come only from the far chest: 0 HE, 3 AP, 5 powder.
        assertEquals(0, cont()[0]);
        assertEquals(3, cont()[1]);
        assertEquals(5, cont()[4]);

        // Removing the linked chest leaves a dangling link. After eleven ticks the synced state
        // shows the link gone and 0 HE, so nothing else is scanned meanwhile.
        Acdu.level().setBlock(far, Blocks.AIR.defaultBlockState(), 3);
        Host.tick(11);
        assertFalse(ArtyTest.screenState().linked());
        assertEquals(0, cont()[0]);
        assertTrue(ArtyTest.press("Отвязать контейнер"));
        assertEquals("Контейнер отвязан.", ArtyTest.shown());
        // After unlinking, the nearby chest counts again. It holds 1 HE, since the earlier load
        // took one.
        assertEquals(1, cont()[0]);
    }

    static RadarStationBE radar(BlockPos p) {
        // The radar is set with setBlock rather than placed by a player, so it gets no owner.
        // counterBattery treats it as foreign.
        Acdu.level().setBlock(p.below(), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        Acdu.level().setBlock(p, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("serveradar", "radar_station"))
                .defaultBlockState(), 3);
        return (RadarStationBE) Acdu.level().getBlockEntity(p);
    }

    /**
     * Matches the launch report against the gun's coordinates rounded down to the start of their
     * chunk. For example, (75000 >> 4) << 4 is 74992 and (200 >> 4) << 4 is 192, so the prefix
     * reads "!ПУСК орудия ≈ (74992, 192)".
     */
    static boolean detected(RadarStationBE r) {
        return r.launchLines(Acdu.level().getGameTime()).stream()
                .anyMatch(s -> s.startsWith("!ПУСК орудия ≈ (" + ((X >> 4) << 4) + ", " + ((Z >> 4) << 4) + ")"));
    }

    /** ARTY-14: a shot is detected (to the chunk) by an online foreign radar within 2500 blocks; not by the shooter's
     *  own radar, one switched off, or one farther away. ARTY-6, 13: with arty.spread 0 the shell lands on the point. */
    @Test
    void counterBattery() {
        openGun();
        // Closing the screen lets the next item use place a radar instead of going to the menu.
        Minecraft.getInstance().setScreen(null);
        // own radar, placed by the player
        BlockPos own = new BlockPos(X - 3, 64, Z - 3);
        Host.player().setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("serveradar", "radar_station"))));
        // Using the radar item on the floor block under own puts the station at own with the
        // player as its owner.
        Host.useItemOn(own.below(), Direction.UP, InteractionHand.MAIN_HAND);
        RadarStationBE mine = (RadarStationBE) Acdu.level().getBlockEntity(own);
        assertEquals(Host.player().getUUID(), mine.owner());
        // foreign (ownerless) radars: one switched off by Shift+right-click, one on, one beyond 2500 blocks
        RadarStationBE off = radar(new BlockPos(X - 6, 64, Z - 3));
        RadarStationBE on = radar(new BlockPos(X - 9, 64, Z - 3));
        RadarStationBE remote = radar(new BlockPos(X + 2600, 64, Z));
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Host.player().setShiftKeyDown(true);
        // A Shift + right-click with an empty hand switches this radar off, which online() then
        // reports.
        Host.useItemOn(off.getBlockPos(), Direction.UP, InteractionHand.MAIN_HAND);
        Host.player().setShiftKeyDown(false);
        assertFalse(off.online());

        Host.player().getInventory().add(new ItemStack(Acdu.item("artillery_shell_he"), 1));
        Host.player().getInventory().add(new ItemStack(Items.GUNPOWDER, 10));
        // A 3×3 plank pad at y 63 gives the shell something to land on at the aimed point, 800
        // blocks south.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(X - 1, 63, Z + 799), new BlockPos(X + 1, 63, Z + 801)))
            Acdu.level().setBlock(p, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        AdminSettings.set("arty.spread", 0);
        // The server drops most ops that come within 250 ms of the previous one, so each packet is
        // preceded by a sleep.
        ArtyTest.sleep();
        // Op 2 is sent here where the other tests press the load button. The wait of reloadLeft +
        // 2 ticks then lets the load finish before op 15 fires at the picked column.
        PacketDistributor.sendToServer(new ArtyNet.AAct(G, 2, 0, 0, 0, 0, 0));
        Host.pump();
        Host.tick(gun().reloadLeft + 2);
        ArtyTest.sleep();
        PacketDistributor.sendToServer(new ArtyNet.AAct(G, 15, 0, 0, X + 0.5, 0, Z + 800.5));
        Host.pump();
        // loadedShell goes back to -1 once the shot leaves the barrel. At 200 ticks the loop gives
        // up, and the assert then fails.
        for (int i = 0; i < 200 && gun().loadedShell >= 0; i++) Host.tick(1);
        assertEquals(-1, gun().loadedShell);
        // Of the four radars, only the foreign one that is switched on and within range reports
        // the launch.
        assertTrue(detected(on));
        assertFalse(detected(mine));
        assertFalse(detected(off));
        assertFalse(detected(remote));
        // without scatter the shell's flight follows the fire solution onto the aimed point
        for (int i = 0; i < 300 && !Acdu.near(ArtyShellEntity.class, G, 1000).isEmpty(); i++) Host.tick(1);
        // The newest impact entry holds the landing x at index 0 and z at index 1. The assert
        // allows half a block of horizontal error from the aimed column.
        double[] hit = gun().impacts.get(gun().impacts.size() - 1);
        assertEquals(0, Math.hypot(hit[0] - (X + 0.5), hit[1] - (Z + 800.5)), 0.5);
    }

    /** ARTY-15: the creative inventory lists the artillery tab: howitzer, six shells, binoculars; binoculars hover. */
    @Test
    void creativeTab() {
        Host.localPlayer().setGameMode(true, false);
        // In creative mode the inventory key opens the creative inventory screen.
        Host.pressKey("key.inventory");
        assertInstanceOf(CreativeModeInventoryScreen.class, Minecraft.getInstance().screen);
        List<Item> shown = ArtyReg.TAB.get().getDisplayItems().stream().map(ItemStack::getItem).toList();
        // Eight entries: one howitzer, the six shell kinds checked below, and the binoculars.
        assertEquals(8, shown.size());
        assertEquals(ArtyReg.HOWITZER_ITEM.get(), shown.get(0));
        for (String s : new String[] {"he", "ap", "cluster", "incendiary", "smoke", "illum"})
            assertTrue(shown.contains(Acdu.item("artillery_shell_" + s)), s);
        assertTrue(shown.contains(Acdu.item("artillery_binoculars")));
        List<Component> tip = new ArrayList<>();
        Acdu.item("artillery_binoculars").appendHoverText(new ItemStack(Acdu.item("artillery_binoculars")), null, tip, null);
        assertTrue(tip.get(0).getString().contains("отметить цель"));
    }
}
