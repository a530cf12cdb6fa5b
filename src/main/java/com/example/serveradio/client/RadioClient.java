/*
 * Client side of the radio. It registers the wheel, open and push-to-talk keys, keeps the local
 * radio settings, and draws a HUD layer with the transmit tag and a short feed of radio messages.
 * Each client tick sends an RPtt packet only when the push-to-talk state changes, and opens the
 * radio or wheel screen on key clicks. send pushes the settings to the server as RSet. Incoming
 * RFeed messages go into a list that the HUD also reads under the same lock, and a new login
 * resets settings, feed and slot state.
 */
package com.example.serveradio.client;

import com.example.servearms.UiStyle;
import com.example.serveradio.RadioNet;
import com.example.serveradio.RadioReg;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/** Клиент рации: клавиши, экран рации, HUD передачи и ленты эфира. */
public final class RadioClient {
    private RadioClient() {}

    public static final KeyMapping WHEEL = new KeyMapping("key.servearms.radio_wheel",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_U, "key.categories.dralevio");
    public static final KeyMapping OPEN = new KeyMapping("key.servearms.radio_open",
            InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), "key.categories.dralevio");
    public static final KeyMapping PTT = new KeyMapping("key.servearms.radio_ptt",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_BACKSLASH, "key.categories.dralevio");

    /**
     * True while this client transmits; only the tick handler sets it, and login clears it.
     */
    public static boolean tx;
    /** Заполнен ли слот рации в меню игрока. */
    public static boolean slotFilled;
    public static boolean on = true;
    public static int ch = 1;
    public static int vol = 70;
    public static int squad = 1;

    /**
     * Channels 10 to 12 have fixed names; every other number, including 0 or negatives, prints as
     * "Канал " plus the number.
     */
    public static String chName(int c) {
        return switch (c) {
            case 10 -> "Страна";
            case 11 -> "Отряд";
            case 12 -> "Командный";
            default -> "Канал " + c;
        };
    }

    public static void send() {
        PacketDistributor.sendToServer(new RadioNet.RSet(on, ch, vol, squad));
    }

    /**
     * A radio counts if it sits in one of the nine hotbar slots or the offhand, or if the server
     * last reported the radio slot as filled.
     */
    public static boolean hasRadio() {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        var inv = mc.player.getInventory();
        for (int i = 0; i < 9; i++) if (inv.items.get(i).is(RadioReg.RADIO.get())) return true;
        for (var s : inv.offhand) if (s.is(RadioReg.RADIO.get())) return true;
        return slotFilled;
    }

    public static void openScreen() {
        var mc = Minecraft.getInstance();
        if (mc.player != null && mc.screen == null) mc.setScreen(new RadioScreen());
    }

    // ────────── лента эфира ──────────

    record Msg(String who, String text, String sq, int kind, long t) {}

    private static final List<Msg> FEED = new ArrayList<>();
    private static final long LIFE = 12000, FADE = 3000;

    public static void feed(RadioNet.RFeed f) {
        if (f.kind() == 3) ch = 1; // сообщение вида 3 сбрасывает канал на первый
        // Adds under the FEED lock, which hud also takes; above five entries the oldest are
        // dropped first.
        synchronized (FEED) {
            FEED.add(new Msg(f.who(), f.text(), f.square(), f.kind(), System.currentTimeMillis()));
            while (FEED.size() > 5) FEED.remove(0);
        }
        var mc = Minecraft.getInstance();
        // Kind 3 and zero volume play no beep. Otherwise pitch is 0.6 for kind 1, 1.5 for kind 2
        // and 1.1 for the rest, and loudness is vol/100 times 0.9 for kind 2 or 0.5 otherwise, so
        // vol 70 of kind 0 plays at 0.35.
        if (f.vol() > 0 && f.kind() != 3 && mc.getSoundManager() != null) {
            float pitch = f.kind() == 1 ? 0.6f : f.kind() == 2 ? 1.5f : 1.1f;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BIT.value(),
                    pitch, f.vol() / 100f * (f.kind() == 2 ? 0.9f : 0.5f)));
        }
    }

    static void hud(GuiGraphics g, DeltaTracker dt) {
        var mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null) return;
        // Both panels anchor to the right edge, starting 30 px above the vertical centre.
        int sx = g.guiWidth(), top = g.guiHeight() / 2 - 30;
        if (tx) {
            String tag = "● ПЕРЕДАЧА · " + chName(ch);
            int w = mc.font.width(tag) + 12, x = sx - w - 6, y = top;
            g.fill(x, y, x + w, y + 12, 0xA0000000);
            g.fill(x, y, x + 2, y + 12, UiStyle.BAD);
            g.drawString(mc.font, tag, x + 6, y + 2, UiStyle.BAD, false);
        }
        long now = System.currentTimeMillis();
        // Expired messages are pruned and the rest copied while holding the lock, so drawing works
        // on a snapshot without holding it.
        List<Msg> snap = new ArrayList<>();
        synchronized (FEED) {
            FEED.removeIf(m -> now - m.t() > LIFE);
            snap.addAll(FEED);
        }
        if (snap.isEmpty()) return;
        var font = mc.font;
        // Width is at most 210 and shrinks on narrow screens: a GUI 320 wide gives 320/2 - 100 =
        // 60. Height is a 14 px header plus 11 px per message.
        int w = Math.min(210, sx / 2 - 100), x = sx - w - 6, y = top + 14;
        int h = 14 + snap.size() * 11;
        g.fill(x, y, x + w, y + h, 0x90000000);
        g.fill(x, y, x + 2, y + h, UiStyle.ACCENT);
        g.drawString(font, "РАЦИЯ · " + chName(ch), x + 6, y + 3, UiStyle.DIM, false);
        int ly = y + 14;
        for (var m : snap) {
            long age = now - m.t();
            // последние FADE мс жизни сообщение плавно гаснет
            int a = age > LIFE - FADE ? (int) (255 * (LIFE - age) / FADE) : 255;
            // Example: at age 10500 ms alpha is 255 * 1500 / 3000 = 127. The floor of 8 keeps
            // alpha above zero, and the shift moves it into the top byte of the colour.
            a = Math.max(a, 8) << 24;
            int c = m.kind() == 2 ? UiStyle.WARN : m.kind() == 1 ? UiStyle.DIM : m.kind() == 3 ? UiStyle.BAD : UiStyle.TEXT;
            String sq = m.sq().isEmpty() ? "" : "[" + m.sq() + "] ";
            String who = (m.kind() == 2 ? "! " : "") + m.who() + ": ";
            // Keeps the low 24 bits of the style colour and puts the computed alpha in the top
            // byte.
            g.drawString(font, sq, x + 6, ly, (UiStyle.ACCENT & 0xFFFFFF) | a, false);
            int wx = x + 6 + font.width(sq);
            // Clips the line to the panel width left after the square tag and 12 px of padding.
            g.drawString(font, UiStyle.clip(font, who + m.text(), w - 12 - font.width(sq)), wx, ly,
                    (c & 0xFFFFFF) | a, false);
            ly += 11;
        }
    }

    // ────────── шины событий ──────────

    @EventBusSubscriber(modid = "servearms", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            e.register(WHEEL);
            e.register(OPEN);
            e.register(PTT);
        }

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent e) {
            e.registerAboveAll(ResourceLocation.fromNamespaceAndPath("servearms", "radio_feed"), RadioClient::hud);
        }
    }

    @EventBusSubscriber(modid = "servearms", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static final class GameBus {
        @SubscribeEvent
        public static void tick(ClientTickEvent.Post e) {
            // The palette hook runs once, on the first tick after the counter passes 60. hooked is
            // set before the call, so a failed hook is not retried and t stops counting.
            if (!hooked && ++t > 60) { hooked = true; hookPalette(); }
            var mc = Minecraft.getInstance();
            // Передача идёт, пока зажата PTT без открытого экрана и с рацией; пакет шлётся только при смене состояния.
            boolean want = PTT.isDown() && mc.screen == null && mc.player != null && on && hasRadio();
            if (want != tx) {
                tx = want;
                PacketDistributor.sendToServer(new RadioNet.RPtt(tx));
            }
            // consumeClick, не isDown: один клик — один экран.
            while (OPEN.consumeClick()) {
                if (mc.screen == null && mc.player != null) openScreen();
            }
            // Unlike the radio screen, the wheel also needs the radio switched on and present.
            while (WHEEL.consumeClick()) {
                if (mc.screen == null && mc.player != null && on && hasRadio())
                    mc.setScreen(new RadioWheelScreen());
            }
        }

        private static int t;
        private static boolean hooked;

        /** Новый вход — сброс настроек рации и ленты эфира. */
        @SubscribeEvent
        public static void login(ClientPlayerNetworkEvent.LoggingIn e) {
            // Restores the defaults declared on the fields; slotFilled stays false until the
            // client receives a new slot state.
            on = true;
            ch = 1;
            vol = 70;
            squad = 1;
            synchronized (FEED) { FEED.clear(); }
            tx = false;
            slotFilled = false;
        }

        /** Добавляет пункт рации в палитру serveconomyvisual, если она есть. */
        private static void hookPalette() {
            try {
                var cls = Class.forName("com.example.serveconomyvisual.Palette");
                @SuppressWarnings("unchecked")
                var extra = (List<Object[]>) cls.getField("EXTRA").get(null);
                // Each entry is an array holding an id, two display strings and a Runnable that
                // opens the radio screen.
                extra.add(new Object[]{"radio", "Рация", "Каналы, громкость, питание", (Runnable) RadioClient::openScreen});
            } catch (RuntimeException | ReflectiveOperationException e) {
                // палитры нет — пропускаем
            }
        }
    }
}
