/*
 * Client-side tests that run on the shared Minecraft instance. They open the UI settings screen
 * from its key and from the pause menu, and check that released sliders and the reset button
 * rewrite serveradar-client.toml. They also check that the palette follows dralevio_ui.properties
 * across both mods' UiStyle, that synced server settings and radar contacts vanish on logout and
 * return on login, and that idle radar textures are freed. reset() closes any open screen after
 * each test. Tests that change files or admin settings restore them in finally blocks, because
 * later tests see the same client, config directory and server.
 */
package com.example.serveradar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.serveadmin.AdminSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import standin.Host;

/** RADAR-15 UI settings, RADAR-16 palette, RADAR-17 settings sync, RADAR-18 absent economy, RADAR-21 cleanup and logout. */
class ClientTest {
    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void reset() {
        // Without this, a screen left open by one test would still be there for the screen
        // assertions of the next.
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * Collects the slider widgets in the order of the screen's renderables. The test relies on
     * that order, taking the first as HUD scale and the second as texture size. A screen must be
     * open.
     */
    static List<AbstractSliderButton> sliders() {
        List<AbstractSliderButton> out = new java.util.ArrayList<>();
        for (Renderable r : Minecraft.getInstance().screen.renderables)
            if (r instanceof AbstractSliderButton s) out.add(s);
        return out;
    }

    @Test
    void settingsScreenFromKeyAndPauseMenu() throws Exception {
        Host.tick(45); // the economy hooks have run (and found no companion)
        Host.pressKey("key.serveradar.ui_settings");
        Host.tick(1);
        assertInstanceOf(UiSettingsScreen.class, Minecraft.getInstance().screen);
        // Without the economy mod there are no map controls, only the two radar sliders.
        assertFalse(EconBridge.available());
        for (Renderable r : Minecraft.getInstance().screen.renderables) assertFalse(r instanceof CycleButton);
        List<AbstractSliderButton> s = sliders();
        assertEquals(2, s.size());
        AbstractSliderButton hud = s.get(0), tex = s.get(1);
        // A press and release one pixel inside the right edge drives the HUD slider to its
        // maximum, and one pixel inside the left edge drives the texture slider to its minimum.
        // The release is what saves the file.
        hud.mouseClicked(hud.getX() + hud.getWidth() - 1, hud.getY() + 5, 0);
        hud.mouseReleased(hud.getX() + hud.getWidth() - 1, hud.getY() + 5, 0);
        tex.mouseClicked(tex.getX() + 1, tex.getY() + 5, 0);
        tex.mouseReleased(tex.getX() + 1, tex.getY() + 5, 0);
        // The two extremes read back as scale 2.0 and a 128-pixel texture cap.
        assertEquals(2.0f, RadarClientConfig.hudScale(), 1e-4);
        assertEquals(128, RadarClientConfig.radarMaxTex());
        // a released slider saves the client config file
        Path file = FMLPaths.CONFIGDIR.get().resolve("serveradar-client.toml");
        // Entries are written tab-indented under their section. The second argument prints the
        // whole file if the check fails.
        assertTrue(Files.readString(file).contains("\tminimapScale = 2.0\n"), Files.readString(file));
        assertTrue(Files.readString(file).contains("\tradarMaxTexture = 128\n"));
        // The reset button, found by its label, returns both values to 1.0 and 256 and saves the
        // file again.
        assertTrue(Host.clickButton("Сбросить"));
        assertEquals(1.0f, RadarClientConfig.hudScale(), 1e-4);
        assertEquals(256, RadarClientConfig.radarMaxTex());
        assertTrue(Files.readString(file).contains("\tminimapScale = 1.0\n"));
        // The pause menu carries a button to the same screen.
        Minecraft.getInstance().setScreen(new PauseScreen(true));
        assertTrue(Host.clickButton("Интерфейс"));
        assertInstanceOf(UiSettingsScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void paletteFollowsThePropertiesFile() throws Exception {
        Path cfg = FMLPaths.CONFIGDIR.get().resolve("dralevio_ui.properties");
        try {
            // Writes opacity 0.2 with the light theme and the green accent.
            Files.writeString(cfg, "opacity=0.2\ntheme=light\naccent=green\n");
            // Waits just over two seconds so that the theme notices the changed file before it is
            // read.
            Thread.sleep(2100);
            // The 0.2 from the file reads back as 0.4. Fading opaque black then gives alpha 0.4 ×
            // 255 = 102 = 0x66.
            assertEquals(0.4f, Theme.opacity(), 1e-4);
            assertEquals(0x66, Theme.fade(0xFF000000) >>> 24);
            assertEquals(0xFF66BB6A, Theme.ACCENT);
            // One light-theme text colour is seen through both this mod's UiStyle and servearms'
            // UiStyle.
            assertEquals(0xFF1B2330, UiStyle.TEXT);
            assertEquals(0xFF1B2330, com.example.servearms.UiStyle.TEXT);
        } finally {
            // Rewrites the dark defaults and waits again. Reading opacity once more lets the
            // restored values be picked up before the file is deleted, so that later tests see the
            // dark text colour asserted below.
            Files.writeString(cfg, "opacity=1\ntheme=dark\naccent=cyan\n");
            Thread.sleep(2100);
            Theme.opacity();
            Files.delete(cfg);
        }
        assertEquals(0xFFC8D0DA, UiStyle.TEXT);
    }

    @Test
    void serverSettingsReachTheClientAndLogoutDropsThem() {
        try {
            // The server-side value takes 21 ticks to reach the client.
            AdminSettings.set("aa.range", 300);
            Host.tick(21);
            assertEquals(300, SettingsSync.client("aa.range", -1), 1e-6);
            // A contacts packet under key 42 makes that radar key live on the client.
            ClientRadar.put(new Net.Contacts(42L, 100f, List.of()));
            assertTrue(ClientRadar.live(42L));
            // Both logout handlers receive the same event. Together they drop the synced settings,
            // so the default -1 comes back, and the radar contacts.
            var ev = new ClientPlayerNetworkEvent.LoggingOut(Minecraft.getInstance().gameMode, Host.localPlayer());
            ClientSetup.GameBus.logout(ev);
            SettingsSync.ClientEvents.logout(ev);
            assertEquals(-1, SettingsSync.client("aa.range", -1), 1e-6);
            assertFalse(ClientRadar.live(42L));
            // A login gets the server's values at once, not only on the next change.
            SettingsSync.Server.login(new PlayerEvent.PlayerLoggedInEvent(Host.player()));
            Host.pump();
            assertEquals(300, SettingsSync.client("aa.range", -1), 1e-6);
        } finally {
            // After the reset and another 21 ticks, the client sees the default of 600 again.
            AdminSettings.reset("aa.range");
            Host.tick(21);
        }
        assertEquals(600, SettingsSync.client("aa.range", -1), 1e-6);
    }

    /** RADAR-21: every 100 client ticks, radar textures no screen has used for 8 s are released (their last use
     *  is set back in time here rather than waited for). */
    @Test
    void cleanupReleasesIdleRadarTextures() throws Exception {
        var tm = Minecraft.getInstance().getTextureManager();
        // Creates two 64 × 64 radar textures under keys 91 and 92.
        ResourceLocation idle = ClientRadar.texture(91L, 64, 64, 50f), recent = ClientRadar.texture(92L, 64, 64, 50f);
        // At 8.5 s idle, key 91 is past the 8 s limit; key 92, at 7 s, is not.
        lastUsed(91L, 8_500);
        lastUsed(92L, 7_000);
        // 100 ticks cover at least one cleanup pass.
        Host.tick(100);
        assertFalse(tm.getTexture(idle) instanceof DynamicTexture);
        assertInstanceOf(DynamicTexture.class, tm.getTexture(recent));
    }

    /**
     * Sets the lastUse field of the entry for key in ClientRadar's private static map TEX to the
     * current time minus msAgo. The entry must already exist through ClientRadar.texture, or the
     * lookup yields null.
     */
    static void lastUsed(long key, long msAgo) throws ReflectiveOperationException {
        Field f = ClientRadar.class.getDeclaredField("TEX");
        f.setAccessible(true);
        Object tex = ((Map<?, ?>) f.get(null)).get(key);
        Field last = tex.getClass().getDeclaredField("lastUse");
        last.setAccessible(true);
        last.setLong(tex, System.currentTimeMillis() - msAgo);
    }
}
