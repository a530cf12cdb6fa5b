/*
 * Tests the AA turret entities through the player's inputs. Turrets are placed from items that may
 * carry saved state, then serviced with ammo and repair items, picked up, linked to radar stations
 * and driven. Each test starts with an empty inventory and the player six blocks south of T facing
 * north. The after-step dismounts the player, discards every turret within 30 blocks of T and
 * clears the ground, so no turret, block or screen carries into the next test. Panel buttons send
 * requests to the server, so a tick follows each click before results are checked.
 */
package com.example.serveradar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;


import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import standin.Host;

/** RADAR-5 placing, RADAR-6 servicing, RADAR-8 driving and RADAR-9 linking turrets. */
class TurretTest {
    static final int TX = R.X + 100;
    /**
     * Turrets stand at y 64, one above the floor block that place() clicks.
     */
    static final BlockPos T = new BlockPos(TX, 64, 0);

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @BeforeEach
    void stand() {
        R.floor(TX, 0, 12);
        Host.player().moveTo(TX + 0.5, 64, 6.5, 180f, 0f);
        Host.player().messages.clear();
        Host.player().getInventory().clearContent();
    }

    @AfterEach
    void reset() {
        // Closed and dismounted first, so a TurretScreen or ride left by one test cannot affect
        // the next.
        Minecraft.getInstance().setScreen(null);
        Host.player().stopRiding();
        Host.player().setShiftKeyDown(false);
        Host.player().getInventory().clearContent();
        for (TurretEntity t : turrets()) t.discard();
        R.clear(new BlockPos(TX - 12, 63, -12), new BlockPos(TX + 12, 65, 12));
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    static List<TurretEntity> turrets() {
        // A 30-block box covers every placement in this class; the farthest is 8 blocks east of T.
        return R.level().getEntitiesOfClass(TurretEntity.class, new AABB(T).inflate(30));
    }

    /** Places a turret of that unit from the main hand on the floor block below pos. */
    static TurretEntity place(String unit, BlockPos pos, CompoundTag data) {
        // When data is given it goes into the item's CUSTOM_DATA, from which placement restores
        // hp, ammo and missiles.
        ItemStack st = new ItemStack(R.item("serveradar:" + unit));
        if (data != null) st.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, st);
        // Clicking the top face of the block below pos is what makes the turret appear at pos.
        Host.useItemOn(pos.below(), Direction.UP, InteractionHand.MAIN_HAND);
        // Finds the turret by block position and returns null when nothing spawned, as in the
        // blocked case.
        for (TurretEntity t : turrets()) if (t.blockPosition().equals(pos)) return t;
        return null;
    }

    @Test
    void placeRestoresAndBlocked() {
        CompoundTag d = new CompoundTag();
        d.putFloat("hp", 50f);
        d.putInt("ammo", 500);
        d.putInt("missiles", 0);
        TurretEntity t = place("aa_gun", T, d);
        assertEquals(TSpec.Kind.GUN, t.unit().kind());
        assertEquals(Host.player().getUUID(), t.owner);
        assertEquals(50f, t.hp());
        assertEquals(500, t.ammo());
        assertTrue(Host.player().getMainHandItem().isEmpty());
        // Facing the player, who stands south (+z) of it.
        assertEquals(0f, t.getYRot(), 0.01);
        // No room under a block: nothing spawns and the item stays.
        BlockPos b = T.offset(6, 0, 0);
        // Planks one above b leave no headroom; flag 3 sends the change to clients and updates
        // neighbours.
        R.level().setBlock(b.above(), net.minecraft.world.level.block.Blocks.OAK_PLANKS.defaultBlockState(), 3);
        assertNull(place("aa_long", b, null));
        assertTrue(R.said(Host.player(), "Недостаточно места."));
        // The refused placement does not consume the item.
        assertEquals(1, Host.player().getMainHandItem().getCount());
        // A fresh item gives the full loadout of its kind.
        R.clear(b.above(), b.above());
        TurretEntity l = place("aa_long", b, null);
        // Without custom data the values come from TSpec.Kind.LONG.
        assertEquals(TSpec.Kind.LONG.missiles, l.missiles());
        assertEquals(TSpec.Kind.LONG.hp, l.hp());
    }

    @Test
    void serviceItemsScreenAndPickup() {
        CompoundTag d = new CompoundTag();
        d.putFloat("hp", 50f);
        d.putInt("ammo", 250);
        d.putInt("missiles", 3);
        TurretEntity t = place("aa_short", T, d);
        // One of two gunpowder is used per interaction: 250 + 100 gives 350.
        R.hold("minecraft:gunpowder", 2);
        Host.interact(t, InteractionHand.MAIN_HAND);
        assertEquals(350, t.ammo());
        assertEquals(1, Host.player().getMainHandItem().getCount());
        // One missile adds one: 3 becomes 4.
        R.hold("servearms:ammo_aa_missile", 1);
        Host.interact(t, InteractionHand.MAIN_HAND);
        assertEquals(4, t.missiles());
        // An iron ingot repairs 20: 50 becomes 70.
        R.hold("minecraft:iron_ingot", 1);
        Host.interact(t, InteractionHand.MAIN_HAND);
        assertEquals(70f, t.hp());
        // An aluminium ingot repairs 45: 70 becomes 115.
        R.hold("servearms:aluminum_ingot", 1);
        Host.interact(t, InteractionHand.MAIN_HAND);
        assertEquals(115f, t.hp());
        // Plain RMB opens the panel; its button picks the turret up into an item carrying its state.
        Host.player().getInventory().clearContent();
        Host.interact(t, InteractionHand.MAIN_HAND);
        assertInstanceOf(TurretScreen.class, Minecraft.getInstance().screen);
        assertTrue(Host.clickButton("Забрать установку"));
        Host.tick(1);
        assertTrue(t.isRemoved());
        ItemStack item = Host.player().getInventory().getItem(0);
        assertSame(R.item("serveradar:aa_short"), item.getItem());
        // TurretItem.data reads back what pickup stored, so the values match the turret just
        // before it was removed.
        CompoundTag saved = TurretItem.data(item);
        assertEquals(115f, saved.getFloat("hp"));
        assertEquals(350, saved.getInt("ammo"));
        assertEquals(4, saved.getInt("missiles"));
        // The item bar shows the saved hp: 115 of 170 is 9 of 13 steps.
        assertTrue(item.getItem().isBarVisible(item));
        // 13 × 115 / 170 is about 8.8, which gives 9.
        assertEquals(9, item.getItem().getBarWidth(item));
    }

    /** RADAR-6: panel actions need range; sneak pickup needs the owner (or creative). */
    @Test
    void sneakPickupAndDistantActionsNeedOwnerAndRange() {
        TurretEntity t = place("aa_gun", T, null);
        // Panel actions need the player within 20 blocks.
        Host.player().moveTo(TX + 0.5, 64, 40.5, 180f, 0f);
        TurretEntity.act(Host.player(), new Net.TurretAct(t.getId(), 3, BlockPos.ZERO));
        assertFalse(t.isRemoved());
        Host.player().moveTo(TX + 0.5, 64, 6.5, 180f, 0f);
        Host.player().setShiftKeyDown(true);
        // Someone else's turret stays where it is.
        java.util.UUID mine = t.owner;
        // A foreign owner makes the sneak pickup fail with a refusal line.
        t.owner = java.util.UUID.randomUUID();
        Host.interact(t, InteractionHand.MAIN_HAND);
        assertFalse(t.isRemoved());
        assertTrue(R.said(Host.player(), "Это не ваша установка."));
        t.owner = mine;
        // With the owner restored, sneak pickup removes the turret and puts its item in the first
        // inventory slot.
        Host.interact(t, InteractionHand.MAIN_HAND);
        assertTrue(t.isRemoved());
        assertSame(R.item("serveradar:aa_gun"), Host.player().getInventory().getItem(0).getItem());
    }

    @Test
    void linkerBindsBothWaysAndSneakUnlinks() {
        BlockPos s = T.offset(8, 0, 0);
        R.place(s, "serveradar:radar_station");
        TurretEntity t = place("aa_long", T, null);
        R.hold("serveradar:aa_linker", 1);
        // With the linker, station first and then turret binds them; sneak on the turret unbinds.
        Host.useItemOn(s, Direction.UP, InteractionHand.MAIN_HAND);
        assertTrue(R.said(Host.player(), "Станция выбрана"));
        Host.interact(t, InteractionHand.MAIN_HAND);
        assertEquals(s, t.linked);
        Host.player().setShiftKeyDown(true);
        Host.interact(t, InteractionHand.MAIN_HAND);
        assertNull(t.linked);
        Host.player().setShiftKeyDown(false);
        // Turret first, then the station.
        Host.interact(t, InteractionHand.MAIN_HAND);
        Host.useItemOn(s, Direction.UP, InteractionHand.MAIN_HAND);
        assertEquals(s, t.linked);
        assertTrue(R.said(Host.player(), "Привязано: установка получает цели"));
        // The panel lists the station and unlinks / relinks through its buttons.
        Host.player().getInventory().clearContent();
        Host.interact(t, InteractionHand.MAIN_HAND);
        assertTrue(Host.clickButton("Отвязать от станции"));
        Host.tick(1);
        assertNull(t.linked);
        Host.interact(t, InteractionHand.MAIN_HAND);
        // The relink button is labelled with the station's x, so the panel offers the nearby
        // station.
        assertTrue(Host.clickButton("Привязать: " + s.getX()));
        Host.tick(1);
        assertEquals(s, t.linked);
        // Someone else's station is refused; so is one beyond 200 blocks.
        RadarStationBE st = (RadarStationBE) R.level().getBlockEntity(s);
        // A foreign owner makes the linker refuse; t.unlink() first so the null check means the
        // link was refused, not just left unchanged.
        st.owner = java.util.UUID.randomUUID();
        t.unlink();
        R.hold("serveradar:aa_linker", 1);
        Host.useItemOn(s, Direction.UP, InteractionHand.MAIN_HAND);
        Host.interact(t, InteractionHand.MAIN_HAND);
        assertNull(t.linked);
        assertTrue(R.said(Host.player(), "Это чужая станция."));
        // Direct link to a spot 209 blocks away fails on the 200-block limit.
        assertFalse(t.link(s.offset(201, 0, 0)));
        R.clear(s, s);
    }

    @Test
    void driveFromThePanelWithKeys() {
        TurretEntity t = place("aa_gun", T, null);
        Host.player().getInventory().clearContent();
        Host.interact(t, InteractionHand.MAIN_HAND);
        // The ride button seats the player after the server handles it one tick later.
        assertTrue(Host.clickButton("Сесть и ехать"));
        Host.tick(1);
        assertSame(t, Host.player().getVehicle());
        Minecraft.getInstance().setScreen(null);
        double z0 = t.getZ();
        // Released in finally, so a held forward key never leaks into later tests.
        Minecraft.getInstance().options.keyUp.setDown(true);
        try {
            Host.tick(20);
        } finally {
            Minecraft.getInstance().options.keyUp.setDown(false);
        }
        // Hull yaw 0 faces +z.
        assertTrue(t.getZ() > z0 + 0.5, "drove forward: " + z0 + " -> " + t.getZ());
        // Seated: attacks and block use are locked; Y toggles the sight and the HUD layer draws.
        assertFalse(Host.attack(t));
        R.hold("minecraft:gunpowder", 1);
        Host.useItemOn(new BlockPos(TX + 5, 63, 5), Direction.UP, InteractionHand.MAIN_HAND);
        assertEquals(1, Host.player().getMainHandItem().getCount());
        Host.pressKey("key.serveradar.sight");
        assertTrue(ClientTurret.sight);
        Host.frame();
        // Sneaking turns the sight off again.
        Host.sneak();
        assertFalse(ClientTurret.sight);
    }
}
