/*
 * Covers the howitzer's placement quota, its screen and loading, upgrades, crew seats, admin
 * switches, map fire through to impact, breaking and carrying it, and the shell's render range.
 * Its static helpers are also used by the other arty test classes. press and act sleep 260 ms
 * before acting. screenState and shown read the open screen's st and shownMsg fields through
 * Acdu.field. tab calls ArtyScreen's private setTab by reflection. reset breaks both gun
 * positions, clears the gun area and the floor at the map target, and restores the permission
 * level and the arty.enabled and arty.spread settings.
 */
package com.example.servearty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.serveadmin.AdminSettings;
import com.example.servearty.client.ArtyScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** Howitzer: placement quota, console, loading, upgrades, crew, map fire, shell flight and impact, breaking. */
class ArtyTest {
    static final int X = Acdu.X, Z = 200;
    static final BlockPos G = new BlockPos(X, 64, Z);

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void reset() {
        Minecraft.getInstance().setScreen(null);
        Host.player().getInventory().clearContent();
        Host.player().messages.clear();
        // upgradeCrewAdmin drops the player to level 0, so level 4 is put back.
        Host.player().setPermissionLevel(4);
        AdminSettings.reset("arty.enabled");
        AdminSettings.reset("arty.spread");
        // Both places a gun can stand here are checked, since upgradeCrewAdmin adds a second gun 4
        // blocks east.
        for (BlockPos p : new BlockPos[] {G, G.offset(4, 0, 0)})
            if (Acdu.level().getBlockEntity(p) instanceof ArtyBE) Host.breakBlock(p, Direction.UP);
        for (ItemEntity e : Acdu.near(ItemEntity.class, G, 40)) e.discard();
        for (ArtyShellEntity e : Acdu.near(ArtyShellEntity.class, G, 2000)) e.discard();
        Acdu.clear(new BlockPos(X - 8, 63, Z - 8), new BlockPos(X + 8, 66, Z + 8));
        // This removes the floor of radius 30 that mapFireImpact lays around the map target 800
        // blocks east.
        Acdu.clear(new BlockPos(X + 770, 63, Z - 30), new BlockPos(X + 830, 63, Z + 30));
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    static ArtyBE gun() {
        return (ArtyBE) Acdu.level().getBlockEntity(G);
    }

    static void act(int op, int a, int b, double x, double y, double z) {
        sleep();
        PacketDistributor.sendToServer(new ArtyNet.AAct(G, op, a, b, x, y, z));
        Host.pump();
    }

    /** The server drops most ops within 250 ms of the last one. */
    static void sleep() {
        try {
            // The 260 ms are just over the 250 ms window. An interrupt is rethrown unchecked so
            // that the caller fails.
            Thread.sleep(260);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns whether Host.clickButton found and clicked a button with this text. Some callers
     * assert on it, and others go on regardless.
     */
    static boolean press(String text) {
        sleep();
        return Host.clickButton(text);
    }

    static ArtyNet.AState screenState() {
        // The cast fails if the open screen is not the gun's.
        return (ArtyNet.AState) Acdu.field(Minecraft.getInstance().screen, "st");
    }

    static String shown() {
        return (String) Acdu.field(Minecraft.getInstance().screen, "shownMsg");
    }

    static void tab(int t) {
        try {
            // The method is looked up on ArtyScreen, so invoking it on any other screen fails and
            // is rethrown as IllegalStateException.
            var m = ArtyScreen.class.getDeclaredMethod("setTab", int.class);
            m.setAccessible(true);
            m.invoke(Minecraft.getInstance().screen, t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ARTY-1, 2, 3, 4, 15: place (quota), open, load from the inventory, the screen follows; break and carry. */
    @Test
    void placeOpenLoadBreak() {
        Acdu.floor(X, Z, 6);
        Acdu.place(G, "artillery_howitzer");
        assertNotNull(gun());
        assertEquals(Host.player().getUUID(), gun().owner);
        // The quota lets this player have one gun, so the second placement is refused and its
        // block stays air.
        Acdu.place(G.offset(4, 0, 0), "artillery_howitzer");
        assertTrue(Acdu.said(Host.player(), "У вашей страны уже есть гаубица"));
        assertTrue(Acdu.level().getBlockState(G.offset(4, 0, 0)).isAir());

        Host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Host.useItemOn(G, Direction.UP, InteractionHand.MAIN_HAND);
        assertInstanceOf(ArtyScreen.class, Minecraft.getInstance().screen);
        assertEquals(-1, screenState().loadedShell());
        press("Загрузить");
        assertTrue(shown().startsWith("Нет снаряда"), shown());
        Host.player().getInventory().add(new ItemStack(Acdu.item("artillery_shell_he"), 2));
        Host.player().getInventory().add(new ItemStack(Items.GUNPOWDER, 10));
        // With 2 HE and 10 powder in the inventory, loading takes one shell and sets pendShell to
        // 0, the HE index.
        assertTrue(press("Загрузить"));
        assertEquals(0, gun().pendShell);
        assertEquals(1, Acdu.count("artillery_shell_he"));
        // Ticks are added past reloadLeft so the loaded state reaches the screen, which then shows
        // shell 0 and no reload left.
        Host.tick(gun().reloadLeft + 11);
        assertEquals(0, gun().loadedShell);
        assertEquals(0, screenState().loadedShell());
        assertEquals(0, screenState().reloadLeft());

        List<Component> tip = new ArrayList<>();
        Acdu.item("artillery_shell_he").appendHoverText(new ItemStack(Acdu.item("artillery_shell_he")), null, tip, null);
        assertTrue(tip.size() >= 2);

        Minecraft.getInstance().setScreen(null);
        Host.breakBlock(G, Direction.UP);
        ItemStack drop = null;
        for (ItemEntity e : Acdu.near(ItemEntity.class, G, 3))
            if (e.getItem().is(ArtyReg.HOWITZER_ITEM.get())) drop = e.getItem();
        assertNotNull(drop);
        tip.clear();
        drop.getItem().appendHoverText(drop, null, tip, null);
        // The dropped item keeps the loaded state, and its tooltip says so.
        assertTrue(tip.stream().anyMatch(c -> c.getString().startsWith("Заряжено: ")), tip.toString());
        // carried back: the gun comes back loaded
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, drop.copy());
        // Placing from a copy of the drop restores the gun with shell 0 still loaded.
        Host.useItemOn(G.below(), Direction.UP, InteractionHand.MAIN_HAND);
        assertEquals(0, gun().loadedShell);
    }

    /** ARTY-9, 11, 13, 3 (rights): upgrade with confirmation and its cost, crew seats, admin switch, foreign gun. */
    @Test
    void upgradeCrewAdmin() {
        Acdu.floor(X, Z, 6);
        Acdu.place(G, "artillery_howitzer");
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Host.player().getInventory().add(new ItemStack(Items.IRON_INGOT, 16));
        Host.player().getInventory().add(new ItemStack(Items.REDSTONE, 8));
        Host.useItemOn(G, Direction.UP, InteractionHand.MAIN_HAND);
        tab(2);
        // The first press only asks for confirmation, so upg[0] stays at 0 until "Подтвердить?" is
        // pressed.
        assertTrue(press("Улучшить"));
        assertEquals(0, gun().upg[0]);
        assertTrue(press("Подтвердить?"));
        assertEquals(1, gun().upg[0]);
        // The upgrade uses up all 16 iron ingots.
        assertEquals(0, Host.player().getInventory().items.stream().filter(s -> s.is(Items.IRON_INGOT)).count());
        assertEquals(1, screenState().upg()[0]);

        tab(3);
        // Looking down at pitch 80 meets the floor, not a chest, so the link is refused.
        Host.player().setXRot(80f);
        assertTrue(press("Привязать контейнер (взгляд)"));
        assertTrue(shown().startsWith("Наведите взгляд на сундук"), shown());
        assertTrue(press("Наводчик"));
        assertEquals(Host.player().getUUID(), gun().gunner);
        // Standing 30 blocks away for 21 ticks makes the gunner lose the seat.
        Host.player().moveTo(X + 30.5, 64, Z + 0.5, 0f, 0f);
        Host.tick(21);
        assertNull(gun().gunner);

        Host.player().moveTo(X + 2.5, 64, Z + 0.5, 0f, 0f);
        // the loader asking for a gunner seat that someone else holds keeps his own seat
        act(12, 1, 0, 0, 0, 0);
        gun().gunner = java.util.UUID.randomUUID();
        assertTrue(press("Наводчик"));
        assertEquals("Место наводчика занято.", shown());
        assertEquals(Host.player().getUUID(), gun().loader);
        gun().gunner = null;
        AdminSettings.set("arty.enabled", 0);
        // With arty.enabled 0 the same seat request is refused with the admin message.
        act(12, 1, 0, 0, 0, 0);
        assertEquals("Артиллерия отключена администратором.", shown());
        AdminSettings.reset("arty.enabled");

        // a second gun needs arty.maxGuns 2
        AdminSettings.set("arty.maxGuns", 2);
        // maxGuns is reset in finally so that a failed placement cannot leave the raised limit
        // set.
        try {
            Acdu.place(G.offset(4, 0, 0), "artillery_howitzer");
        } finally {
            AdminSettings.reset("arty.maxGuns");
        }
        assertInstanceOf(ArtyBE.class, Acdu.level().getBlockEntity(G.offset(4, 0, 0)));

        // With a stranger as owner and no operator level, the use opens no screen and says the gun
        // is foreign.
        gun().owner = java.util.UUID.randomUUID();
        Host.player().setPermissionLevel(0);
        Minecraft.getInstance().setScreen(null);
        Host.useItemOn(G, Direction.UP, InteractionHand.MAIN_HAND);
        assertNull(Minecraft.getInstance().screen);
        assertTrue(Acdu.said(Host.player(), "Чужая гаубица"));
    }

    /** ARTY-5, 6, 7, 12, 8: the map button without the map mod, a map shot, flight, impact report, journal; spotter mark. */
    @Test
    void mapFireImpact() {
        Acdu.floor(X, Z, 6);
        BlockPos t = new BlockPos(X + 800, 63, Z);
        // A floor of radius 30 around the target makes the shell land there rather than fall out
        // of the loaded area.
        Acdu.floor(t.getX(), t.getZ(), 30);
        Host.player().moveTo(X + 2.5, 64, Z + 0.5, 0f, 0f);
        Acdu.place(G, "artillery_howitzer");
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Host.player().getInventory().add(new ItemStack(Acdu.item("artillery_shell_he"), 1));
        Host.player().getInventory().add(new ItemStack(Items.GUNPOWDER, 20));
        Host.useItemOn(G, Direction.UP, InteractionHand.MAIN_HAND);
        assertTrue(press("Карта: выбрать и стрелять"));
        assertTrue(shown().startsWith("Карта недоступна"));
        assertTrue(press("Загрузить"));
        Host.tick(gun().reloadLeft + 2);
        assertEquals(0, gun().loadedShell, shown());
        AdminSettings.set("arty.spread", 0); // the shot lands on the floor laid around the point
        // the map's pick callback sends op 15 with the picked column
        act(15, 0, 0, t.getX(), 0, t.getZ());
        assertTrue(shown().startsWith("Цель принята"), shown());
        for (int i = 0; i < 400 && gun().loadedShell >= 0; i++) Host.tick(1);
        assertEquals(-1, gun().loadedShell);
        // Right after firing, exactly one shell is still within 50 blocks of the gun, and the gun
        // has gained heat.
        assertEquals(1, Acdu.near(ArtyShellEntity.class, G, 50).size());
        assertTrue(gun().heat > 0);
        for (int i = 0; i < 1500 && !Acdu.near(ArtyShellEntity.class, G, 2000).isEmpty(); i++) Host.tick(1);
        assertTrue(Acdu.near(ArtyShellEntity.class, G, 2000).isEmpty());
        // Either impact report passes. The missing fizzle notice shows the shell hit the laid
        // floor.
        assertTrue(Acdu.said(Host.player(), "Попадание") || Acdu.said(Host.player(), "Промах"));
        assertTrue(!Acdu.said(Host.player(), "Снаряд упал"));
        tab(4);
        // After op 14 on the journal tab, the synced journal holds the one shot.
        act(14, 0, 0, 0, 0, 0);
        assertEquals(1, screenState().journal().size());

        // binoculars: look down at the floor next to the gun
        Minecraft.getInstance().setScreen(null);
        Acdu.hold("artillery_binoculars", 1);
        // Pitch 80 aims the binoculars at the floor beside the gun, which marks a spotter target
        // and sets obs.
        Host.player().moveTo(X + 2.5, 64, Z + 0.5, 0f, 80f);
        Host.useItem(InteractionHand.MAIN_HAND);
        assertTrue(Acdu.said(Host.player(), "Цель корректировщика отмечена"));
        assertTrue(gun().obs);
    }

    /** ARTY-6 (renderer range): a shell is drawn within the server-synced render.far, not the client's own file. */
    @Test
    void shellRenderRange() {
        ArtyShellEntity sh = new ArtyShellEntity(ArtyReg.SHELL.get(), Acdu.level());
        // render.far is sent as a server setting. The shell then draws at 1000 blocks and not at
        // 2100, which shows the synced value of 2000 is used.
        PacketDistributor.sendToPlayer(Host.player(), new com.example.serveradar.SettingsSync.Payload(
                List.of(new com.example.serveradar.SettingsSync.Entry("render.far", 2000))));
        Host.pump();
        try {
            assertTrue(sh.shouldRenderAtSqrDistance(1000.0 * 1000.0));
            assertTrue(!sh.shouldRenderAtSqrDistance(2100.0 * 2100.0));
        } finally {
            // This restores render.far to FarView.far() even if an assert fails, so later tests
            // draw with the usual range.
            PacketDistributor.sendToPlayer(Host.player(), new com.example.serveradar.SettingsSync.Payload(
                    List.of(new com.example.serveradar.SettingsSync.Entry("render.far", com.example.servearms.FarView.far()))));
            Host.pump();
        }
    }
}
