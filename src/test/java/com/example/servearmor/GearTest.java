/*
 * Exercises worn gear end to end on a booted host: wearing gear by using it, the character screen
 * that takes over the survival inventory, slot clicks sent as GearNet packets, backpack menus, and
 * what happens to gear and items on death. Each test acts on the server player and then runs
 * Host.pump or Host.tick, so packets and ticks are processed before the asserts read server state,
 * the client view or the world. A command listener registered once per class records every command
 * string. tearDown restores admin settings, respawns a dead player, empties gear, cursor, blocks
 * and dropped items near FLOOR, and deletes the UI properties file, so the tests do not depend on
 * the order they run in.
 */
package com.example.servearmor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.example.serveadmin.AdminSettings;
import com.example.servearmor.client.CharacterLayout;
import com.example.servearmor.client.EquipScreen;
import com.example.servearmor.gear.Gear;
import com.example.servearmor.gear.GearSlot;
import com.example.servearmor.gear.GearView;
import com.example.servearmor.gear.GraveBE;
import com.example.servearmor.gear.PackMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;
import standin.Host;

/** Gear slots: wearing, the equipment screen, sync, backpacks, death drops and graves. */
class GearTest {
    /**
     * Id of the movement-speed modifier that carries the gear weight; tests read its amount and
     * expect it to be absent when weighting is off.
     */
    static final ResourceLocation WEIGHT = ResourceLocation.fromNamespaceAndPath("servearmor", "gear_weight");
    /**
     * Block under the grave tests; tearDown clears a box around it.
     */
    static final BlockPos FLOOR = new BlockPos(A.X, 63, 40);
    ServerPlayer me;

    /**
     * A CopyOnWriteArrayList lets the event listener append while a test checks it with contains.
     */
    static final java.util.List<String> COMMANDS = new java.util.concurrent.CopyOnWriteArrayList<>();

    @BeforeAll
    static void boot() {
        Host.boot();
        // Registered once and never removed, so recorded commands accumulate across tests;
        // passportButton only checks that its command is present.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.event.CommandEvent.class,
                e -> COMMANDS.add(e.getParseResults().getReader().getString()));
    }

    @BeforeEach
    void setUp() {
        me = A.fresh(A.X + 0.5, 40.5);
    }

    @AfterEach
    void tearDown() throws Exception {
        Minecraft.getInstance().setScreen(null);
        // Resets every admin key these tests change, so later tests see the defaults.
        for (String k : new String[] {"gear.weight", "gear.drop", "grave.on", "grave.unlock", "grave.expire"}) AdminSettings.reset(k);
        // The death tests can end with the player dead, and the player must respawn before gear
        // and menus can be cleared.
        if (Host.player().isDeadOrDying()) Host.respawn();
        for (GearSlot s : GearSlot.values()) Gear.set(Host.player(), s, ItemStack.EMPTY);
        // After a pack or grave menu has been opened, points the open menu back at the inventory
        // menu and empties the cursor.
        Host.player().containerMenu = Host.player().inventoryMenu;
        Host.player().inventoryMenu.setCarried(ItemStack.EMPTY);
        // Clears from two blocks on each side of FLOOR and from FLOOR's level up to three above
        // it, removing the plank floor and any grave left behind.
        for (BlockPos b : BlockPos.betweenClosed(FLOOR.offset(-2, 0, -2), FLOOR.offset(2, 3, 2))) A.air(b);
        // Removes loose item entities within five blocks, so drop counts in later tests start from
        // zero.
        for (ItemEntity e : A.level().getEntitiesOfClass(ItemEntity.class, new AABB(FLOOR).inflate(5))) e.discard();
        // Deletes the oldinv=true file written by equipmentScreen, so later presses of the
        // inventory key open the character screen again.
        Files.deleteIfExists(FMLPaths.CONFIGDIR.get().resolve("dralevio_ui.properties"));
        A.fresh(0.5, 0.5);
        Thread.sleep(160); // Gear.click/quick throttle
    }

    /** ARMOR-17 + ARMOR-19: right-clicking gear wears it (swapping the worn one back), weighs the player down, saves it
     *  and syncs it to the client. */
    @Test
    void wearByRightClick() {
        me.setItemInHand(InteractionHand.MAIN_HAND, A.stack("rig_tactical"));
        Host.useItem(InteractionHand.MAIN_HAND);
        assertEquals(A.item("rig_tactical"), Gear.get(me, GearSlot.RIG).getItem());
        assertTrue(me.getMainHandItem().isEmpty());
        assertTrue(me.getPersistentData().contains("servearmor_gear"));
        // The client view already holds the rig here, without extra ticks.
        assertEquals(A.item("rig_tactical"), GearView.get(me.getId(), GearSlot.RIG).getItem());
        // The tactical rig alone subtracts 0.010 from movement speed.
        assertEquals(-0.010, me.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(WEIGHT).amount(), 1e-9);

        me.setItemInHand(InteractionHand.MAIN_HAND, A.stack("rig_assault"));
        Host.useItem(InteractionHand.MAIN_HAND);
        // Wearing the assault rig swaps it with the worn one, so the tactical rig comes back into
        // the hand.
        assertEquals(A.item("rig_tactical"), me.getMainHandItem().getItem());
        ItemStack vest = A.stack("carrier_heavy");
        Gear.set(me, GearSlot.VEST, vest);
        // Weights add up: 0.020 for the assault rig plus 0.035 for the heavy vest gives a modifier
        // of -0.055.
        assertEquals(-(0.020 + 0.035), me.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(WEIGHT).amount(), 1e-9);
        // a change made in place (plate wear) reaches the client by the 5-tick hash check
        Plates.set(Gear.get(me, GearSlot.VEST), 3, 50);
        Host.tick(5);
        assertEquals(50, Plates.damage(GearView.get(me.getId(), GearSlot.VEST)));

        // a wrong item is not worn; the weight switch drops the penalty
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT));
        Host.useItem(InteractionHand.MAIN_HAND);
        // An item that is not gear stays in the hand.
        assertEquals(Items.IRON_INGOT, me.getMainHandItem().getItem());
        AdminSettings.set("gear.weight", 0);
        Gear.touch(me);
        // With weighting off, Gear.touch removes the modifier entirely instead of setting it to
        // zero.
        assertNull(me.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(WEIGHT));
    }

    /** ARMOR-23: the survival inventory opens as the character screen with relaid slots, which go back on close;
     *  oldinv=true keeps the vanilla screen. */
    @Test
    void equipmentScreen() throws Exception {
        Host.pressKey("key.inventory");
        assertInstanceOf(EquipScreen.class, Minecraft.getInstance().screen);
        var menu = Host.localPlayer().inventoryMenu;
        // Index 9 is the first main-inventory slot of the vanilla inventory menu, after the
        // result, crafting and armor slots.
        Slot s = menu.slots.get(9);
        int[] p = CharacterLayout.slot(9);
        // Slot coordinates are relative to the menu, so the layout position is shifted by
        // MENU_ORIGIN_X.
        assertEquals(p[0] - CharacterLayout.MENU_ORIGIN_X, s.x);
        assertEquals(9, s.index);
        Host.frame();
        assertFalse(com.example.servearmor.client.EquipHooks.failed);
        Minecraft.getInstance().setScreen(null);
        // After the screen closes, the relaid slot is replaced by a plain Slot again.
        assertEquals(Slot.class, menu.slots.get(9).getClass());

        // the creative inventory gets a button to the character screen
        Minecraft.getInstance().setScreen(new net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen(Host.localPlayer()));
        // The button is found by its label text.
        assertTrue(Host.clickButton("Экипировка"));
        assertInstanceOf(EquipScreen.class, Minecraft.getInstance().screen);
        Minecraft.getInstance().setScreen(null);

        // With oldinv=true in the UI properties file, the next inventory key press must open the
        // vanilla InventoryScreen.
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("dralevio_ui.properties"), "oldinv=true\n");
        Host.pressKey("key.inventory");
        assertInstanceOf(InventoryScreen.class, Minecraft.getInstance().screen);
    }

    /** ARMOR-18: a left click on a worn gear slot of the character screen takes the item onto the cursor; a click with
     *  a fitting item puts it on; shift-left takes it into the inventory; a right click moves the vest plate. */
    @Test
    void gearSlotClicks() throws Exception {
        Gear.set(me, GearSlot.BELT, A.stack("belt_duty"));
        Host.pressKey("key.inventory");
        var screen = Minecraft.getInstance().screen;
        int[] g = CharacterLayout.gear(GearSlot.BELT.ordinal());
        // The 404 by 196 panel is centred with integer division; g is the slot's top-left corner
        // inside it, and +9 aims at the middle of an 18-pixel slot. On a screen 500 wide, the
        // panel's left edge is (500-404)/2 = 48.
        double x = (screen.width - 404) / 2 + g[0] + 9, y = (screen.height - 196) / 2 + g[1] + 9;
        // Button 0 is a left click.
        Host.clickAt(x, y, 0);
        assertTrue(Gear.get(me, GearSlot.BELT).isEmpty());
        assertEquals(A.item("belt_duty"), me.containerMenu.getCarried().getItem());

        Thread.sleep(160);
        me.containerMenu.setCarried(A.stack("belt_ranger"));
        // false marks a left click; the belt on the cursor is put on the empty belt slot.
        PacketDistributor.sendToServer(new com.example.servearmor.gear.GearNet.GearClick(GearSlot.BELT.ordinal(), false));
        Host.pump();
        assertEquals(A.item("belt_ranger"), Gear.get(me, GearSlot.BELT).getItem());
        assertTrue(me.containerMenu.getCarried().isEmpty());

        // shift-click from the inventory: plates go into the worn vest
        Thread.sleep(160);
        Gear.set(me, GearSlot.VEST, A.stack("carrier_medium"));
        me.getInventory().setItem(9, A.stack("plate_iv"));
        // Moves inventory slot 9 into the vest slot; the plate_iv item raises the vest to plate
        // level 4.
        PacketDistributor.sendToServer(new com.example.servearmor.gear.GearNet.GearQuick(9, GearSlot.VEST.ordinal()));
        Host.pump();
        assertEquals(4, Plates.level(Gear.get(me, GearSlot.VEST)));
        assertTrue(me.getInventory().getItem(9).isEmpty());

        // shift-left on a worn slot moves the item into the inventory
        Thread.sleep(160);
        // An inventory index of -1 moves the worn item out into the inventory.
        PacketDistributor.sendToServer(new com.example.servearmor.gear.GearNet.GearQuick(-1, GearSlot.BELT.ordinal()));
        Host.pump();
        assertTrue(Gear.get(me, GearSlot.BELT).isEmpty());
        assertEquals(1, ArmorBench.count(me, A.item("belt_ranger")));

        // right-click on the vest: an empty cursor takes the plate out with its wear, a plate on the cursor goes in
        Plates.set(Gear.get(me, GearSlot.VEST), 4, 30);
        Thread.sleep(160);
        // true marks a right click; with an empty cursor the plate comes out, carrying its wear of
        // 30 as the item's damage value.
        PacketDistributor.sendToServer(new com.example.servearmor.gear.GearNet.GearClick(GearSlot.VEST.ordinal(), true));
        Host.pump();
        assertFalse(Plates.has(Gear.get(me, GearSlot.VEST)));
        assertEquals(A.item("plate_iv"), me.containerMenu.getCarried().getItem());
        assertEquals(30, me.containerMenu.getCarried().getDamageValue());
        Thread.sleep(160);
        // A second right click with the plate on the cursor puts it back, and the vest keeps the
        // same wear.
        PacketDistributor.sendToServer(new com.example.servearmor.gear.GearNet.GearClick(GearSlot.VEST.ordinal(), true));
        Host.pump();
        assertEquals(30, Plates.damage(Gear.get(me, GearSlot.VEST)));
        assertTrue(me.containerMenu.getCarried().isEmpty());
    }

    /** ARMOR-24: the passport line of the character screen sends /passport (served only by the economy mod). */
    @Test
    void passportButton() {
        Host.pressKey("key.inventory");
        var screen = Minecraft.getInstance().screen;
        // Clicks 100 pixels right and 180 down from the panel's top-left corner.
        Host.clickAt((screen.width - 404) / 2 + 100, (screen.height - 196) / 2 + 180, 0);
        // The recorded command string has no leading slash.
        assertTrue(COMMANDS.contains("passport"));
    }

    /** ARMOR-20: open_pack opens the worn backpack as a chest menu sized by each pack's capacity; its contents live in the pack. */
    @Test
    void backpack() throws Exception {
        Gear.set(me, GearSlot.BACKPACK, A.stack("pack_small"));
        PacketDistributor.sendToServer(new com.example.servearmor.gear.GearNet.OpenPack());
        Host.pump();
        PackMenu menu = assertInstanceOf(PackMenu.class, me.containerMenu);
        ContainerScreen chest = assertInstanceOf(ContainerScreen.class, Minecraft.getInstance().screen);
        // 18 slots at 9 per row gives 2 rows.
        assertEquals(2, PackMenu.rowsFor(18));
        Slot first = menu.slots.get(0);
        assertTrue(first.mayPlace(new ItemStack(Items.IRON_INGOT)));
        // Pack slots accept ordinary items but not another pack.
        assertFalse(first.mayPlace(A.stack("pack_mini")));
        // The slot is set on the server menu; pumping syncs it to the open chest screen.
        first.set(new ItemStack(Items.IRON_INGOT, 5));
        Host.pump();
        assertEquals(5, chest.getMenu().getSlot(0).getItem().getCount(), "the chest screen shows the pack's contents");
        Minecraft.getInstance().keyboardHandler.keyPress(1L, GLFW.GLFW_KEY_ESCAPE, 0, GLFW.GLFW_PRESS, 0);
        assertSame(me.inventoryMenu, me.containerMenu, "closing the screen closes the pack");
        // The contents are stored in the worn pack's CONTAINER component and copied into an
        // 18-slot list to read slot 0.
        var contents = Gear.get(me, GearSlot.BACKPACK).get(DataComponents.CONTAINER);
        var items = net.minecraft.core.NonNullList.withSize(18, ItemStack.EMPTY);
        contents.copyInto(items);
        assertEquals(5, items.get(0).getCount());

        // the med bag takes only medical items
        Gear.set(me, GearSlot.BACKPACK, A.stack("pack_medic"));
        PacketDistributor.sendToServer(new com.example.servearmor.gear.GearNet.OpenPack());
        Host.pump();
        Slot bag = me.containerMenu.slots.get(0);
        assertFalse(bag.mayPlace(new ItemStack(Items.IRON_INGOT)));
        assertTrue(bag.mayPlace(A.stack("bandage")));

        // capacities: mini 9, small 18, large 27, tactical 36, medic 18 open slots
        String[] packs = {"pack_mini", "pack_small", "pack_large", "pack_tactical", "pack_medic"};
        int[] caps = {9, 18, 27, 36, 18};
        for (int i = 0; i < packs.length; i++) {
            Gear.set(me, GearSlot.BACKPACK, A.stack(packs[i]));
            Thread.sleep(200); // AntiCheat "gear" bucket refill
            PacketDistributor.sendToServer(new com.example.servearmor.gear.GearNet.OpenPack());
            Host.pump();
            // The menu also holds the player's 36 inventory slots, so for pack_large 63 slots
            // minus 36 leaves 27.
            assertEquals(caps[i], me.containerMenu.slots.size() - 36, packs[i]);
            // The last pack slot must exist and accept a bandage; the medic pack would refuse
            // anything that is not medical.
            assertTrue(me.containerMenu.slots.get(caps[i] - 1).mayPlace(A.stack("bandage")), packs[i]);
        }
    }

    /** ARMOR-21 + ARMOR-22: on death the gear drops into a grave with the inventory; the owner opens it at once, another
     *  player only after grave.unlock. */
    @Test
    void deathGrave() {
        AdminSettings.set("grave.on", 1);
        AdminSettings.set("grave.expire", 30);
        // A plank floor under the player, so the grave is placed at FLOOR.above().
        A.level().setBlock(FLOOR, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        me.moveTo(FLOOR.getX() + 0.5, 64, FLOOR.getZ() + 0.5, 0f, 0f);
        Gear.set(me, GearSlot.RIG, A.stack("rig_scout"));
        me.getInventory().add(new ItemStack(Items.IRON_INGOT, 3));
        me.hurt(me.damageSources().genericKill(), 1000f);
        assertTrue(me.isDeadOrDying());
        BlockPos grave = FLOOR.above();
        GraveBE be = assertInstanceOf(GraveBE.class, A.level().getBlockEntity(grave));
        // The chat message must include the grave's coordinates.
        assertTrue(A.said(me, "Ваши вещи в могиле: " + grave.getX() + " " + grave.getY() + " " + grave.getZ()));
        assertTrue(Gear.get(me, GearSlot.RIG).isEmpty());
        // Nothing is left on the ground; both the gear and the inventory went into the grave.
        assertTrue(A.level().getEntitiesOfClass(ItemEntity.class, new AABB(FLOOR).inflate(3)).isEmpty());
        Host.respawn();
        me = Host.player();
        assertTrue(Gear.get(me, GearSlot.RIG).isEmpty());

        ServerPlayer stranger = A.other("Stranger", grave.getX() + 1.5, grave.getZ() + 0.5);
        try {
            // The stranger has permission level 0 for the opening attempt.
            stranger.setPermissionLevel(0);
            // Calls the block's use handler directly for the stranger, without simulating a click.
            be.getBlockState().useWithoutItem(A.level(), stranger,
                    new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(grave), Direction.UP, grave, false));
            assertTrue(A.said(stranger, "закрыта ещё"));
            me.moveTo(grave.getX() + 0.5, 64, grave.getZ() - 1.5, 0f, 0f);
            Host.useItemOn(grave, Direction.UP, InteractionHand.MAIN_HAND);
            // The grave opens with 54 slots besides the player's 36.
            assertEquals(54, me.containerMenu.slots.size() - 36);
            int n = 0;
            for (int i = 0; i < 54; i++) n += me.containerMenu.slots.get(i).getItem().getCount();
            // 4 items in total: the 3 iron ingots and the rig.
            assertEquals(4, n);
            me.closeContainer();
            // After 620 ticks with grave.expire at 30, the grave block must be gone and its 4
            // items dropped near it.
            Host.tick(620);
            assertTrue(A.level().getBlockState(grave).isAir());
            n = 0;
            for (ItemEntity e : A.level().getEntitiesOfClass(ItemEntity.class, new AABB(grave).inflate(2))) n += e.getItem().getCount();
            assertEquals(4, n);
        } finally {
            // The extra player is removed even when an assert fails.
            A.gone(stranger);
        }
    }

    /** ARMOR-21: with gear.drop=0 a death keeps the gear, and the clone carries the saved gear to the respawned player. */
    @Test
    void gearKeptWhenNotDropped() {
        AdminSettings.set("gear.drop", 0);
        Gear.set(me, GearSlot.RIG, A.stack("rig_scout"));
        me.hurt(me.damageSources().genericKill(), 1000f);
        assertTrue(me.isDeadOrDying());
        Host.respawn();
        me = Host.player();
        // The saved gear is a list of compounds indexed by slot ordinal, read from the respawned
        // player's persistent data.
        var saved = me.getPersistentData().getList("servearmor_gear", net.minecraft.nbt.Tag.TAG_COMPOUND);
        assertEquals(A.item("rig_scout"),
                ItemStack.parseOptional(me.registryAccess(), saved.getCompound(GearSlot.RIG.ordinal())).getItem());
    }

    /** ARMOR-21: a drop stack that only partly fits into the grave keeps just the rest on the ground. */
    @Test
    void graveOverflowNotDuplicated() {
        AdminSettings.set("grave.on", 1);
        A.level().setBlock(FLOOR, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        me.moveTo(FLOOR.getX() + 0.5, 64, FLOOR.getZ() + 0.5, 0f, 0f);
        java.util.List<ItemEntity> drops = new java.util.ArrayList<>();
        // 53 full sandbag stacks take 53 of the grave's 54 slots.
        for (int i = 0; i < 53; i++) drops.add(new ItemEntity(A.level(), me.getX(), 64, me.getZ(), new ItemStack(A.item("sandbag"), 64)));
        // 10 iron fills the last slot only partly.
        drops.add(new ItemEntity(A.level(), me.getX(), 64, me.getZ(), new ItemStack(Items.IRON_INGOT, 10)));
        // Of these 64 iron, 54 top up the 10-ingot stack to 64, so 10 are left over.
        ItemEntity last = new ItemEntity(A.level(), me.getX(), 64, me.getZ(), new ItemStack(Items.IRON_INGOT, 64));
        drops.add(last);
        // Posts the drops event directly, so only the grave handling acts on this list.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(
                me, me.damageSources().genericKill(), drops, false));
        // Stacks the grave absorbed are removed from the list; only the overflow entity stays,
        // shrunk to the 10 left over.
        assertEquals(java.util.List.of(last), drops);
        assertEquals(10, last.getItem().getCount());
    }
}
