/*
 * Keeps a camera distance multiplier in static state, loading it lazily from a properties file in
 * the config directory and writing it back once a burst of scrolling settles. All three entry
 * points synchronize on the class. scroll calls scale first, and flushIfIdle only writes after a
 * scroll has set dirty, so the file is read at most once per run.
 */
package com.example.serveflight.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Player-chosen camera distance multiplier, remembered across runs in a config file.
 * {@link #scroll(double)} nudges it, {@link #scale()} returns it, and
 * {@link #flushIfIdle()} saves a settled adjustment once scrolling pauses.
 */
public final class CameraDistance {
    /** Smallest/largest allowed distance multiplier, and each scroll notch's relative size. */
    public static final float MIN = 0.35f, MAX = 3.5f, STEP = 0.08f;
    private static float scale = 1f;
    private static boolean loaded, dirty;
    private static long lastChange;

    private CameraDistance() {}

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("serveflight-camera.properties");
    }

    public static synchronized float scale() {
        // loaded is set before the read, so a missing or unparsable file is not retried and the
        // default of 1 stays for the rest of the run.
        if (!loaded) {
            loaded = true;
            try (Reader r = Files.newBufferedReader(file())) {
                Properties p = new Properties();
                p.load(r);
                // A NaN property becomes 1 through clamp, and an out-of-range value such as 9 is
                // pulled back to MAX.
                scale = clamp(Float.parseFloat(p.getProperty("distance", "1.0")));
            } catch (IOException | RuntimeException ignored) {
                scale = 1f; // missing or corrupt file: fall back to the default distance
            }
        }
        return scale;
    }

    public static float clamp(float v) {
        return Float.isNaN(v) ? 1f : Math.max(MIN, Math.min(MAX, v));
    }

    public static synchronized void scroll(double delta) {
        scale();
        // A positive scroll delta shrinks the multiplier.
        scale = clamp((float) (scale - Math.signum(delta) * STEP * scale * 2.5));
        dirty = true;
        lastChange = System.currentTimeMillis();
    }

    /** Persists a pending adjustment, but only once scrolling has been idle ~1s, so a burst of notches costs one write. */
    public static synchronized void flushIfIdle() {
        if (!dirty || System.currentTimeMillis() - lastChange < 1000) return;
        // dirty is cleared before the write, so a failed write is dropped until the next scroll
        // sets it again.
        dirty = false;
        Properties p = new Properties();
        p.setProperty("distance", Float.toString(scale));
        try (Writer w = Files.newBufferedWriter(file())) {
            p.store(w, "serveflight: camera distance multiplier");
        } catch (IOException ignored) {
        }
    }
}
