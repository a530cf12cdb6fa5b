/*
 * Keeps one multiplier, shared under the class lock. It is read lazily from disk on the first
 * scale() call, changed by the scroll handler and written back by the tick handler once a second
 * passes with no scrolling. extra() turns the multiplier into added distance.
 */
package com.example.serveair;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

/** Client-side third-person camera distance while flying: the scroll wheel changes
 *  the multiplier, which is persisted to a properties file in the config folder. */
@EventBusSubscriber(modid = "serveair",
        value = Dist.CLIENT)
public final class CameraZoom {
    private CameraZoom() {}

    /**
     * With these bounds, extra() ranges from (0.35-1)*4 = -2.6 up to (3.5-1)*4 = 10.
     */
    public static final float MIN = 0.35f, MAX = 3.5f;

    private static float scale = 1f;
    /**
     * loaded makes the file read happen once; dirty marks an unsaved change; last holds the
     * wall-clock millis of the latest scroll.
     */
    private static boolean loaded, dirty;
    private static long last;

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("serveair-camera.properties");
    }

    public static synchronized float scale() {
        // A missing, unreadable or unparseable file falls back to 1. Because loaded is set first,
        // a failed read is never retried.
        if (!loaded) {
            loaded = true;
            try (Reader r = Files.newBufferedReader(file())) {
                Properties p = new Properties();
                p.load(r);
                scale = clamp(Float.parseFloat(p.getProperty("distance", "1.0")));
            } catch (Exception ignored) {
                scale = 1f;
            }
        }
        return scale;
    }

    /**
     * NaN maps to 1, and infinities clamp to the nearest bound.
     */
    static float clamp(float v) { return Float.isNaN(v) ? 1f : Math.max(MIN, Math.min(MAX, v)); }

    /** Extra camera distance: 0 at the default multiplier of 1.0. */
    public static float extra() { return (scale() - 1f) * 4f; }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null || mc.options.getCameraType().isFirstPerson()
                || !(mc.player.getVehicle() instanceof AircraftEntity)) return;
        synchronized (CameraZoom.class) {
            // Loads first, so a later lazy load cannot overwrite the scrolled value.
            scale();
            // Each notch changes the value by 20% of itself: scrolling up takes 1.0 to 0.8,
            // scrolling down takes it to 1.2. A zero delta leaves it unchanged but still marks it
            // dirty.
            scale = clamp((float) (scale - Math.signum(event.getScrollDeltaY()) * 0.2f * scale));
            dirty = true;
            last = System.currentTimeMillis();
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        synchronized (CameraZoom.class) {
            // save once the scrolling has settled for a second
            if (!dirty || System.currentTimeMillis() - last < 1000) return;
            // dirty is cleared before the write, so a failed write is dropped until the next
            // scroll makes a new change.
            dirty = false;
            Properties p = new Properties();
            p.setProperty("distance", Float.toString(scale));
            try (Writer w = Files.newBufferedWriter(file())) {
                p.store(w, "serveair: camera distance multiplier");
            } catch (Exception ignored) {
            }
        }
    }
}
