package com.example.servedrone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.example.serveadmin.AdminSettings;
import com.example.servearty.Acdu;
import com.example.servecruise.CruiseConfig;
import com.example.servedrone.client.DroneScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/**
 * Recon drone: deploy, bind, fly, marks, battery. DroneScreen reads held keys straight from GLFW, which has no
 * window here (no key is ever down), so while its view is open the tests tick the server and send the screen's
 * per-tick DCtl themselves; the screen's key events (F, G, L) and buttons run as they are.
 */
class DroneTest {
    static final int X = Acdu.X, Z = 400;

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void reset() {
        Minecraft.getInstance().setScreen(null);
        Minecraft.getInstance().setCameraEntity(Host.localPlayer());
        Host.player().getInventory().clearContent();
        Host.player().messages.clear();
        Host.player().setShiftKeyDown(false);
        AdminSettings.reset("drone.enabled");
        AdminSettings.reset("drone.range");
        for (DroneEntity d : Acdu.near(DroneEntity.class, new BlockPos(X, 64, Z), 300)) d.discard();
        Acdu.clear(new BlockPos(X - 15, 63, Z - 15), new BlockPos(X + 15, 63, Z + 15));
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    static DroneEntity deploy() {
        Acdu.floor(X, Z, 15);
        Acdu.hold("recon_drone", 1);
        Host.useItemOn(new BlockPos(X, 63, Z), Direction.UP, InteractionHand.MAIN_HAND);
        List<DroneEntity> l = Acdu.near(DroneEntity.class, new BlockPos(X, 64, Z), 3);
        assertEquals(1, l.size());
        return l.get(0);
    }

    /** One server tick with the stick input the drone screen would send this tick. */
    static void fly(DroneEntity d, float f, float s, float u, int ticks) {
        for (int i = 0; i < ticks; i++) {
            if (f != 0 || s != 0 || u != 0) PacketDistributor.sendToServer(new DroneNet.DCtl(f, s, u, 0, 0));
            Host.pump();
            Host.server().tick();
            Host.pump();
        }
    }

    /** DRONE-1, DRONE-2, DRONE-4, DRONE-6: deploy, bind, take off into the view, fly (its client copy hums), stale
     *  input, land (the hum stops). */
    @Test
    void deployBindFly() {
        DroneEntity d = deploy();
        assertTrue(Acdu.said(Host.player(), "Дрон выставлен."));
        assertEquals(CruiseConfig.droneBattery(), d.battery());
        ItemStack ctl = Acdu.hold("drone_controller", 1);
        Host.interact(d, InteractionHand.MAIN_HAND);
        assertEquals(d.getUUID(), DroneControllerItem.bound(Host.player().getMainHandItem()));
        List<Component> tip = new ArrayList<>();
        ctl.getItem().appendHoverText(Host.player().getMainHandItem(), null, tip, null);
        assertEquals("Привязан к дрону", tip.get(0).getString());

        Host.useItem(InteractionHand.MAIN_HAND);
        assertInstanceOf(DroneScreen.class, Minecraft.getInstance().screen);
        assertSame(Minecraft.getInstance().level.getEntity(d.getId()), Minecraft.getInstance().getCameraEntity());
        Host.tick(1);
        assertEquals(Host.player().getUUID(), d.operator());
        double y0 = d.getY(), x0 = d.getX(), z0 = d.getZ();
        fly(d, 0, 0, 1, 20);
        assertEquals(1, d.state());
        var sounds = Minecraft.getInstance().getSoundManager();
        Host.frame(); // the listener is the camera a frame sets up
        Host.tick(1);
        var hum = sounds.history().get(sounds.history().size() - 1);
        assertEquals(SoundEvents.BEE_LOOP_AGGRESSIVE.getLocation(), hum.getLocation());
        assertTrue(sounds.isActive(hum));
        assertTrue(d.getY() > y0 + 2, "climbed to " + d.getY());
        assertTrue(d.battery() < CruiseConfig.droneBattery());
        // forward is +Z at yaw 0 and positive strafe goes right (-X)
        fly(d, 1, 1, 0, 15);
        assertTrue(d.getZ() > z0 + 1 && d.getX() < x0 - 1, d.position().toString());
        // input stops without an exit: the drone must hover, not fly on with the last stick
        fly(d, 0, 0, 0, 20);
        double zs = d.getZ();
        fly(d, 0, 0, 0, 10);
        assertTrue(Math.abs(d.getZ() - zs) < 0.2, "drifted " + (d.getZ() - zs));

        // beyond drone.range the link is lost and the drone heads back to the operator
        AdminSettings.set("drone.range", 50);
        Host.player().moveTo(X + 60.5, 64, Z + 0.5, 0f, 0f);
        fly(d, 0, 0, 0, 2);
        assertEquals(2, d.state());
        double far = d.distanceTo(Host.player());
        fly(d, 0, 0, 0, 10);
        assertTrue(d.distanceTo(Host.player()) < far - 2);
        AdminSettings.reset("drone.range");
        Host.player().moveTo(X + 2.5, 64, Z + 0.5, 0f, 0f);
        fly(d, 0, 0, 0, 2);
        assertEquals(1, d.state());

        // L in the screen lands, even right after the screen's status poll
        PacketDistributor.sendToServer(new DroneNet.DAct(4));
        Minecraft.getInstance().keyboardHandler.keyPress(1L, GLFW.GLFW_KEY_L, 0, GLFW.GLFW_PRESS, 0);
        Host.pump();
        assertEquals("Посадка.", Acdu.field(Minecraft.getInstance().screen, "shown"));
        fly(d, 0, 0, 0, 120);
        assertEquals(0, d.state());
        Host.tick(12);
        assertFalse(sounds.isActive(hum));
        assertTrue(Host.clickButton("Выход"));
        assertNull(d.operator());
        assertNull(Minecraft.getInstance().screen);
    }

    /** DRONE-5: marks need flight; a block point is marked; the artillery call goes to ArtyDesignate. */
    @Test
    void marks() {
        DroneEntity d = deploy();
        Acdu.hold("drone_controller", 1);
        Host.interact(d, InteractionHand.MAIN_HAND);
        Host.useItem(InteractionHand.MAIN_HAND);
        var kb = Minecraft.getInstance().keyboardHandler;
        kb.keyPress(1L, GLFW.GLFW_KEY_F, 0, GLFW.GLFW_PRESS, 0);
        Host.pump();
        assertEquals("Нужен полёт.", Acdu.field(Minecraft.getInstance().screen, "shown"));
        fly(d, 0, 0, 1, 15);
        d.setXRot(60);
        int before = DroneSpots.count(Host.server(), com.example.servearms.Countries.of(Host.player()));
        PacketDistributor.sendToServer(new DroneNet.DAct(4));
        kb.keyPress(1L, GLFW.GLFW_KEY_F, 0, GLFW.GLFW_PRESS, 0);
        Host.pump();
        assertTrue(String.valueOf(Acdu.field(Minecraft.getInstance().screen, "shown")).startsWith("Точка ("));
        assertEquals(before + 1, DroneSpots.count(Host.server(), com.example.servearms.Countries.of(Host.player())));
        fly(d, 0, 0, 0, 6);
        kb.keyPress(1L, GLFW.GLFW_KEY_G, 0, GLFW.GLFW_PRESS, 0);
        Host.pump();
        assertEquals("У вашей страны нет гаубицы.", Acdu.field(Minecraft.getInstance().screen, "shown"));
    }

    /** DRONE-3 and DRONE-7: battery swap, pick-up with charge, charger, hover text; drones disabled. */
    @Test
    void batteryAndCharger() {
        DroneEntity d = deploy();
        d.setBattery(100);
        Acdu.hold("drone_battery", 2);
        Host.interact(d, InteractionHand.MAIN_HAND);
        assertEquals(CruiseConfig.droneBattery(), d.battery());
        assertEquals(1, Host.player().getMainHandItem().getCount());
        d.setBattery(CruiseConfig.droneBattery() / 2);
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Host.interact(d, InteractionHand.MAIN_HAND);
        assertTrue(Acdu.said(Host.player(), "Заряд 50%"));
        Host.player().setShiftKeyDown(true);
        Host.interact(d, InteractionHand.MAIN_HAND);
        Host.player().setShiftKeyDown(false);
        assertTrue(d.isRemoved());
        ItemStack it = Host.player().getInventory().getItem(0);
        assertEquals(CruiseConfig.droneBattery() / 2, DroneItem.battery(it));
        List<Component> tip = new ArrayList<>();
        it.getItem().appendHoverText(it, null, tip, null);
        assertEquals("Заряд: 50%", tip.get(0).getString());

        BlockPos c = new BlockPos(X + 3, 64, Z);
        Acdu.floor(X, Z, 15);
        Acdu.place(c, "drone_charger");
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, it);
        Host.useItemOn(c, Direction.UP, InteractionHand.MAIN_HAND);
        assertEquals(CruiseConfig.droneBattery(), DroneItem.battery(Host.player().getMainHandItem()));

        AdminSettings.set("drone.enabled", 0);
        Host.useItemOn(new BlockPos(X, 63, Z), Direction.UP, InteractionHand.MAIN_HAND);
        assertTrue(Acdu.said(Host.player(), "Дроны отключены администратором."));
        Acdu.clear(c, c);
    }
}
