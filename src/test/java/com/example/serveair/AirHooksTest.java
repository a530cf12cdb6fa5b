/*
 * Integration tests for hooks other code uses: a supply helicopter sent to a drop point, module
 * acts queued on a flight entity through its persistent data tags, a config flag read into
 * projectile block damage, and the Flight.cone spread helper. Host.boot runs once for the class.
 * Each test then advances the shared world with Host.tick and reads entities back from the level.
 * The two tests that change shared state undo it in finally blocks.
 */
package com.example.serveair;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.ConfigFile;
import com.example.servearms.proj.Flight;

import net.minecraft.world.entity.Display;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import standin.Host;

/** Hooks for other code: the supply helicopter fly-over, the rocket spread cone (AIR-28, AIR-8/30 spread). */
class AirHooksTest {
    /**
     * The same X as AirRulesTest, so both classes work at one spot far out along the x axis.
     */
    static final int X = 40800, Y = 64, Z = 0;

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @Test
    void supplyHelicopterDropsACrateAndLeaves() {
        // Spans 400 blocks on each side and runs from 20 below to 300 above the drop point. Both
        // entity lookups in this test use it.
        AABB area = new AABB(X - 400, Y - 20, Z - 400, X + 400, Y + 300, Z + 400);
        SupplyHeli.dispatch(AirTest.level(), new Vec3(X + 0.5, Y, Z + 0.5), 160, "usa");
        List<SupplyHeli> h = AirTest.level().getEntitiesOfClass(SupplyHeli.class, area);
        // One dispatch call spawns exactly one helicopter.
        assertEquals(1, h.size());
        assertEquals("usa_cargo", h.get(0).craft().id());
        Host.tick(61);
        // After 61 ticks the helicopter hovers exactly ALT above the drop point; Vec3 equality
        // allows no tolerance.
        assertEquals(new Vec3(X + 0.5, Y + SupplyHeli.ALT, Z + 0.5), h.get(0).position(), "over the drop point");
        List<Display.BlockDisplay> crate = AirTest.level().getEntitiesOfClass(Display.BlockDisplay.class, area);
        // The drop appears as two block displays.
        assertEquals(2, crate.size(), "barrel and canopy");
        // 260 more ticks: the helicopter has climbed away and been removed, and no block displays
        // are left in the box.
        Host.tick(260);
        assertTrue(h.get(0).isRemoved(), "climbs out and is removed");
        assertTrue(AirTest.level().getEntitiesOfClass(Display.BlockDisplay.class, area).isEmpty(), "the crate lands");
        // a country without its own cargo craft takes any *_cargo
        assertTrue(Spec.of(SupplyHeli.craftFor("eu")).id().endsWith("_cargo"));
    }

    @Test
    void flightModulesFireForTheQueuedAct() {
        net.minecraft.server.level.ServerPlayer p = Host.player();
        AirTest.floor(X, Y - 1, Z + 40, 4);
        p.moveTo(X + 0.5, Y, Z + 38.5, 0f, 0f);
        // Builds the biplane from the entity registry under the serveflight namespace.
        net.minecraft.world.entity.Entity flight = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .get(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("serveflight", "biplane"))
                .create(AirTest.level());
        flight.moveTo(X + 0.5, Y, Z + 40.5, 0f, 0f);
        AirTest.level().addFreshEntity(flight);
        // a sneak key press left unconsumed by an earlier test's dismount would take the player out of the biplane
        while (net.minecraft.client.Minecraft.getInstance().options.keyShift.consumeClick()) {
            // dropped
        }
        try {
            // Forces the player into the seat. The finally block dismounts, discards the biplane
            // and clears the floor even when an assertion fails.
            p.startRiding(flight, true);
            p.getInventory().clearContent();
            p.getInventory().add(new net.minecraft.world.item.ItemStack(Reg.NAR_ITEM.get(), 6));
            var tag = flight.getPersistentData();
            // Three persistent tags drive the hook: the installed modules as a comma list, the
            // queued act, and the UUID of the player who queued it.
            tag.putString("tn_mods", "gun,nar,");
            tag.putString("tn_act", "nar");
            tag.putUUID("tn_act_by", p.getUUID());
            Host.tick(1);
            // One tick fires a salvo of four: the inventory goes from 6 rockets to 2, and four
            // rocket entities appear within 30 blocks.
            assertEquals(2, AirFactory.count(p, Reg.NAR_ITEM.get()), "a salvo of four");
            assertEquals(4, AirTest.level().getEntitiesOfClass(RocketEntity.class, flight.getBoundingBox().inflate(30)).size());
            // The act tag is removed after one try, so a queued act runs at most once.
            assertFalse(tag.contains("tn_act"), "each act is tried once");
            // the gun without powder refuses
            tag.putString("tn_act", "gun");
            tag.putUUID("tn_act_by", p.getUUID());
            Host.tick(1);
            // The inventory was cleared above, so there is no powder and the gun act sends the
            // refusal message instead of firing.
            assertTrue(AirTest.said(p, "Нет пороха для пушки"));
        } finally {
            p.stopRiding();
            flight.discard();
            AirTest.cleanup(X, Y, Z + 40);
        }
    }

    @Test
    void bombBlockDamageReachesTheProjectileConfig() {
        var bomb = com.example.servearms.proj.ProjConfig.Kind.BOMB;
        // With the default config, bombs do no block damage.
        assertEquals(com.example.servearms.proj.BlockMode.NONE, com.example.servearms.proj.ProjConfig.props(bomb).blocks());
        ConfigFile.set("serveair-common.toml", "bombBlockDamage", "true");
        try {
            // The changed file takes effect by the next tick.
            Host.tick(1);
            assertEquals(com.example.servearms.proj.BlockMode.TNT, com.example.servearms.proj.ProjConfig.props(bomb).blocks());
        } finally {
            // Restores the default even when the check fails, because later tests share the
            // config.
            ConfigFile.set("serveair-common.toml", "bombBlockDamage", "false");
        }
    }

    @Test
    void coneGivesUnitVectorsInsideTheHalfAngle() {
        double[] axis = { 0, 0.6, 0.8 };
        // A half angle of 0 returns the axis itself, whatever the two random inputs are.
        assertArrayEquals(axis, Flight.cone(axis, 0, 0.3, 0.7), 1e-12);
        // A fixed seed makes the 200 samples the same on every run.
        Random r = new Random(7);
        double half = Math.toRadians(4);
        boolean spread = false;
        for (int i = 0; i < 200; i++) {
            double[] v = Flight.cone(axis, half, r.nextDouble(), r.nextDouble());
            assertEquals(1.0, Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]), 1e-9);
            // Math.min clamps a dot product that rounds above 1, which would make acos return NaN.
            double angle = Math.acos(Math.min(1, v[0] * axis[0] + v[1] * axis[1] + v[2] * axis[2]));
            assertTrue(angle <= half + 1e-9);
            // At least one sample past 2 degrees shows that the samples fill the cone instead of
            // bunching at the axis.
            spread |= angle > half / 2;
        }
        assertTrue(spread);
        // straight up or down still works
        double[] up = Flight.cone(new double[] { 0, 1, 0 }, half, 0.9, 0.1);
        assertFalse(Double.isNaN(up[0]));
        // With the axis straight up, y must be at least cos 4°, about 0.9976.
        assertTrue(up[1] >= Math.cos(half) - 1e-9);
    }
}
