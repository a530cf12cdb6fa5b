/*
 * Checks an aircraft's upkeep on the ground and its cruise-missile route: a service pad repairing
 * a parked craft from a container beneath it, gunpowder in the hold turning into cannon rounds,
 * shift-click loading, the warning receiver reading lock marks, the operator hit-point multiplier,
 * and planning and launching a cruise route. Each test places its craft through the item with
 * AirTest helpers at this class's spot and drives it with chat, menu clicks or network packets.
 * The after hook puts the hp multiplier back to 1.0, because one test raises it and the config
 * file is shared.
 */
package com.example.serveair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.example.ConfigFile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** Hold powder, the service pad, warning receiver, operator config and the cruise route and launch
 *  (AIR-12..15, 17, 31). */
class AirServiceTest {
    /**
     * X keeps this class's floor apart from the other serveair test spots, which sit at other x
     * values.
     */
    static final int X = 40500, Y = 64, Z = 0;

    @RegisterExtension
    static final AirTest.Spot SPOT = new AirTest.Spot(X);

    @AfterEach
    void after() {
        // Resetting after every test, and not only at the end of the multiplier test, keeps later
        // placements at base hit points even when that test fails midway.
        ConfigFile.set("serveair-common.toml", "hpMultiplier", "1.0");
    }

    /** A chest-like block entity (a container) for the pad to draw from. */
    static final class Box extends BlockEntity implements Container {
        /**
         * Nine slots in a SimpleContainer; every Container method below just delegates to it,
         * which is enough for the pad to see and remove items.
         */
        final SimpleContainer items = new SimpleContainer(9);

        Box(BlockPos pos, BlockState state) {
            super(null, pos, state);
        }

        @Override public int getContainerSize() { return items.getContainerSize(); }
        @Override public boolean isEmpty() { return items.isEmpty(); }
        @Override public ItemStack getItem(int i) { return items.getItem(i); }
        @Override public ItemStack removeItem(int i, int n) { return items.removeItem(i, n); }
        @Override public ItemStack removeItemNoUpdate(int i) { return items.removeItemNoUpdate(i); }
        @Override public void setItem(int i, ItemStack s) { items.setItem(i, s); }
        @Override public boolean stillValid(Player p) { return true; }
        @Override public void clearContent() { items.clearContent(); }
    }

    @Test
    void servicePadFeedsParkedCraft() {
        BlockPos pad = new BlockPos(X + 6, Y, Z + 6), below = pad.below();
        // The block goes in first so the box can take its block state from the level before it is
        // attached at the same position.
        AirTest.level().setBlock(below, Blocks.IRON_ORE.defaultBlockState(), 3);
        Box box = new Box(below, AirTest.level().getBlockState(below));
        box.items.setItem(0, new ItemStack(Items.IRON_INGOT, 5));
        AirTest.level().setBlockEntity(box);
        AirTest.level().setBlock(pad, Reg.PAD.get().defaultBlockState(), 3);
        AircraftEntity a = AirTest.place("ru_attack", X + 6, Y, Z + 2);
        // HP is set through synced entity data to a value below the maximum, so the pad has damage
        // to repair.
        a.getEntityData().set(AircraftEntity.HP, 100f);
        // A pass every 20 ticks adds 20 hp for one ingot: after 21 ticks 100 becomes 120 and the
        // stack drops from 5 to 4, and 20 ticks later it is 140.
        Host.tick(21);
        assertEquals(120f, a.hp(), "one ingot per pass");
        assertEquals(4, box.items.getItem(0).getCount());
        Host.tick(20);
        assertEquals(140f, a.hp());
        // The Spot lays the floor only once and its cleanup removes only entities, so the pad, the
        // block entity and the ore are put back to planks by hand.
        AirTest.level().setBlock(pad, Blocks.AIR.defaultBlockState(), 3);
        AirTest.level().removeBlockEntity(below);
        AirTest.level().setBlock(below, Blocks.OAK_PLANKS.defaultBlockState(), 3);
    }

    @Test
    void parkedCraftTurnsPowderIntoRounds() {
        ServerPlayer p = Host.player();
        AircraftEntity a = AirTest.place("ru_attack", X, Y, Z);
        a.getEntityData().set(AircraftEntity.CANNON, 100);
        p.setShiftKeyDown(true);
        // Interacting while sneaking opens the craft's AirMenu, which becomes the player's
        // containerMenu.
        Host.interact(a, InteractionHand.MAIN_HAND);
        p.setShiftKeyDown(false);
        AirMenu menu = (AirMenu) p.containerMenu;
        // Arm slot 15 is the hold that takes gunpowder; two powder over 20 ticks must add at least
        // 100 rounds to the 100 set above.
        menu.slots.stream().filter(s -> s instanceof AirMenu.ArmSlot g && g.index() == 15).findFirst().orElseThrow()
                .set(new ItemStack(Items.GUNPOWDER, 2));
        Host.tick(20);
        assertTrue(a.cannon() >= 200, "powder turns into rounds: " + a.cannon());
        // shift-click fills the arms first: a NAR rocket from the inventory goes to a station
        a.arms.removeItem(0, 12);
        int nar = a.rockets();
        p.getInventory().setItem(9, new ItemStack(Reg.NAR_ITEM.get(), 4));
        // The player's 36 inventory slots come last in the menu, so size - 36 is the first slot of
        // the main inventory, inventory index 9.
        int slot = menu.slots.size() - 36; // inventory slot 9
        // Shift-clicking sends all four rockets to the craft's stations before any other slot,
        // raising the count by exactly 4.
        menu.quickMoveStack(p, slot);
        assertEquals(nar + 4, a.rockets());
    }

    @Test
    void warningReceiverFollowsLockMarks() {
        AircraftEntity a = AirTest.ready(X, Y, Z, "ru_attack");
        Host.tick(40); // a missing mark reads as tick 0
        a.getPersistentData().putLong("tn_illum", AirTest.level().getGameTime());
        Host.tick(6);
        // A lock mark set at the current tick is seen within 6 ticks: tn_illum alone gives
        // RWR_SCAN, and adding tn_rlock raises it to RWR_LOCK.
        assertEquals(AircraftEntity.RWR_SCAN, a.spo());
        a.getPersistentData().putLong("tn_rlock", AirTest.level().getGameTime());
        Host.tick(6);
        assertEquals(AircraftEntity.RWR_LOCK, a.spo());
        // No new marks are set for 60 ticks, and by then both have aged out and the receiver reads
        // 0.
        Host.tick(60);
        assertEquals(0, a.spo());
        Host.tick(20);
        // The craft records its country under tn_country; for ru_attack it is "ru".
        assertEquals("ru", a.getPersistentData().getString("tn_country"));
    }

    @Test
    void hpMultiplierIsTheMaximumEverywhere() {
        ServerPlayer p = Host.player();
        ConfigFile.set("serveair-common.toml", "hpMultiplier", "2.0");
        // One tick lets the server pick up the changed file before the craft is placed.
        Host.tick(1);
        AircraftEntity a = AirTest.place("ru_attack", X, Y, Z);
        // At multiplier 2.0 the placed craft starts at 520, the doubled maximum.
        assertEquals(520f, a.hp());
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT));
        Host.interact(a, InteractionHand.MAIN_HAND);
        // Interacting with an iron ingot in hand prints the craft's status, which must show 520 of
        // 520 and not the unscaled maximum.
        assertTrue(AirTest.said(p, "Прочность §f520/520"), "status shows the real maximum");
        ItemStack item = new ItemStack(Reg.CRAFT_ITEMS.get("ru_attack").get());
        item.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.of(a.snapshot()));
        // The item built from the craft's snapshot must draw its bar at full width, 13, because hp
        // equals the scaled maximum.
        assertEquals(13, item.getItem().getBarWidth(item), "full bar at the real maximum");
    }

    @Test
    void cruiseRouteAndLaunch() {
        ServerPlayer p = Host.player();
        AircraftEntity a = AirTest.ready(X, Y, Z, "ru_attack");
        // Thirty idle ticks spool the engine up before the route and launch steps.
        AirTest.hold(30, 0, 0, 0, 0, 0);
        // without the map mod the key only explains
        Host.pressKey("key.serveair.cruise_map");
        assertTrue(AirTest.said(Host.localPlayer(), "Тактическая карта недоступна"));
        // a cruise missile by hand onto an emptied cruise station
        a.arms.removeItem(2, 3);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Loadout.Ammo.CRUISE.item()));
        a.service(p, p.getMainHandItem(), a.craft().kind());
        assertEquals(1, a.cruise());
        // The route is sent as x, z pairs, here two points, (X - 200, Z) and (X - 300, Z + 100),
        // which the server stores as two route points.
        PacketDistributor.sendToServer(new Net.CruiseRoute(new int[] { X - 200, Z, X - 300, Z + 100 }));
        Host.tick(1);
        assertEquals(2, a.cruiseRoutePoints());
        // A point 9000 blocks out is rejected with the too-long message, and the route already
        // stored is kept.
        PacketDistributor.sendToServer(new Net.CruiseRoute(new int[] { X + 9000, Z }));
        Host.tick(1);
        assertTrue(AirTest.said(p, "Маршрут слишком длинный"));
        assertEquals(2, a.cruiseRoutePoints(), "the old route stays");
        // launched in the air, from the pylon on the route's side (the missile's hit test does not skip its carrier)
        a.setPos(a.getX(), Y + 40, a.getZ());
        // Action 23 launches the cruise missile: its count goes to 0, the route it used is
        // cleared, and a missile entity must exist within 20 blocks of the craft.
        PacketDistributor.sendToServer(new Net.Action(23));
        Host.tick(1);
        assertEquals(0, a.cruise());
        assertEquals(0, a.cruiseRoutePoints(), "a used route is cleared");
        assertTrue(AirTest.said(p, "Крылатая ракета пущена"));
        assertFalse(AirTest.level().getEntitiesOfClass(com.example.servecruise.CruiseMissileEntity.class,
                a.getBoundingBox().inflate(20)).isEmpty());
    }
}
