/*
 * Checks scout drones through the host: placing one from its item, picking it up with its hull
 * saved in the item, refusing a player who is not the owner, and flying it with the remote. The
 * Spot extension boots the host, lays the floor once, resets the player before each test and
 * discards nearby entities after it. place() is the shared step: it puts a drone item in the main
 * hand, uses it on the floor block under the spot and looks up the entity that appears. The after
 * hook releases the client jump key, which the flying test holds down.
 */
package com.example.serveair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import standin.Host;

/** Scout drones: place, pick up, remote control by the owner (AIR-26, AIR-27). */
class AirScoutTest {
    /**
     * Y is the block the drone stands in; place() uses the block below it, Y - 1, which is the
     * plank floor the Spot lays at height 63.
     */
    static final int X = 40700, Y = 64, Z = 0;

    /**
     * standZ -3.5 puts the player 3.5 blocks south of the placing block, nearer than the default
     * 8.5.
     */
    @RegisterExtension
    static final AirTest.Spot SPOT = new AirTest.Spot(X, -3.5);

    @AfterEach
    void after() {
        // The key state lives in the shared client and survives between tests, so a failed
        // assertion before the flying test releases Space would otherwise leave it held.
        Minecraft.getInstance().options.keyJump.setDown(false);
    }

    /**
     * The variant indexes Reg.SCOUT_ITEMS: the tests use 0 (the quadcopter, full charge 7200) and
     * 1 (the wider craft, full charge 14400).
     */
    static ScoutEntity place(int variant) {
        ServerPlayer p = Host.player();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Reg.SCOUT_ITEMS.get(variant).get()));
        Host.useItemOn(new BlockPos(X, Y - 1, Z), Direction.UP, InteractionHand.MAIN_HAND);
        // Returns the first drone in a 6-block box around the spot, or null when the item placed
        // nothing; there is no filter for removed drones, so this only suits the first placement
        // in a test.
        return AirTest.level().getEntitiesOfClass(ScoutEntity.class, new AABB(X - 3, Y - 3, Z - 3, X + 3, Y + 3, Z + 3))
                .stream().findFirst().orElse(null);
    }

    @Test
    void placeAndPickUpKeepsHullAndCharge() throws Exception {
        ServerPlayer p = Host.player();
        // Blocks either side leave room for the 0.8-wide quadcopter box, not for the 1.4-wide plane.
        AirTest.level().setBlock(new BlockPos(X - 1, Y, Z), Blocks.STONE.defaultBlockState(), 3);
        AirTest.level().setBlock(new BlockPos(X + 1, Y, Z), Blocks.STONE.defaultBlockState(), 3);
        // With stone at X - 1 and X + 1, only the one-block gap at X is free, so variant 1 does
        // not fit: nothing is placed and the player gets the no-room message.
        assertNull(place(1));
        assertTrue(AirTest.said(p, "Недостаточно места."));
        AirTest.level().setBlock(new BlockPos(X - 1, Y, Z), Blocks.AIR.defaultBlockState(), 3);
        AirTest.level().setBlock(new BlockPos(X + 1, Y, Z), Blocks.AIR.defaultBlockState(), 3);
        // Once the stones are gone the same item does place: the drone starts at its full 14400
        // charge and the item leaves the hand.
        ScoutEntity d = place(1);
        assertNotNull(d);
        assertEquals(14400, d.batt());
        assertTrue(p.getMainHandItem().isEmpty());
        // The hit lowers the hull below its full value, so the 10 read back from the item proves
        // the damage was saved rather than reset.
        d.hurt(AirTest.level().damageSources().generic(), 4f);
        p.setShiftKeyDown(true);
        // Interacting while sneaking picks the drone up, removing the entity and giving an item
        // whose custom data holds "hp".
        Host.interact(d, InteractionHand.MAIN_HAND);
        assertTrue(d.isRemoved());
        ItemStack item = AirTest.find(p, Reg.SCOUT_ITEMS.get(1).get());
        assertEquals(10f, ScoutItem.data(item).getFloat("hp"));
        // placed again, the saved hull comes back; another player's drone refuses
        p.setShiftKeyDown(false);
        p.getInventory().clearContent();
        p.setItemInHand(InteractionHand.MAIN_HAND, item);
        Host.useItemOn(new BlockPos(X, Y - 1, Z), Direction.UP, InteractionHand.MAIN_HAND);
        // The picked-up drone is already removed but can still match the query, so the filter
        // keeps it from being taken for the new one.
        ScoutEntity again = AirTest.level().getEntitiesOfClass(ScoutEntity.class, new AABB(X - 3, Y - 3, Z - 3, X + 3, Y + 3, Z + 3))
                .stream().filter(e -> !e.isRemoved()).findFirst().orElseThrow();
        assertEquals(10f, again.hp());
        // owner is private, so reflection sets it to a random UUID, making the drone belong to
        // someone else.
        java.lang.reflect.Field owner = ScoutEntity.class.getDeclaredField("owner");
        owner.setAccessible(true);
        owner.set(again, java.util.UUID.randomUUID());
        Host.interact(again, InteractionHand.MAIN_HAND);
        assertTrue(AirTest.said(p, "Это чужой дрон."));
        assertFalse(again.controlled());
    }

    @Test
    void ownerFliesTheQuadcopterByRemote() {
        ServerPlayer p = Host.player();
        Minecraft mc = Minecraft.getInstance();
        ScoutEntity d = place(0);
        assertEquals(7200, d.batt());
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Reg.SCOUT_REMOTE.get()));
        // Using the remote in hand gives the player control of the placed drone.
        Host.useItem(InteractionHand.MAIN_HAND);
        assertTrue(d.controlled());
        // One tick lets the client learn of the change; the camera is compared with the client's
        // entity for the same id, because server and client hold separate objects.
        Host.tick(1);
        assertEquals(mc.level.getEntity(d.getId()), mc.getCameraEntity(), "the camera moves to the drone's client copy");
        mc.options.keyJump.setDown(true);
        double y = d.getY();
        // Over 20 ticks with Space held the drone must rise more than a block, and the charge must
        // fall by at least 20, ending at 7180 or less.
        Host.tick(20);
        mc.options.keyJump.setDown(false);
        assertTrue(d.getY() > y + 1, "Space climbs: " + d.getY());
        assertTrue(d.batt() <= 7200 - 20, "one charge per controlled tick");
        Host.pressKey("key.serveair.scout_night");
        // Two ticks carry the key press to the server and let it apply the effect to the player,
        // not to the drone.
        Host.tick(2);
        assertTrue(p.hasEffect(MobEffects.NIGHT_VISION));
        Host.frame();
        // the remote again disconnects
        Host.useItem(InteractionHand.MAIN_HAND);
        Host.tick(1);
        assertFalse(d.controlled());
        // CONTROL maps a player's UUID to their control session; after disconnecting there must be
        // no entry, and the camera is the local player again.
        assertNull(ScoutEntity.CONTROL.get(p.getUUID()));
        assertEquals(Host.localPlayer(), mc.getCameraEntity());
    }
}
