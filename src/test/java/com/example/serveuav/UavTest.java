/*
 * Boots the shared test host once, then checks that each of the eight listed uav.* keys has a
 * registered default and that UavConfig reads overrides back: an hp of 30 comes back as 30f, and
 * enabled set to 0 comes back as false. Both overrides are reset in the finally block, so later
 * tests see the defaults.
 */
package com.example.serveuav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.serveadmin.AdminSettings;

import standin.Host;

/** UAV-1: the start registers the uav.* admin keys, and the getters read overrides back. */
class UavTest {
    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @Test
    void settingsRegisteredAtStart() {
        for (String k : new String[] {"uav.enabled", "uav.anyCountry", "uav.geran.hp", "uav.geran.speed",
                "uav.geran.range", "uav.geran.radius", "uav.geran.damage", "uav.geran.stealth"})
            assertNotNull(AdminSettings.def(k), k);
        assertTrue(UavConfig.enabled());
        try {
            // set returns the stored value as a double, so the integer 30 comes back as 30.0.
            assertEquals(30.0, AdminSettings.set("uav.geran.hp", 30));
            assertEquals(30f, UavConfig.geranHp());
            AdminSettings.set("uav.enabled", 0);
            assertFalse(UavConfig.enabled());
        } finally {
            AdminSettings.reset("uav.geran.hp");
            AdminSettings.reset("uav.enabled");
        }
    }
}
