package com.example.serveradio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.example.serveadmin.AdminSettings;
import com.example.serveadmin.AntiCheat;
import com.example.serveradio.client.RadioClient;
import com.example.serveradio.client.RadioScreen;
import com.example.serveradio.client.RadioWheelScreen;
import com.example.serveradio.client.SupplyRadioScreen;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import de.maxhenkel.voicechat.VoicechatHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

import standin.Host;

/** Radio (RADIO-1..6): settings screen, phrases and their listeners, supply call, voice, radio slot, admin settings. */
class RadioTest {
    static final double X = 81000.5, Y = 64, Z = 0.5;
    static int names;

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @BeforeEach
    void place() {
        Host.player().moveTo(X, Y, Z, 0f, 0f);
        AntiCheat.onLogout(Host.player().getUUID());
        for (String id : new String[] { "radio.range", "radio.intercept", "radio.enabled" }) AdminSettings.reset(id);
        giveRadio(Host.player());
        sounds().clear();
    }

    @AfterEach
    void clean() {
        Minecraft.getInstance().setScreen(null);
        RadioClient.PTT.release();
        Host.player().setPermissionLevel(4);
        Host.localPlayer().setPermissionLevel(4);
        for (String id : new String[] { "radio.range", "radio.intercept", "radio.enabled" }) AdminSettings.reset(id);
        RadioClient.on = true; RadioClient.ch = 1; RadioClient.vol = 70; RadioClient.squad = 1;
        tune(Host.player(), new RadioNet.RSet(true, 1, 70, 1));
        Host.player().getInventory().clearContent();
        Host.tick(10);
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    static List<SoundInstance> sounds() {
        return Minecraft.getInstance().getSoundManager().history();
    }

    /** The radio beeps heard by the local player. */
    static List<SoundInstance> beeps() {
        return sounds().stream().filter(s -> s.getLocation().getPath().equals("block.note_block.bit")).toList();
    }

    static void say(ServerPlayer p, int phrase) {
        RadioServer.cmd(p, phrase);
        Host.pump();
    }

    static void tune(ServerPlayer p, RadioNet.RSet set) {
        RadioServer.set(p, set);
        Host.pump();
    }

    static void giveRadio(ServerPlayer p) {
        p.getInventory().items.set(0, new ItemStack(RadioReg.RADIO.get()));
    }

    /** A second player with a radio, logged in next to the local one. */
    static ServerPlayer join(double dx) {
        String name = "Radio" + (++names);
        ServerPlayer p = new ServerPlayer(Host.server(), Host.server().overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        new ServerGamePacketListenerImpl(Host.server(), p);
        p.moveTo(X + dx, Y, Z, 0f, 0f);
        Host.server().getPlayerList().placeNewPlayer(p);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        VoicechatHost.connect(p.getUUID());
        giveRadio(p);
        return p;
    }

    static void leave(ServerPlayer p) {
        VoicechatHost.disconnect(p.getUUID());
        if (Host.server().getPlayerList().getPlayers().contains(p))
            p.connection.disconnect(net.minecraft.network.chat.Component.literal("bye"));
    }

    /** RADIO-1: the radio screen sets channel, power, volume; channel 12 only for a commander, else back to 1 with a notice. */
    @Test
    void settingsScreen() throws Exception {
        Host.pressKey("key.servearms.radio_open");
        assertInstanceOf(RadioScreen.class, Minecraft.getInstance().screen);
        // the hint names the wheel's bound key, U by default
        List<String> text = Host.frame();
        assertTrue(text.contains("U — быстрые команды"), text.toString());
        assertTrue(Host.clickButton("Командный"));
        assertEquals(12, RadioClient.ch); // an op is a commander: no reset
        Thread.sleep(1600); // phrase cooldown
        say(Host.player(), 4);
        assertEquals(1.5f, beeps().get(0).getPitch(), 1e-6); // command channel: kind 2

        Host.player().setPermissionLevel(0);
        Host.tick(2);
        assertTrue(Host.clickButton("Страна"));
        Host.tick(2);
        assertTrue(Host.clickButton("Командный"));
        assertEquals(1, RadioClient.ch); // the kind-3 feed "Командный канал недоступен" resets the client
        Field feed = RadioClient.class.getDeclaredField("FEED"); // the HUD's lines; on screen they are clipped
        feed.setAccessible(true);
        assertTrue(feed.get(null).toString().contains("who=Рация, text=Командный канал недоступен, sq=, kind=3"));
        Host.player().setPermissionLevel(4);
    }

    /** RADIO-2: a phrase from the wheel reaches the sender as an echo; allies hear within range, same channel, same squad on 11. */
    @Test
    void phrases() throws Exception {
        Thread.sleep(1600); // the local player's phrase cooldown
        Host.pressKey("key.servearms.radio_wheel");
        assertTrue(Minecraft.getInstance().screen instanceof RadioWheelScreen);
        var w = Minecraft.getInstance().getWindow();
        Host.clickAt(w.getGuiScaledWidth() / 2.0, w.getGuiScaledHeight() / 2.0 - 70, -1);
        Host.tick(1);
        assertNull(Minecraft.getInstance().screen);
        assertEquals(1, beeps().size());
        assertEquals(1.1f, beeps().get(0).getPitch(), 1e-6);
        assertEquals(0.35f, beeps().get(0).getVolume(), 1e-6);

        ServerPlayer far = join(1400), mid = join(1000), squad = join(10);
        try {
            say(far, 1);
            assertEquals(2, beeps().size()); // 1400 of 1500 blocks
            Host.command("/weather rain"); // range × 0.8
            say(mid, 1);
            assertEquals(3, beeps().size());
            Thread.sleep(1600);
            say(far, 1);
            assertEquals(3, beeps().size());
            Host.command("/weather thunder"); // range × 0.5
            say(mid, 1);
            assertEquals(3, beeps().size());
            Host.command("/weather clear");
            tune(squad, new RadioNet.RSet(true, 11, 70, 2));
            tune(Host.player(), new RadioNet.RSet(true, 11, 40, 1));
            say(squad, 2);
            assertEquals(3, beeps().size()); // other squad on channel 11
            tune(squad, new RadioNet.RSet(true, 11, 70, 1));
            Thread.sleep(1600);
            say(squad, 2);
            assertEquals(4, beeps().size());
            assertEquals(0.2f, beeps().get(3).getVolume(), 1e-6); // the receiver's own volume
            tune(squad, new RadioNet.RSet(true, 12, 70, 1)); // not a commander: back to 1
            Thread.sleep(1600);
            say(squad, 3);
            assertEquals(4, beeps().size());

            Host.player().getInventory().clearContent(); // no radio, no sound
            tune(squad, new RadioNet.RSet(true, 11, 70, 1));
            Thread.sleep(1600);
            say(squad, 2);
            assertEquals(4, beeps().size());
        } finally {
            Host.command("/weather clear");
            leave(far);
            leave(mid);
            leave(squad);
        }
        assertEquals("C999-8", RadioServer.label(1200, -100));
    }

    /** RADIO-1, RADIO-2, RADIO-4: a commander on channel 12 reaches the whole country at any distance and on any
     *  channel, by phrase (kind 2) and by voice; volume and squad are clamped; the HUD keeps the last 5 lines. */
    @Test
    void commandChannelAndClamps() {
        ServerPlayer chief = join(5000), mate = join(10);
        chief.setPermissionLevel(2);
        try {
            tune(chief, new RadioNet.RSet(true, 12, 70, 1));
            tune(Host.player(), new RadioNet.RSet(true, 11, 150, 0)); // volume 100, squad 1
            say(chief, 4);
            assertEquals(1, beeps().size());
            assertEquals(1.5f, beeps().get(0).getPitch(), 1e-6);
            assertEquals(0.9f, beeps().get(0).getVolume(), 1e-6);
            RadioServer.setPtt(chief, true);
            Host.tick(5);
            assertEquals(false, RadioServer.voiceCache(chief.getUUID()).get(Host.player().getUUID()));
            RadioServer.setPtt(chief, false);

            tune(mate, new RadioNet.RSet(true, 11, 70, 1));
            say(mate, 2);
            assertEquals(2, beeps().size()); // same squad after the clamp

            for (int i = 1; i <= 7; i++)
                PacketDistributor.sendToPlayer(Host.player(), new RadioNet.RFeed("Штаб", "строка " + i, "", 0, 0));
            List<String> lines = Host.frame();
            assertEquals(5, lines.stream().filter(t -> t.startsWith("Штаб: ")).count(), lines.toString());
            assertTrue(lines.contains("Штаб: строка 7") && !lines.contains("Штаб: строка 2"), lines.toString());
        } finally {
            leave(chief);
            leave(mate);
        }
    }

    /** RADIO-3: wheel sector 5 opens the supply screen; a kit card sends the order, which fails without the economy. */
    @Test
    void supplyCall() {
        Host.pressKey("key.servearms.radio_wheel");
        var w = Minecraft.getInstance().getWindow();
        double cx = w.getGuiScaledWidth() / 2.0, cy = w.getGuiScaledHeight() / 2.0;
        Host.clickAt(cx - 50, cy + 50, -1);
        Host.tick(1);
        assertTrue(Minecraft.getInstance().screen instanceof SupplyRadioScreen);
        Host.clickAt(cx, cy - 30 + 20, 0);
        assertNull(Minecraft.getInstance().screen);
        var msgs = Host.player().messages;
        assertEquals("Снабжение недоступно на этом сервере.", msgs.get(msgs.size() - 1).text().getString());

        Host.tick(4);
        PacketDistributor.sendToServer(new RadioNet.RSupply(3, 0));
        Host.pump();
        assertEquals("Неизвестный набор.", msgs.get(msgs.size() - 1).text().getString());
        Host.tick(4);
        PacketDistributor.sendToServer(new RadioNet.RSupply(0, 1));
        Host.pump();
        assertEquals("Наведитесь на землю не дальше 160 блоков.", msgs.get(msgs.size() - 1).text().getString());
        Host.player().getInventory().clearContent();
        Host.tick(4);
        PacketDistributor.sendToServer(new RadioNet.RSupply(0, 0));
        Host.pump();
        assertEquals("Нужна рация в слоте рации.", msgs.get(msgs.size() - 1).text().getString());
    }

    /** RADIO-4: holding push-to-talk makes the talker's microphone packets reach the listeners the radio rules pick. */
    @Test
    void pushToTalkVoice() {
        ServerPlayer near = join(50);
        ServerPlayer deaf = join(60);
        deaf.getInventory().clearContent();
        ServerPlayer other = join(70);
        tune(other, new RadioNet.RSet(true, 4, 70, 1));
        try {
            VoicechatHost.drainSent();
            RadioClient.PTT.press();
            Host.tick(6); // the client sends RPtt; listeners are rebuilt every 5 server ticks
            assertTrue(RadioClient.tx);
            assertEquals(Map.of(near.getUUID(), false), RadioServer.voiceCache(Host.player().getUUID()));
            VoicechatHost.speak(Host.player().getUUID(), new short[] { 100, -200, 300 });
            List<VoicechatHost.Sent> sent = VoicechatHost.drainSent();
            assertEquals(1, sent.size());
            assertEquals(near.getUUID(), sent.get(0).receiver());

            RadioClient.PTT.release();
            Host.tick(6);
            assertFalse(RadioClient.tx);
            VoicechatHost.speak(Host.player().getUUID(), new short[] { 100, -200, 300 });
            assertTrue(VoicechatHost.drainSent().isEmpty());
        } finally {
            leave(near);
            leave(deaf);
            leave(other);
        }
    }

    /** RADIO-5: clicking the slot left of the inventory moves the radio between cursor and slot; clone keeps or wipes it. */
    @Test
    void radioSlot() throws Exception {
        ServerPlayer sp = Host.player();
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true); // Shift: the vanilla inventory, not servearmor's EquipScreen
        Minecraft.getInstance().setScreen(new InventoryScreen(Host.localPlayer()));
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        InventoryScreen inv = (InventoryScreen) Minecraft.getInstance().screen;
        sp.containerMenu.setCarried(new ItemStack(RadioReg.RADIO.get()));
        Host.clickAt(inv.getGuiLeft() - 22 + 9, inv.getGuiTop() + 8 + 9, 0);
        assertTrue(RadioSlot.filled(sp));
        assertTrue(sp.containerMenu.getCarried().isEmpty());
        assertTrue(RadioClient.slotFilled);
        Host.clickAt(inv.getGuiLeft() - 22 + 9, inv.getGuiTop() + 8 + 9, 0); // within 150 ms: ignored
        assertTrue(RadioSlot.filled(sp));
        Thread.sleep(160);
        Host.tick(4);
        Host.clickAt(inv.getGuiLeft() - 22 + 9, inv.getGuiTop() + 8 + 9, 0);
        assertFalse(RadioSlot.filled(sp));
        assertTrue(sp.containerMenu.getCarried().is(RadioReg.RADIO.get()));
        assertFalse(RadioClient.slotFilled);
        sp.containerMenu.setCarried(ItemStack.EMPTY);
        Minecraft.getInstance().setScreen(null);

        RadioSlot.setFilled(sp, true);
        Host.pump();
        RadioClient.slotFilled = false;
        Host.respawn(); // a clone that is no death keeps the flag; respawn resends it
        assertTrue(RadioSlot.filled(Host.player()));
        assertTrue(RadioClient.slotFilled);
        RadioSlot.setFilled(Host.player(), false);
        Host.pump();

        ServerPlayer a = join(5), b = join(6);
        try {
            RadioSlot.setFilled(a, true);
            NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(b, a, false));
            assertTrue(RadioSlot.filled(b));
            b.getPersistentData().remove(RadioSlot.KEY);
            NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(b, a, true)); // death, keepInventory off, gear.drop on
            assertFalse(RadioSlot.filled(b));
            a.serverLevel().getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(true, Host.server());
            NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(b, a, true));
            assertTrue(RadioSlot.filled(b));
            a.serverLevel().getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(false, Host.server());

            a.getInventory().clearContent(); // a death drops the slot's radio (servearmor's Gear)
            Host.command("/intro skip " + a.getGameProfile().getName()); // a new player is held (unhurt) in the course
            assertTrue(a.hurt(a.damageSources().generic(), 1000f));
            assertFalse(RadioSlot.filled(a));
            List<ItemEntity> drops = a.level().getEntitiesOfClass(ItemEntity.class, new AABB(a.blockPosition()).inflate(4));
            assertTrue(drops.stream().anyMatch(d -> d.getItem().is(RadioReg.RADIO.get())), drops.toString());
            drops.forEach(ItemEntity::discard);
        } finally {
            a.serverLevel().getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(false, Host.server());
            leave(a);
            leave(b);
        }
    }

    /** RADIO-6: the panel's "Рация" settings switch the radio off and set its range for phrases and voice. */
    @Test
    void adminSettings() {
        ServerPlayer ally = join(1800);
        try {
            RadioClient.PTT.press();
            Host.tick(6); // the client sends RPtt; listeners are rebuilt every 5 server ticks
            assertTrue(RadioServer.voiceCache(Host.player().getUUID()).isEmpty()); // 1800 > 1500
            AdminSettings.set("radio.range", 2000);
            Host.tick(5);
            assertEquals(Map.of(ally.getUUID(), false), RadioServer.voiceCache(Host.player().getUUID()));
            AdminSettings.set("radio.enabled", 0);
            Host.tick(5);
            assertNull(RadioServer.voiceCache(Host.player().getUUID()));
            say(ally, 0);
            assertEquals(0, beeps().size());
        } finally {
            leave(ally);
        }
    }
}
