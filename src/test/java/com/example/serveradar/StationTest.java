/*
 * Exercises the ground radar station and its operator screen through the player's own clicks and
 * keys. Sneak-use toggles the station, use with an item stocks it, and plain use binds the player
 * as an operator and opens OperatorScreen. Before each test the player stands four blocks south
 * facing the spot and places a fresh station, becoming its owner. The after-step closes any screen
 * and clears the station. The screen's current server state is read from its private "st" field by
 * reflection, and Host.tick drives the 10-tick polls and the key round trips.
 */
package com.example.serveradar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.example.servearty.Acdu;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** RADAR-2 ground radar station and RADAR-3 its operator screen. */
class StationTest {
    static final BlockPos S = new BlockPos(R.X + 40, 64, 0);

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @BeforeEach
    void stand() {
        // Yaw 180 faces north (-z), so from z + 4.5 the player looks at S and clicks land on the
        // station.
        Host.player().moveTo(S.getX() + 0.5, 64, S.getZ() + 4.5, 180f, 0f);
        Host.player().messages.clear();
        R.place(S, "serveradar:radar_station");
        // Emptied after placing, so a test's first click is an empty-hand use rather than another
        // placement.
        Host.player().getInventory().clearContent();
    }

    @AfterEach
    void reset() {
        // Closing the screen keeps an OperatorScreen left by one test from passing the next test's
        // assertInstanceOf.
        Minecraft.getInstance().setScreen(null);
        Host.player().setShiftKeyDown(false);
        Host.player().getInventory().clearContent();
        R.clear(S.below(), S);
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    static RadarStationBE be() {
        return (RadarStationBE) R.level().getBlockEntity(S);
    }

    @Test
    void stationOwnerToggleAndStock() {
        RadarStationBE be = be();
        assertEquals(Host.player().getUUID(), be.owner());
        assertEquals(0, be.model);
        // A frame draws the station in sight through its renderer, from the model's mesh.
        Host.frame();
        // Expected radius is the model-0 base times the station multiplier, capped at the AA
        // range.
        assertEquals(Math.min(RadarConfig.stationBase(0) * RadarConfig.station(), RadarConfig.aaRange()), be.radius(), 0.01);
        boolean on = be.online();
        // Checked against the prior state, so the toggle test holds whether the station starts on
        // or off.
        Host.player().setShiftKeyDown(true);
        Host.useItemOn(S, Direction.UP, InteractionHand.MAIN_HAND);
        assertEquals(!on, be.online());
        Host.player().setShiftKeyDown(false);
        // Of three gunpowder one is used, giving 100 rounds; one click takes one item.
        R.hold("minecraft:gunpowder", 3);
        Host.useItemOn(S, Direction.UP, InteractionHand.MAIN_HAND);
        assertEquals(100, be.ammo());
        assertEquals(2, Host.player().getMainHandItem().getCount());
        // Of two missiles one is loaded per click, leaving one in the hand.
        R.hold("servearms:ammo_aa_missile", 2);
        Host.useItemOn(S, Direction.UP, InteractionHand.MAIN_HAND);
        assertEquals(1, be.missiles());
        assertTrue(R.said(Host.player(), "Склад станции: ракет 1/64, патронов 100/4000"));
        // 64 missiles at most: the item that finds the store full stays in the hand.
        be.missiles = 63;
        // With 63 set directly, this click uses the missile still in hand to reach 64. The next
        // missile finds the store full and is kept, so the count stays 1.
        Host.useItemOn(S, Direction.UP, InteractionHand.MAIN_HAND);
        R.hold("servearms:ammo_aa_missile", 1);
        Host.useItemOn(S, Direction.UP, InteractionHand.MAIN_HAND);
        assertEquals(64, be.missiles());
        assertEquals(1, Host.player().getMainHandItem().getCount());
        assertTrue(R.said(Host.player(), "ракет 64/64, патронов 100/4000 §c(склад полон)"));
        // Someone else's station: no toggle without permission 2; an ownerless one: anyone.
        Host.player().getInventory().clearContent();
        Host.player().setShiftKeyDown(true);
        int perm = Host.player().getPermissionLevel();
        try {
            // Level 0 drops the permission-2 override, so ownership alone decides.
            Host.player().setPermissionLevel(0);
            be.owner = java.util.UUID.randomUUID();
            on = be.online();
            Host.useItemOn(S, Direction.UP, InteractionHand.MAIN_HAND);
            assertEquals(on, be.online());
            assertTrue(R.said(Host.player(), "Это чужая станция."));
            // A null owner lets anyone toggle, even without permission.
            be.owner = null;
            Host.useItemOn(S, Direction.UP, InteractionHand.MAIN_HAND);
            assertEquals(!on, be.online());
        } finally {
            Host.player().setPermissionLevel(perm);
        }
    }

    @Test
    void operatorScreenBindsTogglesAndUnbinds() throws Exception {
        RadarStationBE be = be();
        // Plain use with an empty hand binds the player as operator and opens the screen in the
        // same step.
        Host.useItemOn(S, Direction.UP, InteractionHand.MAIN_HAND);
        assertTrue(be.isOperator(Host.player().getUUID()));
        assertInstanceOf(OperatorScreen.class, Minecraft.getInstance().screen);
        // The key asks the server again: with the screen closed the state reopens it.
        Minecraft.getInstance().setScreen(null);
        // The key goes to the server and the reply reopens the screen one tick later.
        Host.pressKey("key.serveradar.operator");
        Host.tick(1);
        assertInstanceOf(OperatorScreen.class, Minecraft.getInstance().screen);
        boolean on = be.online();
        assertTrue(Host.clickButton("Настройки"));
        // The button's label depends on the current state. After one tick the server has flipped
        // it, and Acdu.active confirms the label now offers the opposite action.
        assertTrue(Host.clickButton(on ? "Выключить станцию" : "Включить станцию"));
        Host.tick(1);
        assertEquals(!on, be.online());
        assertTrue(Acdu.active(on ? "Включить станцию" : "Выключить станцию"), "the button reads the new state");
        // The open screen polls the server every 10 ticks.
        be.setOnline(on);
        Host.tick(10);
        assertEquals(on, state((OperatorScreen) Minecraft.getInstance().screen).online());
        assertTrue(Host.clickButton("Отвязаться"));
        Host.tick(1);
        assertFalse(be.isOperator(Host.player().getUUID()));
        // Not bound any more: the key only answers with a line.
        Minecraft.getInstance().setScreen(null);
        // Cleared on the client player, where the key's reply line arrives when no station is
        // bound.
        Host.localPlayer().messages.clear();
        Host.pressKey("key.serveradar.operator");
        Host.tick(1);
        assertNull(Minecraft.getInstance().screen);
        assertTrue(R.said(Host.localPlayer(), "Вы не привязаны ни к одной РЛС"));
    }

    /** RADAR-3: act 3 moves to the operator's next station; a station that is no longer friendly answers status 2. */
    @Test
    void nextStationAndAccessLost() throws Exception {
        // A second station 3 blocks east, also placed by the player, so the player owns and may
        // operate both.
        BlockPos s2 = S.offset(3, 0, 0);
        R.place(s2, "serveradar:radar_station");
        Host.player().getInventory().clearContent();
        try {
            // Binding to s2 and then S makes the player an operator of two stations, and the
            // screen shows the last one clicked.
            Host.useItemOn(s2, Direction.UP, InteractionHand.MAIN_HAND);
            Host.useItemOn(S, Direction.UP, InteractionHand.MAIN_HAND);
            OperatorScreen os = assertInstanceOf(OperatorScreen.class, Minecraft.getInstance().screen);
            assertEquals(S, state(os).pos());
            assertEquals(2, state(os).total());
            assertTrue(Host.clickButton("Настройки"));
            // Next station steps S → s2 → S, wrapping after the last, and the counter shows the
            // position of the shown station.
            assertTrue(Host.clickButton("Следующая станция"));
            assertEquals(s2, state(os).pos());
            assertTrue(Acdu.active("Следующая станция (2/2)"), "the counter follows the shown station");
            assertTrue(Host.clickButton("Следующая станция"));
            assertEquals(S, state(os).pos());
            // The shown station changes hands: the next poll unbinds with status 2.
            be().owner = java.util.UUID.randomUUID();
            Host.tick(10);
            assertEquals(2, state(os).status());
            assertFalse(be().isOperator(Host.player().getUUID()));
        } finally {
            R.clear(s2.below(), s2);
        }
    }

    /** RADAR-3: shell-impact lines in the links list are neither counted nor shown as linked turrets. */
    @Test
    void shellLinesAreNotLinkedTurrets() {
        // Builds the screen state by hand with an empty turret list and a single links line that
        // is a shell-impact report. Host.pump delivers it, and the client opens the screen from
        // it.
        PacketDistributor.sendToPlayer(Host.player(), new Net.OpState(0, 0, 1, S, 0, true, true, "", 220, 0, 0, 1,
                List.of(), List.of("§6Снаряд #7: падение через 3 с, кв. скрыт; пуск из кв. скрыт")));
        Host.pump();
        assertInstanceOf(OperatorScreen.class, Minecraft.getInstance().screen);
        assertTrue(Host.clickButton("Обзор"));
        List<String> drawn = Host.frame();
        // The drawn text right after the linked-turrets label is its count, 0 because the shell
        // line is not counted.
        assertEquals("0", drawn.get(drawn.indexOf("Привязано установок ПВО") + 1));
        assertTrue(Host.clickButton("Связи ПВО"));
        drawn = Host.frame();
        assertTrue(drawn.stream().anyMatch(t -> t.startsWith("Нет привязанных установок")), drawn.toString());
    }

    static Net.OpState state(OperatorScreen os) throws ReflectiveOperationException {
        // Reads the private field by name, so renaming it in OperatorScreen makes this throw.
        var f = OperatorScreen.class.getDeclaredField("st");
        f.setAccessible(true);
        return (Net.OpState) f.get(os);
    }

    @Test
    void overviewListsLinkedTurretsAndLaunchDetections() throws Exception {
        RadarStationBE be = be();
        R.floor(S.getX() + 6, 0, 2);
        R.hold("serveradar:aa_gun", 1);
        // Clicking the top of the floor block at y 63, six blocks east, stands the turret at y 64
        // next to S.
        Host.useItemOn(new BlockPos(S.getX() + 6, 63, 0), Direction.UP, InteractionHand.MAIN_HAND);
        // Only one turret is placed in range, so the first one found is it.
        TurretEntity t = R.level().getEntitiesOfClass(TurretEntity.class, new net.minecraft.world.phys.AABB(S).inflate(10)).get(0);
        try {
            assertTrue(t.link(S));
            // A launch detection 100 blocks east at the current game time, so it is still fresh
            // when the screen opens.
            be.addLaunchDetect(S.getX() + 100, S.getZ(), R.level().getGameTime());
            Host.player().getInventory().clearContent();
            Host.useItemOn(S, Direction.UP, InteractionHand.MAIN_HAND);
            OperatorScreen os = assertInstanceOf(OperatorScreen.class, Minecraft.getInstance().screen);
            Net.OpState st = state(os);
            // The turret line shows type, full hp 90/90 and its 6-block distance; the detection
            // line starts with its x.
            assertTrue(st.links().contains("aa_gun · прочность 90/90 · 6 м"), st.links().toString());
            assertTrue(st.links().stream().anyMatch(l -> l.startsWith("!ПУСК орудия ≈ (" + (S.getX() + 100))));
        } finally {
            t.discard();
            R.clear(new BlockPos(S.getX() + 4, 63, -2), new BlockPos(S.getX() + 8, 63, 2));
        }
    }

    @Test
    void operatorLimitComesFromTheAdminSetting() {
        RadarStationBE be = be();
        try {
            // With a limit of 1, the random operator takes the only slot, so the player's click is
            // refused and no screen opens.
            com.example.serveadmin.AdminSettings.set("radar.maxOps", 1);
            assertTrue(be.addOperator(java.util.UUID.randomUUID()));
            Host.useItemOn(S, Direction.UP, InteractionHand.MAIN_HAND);
            assertFalse(be.isOperator(Host.player().getUUID()));
            assertTrue(R.said(Host.player(), "максимум операторов (1)"));
            assertNull(Minecraft.getInstance().screen);
        } finally {
            // Reset in finally so other tests get the default limit.
            com.example.serveadmin.AdminSettings.reset("radar.maxOps");
        }
        // The same click now binds with the other operator still present, so the limit is read at
        // click time.
        Host.useItemOn(S, Direction.UP, InteractionHand.MAIN_HAND);
        assertTrue(be.isOperator(Host.player().getUUID()));
    }
}
