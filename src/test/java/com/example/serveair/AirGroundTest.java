/*
 * Checks aircraft on the ground, on the server side: placing one from its item, boarding and
 * leaving, repairs and refills by hand, packing into an item and placing again, and how damage, a
 * crash and falling out of the world end it. Craft are placed at this class's X with
 * AirTest.place. The tests act through Host interactions, the entity's action method, or its
 * synced HP, DMG and DOOR data, then check hp, flags, chat lines and inventory.
 */
package com.example.serveair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import standin.Host;

/** Placing, boarding, servicing, packing and damaging aircraft (AIR-3, 4, 15, 16, 18). */
class AirGroundTest {
    static final int X = 40000, Y = 64, Z = 0;

    @RegisterExtension
    static final AirTest.Spot SPOT = new AirTest.Spot(X);

    @Test
    void placeTakesItemAndSetsFullState() {
        ServerPlayer p = Host.player();
        AircraftEntity a = AirTest.place("ru_attack", X, Y, Z);
        assertNotNull(a);
        // A fresh ru_attack comes with 260 hp and the attack kind's cannon.
        assertEquals(260f, a.hp());
        assertEquals(Spec.Kind.ATTACK.cannon, a.cannon());
        assertTrue(p.getMainHandItem().isEmpty(), "the placed item is used up");
        // no room: a second one on the same spot is refused and the item kept
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Reg.CRAFT_ITEMS.get("ru_attack").get()));
        // Clicks the top of the block under the first craft, so the second one would take the same
        // space.
        Host.useItemOn(new BlockPos(X, Y - 1, Z), Direction.UP, InteractionHand.MAIN_HAND);
        assertEquals(1, p.getMainHandItem().getCount());
        assertTrue(AirTest.said(p, "Недостаточно места"));
    }

    @Test
    void boardAndLeave() {
        ServerPlayer p = Host.player();
        AircraftEntity a = AirTest.place("ru_attack", X, Y, Z);
        a.getEntityData().set(AircraftEntity.DOOR, false);
        // A closed door with the spool above 0 is refused from outside with a message.
        a.spool = 0.2f;
        Host.interact(a, InteractionHand.MAIN_HAND);
        assertTrue(AirTest.said(p, "Дверь закрыта, двигатель работает."));
        a.spool = 0f;
        Host.interact(a, InteractionHand.MAIN_HAND);
        // With the spool at 0, the same click opens the door instead of boarding, and the next
        // click boards.
        assertTrue(a.door(), "a closed door opens from outside when the rotor is still");
        assertNull(a.getFirstPassenger());
        Host.interact(a, InteractionHand.MAIN_HAND);
        assertEquals(p, a.getFirstPassenger());
        assertTrue(AirTest.said(p, "Вы пилот"));
        assertFalse(a.hurt(p.damageSources().playerAttack(p), 20), "the crew does not hit its own craft");
        Host.tick(2);
        // As the checks show, action 7 toggles the engine and action 6 the door; the engine will
        // not start while the door is open.
        a.action(p, 7);
        assertFalse(a.engine(), "no start with the door open");
        a.action(p, 6);
        a.action(p, 7);
        assertFalse(a.door());
        assertTrue(a.engine());
        // rotor up (spool 0.85) on the ground: the engine stops on any tick
        Host.tick(75);
        // Stops and restarts on two consecutive ticks, so the stop is accepted on whichever tick
        // it lands. Each restart leaves the engine on for the next round.
        for (int i = 0; i < 2; i++) {
            Host.tick(1);
            a.action(p, 7);
            assertFalse(a.engine(), "stopped on tick " + i);
            a.action(p, 7);
        }
        // Sneaking out stops the engine, opens the door and sets the player down clear of the
        // hull.
        Host.sneak();
        assertFalse(a.engine(), "the pilot leaving stops the engine");
        assertTrue(a.door());
        assertFalse(p.getBoundingBox().intersects(a.getBoundingBox()), "dismounted beside the craft");
        // a parked jet keeps ground contact on every tick, so its door is never refused
        AircraftEntity j = AirTest.place("usa_fighter", X, Y, Z + 8);
        for (int i = 0; i < 2; i++) {
            Host.tick(1);
            j.action(p, 6);
        }
        assertFalse(AirTest.said(p, "Дверь можно менять только на земле."));
    }

    @Test
    void serviceByHand() {
        ServerPlayer p = Host.player();
        AircraftEntity a = AirTest.place("ru_attack", X, Y, Z);
        a.getEntityData().set(AircraftEntity.HP, 100f);
        // Two failure bits are set, 0b0010 and 0b0100.
        a.getEntityData().set(AircraftEntity.DMG, 0b0110);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 2));
        Host.interact(a, InteractionHand.MAIN_HAND);
        // One of the two iron ingots repairs 20 hp, from 100 to 120.
        assertEquals(120f, a.hp());
        assertEquals(1, p.getMainHandItem().getCount());
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AirFactory.itemOf("aluminum_ingot")));
        Host.interact(a, InteractionHand.MAIN_HAND);
        // Aluminium repairs 45 hp (120 → 165) and clears 0b0010, the lowest set bit.
        assertEquals(165f, a.hp());
        assertEquals(0b0100, a.dmg(), "aluminium clears the lowest failure");
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AirFactory.itemOf("alloy_ingot")));
        Host.interact(a, InteractionHand.MAIN_HAND);
        // Alloy repairs 90 hp (165 → 255) and clears the remaining failure.
        assertEquals(255f, a.hp());
        assertEquals(0, a.dmg());
        // Up to six items are taken out of slot 0 of arms first; one TNT then adds exactly six
        // rockets.
        a.arms.removeItem(0, 6);
        int nar = a.rockets();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.TNT));
        Host.interact(a, InteractionHand.MAIN_HAND);
        assertEquals(nar + 6, a.rockets());
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_NUGGET));
        int chaff = a.chaff();
        Host.interact(a, InteractionHand.MAIN_HAND);
        // A nugget adds four chaff, capped at 8, so 6 would become 8.
        assertEquals(Math.min(8, chaff + 4), a.chaff());
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Reg.STEALTH.get()));
        Host.interact(a, InteractionHand.MAIN_HAND);
        assertTrue(a.stealth());
        assertTrue(p.getMainHandItem().isEmpty());
        assertNull(a.getFirstPassenger(), "a service item does not board");
    }

    @Test
    void packNeedsParkedEmptyCraft() {
        ServerPlayer p = Host.player();
        AircraftEntity a = AirTest.place("usa_cargo", X, Y, Z);
        Host.tick(2);
        a.getEntityData().set(AircraftEntity.HP, 300f);
        // Interacting while sneaking opens the craft's AirMenu instead of boarding.
        p.setShiftKeyDown(true);
        Host.interact(a, InteractionHand.MAIN_HAND);
        p.setShiftKeyDown(false);
        AirMenu menu = (AirMenu) p.containerMenu;
        // An item in slot 16 is cargo in the hold, and packing is refused while it is there.
        menu.getSlot(16).set(new ItemStack(Items.IRON_INGOT));
        menu.clickMenuButton(p, AirMenu.BTN_PACK);
        assertTrue(AirTest.said(p, "Сначала освободите трюм"));
        assertFalse(a.isRemoved());
        menu.getSlot(16).set(ItemStack.EMPTY);
        // With the inventory emptied, AirTest.find can only pick out the freshly packed item.
        p.getInventory().clearContent();
        menu.clickMenuButton(p, AirMenu.BTN_PACK);
        assertTrue(a.isRemoved());
        ItemStack item = AirTest.find(p, Reg.CRAFT_ITEMS.get("usa_cargo").get());
        // The item keeps the 300 hp in its data, and placing it again restores that hp on the new
        // entity.
        assertEquals(300f, AircraftItem.data(item).getFloat("hp"));
        // the item places the craft again with its saved state
        p.setItemInHand(InteractionHand.MAIN_HAND, item);
        Host.useItemOn(new BlockPos(X, Y - 1, Z), Direction.UP, InteractionHand.MAIN_HAND);
        AircraftEntity b = AirTest.nearest(X, Y, Z);
        assertEquals(300f, b.hp());
    }

    @Test
    void damageRulesAndCrash() {
        ServerPlayer p = Host.player();
        AircraftEntity a = AirTest.place("usa_fighter", X, Y, Z);
        ServerLevel sl = p.serverLevel();
        // Fall damage returns false and leaves the usa_fighter at its full 200 hp.
        assertFalse(a.hurt(sl.damageSources().fall(), 50), "fall damage is ignored");
        assertEquals(200f, a.hp());
        a.hurt(sl.damageSources().playerAttack(p), 20);
        // A player hit of 20 is scaled by the fighter kind's bulletK and by the armour config's
        // aircraftBullet factor.
        assertEquals(200f - 20 * Spec.Kind.FIGHTER.bulletK * com.example.servearmor.ArmorConfig.aircraftBullet(), a.hp(), 0.01);
        // one hit is capped at aircraftHitCap × the kind's hp
        a.getEntityData().set(AircraftEntity.HP, 200f);
        a.hurt(sl.damageSources().playerAttack(p), 10000);
        // The 10000 damage is cut to aircraftHitCap × 200, so a cap of 0.5 would leave 100 hp.
        assertEquals(200f - com.example.servearmor.ArmorConfig.aircraftHitCap() * 200f, a.hp(), 0.01);
        a.getEntityData().set(AircraftEntity.HP, 1f);
        a.hurt(sl.damageSources().playerAttack(p), 20);
        // At 1 hp, a 20-damage hit puts the craft into its crash state rather than removing it at
        // once.
        assertTrue(a.crashing());
        Host.tick(3);
        assertTrue(a.isRemoved(), "a crashed craft on the ground explodes");
        // Item entities within 4 blocks of the spot are the wreck's drops; they are discarded
        // after counting so later tests start without them.
        List<Entity> drops = sl.getEntities((Entity) null, new AABB(X - 4, Y - 2, Z - 4, X + 4, Y + 4, Z + 4),
                e -> e instanceof net.minecraft.world.entity.item.ItemEntity);
        assertTrue(drops.size() >= 3, "ingots drop");
        drops.forEach(Entity::discard);
        // far below the world a craft is simply removed
        AircraftEntity low = AirTest.place("ru_cargo", X, Y, Z);
        low.setPos(X, sl.getMinBuildHeight() - 40, Z);
        Host.tick(1);
        assertTrue(low.isRemoved());
    }
}
