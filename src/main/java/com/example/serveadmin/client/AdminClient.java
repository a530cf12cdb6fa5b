/*
 * Client side of an operator panel for aircraft systems. A key press or a palette entry calls
 * request, which checks operator level 2, sets wantOpen and sends an "open" action to the server.
 * State text given to onState is parsed into records and swapped into the package-visible static
 * lists in one step. onState then refreshes an open AdminScreen, or opens one only if this client
 * asked. A client tick handler adds the palette entry once, by reflection, and polls the key.
 */
package com.example.serveadmin.client;

import com.example.serveadmin.AdminNet;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AdminClient {
    private AdminClient() {}

    /** Клавиша админ-панели (по умолчанию не назначена). */
    public static final KeyMapping KEY = new KeyMapping("key.serveadmin.panel",
            InputConstants.Type.KEYSYM, -1, "key.categories.dralevio");

    /** {id, группа, название, min, max, шаг, текущее, дефолт, тип, override?} */
    public record Setting(String id, String group, String title,
                          double min, double max, double step, double value, double def, char kind, boolean ovr) {}
    public record Viol(long time, String name, String system, String reason, int count) {}
    public record Lock(String uuid, String system, int minutes) {}
    public record Change(long time, String name, String text) {}
    public record Player(String name, String uuid, int ping, String country, String rank) {}
    public record CountryInfo(String id, String name, String treasury, boolean spawn, boolean granted, boolean house,
                              int members) {}
    public record War(String a, String b, String an, String bn) {}

    /**
     * The last parsed snapshot. onState assigns new lists instead of mutating these, so a
     * reference taken earlier keeps a consistent older copy.
     */
    static List<Player> players = new ArrayList<>();
    static List<CountryInfo> countries = new ArrayList<>();
    static List<War> wars = new ArrayList<>();
    static List<String> raids = new ArrayList<>();
    static String season = "";
    static List<Setting> settings = new ArrayList<>();
    static List<Viol> viols = new ArrayList<>();
    static List<Lock> locks = new ArrayList<>();
    static List<Change> changes = new ArrayList<>();
    static List<String> tess = new ArrayList<>();
    static String message = "";
    /**
     * Set only by request and cleared when onState opens the screen, so state that arrives without
     * a prior request never opens the panel.
     */
    private static boolean wantOpen;

    /** Запросить состояние и открыть панель (только оператор). */
    public static void request() {
        Minecraft mc = Minecraft.getInstance();
        // Permission level 2 is checked on the client for a quick answer. With no player at all,
        // the method returns without a message.
        if (mc.player == null || !mc.player.hasPermissions(2)) {
            if (mc.player != null)
                mc.player.displayClientMessage(Component.literal(
                        "\u00a7c\u0410\u0434\u043c\u0438\u043d-\u043f\u0430\u043d\u0435\u043b\u044c \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u0442\u043e\u043b\u044c\u043a\u043e \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430\u043c \u0441\u0435\u0440\u0432\u0435\u0440\u0430."), true);
            return;
        }
        wantOpen = true;
        // The screen is not opened here. It opens later in onState, once state arrives, because
        // wantOpen stays set until then.
        PacketDistributor.sendToServer(new AdminNet.AdmAct("open", ""));
    }

    /**
     * Each line holds pipe-separated fields with a tag first; for example "L|u1|x|30" becomes
     * Lock("u1", "x", 30). "S" needs eleven fields, and f[10] equal to "1" sets ovr. Unknown tags
     * are ignored, and for M and SS the last value wins.
     */
    public static void onState(String data) {
        List<Setting> st = new ArrayList<>();
        List<Viol> vs = new ArrayList<>();
        List<Lock> ls = new ArrayList<>();
        List<Change> cs = new ArrayList<>();
        String msg = "";
        List<String> ts = new ArrayList<>();
        List<Player> pls = new ArrayList<>();
        List<CountryInfo> cos = new ArrayList<>();
        List<War> ws = new ArrayList<>();
        List<String> rds = new ArrayList<>();
        String ss = "";
        for (String line : data.split("\n")) {
            // Limit -1 keeps trailing empty fields, so a line ending in "|" still has its last
            // field as "" instead of losing it.
            String[] f = line.split("\\|", -1);
            // A short line throws ArrayIndexOutOfBoundsException, a bad number
            // NumberFormatException, and an empty kind field StringIndexOutOfBoundsException. All
            // are RuntimeException, so only that one line is dropped.
            try {
                switch (f[0]) {
                    case "S" -> st.add(new Setting(f[1], f[2], f[3], Double.parseDouble(f[4]),
                            Double.parseDouble(f[5]), Double.parseDouble(f[6]),
                            Double.parseDouble(f[7]), Double.parseDouble(f[8]),
                            f[9].charAt(0), "1".equals(f[10])));
                    case "V" -> vs.add(new Viol(Long.parseLong(f[1]), f[2], f[3], f[4], Integer.parseInt(f[5])));
                    case "L" -> ls.add(new Lock(f[1], f[2], Integer.parseInt(f[3])));
                    case "C" -> cs.add(new Change(Long.parseLong(f[1]), f[2], f[3]));
                    case "M" -> msg = f[1];
                    case "T" -> ts.add(f[1]);
                    case "P" -> pls.add(new Player(f[1], f[2], Integer.parseInt(f[3]), f[4], f[5]));
                    case "K" -> cos.add(new CountryInfo(f[1], f[2], f[3], "1".equals(f[4]), "1".equals(f[5]),
                            "1".equals(f[6]), Integer.parseInt(f[7])));
                    case "WR" -> ws.add(new War(f[1], f[2], f[3], f[4]));
                    case "RD" -> rds.add(f[1]);
                    case "SS" -> ss = f[1];
                    default -> {}
                }
            } catch (RuntimeException ignored) {
            } // битая строка — пропускаем
        }
        // Fields are swapped only after the whole text is parsed. A kind of data absent from the
        // text becomes empty, so each call replaces the state rather than merging into it.
        players = pls;
        countries = cos;
        wars = ws;
        raids = rds;
        season = ss;
        settings = st;
        viols = vs;
        locks = ls;
        changes = cs;
        tess = ts;
        message = msg;
        Minecraft mc = Minecraft.getInstance();
        // An already open AdminScreen is refreshed in place instead of being replaced.
        if (mc.screen instanceof AdminScreen s) {
            s.refresh();
        } else if (wantOpen) {
            wantOpen = false; // открываем лишь свой запрос — фоновые рефреши не прыгают поверх экрана
            mc.setScreen(new AdminScreen());
        }
    }

    /**
     * Adds an entry to a static List<Object[]> field EXTRA on a Palette class looked up by name,
     * so this class needs no compile-time link to it. The entry holds an id, two display strings
     * and a Runnable that calls request.
     */
    private static void hookPalette() {
        // A missing class or field, a non-list value, or a list that rejects add all end in the
        // catch, and the entry is simply left out.
        try {
            Class<?> c = Class.forName("com.example.serveconomyvisual.Palette");
            @SuppressWarnings("unchecked")
            java.util.List<Object[]> extra = (java.util.List<Object[]>) c.getField("EXTRA").get(null);
            extra.add(new Object[]{"admin_mil",
                    "\u0410\u0434\u043c\u0438\u043d-\u043f\u0430\u043d\u0435\u043b\u044c \u0432\u043e\u0435\u043d\u043d\u044b\u0445 \u0441\u0438\u0441\u0442\u0435\u043c",
                    "\u041e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430\u043c \u00b7 \u043b\u0438\u043c\u0438\u0442\u044b, \u043e\u0440\u0443\u0436\u0438\u0435, \u043d\u0430\u0440\u0443\u0448\u0435\u043d\u0438\u044f",
                    (Runnable) AdminClient::request});
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }

    /**
     * Registers KEY on the mod event bus; the tick handler can only poll it after this has run.
     */
    @EventBusSubscriber(modid = "servearms", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            e.register(KEY);
        }
    }

    @EventBusSubscriber(modid = "servearms", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static final class GameBus {
        private static int t;
        private static boolean hooked;

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post e) {
            // Short-circuiting stops the counter once hooked, so hookPalette runs exactly once, on
            // the 61st client tick.
            if (!hooked && ++t > 60) {
                hooked = true;
                hookPalette();
            }
            // The loop drains every queued press but calls request only when no screen is open and
            // a player exists, so presses made inside menus are discarded.
            Minecraft mc = Minecraft.getInstance();
            while (KEY.consumeClick()) if (mc.screen == null && mc.player != null) request();
        }
    }
}
