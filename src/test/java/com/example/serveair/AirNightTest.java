/*
 * Tests the landing gear of night crafts through the full path. Boarding records the owner and
 * ground contact sets weight on wheels. The cockpit panel's gear button sends a request, and the
 * craft grants or refuses it. Extension then moves over ticks and is saved under NightGear. The
 * click position is rebuilt from the panel's layout numbers and its UiScale.fit factor.
 */
package com.example.serveair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import standin.Host;

/** Night crafts: landing gear through the cockpit panel, wheels carrying the craft, saved gear (AIR-24, AIR-25). */
class AirNightTest {
    /**
     * The AirTest.Spot extension below is registered at this X for every test in the class.
     */
    static final int X = 40600, Y = 64, Z = 0;

    @RegisterExtension
    static final AirTest.Spot SPOT = new AirTest.Spot(X);

    /** Clicks the gear button under the panel's four jet cards. */
    static void clickGear(CockpitPanel s) {
        // Four 58-wide cards with 6-pixel gaps, less the trailing gap, plus 20: 4*64-6+20 = 270.
        int total = 4 * (58 + 6) - 6 + 20;
        // Unscaled top-left of the card row: centred horizontally, 74+34+26 = 134 pixels above the
        // bottom.
        int x0 = (s.width - total) / 2, y0 = s.height - 74 - 34 - 26;
        // Scale that fits a (total+12) by 164 area on the screen.
        float fp = com.example.serveradar.UiScale.fit(s.width, s.height, total + 12, 164, 4);
        // The button sits at (100, 90) from the row origin. x scales about the screen centre and y
        // about the bottom edge.
        Host.clickAt((x0 + 100 - s.width / 2.0) * fp + s.width / 2.0, (y0 + 90 - s.height) * fp + s.height, 0);
    }

    @Test
    void gearLocksOnTheGroundAndRetractsInTheAir() {
        ServerPlayer p = Host.player();
        AircraftEntity a = AirTest.board("night_su57", X, Y, Z);
        assertTrue(a.night.enabled());
        assertEquals(p.getUUID(), a.getPersistentData().getUUID("night_owner"));
        Host.tick(4);
        // Polls up to three more ticks, because the weight flag can arrive a little after landing.
        for (int i = 0; i < 3 && !a.getEntityData().get(AircraftEntity.NIGHT_WEIGHT); i++) Host.tick(1);
        assertTrue(a.getEntityData().get(AircraftEntity.NIGHT_WEIGHT), "weight on wheels");
        // 1.0 means the gear is fully down.
        assertEquals(1.0, a.night.extension(0f));
        Host.pressKey("key.serveair.panel");
        CockpitPanel panel = assertInstanceOf(CockpitPanel.class, Minecraft.getInstance().screen);
        clickGear(panel);
        Host.tick(1);
        // While on the ground the retraction is refused and NIGHT_DOWN stays set.
        assertTrue(AirTest.said(p, "Уборка шасси заблокирована"));
        assertTrue(a.getEntityData().get(AircraftEntity.NIGHT_DOWN));

        // Raised 120 blocks, the craft loses weight on wheels within 5 ticks, so the same click
        // now retracts.
        a.setPos(a.getX(), Y + 120, a.getZ());
        Host.tick(5);
        clickGear(panel);
        Host.tick(1);
        assertTrue(AirTest.said(p, "Шасси: уборка"));
        assertFalse(a.getEntityData().get(AircraftEntity.NIGHT_DOWN));
        Host.tick(30);
        double half = a.night.extension(0f);
        // 30 ticks into a 60-tick travel, the gear should be about halfway.
        assertTrue(half > 0.3 && half < 0.7, "60-tick travel: " + half);
        CompoundTag tag = new CompoundTag();
        a.saveWithoutId(tag);
        // The save holds the target state, down false, and the mid-travel extension to within
        // 0.02.
        assertFalse(tag.getCompound("NightGear").getBoolean("down"));
        assertEquals(half, tag.getCompound("NightGear").getDouble("extension"), 0.02);
        // 31 more ticks finish the travel at extension 0.
        Host.tick(31);
        assertEquals(0.0, a.night.extension(0f));
        // the rigged renderer draws the craft with its gear up
        Minecraft mc = Minecraft.getInstance();
        // Passes if rendering with the gear up completes without an exception, at full brightness
        // 0xF000F0.
        mc.getEntityRenderDispatcher().render(a, 0, 0, 0, a.getYRot(), 0f, new com.mojang.blaze3d.vertex.PoseStack(),
                mc.renderBuffers().bufferSource(), 0xF000F0);
    }

    @Test
    void onlyThePilotOwnerMayMoveTheGear() {
        ServerPlayer p = Host.player();
        AircraftEntity a = AirTest.board("night_f35", X, Y, Z);
        // A random owner means the player is not the owner. Permission level 0 is restored to 4 in
        // finally so later tests keep it.
        a.getPersistentData().putUUID("night_owner", java.util.UUID.randomUUID());
        p.setPermissionLevel(0);
        try {
            // The revision passed is the current one, so the refusal can only come from ownership.
            a.night.request(p, false, a.getEntityData().get(AircraftEntity.NIGHT_REV));
            assertTrue(AirTest.said(p, "Управлять шасси может пилот-владелец."));
        } finally {
            p.setPermissionLevel(4);
        }
        // a stale revision is refused
        a.setPos(a.getX(), Y + 120, a.getZ());
        Host.tick(3);
        // Permission level is back at 4 and the revision is 5 ahead of NIGHT_REV, so the reply is
        // the message that the gear state has changed.
        a.night.request(p, false, a.getEntityData().get(AircraftEntity.NIGHT_REV) + 5);
        assertTrue(AirTest.said(p, "Состояние шасси обновилось"));
    }
}
