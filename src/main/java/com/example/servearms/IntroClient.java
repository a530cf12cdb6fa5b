/*
 * Mirrors the server's course state on the client and keeps the course screen up until the server
 * reports completion. open and state apply the server's opening and state messages to shared
 * static fields that IntroScreen reads. tick reopens the screen whenever it closes while the
 * course is active, and logout clears everything. Stage timing runs on the local clock, so
 * remainingMs counts down without further packets.
 */
package com.example.servearms;

import java.util.Arrays;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Клиентское состояние курса. */
@EventBusSubscriber(modid = "servearms", value = Dist.CLIENT)
public final class IntroClient {

    private IntroClient() {}

    /**
     * Set only by a non-review open and cleared by the finishing state or logout. Review opens
     * leave it untouched.
     */
    static boolean active;
    /** Сколько стадий уже зачтено сервером. */
    static int done;
    /** Время стадии от сервера и момент её начала по локальным часам. */
    static int dwellSec;
    static long stageAt;
    /** Запрос отправлен, ждём ответа сервера. */
    static boolean waiting;
    static long waitingAt;

    /** Ответа ждём не дольше 3 секунд, потом можно слать снова. */
    static boolean busy() {
        // For example, a request sent at 10 000 ms stays pending until 12 999 ms. After that busy
        // returns false even if no reply came.
        return waiting && Util.getMillis() - waitingAt < 3_000L;
    }

    static void markWaiting() {
        waiting = true;
        waitingAt = Util.getMillis();
    }

    /** [стадия][слайд] — что игрок уже прочитал в этой сессии. */
    static final boolean[][] READ = new boolean[3][4];
    static boolean accepted;

    private static void clearProgress() {
        for (boolean[] r : READ) Arrays.fill(r, false);
        accepted = false;
    }

    static long remainingMs() {
        // For example, dwellSec 10 with 4 s since stageAt gives 6000. The result is never
        // negative.
        return Math.max(0L, dwellSec * 1000L - (Util.getMillis() - stageAt));
    }

    // ── приём пакетов ──────────────────────────────────────────────────────

    static void open(int stage, int dwell, boolean review) {
        Minecraft mc = Minecraft.getInstance();
        if (review) {
            // Review mode opens a screen only when the course isn't running, so a held player's
            // course screen is never replaced.
            if (!active) mc.setScreen(new IntroScreen(true));
            return;
        }
        int newStage = Mth.clamp(stage, 0, 3);
        // Новая сессия или откат на более раннюю стадию — прочитанное сбрасываем.
        if (!active || newStage < done) clearProgress();
        active = true;
        done = newStage;
        dwellSec = Math.max(0, dwell);
        stageAt = Util.getMillis();
        waiting = false;
        // Поверх экрана загрузки мира не открываем — экран откроет тик-обработчик.
        if (!(mc.screen instanceof ReceivingLevelScreen)) mc.setScreen(new IntroScreen(false));
    }

    static void state(int stage, int waitMs, int code) {
        Minecraft mc = Minecraft.getInstance();
        waiting = false;
        long now = Util.getMillis();
        switch (code) {
            case Net.IntroState.OK, Net.IntroState.RESYNC -> {
                // OK and RESYNC both adopt the server's stage and restart the local timer. The
                // server sends RESYNC when the client's ack or confirm didn't match its state.
                done = Mth.clamp(stage, 0, 3);
                stageAt = now;
            }
            // Пересчитываем начало стадии так, чтобы остаток совпал с серверным.
            case Net.IntroState.WAIT -> stageAt = now - dwellSec * 1000L + Math.max(0, waitMs);
            case Net.IntroState.FINISHED -> {
                active = false;
                done = 3;
                if (mc.screen instanceof IntroScreen || mc.screen instanceof GuideScreen) {
                    mc.setScreen(null);
                }
                // The title fades in over 10 ticks, stays for 70 and fades out over 25.
                mc.gui.setTimes(10, 70, 25);
                mc.gui.setSubtitle(Component.translatable("servearms.intro.welcome.sub"));
                mc.gui.setTitle(Component.translatable("servearms.intro.welcome.title"));
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1));
                return;
            }
            default -> { }
        }
        // Codes 0 to 2 are passed to an open course screen. With no screen open, the next tick
        // reopens one from the updated fields.
        if (mc.screen instanceof IntroScreen screen) screen.onServer(code);
    }

    static void openGuide() {
        Minecraft.getInstance().setScreen(new GuideScreen(null));
    }

    // ── клиентские события ─────────────────────────────────────────────────

    /** Пока курс активен, закрытый экран курса открывается снова. */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // The player check keeps the screen from opening before the client is in a world.
        if (active && mc.player != null && mc.screen == null) {
            mc.setScreen(new IntroScreen(false));
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Without this reset, a new session on another server would inherit active and keep
        // forcing the screen open.
        active = false;
        waiting = false;
        done = 0;
        clearProgress();
    }
}
