package com.example.serveadmin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.example.Scene;
import com.example.serveadmin.AdminNet;
import com.example.serveadmin.AdminSettings;
import com.example.serveadmin.AntiCheat;
import com.example.servearms.ballistic.BalData;
import com.example.servearty.ArtyNet;
import com.example.serveradio.RadioConfig;
import com.example.serveradio.RadioReg;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;
import standin.Host;

/** Admin panel (ADMIN-1..13): the panel's actions sent as its AdmAct packets, the server's replies as parsed by AdminClient. */
class AdminPanelTest {
    static final double X = 80000.5, Y = 64, Z = 0.5;
    static final String[] CHANGED = { "radio.range", "radio.intercept", "ac.autoLock", "ac.autoN", "bal.speed", "ac.rateMul",
            "ac.notify", "ac.lockMin" };

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @BeforeEach
    void place() {
        Scene.set(new BlockPos(80000, 63, 0), "stone");
        Host.player().moveTo(X, Y, Z, 0f, 0f);
        AntiCheat.onLogout(Host.player().getUUID()); // fresh packet buckets for the admin
        for (String id : CHANGED) AdminSettings.reset(id);
        AdminSettings.set("ac.rateMul", 4); // 40 admin packets per burst
    }

    @AfterEach
    void clean() {
        Minecraft.getInstance().setScreen(null);
        for (String id : CHANGED) AdminSettings.reset(id);
        Host.player().setPermissionLevel(4);
        Host.localPlayer().setPermissionLevel(4);
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
        Scene.set(new BlockPos(80000, 63, 0), "air");
    }

    /** ADMIN-1: the panel key asks the server for the state; the reply opens AdminScreen with its tabs. Non-ops get nothing. */
    @Test
    void panelOpensForOpsOnly() {
        Host.pressKey("key.serveadmin.panel");
        assertTrue(Minecraft.getInstance().screen instanceof AdminScreen);
        assertTrue(AdminClient.settings.stream().anyMatch(s -> s.id().equals("radio.range") && s.group().equals("Рация")
                && s.value() == 1500 && s.kind() == 'i'));
        Minecraft.getInstance().setScreen(null);

        Host.localPlayer().setPermissionLevel(0);
        Host.localPlayer().messages.clear();
        Host.pressKey("key.serveadmin.panel");
        assertNull(Minecraft.getInstance().screen);
        assertTrue(Host.localPlayer().messages.stream().anyMatch(m -> m.actionBar()));

        // A forged packet from a non-op is flagged and changes nothing.
        Host.player().setPermissionLevel(0);
        act("set", "radio.range=3000");
        assertEquals(1500, AdminSettings.value("radio.range"));
        assertEquals("пакет админ-панели без прав оператора", AntiCheat.log().get(0).reason());
    }

    /** ADMIN-2 and ADMIN-11: set (clamped, saved to servemil-admin.json, read by the module; a broken file kept and read
     *  again), reset, group reset, bad input. */
    @Test
    void settingsChangeFromPanel() throws Exception {
        act("set", "radio.range=2500");
        assertEquals(2500, RadioConfig.range());
        assertTrue(AdminClient.settings.stream().anyMatch(s -> s.id().equals("radio.range") && s.value() == 2500 && s.ovr()));
        assertTrue(AdminClient.changes.stream().anyMatch(c -> c.text().equals("radio.range = 2500.0")));
        String file = Files.readString(FMLPaths.CONFIGDIR.get().resolve("servemil-admin.json"));
        assertTrue(file.contains("\"radio.range\": 2500.0"), file);
        // A file broken by hand before a start is read again until it reads, and no set replaces it meanwhile.
        java.nio.file.Path path = FMLPaths.CONFIGDIR.get().resolve("servemil-admin.json");
        String broken = file.substring(0, file.lastIndexOf('}'));
        Files.writeString(path, broken);
        java.lang.reflect.Field loaded = AdminSettings.class.getDeclaredField("loaded"), ovr = AdminSettings.class.getDeclaredField("OVR");
        loaded.setAccessible(true);
        ovr.setAccessible(true);
        loaded.setBoolean(null, false); // as at a fresh start
        ((java.util.Map<?, ?>) ovr.get(null)).clear();
        assertEquals(RadioConfig.RANGE, RadioConfig.range());
        act("set", "radio.range=3000");
        assertEquals(broken, Files.readString(path));
        Files.writeString(path, file);
        assertEquals(4, AdminSettings.value("ac.rateMul"));
        assertEquals(3000, RadioConfig.range());

        act("set", "radio.range=50000");
        assertEquals(20000, RadioConfig.range());
        act("set", "radio.intercept=700");
        act("reset", "radio.range");
        assertEquals(RadioConfig.RANGE, RadioConfig.range());
        assertFalse(AdminSettings.overridden("radio.range"));
        act("resetg", "Рация");
        assertEquals("Группа «Рация»: сброшено 1", AdminClient.message);
        assertEquals(RadioConfig.INTERCEPT, RadioConfig.intercept());

        act("set", "no.such=1");
        assertEquals("Неизвестная настройка.", AdminClient.message);
        act("set", "radio.range=abc");
        assertEquals("Некорректное число.", AdminClient.message);
        act("set", "=5");
        assertEquals("Некорректный запрос.", AdminClient.message);
        act("nope", "");
        assertEquals("Неизвестная команда.", AdminClient.message);
    }

    /** ADMIN-3: command and panel presets, balance profiles; "standard"/"normal" reset what the others set. */
    @Test
    void presets() {
        assertEquals(1, Host.command("/servemil balance import hard"));
        String last = Host.player().messages.get(Host.player().messages.size() - 1).text().getString();
        assertTrue(last.startsWith("§aПрименено: пресет «Хардкор», настроек: "), last);
        act("preset", "Стандарт");
        assertTrue(AdminClient.message.startsWith("Пресет «Стандарт»: изменено настроек "), AdminClient.message);
        assertEquals(0, Host.command("/servemil balance import nonsense"));

        act("balpreset", "Аркадно");
        assertTrue(AdminSettings.overridden("bal.speed"));
        assertTrue(AdminClient.message.startsWith("Баллистика «Аркадно»: изменено настроек "), AdminClient.message);
        act("balpreset", "normal");
        assertFalse(AdminSettings.overridden("bal.speed"));
        act("balpreset", "x");
        assertEquals("Неизвестный пресет.", AdminClient.message);
    }

    /** ADMIN-3 and ADMIN-4 on the panel: the Баланс tab's preset needs a second click; JSON copies every setting. */
    @Test
    void balanceTabButtons() {
        Host.pressKey("key.serveadmin.panel");
        AdminScreen scr = (AdminScreen) Minecraft.getInstance().screen;
        tab(scr, (int) AdminClient.settings.stream().map(AdminClient.Setting::group).distinct().count() + 1); // Баланс

        assertTrue(Host.clickButton("JSON"));
        assertEquals("JSON скопирован: " + AdminClient.settings.size() + " настроек", AdminClient.message);
        assertTrue(Minecraft.getInstance().keyboardHandler.getClipboard().contains("\"radio.range\": 1500"));

        assertTrue(Host.clickButton("Хардкор"));
        assertFalse(AdminSettings.overridden("radio.range"));
        Host.tick(2);
        assertTrue(Host.clickButton("Точно? Хардкор"));
        assertTrue(AdminSettings.overridden("radio.range"));
        assertTrue(AdminClient.message.startsWith("Пресет «Хардкор»: изменено настроек "), AdminClient.message);
        act("preset", "standard");
        assertFalse(AdminSettings.overridden("radio.range"));
    }

    /** Opens tab number i (0 Игроки, then the setting groups): › until it is the first chip shown (the strip stays
     *  where › put it through the frames drawn between clicks), then a click on it. */
    static void tab(AdminScreen scr, int i) {
        for (int k = 0; k < i; k++) {
            assertTrue(Host.clickButton("›"));
        }
        int w = Math.max(Math.min(scr.width - 4, 300), Math.min(scr.width - 12, 560));
        int h = Math.max(Math.min(scr.height - 4, 150), Math.min(scr.height - 12, 340));
        press(scr, new double[] { (scr.width - w) / 2 + 8 + 5, (scr.height - h) / 2 + 26 + 8 });
    }

    /** ADMIN-2: − and + step a setting, ten steps with Shift; a pending login stops every packet, even "open"; an
     *  AntiCheat lock on "admin" (two non-op packets with ac.autoN 2) stops every op but "open". */
    @Test
    void stepButtonsAndGates() {
        Host.pressKey("key.serveadmin.panel");
        AdminScreen scr = (AdminScreen) Minecraft.getInstance().screen;
        tab(scr, 1 + AdminClient.settings.stream().map(AdminClient.Setting::group).distinct().toList().indexOf("Рация"));
        assertTrue(Host.clickButton("+")); // the radio.range row; radio.enabled has ВКЛ
        assertEquals(1600, AdminSettings.value("radio.range"));
        Host.tick(2);
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        try {
            assertTrue(Host.clickButton("−"));
        } finally {
            InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        }
        assertEquals(600, AdminSettings.value("radio.range"));
        Minecraft.getInstance().setScreen(null);

        act("nope", "");
        Host.player().getPersistentData().putBoolean("serveauth_pending", true);
        try {
            act("open", "");
            assertEquals("Неизвестная команда.", AdminClient.message); // no new state came back
        } finally {
            Host.player().getPersistentData().remove("serveauth_pending");
        }

        AdminSettings.set("ac.autoLock", 1);
        AdminSettings.set("ac.autoN", 2);
        Host.player().setPermissionLevel(0);
        act("set", "radio.range=3000");
        act("set", "radio.range=3000");
        Host.player().setPermissionLevel(4);
        try {
            act("set", "radio.range=3000");
            assertEquals(600, AdminSettings.value("radio.range"));
            act("open", "");
            assertEquals("", AdminClient.message);
            assertTrue(AdminClient.locks.stream().anyMatch(l -> l.system().equals("admin")));
        } finally {
            AntiCheat.unlock(Host.player().getStringUUID());
        }
    }

    /** The centre of the panel's widget with this text, in canvas coordinates. */
    /** A left click at a canvas point: without the companion's chrome the workspace canvas is scaled down to fit the window. */
    static void press(AdminScreen scr, double[] at) {
        var win = Minecraft.getInstance().getWindow();
        double pw = win.getGuiScaledWidth(), ph = win.getGuiScaledHeight();
        double scale = Math.min(1, Math.min(pw / scr.width, ph / scr.height));
        Minecraft.getInstance().mouseHandler.moveTo(at[0] * scale + (pw - scr.width * scale) / 2, at[1] * scale + (ph - scr.height * scale) / 2);
        Minecraft.getInstance().mouseHandler.onPress(0, true);
        Minecraft.getInstance().mouseHandler.onPress(0, false);
        Host.pump();
    }

    /** ADMIN-4: export writes every setting id; import applies only known numeric ids. */
    @Test
    void exportImport() throws Exception {
        Path dir = FMLPaths.CONFIGDIR.get();
        assertEquals(1, Host.command("/servemil balance export"));
        String out = Files.readString(dir.resolve("servemil-balance-export.json"));
        for (AdminSettings.Def d : AdminSettings.defs()) assertTrue(out.contains("\"" + d.id + "\""), d.id);

        Files.deleteIfExists(dir.resolve("servemil-balance-import.json"));
        assertEquals(0, Host.command("/servemil balance import file"));
        Files.writeString(dir.resolve("servemil-balance-import.json"),
                "{\"radio.intercept\": 500, \"tess.cfg.x\": 1, \"radio.range\": \"far\", \"nope\": 3}");
        assertEquals(1, Host.command("/servemil balance import file"));
        assertEquals(500, RadioConfig.intercept());
        String last = Host.player().messages.get(Host.player().messages.size() - 1).text().getString();
        assertEquals("§aПрименено: файл импорта, настроек: 1", last);
        Files.delete(dir.resolve("servemil-balance-import.json"));
    }

    /** ADMIN-5: player actions run tp, kick, give and effect as the admin. */
    @Test
    void playerActions() {
        ServerPlayer admin = Host.player();
        ServerPlayer bob = join("Bob", X + 30);
        try {
            act("pl", "tp|Bob");
            assertEquals("Выполнено: /tp Dev Bob", AdminClient.message);
            assertEquals(X + 30, admin.getX(), 1e-6);
            admin.moveTo(X, Y, Z, 0f, 0f);
            act("pl", "bring|Bob");
            assertEquals(X, bob.getX(), 1e-6);
            act("pl", "item|Bob|servearms:radio|1");
            assertTrue(bob.getInventory().items.stream().anyMatch(s -> s.is(RadioReg.RADIO.get())));
            act("pl", "freeze|Bob");
            assertEquals(6, bob.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
            bob.setHealth(5);
            act("pl", "heal|Bob");
            Host.tick(1);
            assertEquals(bob.getMaxHealth(), bob.getHealth());
            act("pl", "give|Bob|250");
            assertEquals("Выполнено: /eco give Bob 250.0", AdminClient.message);
            act("pl", "give|Bob|0");
            assertEquals("Некорректное число.", AdminClient.message);
            act("pl", "item|Bob|stone{x}|1");
            assertEquals("Некорректный предмет.", AdminClient.message);
            act("pl", "bring|Dev");
            assertEquals("Это вы.", AdminClient.message);
            act("pl", "kick|Dev");
            assertEquals("Нельзя выгнать себя.", AdminClient.message);
            act("pl", "kick|Bob");
            assertEquals("Выполнено: /kick Bob Администрация сервера", AdminClient.message);
            assertFalse(Host.server().getPlayerList().getPlayers().contains(bob));
            act("pl", "tp|Bob");
            assertEquals("Игрок не в сети.", AdminClient.message);
            act("pl", "tp|B b");
            assertEquals("Некорректный ник.", AdminClient.message);
        } finally {
            leave(bob);
        }
    }

    /** ADMIN-6 and ADMIN-7 without the economy: commands are issued, bridge calls report the missing core, bad input refused. */
    @Test
    void countryAndWarWithoutEconomy() {
        act("k", "tr|ru|100");
        assertEquals("Нужен ServerCore", AdminClient.message);
        act("k", "grant|ru");
        assertEquals("Выполнено: /eco startgrant ru", AdminClient.message);
        act("k", "houseF|ru");
        assertEquals("Выполнено: /eco starterhouse ru force", AdminClient.message);
        act("k", "grant|RU1");
        assertEquals("Некорректная страна.", AdminClient.message);
        act("w", "war|ru|us|1");
        assertEquals("Нужен ServerCore", AdminClient.message);
        act("w", "rcancel|");
        assertEquals("Выполнено: /raid cancel", AdminClient.message);
        act("w", "sstart|");
        assertEquals("Некорректное число.", AdminClient.message);
        act("w", "sreward|1500.9");
        assertEquals("Выполнено: /warseason reward 1500", AdminClient.message);
    }

    /** ADMIN-8: the test launch needs a launcher within 48 blocks across and 24 up or down; with one it starts from
     *  it toward the centre of the target block. */
    @Test
    void ballisticTestLaunch() {
        act("baltest", "100|100");
        assertEquals("Рядом нет баллистической установки: встаньте не дальше 48 блоков от неё.", AdminClient.message);
        BlockPos high = BlockPos.containing(X + 10, Y + 25, Z);
        Scene.set(high, "servearms:ballistic_launcher");
        act("baltest", "100|100");
        Host.server().overworld().removeBlock(high, false);
        assertEquals("Рядом нет баллистической установки: встаньте не дальше 48 блоков от неё.", AdminClient.message);
        BlockPos pos = BlockPos.containing(X + 10, Y + 24, Z);
        Scene.set(pos, "servearms:ballistic_launcher");
        try {
            act("baltest", (int) X + 3000 + "|0"); // past bal.maxRange 2500
            assertEquals("Пуск отклонён (servearms.bal.err.target)", AdminClient.message);
            act("baltest", (int) X + 1500 + "|0");
            assertEquals("Пуск выполнен с установки 80010 88 0", AdminClient.message);
            BalData.Fl f = BalData.get(Host.server()).flights.values().stream().filter(fl -> pos.equals(fl.launcher)).findFirst().get();
            assertEquals(X + 1500, f.tx, 1e-9); // 81500 + 0.5
            assertEquals(0.5, f.tz, 1e-9);
            assertTrue(AdminClient.changes.stream().anyMatch(c -> c.text().startsWith("тестовый пуск → ")));
            act("baltest", "1e9|0");
            assertEquals("Некорректное число.", AdminClient.message);
        } finally {
            BalData.get(Host.server()).flights.values().removeIf(f -> pos.equals(f.launcher));
            Host.server().overworld().removeBlock(pos, false);
        }
    }

    /** ADMIN-9: the violations tab lists flags and locks; clear and unlock act on them. */
    @Test
    void violationsClearAndUnlock() {
        ServerPlayer bob = join("Carl", X + 5);
        try {
            AdminSettings.set("ac.autoLock", 1);
            AdminSettings.set("ac.autoN", 2);
            AntiCheat.flag(bob, "arty", "тест");
            AntiCheat.flag(bob, "arty", "тест");
            act("open", "");
            assertEquals(2, AdminClient.viols.get(0).count());
            assertTrue(AdminClient.locks.stream().anyMatch(l -> l.uuid().equals(bob.getStringUUID()) && l.system().equals("arty")));
            assertFalse(AntiCheat.gate(bob, "arty", 0));
            // ADMIN-9: the ring keeps the last 200 flags; with them the state runs past 65536 chars and still
            // arrives whole, locks included (AdmState's string cap is 1 << 18)
            for (int i = 0; i < 205; i++) AntiCheat.flag(bob, "radar", "долгая причина ".repeat(24));
            assertEquals(200, AntiCheat.log().size());
            act("open", "");
            assertEquals(200, AdminClient.viols.size());
            assertTrue(AdminClient.locks.stream().anyMatch(l -> l.system().equals("arty")));
            act("unlock", bob.getStringUUID());
            assertTrue(AdminClient.locks.isEmpty());
            assertTrue(AntiCheat.gate(bob, "arty", 0));
            act("clear", "");
            assertTrue(AdminClient.viols.isEmpty());
        } finally {
            leave(bob);
        }
    }

    /** ADMIN-10: servearty's arty_act packets pass AntiCheat first: bad coordinates and floods past the arty bucket
     *  (12, refilled 6 a second) are dropped and flagged, ops warned while ac.notify is on; ac.autoN flags lock the
     *  system for ac.lockMin minutes; logout clears the buckets, the aim budget and the soft counters. */
    @Test
    void packetGate() throws Exception {
        AdminSettings.reset("ac.rateMul");
        ServerPlayer eve = join("Eve", X + 8);
        eve.setPermissionLevel(2);
        BlockPos gun = BlockPos.containing(X, Y, Z + 3); // no gun there: the gate comes first
        try {
            Host.tick(21); // a full arty_act allowance (20 a second)
            arty(gun, 1, Double.NaN);
            assertEquals("недопустимые координаты в пакете (op 4)", AntiCheat.log().get(0).reason());
            assertTrue(eve.messages.stream().anyMatch(m -> m.actionBar() && m.text().getString().contains("Dev")));
            AdminSettings.set("ac.notify", 0);
            eve.messages.clear();
            for (int i = 0; i < 12; i++) arty(gun, 3.0e7, -3.0e7);
            assertEquals("недопустимые координаты в пакете (op 4)", AntiCheat.log().get(0).reason());
            arty(gun, 0, 0);
            assertEquals("спам пакетами (пауза 1 с)", AntiCheat.log().get(0).reason());
            assertTrue(eve.messages.isEmpty());
            Thread.sleep(1500); // past the 1 s pause: 1.5 s refill 9 tokens
            for (int i = 0; i < 9; i++) arty(gun, 0, 0);
            assertEquals("спам пакетами (пауза 1 с)", AntiCheat.log().get(0).reason());

            AdminSettings.set("ac.autoLock", 1);
            AdminSettings.set("ac.autoN", 2);
            AdminSettings.set("ac.lockMin", 3);
            arty(gun, -3.1e7, 0);
            arty(gun, -3.1e7, 0);
            act("open", "");
            assertTrue(AdminClient.locks.stream().anyMatch(l -> l.system().equals("arty") && l.minutes() == 3), "" + AdminClient.locks);

            for (int i = 0; i < 3; i++) AntiCheat.soft(eve, "arty", "мягкое");
            assertTrue(AntiCheat.aimDelta(eve, "arty", 30, 0.1)); // the whole 30° budget
            while (AntiCheat.gate(eve, "radar", 0)) {}
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(eve));
            assertTrue(AntiCheat.aimDelta(eve, "arty", 30, 0.1));
            AntiCheat.soft(eve, "arty", "мягкое"); // a fourth report, but counted from zero again
            assertTrue(AntiCheat.log().stream().noneMatch(e -> e.reason().equals("мягкое")));
            assertTrue(AntiCheat.gate(eve, "radar", 0));
        } finally {
            AntiCheat.unlock(Host.player().getStringUUID());
            leave(eve);
        }
    }

    /** One servearty aim nudge (op 4) from the local player, with these x and y. */
    static void arty(BlockPos gun, double x, double y) {
        PacketDistributor.sendToServer(new ArtyNet.AAct(gun, 4, 0, 0, x, y, 0));
        Host.pump();
    }

    /** ADMIN-12 and ADMIN-13 without tessellate: the panel says it is absent; its config rows are refused. */
    @Test
    void tessellateAbsent() {
        act("open", "");
        assertTrue(AdminClient.tess.get(0).startsWith("Tessellate на сервере не найден."), AdminClient.tess.toString());
        act("set", "tess.cfg.regionsEnabled=1");
        assertEquals("Неизвестная настройка.", AdminClient.message);
        act("resetg", "Tessellate");
        assertEquals("Группа «Tessellate»: сброшено 0", AdminClient.message);
    }

    static void act(String op, String args) {
        Host.tick(2); // servearms:adm_act is limited to 10 a second
        try {
            Thread.sleep(60); // and AntiCheat's "admin" bucket refills 5 × ac.rateMul tokens a second of wall time
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        PacketDistributor.sendToServer(new AdminNet.AdmAct(op, args));
        Host.pump();
    }

    static ServerPlayer join(String name, double x) {
        ServerPlayer p = new ServerPlayer(Host.server(), Host.server().overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        new ServerGamePacketListenerImpl(Host.server(), p);
        p.moveTo(x, Y, Z + 5, 0f, 0f);
        Host.server().getPlayerList().placeNewPlayer(p);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        return p;
    }

    static void leave(ServerPlayer p) {
        if (Host.server().getPlayerList().getPlayers().contains(p)) p.connection.disconnect(net.minecraft.network.chat.Component.literal("bye"));
    }
}
